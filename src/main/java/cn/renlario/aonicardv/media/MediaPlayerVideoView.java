/*
 * Wraps VideoView with the calls the edit screens use: a path setter, a long seek, pause, release,
 * and a size written straight into the layout params. The looping flag is read in the prepared
 * callback, so setLooping must come before the video is prepared to take effect for that video.
 */
package cn.renlario.aonicardv.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.VideoView;

/**
 * The VideoView of the edit screens, with a fixed display size and optional looping.
 */
public class MediaPlayerVideoView extends VideoView {
    private boolean mLooping = false;

    public MediaPlayerVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(mLooping);
            }
        });
    }

    /**
     * Needs layout params to be set already, which holds once the view is inflated in a layout;
     * the new size applies on the next layout pass.
     */
    public void setVideoSize(int width, int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = width;
        params.height = height;
        setLayoutParams(params);
    }

    public void setDataSource(String path) {
        setVideoPath(path);
    }

    public void setLooping(boolean looping) {
        mLooping = looping;
    }

    public void seekTo(long msec) {
        // The cast to int wraps for times beyond the int range of milliseconds, which is about 24
        // days.
        seekTo((int) msec);
    }

    public void onPause() {
        pause();
    }

    public void releasePlayer() {
        stopPlayback();
    }
}
