/*
 * Names a video folder under the app root, built from ParamManager.ROOT_DIR when the class loads.
 */
package cn.renlario.aonicardv.net.download;

import cn.renlario.aonicardv.param.ParamManager;

public class DownLoadManager {
    //下载和保存的普通视频
    public static final String NORMAL_VIDEO_PATH = ParamManager.ROOT_DIR + "video";
}
