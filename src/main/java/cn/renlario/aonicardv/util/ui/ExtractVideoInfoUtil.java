/*
 * Opens one retriever on the path at construction and keeps it until release(), which the caller
 * must call; a path that cannot be read makes the constructor throw.
 */
package cn.renlario.aonicardv.util.ui;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a video's metadata.
 */
public class ExtractVideoInfoUtil {
    private final MediaMetadataRetriever mMetadataRetriever = new MediaMetadataRetriever();

    public ExtractVideoInfoUtil(String path) {
        mMetadataRetriever.setDataSource(path);
    }

    /**
     * The duration in ms as text, null when the video has none.
     */
    public String getVideoLength() {
        return mMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
    }

    public void release() {
        try {
            mMetadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
