package cn.renlario.aonicardv.module.ui;

import android.app.Activity;

/**
 * Shares a saved video (file_path, thumb_path, type); only a navigation target here.
 */
public class VideoShareActivity extends Activity {
}
