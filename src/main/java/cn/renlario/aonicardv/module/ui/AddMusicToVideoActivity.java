package cn.renlario.aonicardv.module.ui;

import android.app.Activity;

/**
 * Next step after trimming (file_path, thumb_path, type); only a navigation target here.
 */
public class AddMusicToVideoActivity extends Activity {
}
