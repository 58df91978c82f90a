/*
 * Drives the trim activity under Robolectric against a real video. setUp builds a 20 s clip with
 * ffmpeg and registers its duration and six frame bitmaps with the shadow retriever, at the
 * microsecond times the frame thread asks for. It then clears old thumbnails, opens the activity
 * and waits until all six frames reach the strip. The tests check the labels, files and player,
 * the unreadable-path case, thumb drags and strip scrolling, the cut file that next produces
 * (probed with ffprobe), and back. ffmpeg and ffprobe must be on the host's PATH.
 */
package cn.renlario.aonicardv.module.ui;

import static cn.renlario.httpcontrolutil.CameraLinkTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import cn.renlario.aonicardv.R;
import cn.renlario.aonicardv.param.ParamManager;
import cn.renlario.aonicardv.widget.RangeSeekBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The trim screen on a real 20 s video made by ffmpeg. The host's media decoder is Robolectric's:
 * the test registers the video's duration and its frames, taken by ffmpeg, with it.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoEditOfMediaPlayerActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String video;
    private VideoEditOfMediaPlayerActivity activity;

    /**
     * Runs any command, not only ffmpeg. Stderr is merged into stdout, and a nonzero exit fails
     * the test with that output as the message; the output is returned trimmed.
     */
    private static String ffmpeg(String... args) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(args).redirectErrorStream(true);
        Process p = pb.start();
        // Reading all output before waitFor keeps a full pipe from blocking the process.
        String out = new String(p.getInputStream().readAllBytes()).trim();
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String cutLabels() {
        return text(R.id.txtCutStartTime) + " " + text(R.id.txtCutCurTime) + " " + text(R.id.txtCutEndTime);
    }

    private VideoEditOfMediaPlayerActivity open(String url) {
        // The activity takes the source path, type and output resolution from these extras; the
        // 160x90 appears again in the cut file's probe.
        Intent intent = new Intent().putExtra("video_url", url).putExtra("type", "video").putExtra("video_resolution", "160x90");
        return Robolectric.buildActivity(VideoEditOfMediaPlayerActivity.class, intent).setup().get();
    }

    private RecyclerView strip() {
        return activity.findViewById(R.id.id_rv);
    }

    @Before
    public void setUp() throws Exception {
        video = new File(tmp.getRoot(), "in.mp4").getPath();
        // testsrc draws a synthetic pattern: 20 s at 10 fps and 320x180, in yuv420p so common
        // decoders accept it.
        ffmpeg("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=20:size=320x180:rate=10",
                "-pix_fmt", "yuv420p", video);
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "20000");
        // 20 s make 6 frames, one every 20000 / 6 = 3333 ms
        for (int i = 0; i < 6; i++) {
            String frame = tmp.getRoot() + "/frame" + i + ".png";
            ffmpeg("ffmpeg", "-loglevel", "error", "-ss", String.valueOf(i * 3.333), "-i", video, "-frames:v", "1", frame);
            // The key is i * 3333 ms in microseconds, matching the thread's time * 1000 for a 3333
            // ms step; the PNG is taken near the same second mark.
            ShadowMediaMetadataRetriever.addFrame(video, i * 3333 * 1000L, BitmapFactory.decodeFile(frame));
        }
        // Clears thumbnails left by earlier runs so the folder holds only this run's frames;
        // listFiles returns null when the folder does not exist.
        File[] old = new File(ParamManager.ThumbnailTmpDir).listFiles();
        for (int i = 0; old != null && i < old.length; i++)
            assertTrue(old[i].delete());
        activity = open(video);
        // Frames arrive one by one from the worker thread, so the test waits until the adapter
        // holds six.
        idleUntil(() -> strip().getAdapter().getItemCount() == 6);
    }

    private static boolean isJpeg(String path) {
        try (InputStream in = new FileInputStream(path)) {
            // JPEG files begin with the bytes FF D8.
            return in.read() == 0xFF && in.read() == 0xD8;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void opensWithDurationLabelsFramesBarAndPlayer() throws Exception {
        assertEquals("00:20", text(R.id.tv_duration));
        // Start, current and end of the cut: the default cut is 15 s, and current first shows the
        // same as end.
        assertEquals("00:00 00:15 00:15", cutLabels());
        // The only child is the RangeSeekBar.
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.id_seekBarLayout)).getChildCount());
        assertEquals(video, shadowOf((VideoView) activity.findViewById(R.id.vpv_video_edit)).getVideoPath());
        File[] frames = new File(ParamManager.ThumbnailTmpDir).listFiles();
        assertEquals(6, frames.length);
        for (File frame : frames)
            assertTrue(frame.getName(), isJpeg(frame.getPath()));
    }

    @Test
    public void unreadableVideoLeavesNoStripNorBar() {
        activity = open(new File(tmp.getRoot(), "none.mp4").getPath());
        // A path that cannot be read leaves the strip without an adapter, no bar and no video path
        // on the player.
        assertNull(strip().getAdapter());
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.id_seekBarLayout)).getChildCount());
        assertNull(shadowOf((VideoView) activity.findViewById(R.id.vpv_video_edit)).getVideoPath());
    }

    private void touch(RangeSeekBar bar, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // The touch lands at the bar's vertical centre, with metaState 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0);
        bar.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void draggingAThumbAndScrollingTheStripMoveTheCut() throws Exception {
        RangeSeekBar bar = (RangeSeekBar) ((LinearLayout) activity.findViewById(R.id.id_seekBarLayout)).getChildAt(0);
        ShadowVideoView player = shadowOf((VideoView) activity.findViewById(R.id.vpv_video_edit));
        assertTrue(bar.getWidth() > 0);
        // Half the bar height is used as the radius, which matches thumbRadius when the bar gets
        // the height it asks for.
        float radius = bar.getHeight() / 2f;

        // A down one radius from the right end hits the max thumb at share 1, and the player
        // pauses for the drag.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() - radius);
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f);
        // Half the width is a share of 0.5. The labels imply a bar from 0 to 15 s, so max becomes
        // 7500 ms, shown cut to whole seconds as 00:07, and the player seeks there.
        assertEquals("00:00 00:07 00:07", cutLabels());
        assertEquals(7500, ((VideoView) activity.findViewById(R.id.vpv_video_edit)).getCurrentPosition());
        // the max thumb keeps 5 s from the min thumb
        touch(bar, MotionEvent.ACTION_MOVE, 0);
        assertEquals("00:00 00:05 00:05", cutLabels());
        // On release the player seeks to the cut start, here 0, and resumes.
        touch(bar, MotionEvent.ACTION_UP, 0);
        assertEquals(ShadowVideoView.RESUME, player.getCurrentVideoState());
        assertEquals(0, ((VideoView) activity.findViewById(R.id.vpv_video_edit)).getCurrentPosition());


        idleUntil(() -> strip().getChildCount() > 0);
        // Scrolling by half a frame's width moves the whole cut later, here far enough for the
        // start to read 00:01.
        strip().scrollBy(strip().getChildAt(0).getWidth() / 2, 0);
        idleUntil(() -> text(R.id.txtCutStartTime).equals("00:01"));
    }

    @Test
    public void nextCutsTheRangeAndOpensAddMusic() throws Exception {
        activity.findViewById(R.id.tv_next).performClick();
        idleUntil(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddMusicToVideoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("video", next.getStringExtra("type"));
        // The first frame's file, named with index 0 by the frame thread, serves as the thumbnail.
        assertTrue(next.getStringExtra("thumb_path").endsWith("_0.jpg"));
        String cut = next.getStringExtra("file_path");
        assertEquals(ParamManager.TRANS_CODE_VIDEO_TMP_DIR + "cut.mp4", cut);
        // With csv=p=0, ffprobe prints the stream's width,height line, then the format's duration
        // line.
        String probe = ffmpeg("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height:format=duration", "-of", "csv=p=0", cut);
        // 160x90 comes from the resolution extra, and 15 s from the default cut.
        assertTrue(probe, probe.startsWith("160,90\n15.0"));
    }

    @Test
    public void backFinishes() {
        activity.findViewById(R.id.tv_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
