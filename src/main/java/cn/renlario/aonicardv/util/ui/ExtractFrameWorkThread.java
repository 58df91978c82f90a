/*
 * Runs on its own thread. It opens the video with one retriever, makes the output folder, then
 * handles one frame at a time: decode, save, post, then move to the next. The receiver therefore
 * sees frames in time order. An open, decode or write failure ends the whole loop and is logged,
 * and the finally block always releases the retriever.
 */
package cn.renlario.aonicardv.util.ui;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;

import cn.renlario.aonicardv.bean.VideoEditInfo;
import cn.renlario.aonicardv.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes count frames spread evenly from startPosition to endPosition (ms) of the video, scales
 * them to width x height and saves them as JPEGs in outPutFileDirPath. Each saved frame is posted
 * to the handler as what=0 with a VideoEditInfo. An interrupt stops it before the next frame.
 */
public class ExtractFrameWorkThread extends Thread {
    private static final int MSG_SAVE_SUCCESS = 0;
    private static final String TAG = ExtractFrameWorkThread.class.getSimpleName();

    private final int extractW;
    private final int extractH;
    private final Handler mHandler;
    private final String videoPath;
    private final String outPutFileDirPath;
    private final long startPosition;
    private final long endPosition;
    private final int thumbnailsCount;

    public ExtractFrameWorkThread(int extractW, int extractH, Handler mHandler, String videoPath,
                                  String outPutFileDirPath, long startPosition, long endPosition, int thumbnailsCount) {
        this.extractW = extractW;
        this.extractH = extractH;
        this.mHandler = mHandler;
        this.videoPath = videoPath;
        this.outPutFileDirPath = outPutFileDirPath;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.thumbnailsCount = thumbnailsCount;
    }

    @Override
    public void run() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            new File(outPutFileDirPath).mkdirs();
            // Integer division floors the step, so the last frame falls short of endPosition. The
            // count must be above zero: zero makes this division throw, and the catch below logs
            // it, so no frame is posted.
            long interval = (endPosition - startPosition) / thumbnailsCount;
            // Example: 20000 ms in 6 frames takes 0, 3333, 6666, 9999, 13332 and 16665 ms.
            for (int i = 0; i < thumbnailsCount && !isInterrupted(); i++) {
                long time = startPosition + i * interval;
                // getFrameAtTime takes microseconds, hence the factor of 1000. CLOSEST_SYNC
                // returns the nearest key frame, so the picture may come from slightly before or
                // after time.
                Bitmap frame = retriever.getFrameAtTime(time * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                // A frame that cannot be decoded is skipped, so fewer than thumbnailsCount
                // messages may arrive.
                if (frame == null)
                    continue;
                // Scales without filtering and forces extractW by extractH, whatever the source
                // aspect ratio.
                Bitmap scaled = Bitmap.createScaledBitmap(frame, extractW, extractH, false);
                // The index suffix keeps names apart when two frames are saved in the same
                // millisecond.
                File file = new File(outPutFileDirPath, System.currentTimeMillis() + "_" + i + ".jpg");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // Quality 80 of 100. The stream closes before the message is sent, so the file
                    // is complete when the receiver reads it.
                    scaled.compress(Bitmap.CompressFormat.JPEG, 80, out);
                }
                // The message carries the planned time, not the key frame's actual time.
                Message msg = mHandler.obtainMessage(MSG_SAVE_SUCCESS, new VideoEditInfo(file.getAbsolutePath(), time));
                mHandler.sendMessage(msg);
            }
        } catch (IOException | RuntimeException e) {
            LogUtil.e(TAG, "extract frame fail:" + e.getMessage());
        } finally {
            try {
                // release() declares IOException here, so it gets its own catch inside the finally
                // block.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
