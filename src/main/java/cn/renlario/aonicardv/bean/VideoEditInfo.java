/*
 * A mutable pair of a saved frame's file path and its time; the frame extractor fills it and the
 * strip adapter shows it.
 */
package cn.renlario.aonicardv.bean;

/**
 * One frame of the trim strip: the JPEG file and its time in the video, in ms.
 */
public class VideoEditInfo {
    public String path;
    public long time;

    public VideoEditInfo(String path, long time) {
        this.path = path;
        this.time = time;
    }
}
