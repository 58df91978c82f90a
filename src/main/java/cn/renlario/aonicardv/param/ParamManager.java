/*
 * Builds the app's folder paths once, at class load, from the external storage root; each ends
 * with a slash so file names can be appended directly.
 */
package cn.renlario.aonicardv.param;

import android.os.Environment;

/**
 * The app's working folders on external storage.
 */
public class ParamManager {
    public static final String ROOT_DIR = Environment.getExternalStorageDirectory().getPath() + "/aonicardv/";
    //裁剪后待转码的视频
    public static final String TRANS_CODE_VIDEO_TMP_DIR = ROOT_DIR + "transcode/";
    //裁剪界面的视频帧缩略图
    public static final String ThumbnailTmpDir = ROOT_DIR + "thumbnail/";
}
