/*
 * Stand-in for the maker's native player library, which cannot be had here. The cut is handed to
 * ffmpeg (Debian's package), which trims and scales the video.
 */
package cn.renlario.aoniplayer;

import android.util.Log;

import java.io.IOException;

public class AVProcess {
    private static final String TAG = "AVProcess";

    /**
     * Cuts [startSec, endSec) of src into dst at the resolution "1280x720" or "720P". Returns 0 on
     * success, ffmpeg's exit code or -1 otherwise.
     */
    public static int cut_transcode(String src, int startSec, int endSec, String dst, String resolution) {
        String scale = resolution.matches("\\d+[pP]")
                ? "scale=-2:" + resolution.substring(0, resolution.length() - 1)
                : "scale=" + resolution.replace('x', ':');
        ProcessBuilder pb = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error",
                "-ss", String.valueOf(startSec), "-i", src, "-t", String.valueOf(endSec - startSec),
                "-vf", scale, dst);
        pb.redirectErrorStream(true);
        pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        try {
            return pb.start().waitFor();
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "cut_transcode fail:" + e.getMessage());
            return -1;
        }
    }
}
