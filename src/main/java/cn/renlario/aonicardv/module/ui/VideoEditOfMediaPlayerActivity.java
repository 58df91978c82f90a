/*
 * Plays a local video and lets the user choose a 5 to 15 second clip from it. The clip is chosen
 * with a range seek bar laid over a horizontally scrolling strip of thumbnails, and "next" cuts
 * and transcodes that clip on a background thread before opening the music screen. The seek bar
 * gives times relative to the visible window, and the strip's scroll offset (scrollPos) adds to
 * them to make the absolute leftProgress and rightProgress. A 500 ms runnable keeps playback
 * looping inside that range. getVideoParam must run before the adapter and seek bar are built,
 * because it sets the widths, durations and ratios they use.
 */
package cn.renlario.aonicardv.module.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.renlario.aonicardv.R;
import cn.renlario.aonicardv.bean.VideoEditInfo;
import cn.renlario.aonicardv.media.MediaPlayerVideoView;
import cn.renlario.aonicardv.module.adpter.VideoEditAdapter;
import cn.renlario.aonicardv.net.download.DownLoadManager;
import cn.renlario.aonicardv.param.ParamManager;
import cn.renlario.aonicardv.util.ActivityUtils;
import cn.renlario.aonicardv.util.DateUtils;
import cn.renlario.aonicardv.util.DeviceUtils;
import cn.renlario.aonicardv.util.FileUtils;
import cn.renlario.aonicardv.util.LanguageUtil;
import cn.renlario.aonicardv.util.LogUtil;
import cn.renlario.aonicardv.util.SpUtils;
import cn.renlario.aonicardv.util.ui.DialogProgressBar;
import cn.renlario.aonicardv.util.ui.ExtractFrameWorkThread;
import cn.renlario.aonicardv.util.ui.ExtractVideoInfoUtil;
import cn.renlario.aonicardv.util.ui.UIUtil;
import cn.renlario.aonicardv.util.ui.UiTool;
import cn.renlario.aonicardv.widget.RangeSeekBar;
import cn.renlario.aoniplayer.AVProcess;

import com.zhy.autolayout.AutoLayoutActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;

public class VideoEditOfMediaPlayerActivity extends AutoLayoutActivity implements View.OnClickListener {
    private static String TAG = VideoEditOfMediaPlayerActivity.class.getSimpleName();
    //裁剪最大时间：毫秒
    private static final long MAX_CUT_DURATION = 15000L;
    //裁剪最小时间：毫秒
    private static final long MIN_CUT_DURATION = 5000L;
    //一屏显示的缩略图数
    private static final int MAX_COUNT_RANGE = 5;
    //RecyclerView的Margin
    private static final int mScrollMargin = 1;

    private TextView titleTv;
    private TextView backTv;
    private TextView durationTv;
    private TextView nextTv;
    private MediaPlayerVideoView videoEditVpv;//播放器

    private String _video_url = null;
    private String type = null;

    private DialogProgressBar dialogProgressBar = null;
    private String video_resolution;
    //非主线程执行
    private volatile boolean busy = false;
    private ExtractFrameWorkThread mExtractFrameWorkThread = null;
    private RecyclerView mRecyclerView = null;
    private LinearLayout seekBarLayout = null;
    private RangeSeekBar seekBar = null;
    private VideoEditAdapter videoEditAdapter = null;

    /**
     * Number of thumbnail frames to extract; it is five when the video is 15 s or shorter,
     * otherwise proportional to the duration.
     */
    private int thumbnailsCount = 0;
    /**
     * Duration in ms, read from the file in getVideoParam; it starts at 1 rather than 0.
     */
    private long videoDuration = 1L;
    /**
     * Pixel width of the thumbnail strip, which is the screen width minus the margin on both
     * sides; one thumbnail is a fifth of it.
     */
    private int mScrollWidth = 0;
    /**
     * Milliseconds of video per pixel of the thumbnail strip, used to turn the scroll distance
     * into the time offset scrollPos.
     */
    private float averageMsPx = 0;

    private TextView txtCutStartTime = null;
    private TextView txtCutCurTime = null;
    private TextView txtCutEndTime = null;
    //用于转码
    public String transcode_video_path = ParamManager.TRANS_CODE_VIDEO_TMP_DIR + "cut.mp4";
    //第一张视频帧缩略图的路径
    public String transcode_thumb_path = null;

    /**
     * True when the last onScrolled moved at least the touch slop from lastScrollX; the
     * scroll-state listener only stops the playback loop in that case.
     */
    private boolean isOverScaledTouchSlop = false;
    /**
     * Absolute cut bounds in ms (seek bar value plus scrollPos), read by the playback loop and by
     * the transcode.
     */
    private long leftProgress = 0L;
    private long rightProgress = 0L;
    private long curProgress = 0L;

    /**
     * Time offset in ms of the visible thumbnail window, derived from how far the strip is
     * scrolled.
     */
    private long scrollPos = 0;
    private int mScaledTouchSlop = 0;
    private int lastScrollX = 0;
    private boolean isSeeking = false;

    /**
     * Transcodes the selected range on a new thread so the UI stays responsive, and raises busy
     * while it runs so onResume does not restart playback.
     */
    private void startVideoHandler() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                busy = true;
                Log.d(TAG, "run: 开始转码");
                File dir = new File(ParamManager.TRANS_CODE_VIDEO_TMP_DIR);
                if (!dir.exists()) {
                    //如果目录不存在
                    dir.mkdirs();
                }
                // Bounds are truncated to whole seconds, so a range of 12 500–27 500 ms is cut as
                // 12–27 s.
                AVProcess.cut_transcode(_video_url,
                        (int) (leftProgress / 1000),
                        (int) (rightProgress / 1000),
                        transcode_video_path,
                        video_resolution);

                Log.d(TAG, "run: 转码结束");
                busy = false;
                // Called from the worker thread; nextToEdit hops to the UI thread itself.
                nextToEdit();
            }
        }).start();
    }

    /**
     * Consumes the first BACK press while the progress dialog is up, so the user cannot back out
     * of a running transcode; other keys and repeated BACK events return false.
     */
    DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
            if (i == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0) {
                if (dialogProgressBar != null) {
                    dialogProgressBar.isShowing();
                }
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * Runs on the UI thread because dialog dismissal and startActivity must. It finishes this
     * screen, so going back from the music screen does not return here.
     */
    private void nextToEdit(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogProgressBar.dismiss();
                Intent intent = new Intent(VideoEditOfMediaPlayerActivity.this, AddMusicToVideoActivity.class);
                intent.putExtra("file_path", transcode_video_path);
                intent.putExtra("thumb_path", transcode_thumb_path);
                intent.putExtra("type", type);
                startActivity(intent);
                finish();
            }
        });
    }
    /**
     * Written by nextToShare and read later by the scan callback, which passes it to the share
     * screen.
     */
    private String dstVideoPath;
    /**
     * Copies the cut file into the public video folder under a timestamp name, then asks the media
     * scanner to index it. The scan-complete listener opens the share screen.
     */
    private void nextToShare(String dstPath) {
        LogUtil.e("ldm", "----------cutVideoPath-----:" + dstPath);

        //文件命名
        String fileNameStr = DateUtils.getDate(new Date().getTime(), true, true, true, true, 2);
        dstVideoPath = DownLoadManager.NORMAL_VIDEO_PATH + "/" + fileNameStr + ".mp4";

        //dst到SD卡
        try {
            FileInputStream input = new FileInputStream(dstPath);
            // If the copy throws, the error is only logged and the scan and navigation still go
            // ahead.
            FileUtils.writeFile(dstVideoPath, input);
        } catch (IOException e) {
            LogUtil.e("ldm", "----------e-----:" + e.getMessage());
            e.printStackTrace();
        }
        //刷新文件
        MediaScannerConnection.scanFile(this, new String[] { dstVideoPath },
                null, onScanCompletedListener);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the saved app language, defaulting to "zh", before the base context is attached,
        // so the resources resolve in that locale.
        String lang= SpUtils.getString("app_lanuage","zh");
        super.attachBaseContext(LanguageUtil.attachBaseContext(newBase,lang));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.e("--------------", "----------------------onCreate-");
        super.onCreate(savedInstanceState);
        // Status bar color is set only on API levels above 21.
        if (Build.VERSION.SDK_INT > 21) {
            getWindow().setStatusBarColor(Color.BLACK);
        }
        setContentView(R.layout.activity_video_edit_of_media);

        videoEditVpv = findViewById(R.id.vpv_video_edit);
        durationTv = findViewById(R.id.tv_duration);
        nextTv = findViewById(R.id.tv_next);

        titleTv = findViewById(R.id.tv_title);
        titleTv.setText(getString(R.string.title_activity_video_edit));
        backTv = findViewById(R.id.tv_back);

        nextTv.setOnClickListener(this);
        backTv.setOnClickListener(this);

        mRecyclerView = findViewById(R.id.id_rv);
        seekBarLayout = findViewById(R.id.id_seekBarLayout);
        txtCutStartTime = findViewById(R.id.txtCutStartTime);
        txtCutCurTime = findViewById(R.id.txtCutCurTime);
        txtCutEndTime = findViewById(R.id.txtCutEndTime);

        dialogProgressBar = new DialogProgressBar(this, android.R.style.Theme_Translucent_NoTitleBar);
        dialogProgressBar.setOnKeyListener(keylistener);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        //获取需要裁剪的视频路径
        _video_url = getIntent().getStringExtra("video_url");
        type = getIntent().getStringExtra("type");

        //获取视频设置的分辨率,用来设置转码的分辨率
        video_resolution = getIntent().getStringExtra("video_resolution");

        //获取视频时长并初始化缩略图参数
        int r = getVideoParam(_video_url);
        // getVideoParam returns -1 on any exception; the adapter, scroll listener, player and seek
        // bar are then never set up.
        if (r >= 0) {
            // Labels show the default 0–15 000 ms window until the first seek-bar or scroll event
            // updates them.
            updateCutTime(0, MAX_CUT_DURATION);
            //每格Item的宽度

            videoEditAdapter = new VideoEditAdapter(this, mScrollWidth / MAX_COUNT_RANGE);
            // Each item is mScrollWidth / 5 wide, so exactly five thumbnails fill the visible
            // strip.
            mRecyclerView.setAdapter(videoEditAdapter);
            mRecyclerView.addOnScrollListener(mOnScrollListener);

            // Total duration as mm:ss, e.g. 75 000 ms gives "01:15".
            durationTv.setText(String.format("%02d:%02d", videoDuration / 60000L, (videoDuration / 1000) % 60));

            // 16:9 box at full screen width, e.g. 1080 px wide gives 1080 * 9 / 16 = 607 px high.
            videoEditVpv.setVideoSize(getResources().getDisplayMetrics().widthPixels, (getResources().getDisplayMetrics().widthPixels) * 9 / 16);
            videoEditVpv.setDataSource(_video_url);
            //不使用控制器
            videoEditVpv.setMediaController(null);
            // Looping keeps playback going if the loop runnable misses the right edge.
            videoEditVpv.setLooping(true);
            videoEditVpv.start();

            //创建SeekBar
            //当视频长度小于15秒，只显示视频原有长度
            if (videoDuration > MAX_CUT_DURATION) {
                // The seek bar spans only one screen of time, min(duration, 15 000 ms); positions
                // beyond it are reached by scrolling the strip.
                seekBar = new RangeSeekBar(this, 0L, MAX_CUT_DURATION);
                seekBar.setSelectedMinValue(0L);
                seekBar.setSelectedMaxValue(MAX_CUT_DURATION);
            } else {
                seekBar = new RangeSeekBar(this, 0L, videoDuration);
                seekBar.setSelectedMinValue(0L);
                seekBar.setSelectedMaxValue(videoDuration);
            }

            // Stops the two thumbs from being dragged closer than 5 000 ms.
            seekBar.setMin_cut_time(MIN_CUT_DURATION);//设置最小裁剪时间
            seekBar.setNotifyWhileDragging(true);
            seekBar.setOnRangeSeekBarChangeListener(mOnRangeSeekBarChangeListener);
            seekBarLayout.addView(seekBar);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips resuming while a transcode is running, since playback was stopped for it.
        if (!busy) {
            Log.e(TAG, "onResume: ");
            videoResume();
        }

        //保持屏幕常亮
        UiTool.setScreenKeepOn(VideoEditOfMediaPlayerActivity.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoEditVpv != null) {
            Log.e(TAG, "onDestroy: ");
            videoEditVpv.releasePlayer();
        }

        // Removes the playback loop so it cannot touch the released player, and interrupts frame
        // extraction.
        handler.removeCallbacks(run);
        // Stops extracting frames for a screen that is gone.
        if (mExtractFrameWorkThread != null) {
            mExtractFrameWorkThread.interrupt();
        }
        //取消屏幕常亮
        UiTool.setCancelScreenKeepOn(VideoEditOfMediaPlayerActivity.this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        //下一步
        if (id == R.id.tv_next) {
            //转码开始
            dialogProgressBar.dismiss();
            // Shows the transcode progress dialog; it stays until nextToEdit dismisses it.
            dialogProgressBar.setText(getString(R.string.tip_transcode_start));
            dialogProgressBar.show();

            // Playback is stopped before transcoding so the player and the cut do not read the
            // file at the same time.
            if (!TextUtils.isEmpty(_video_url)) {
                videoEditVpv.stopPlayback();
            }
            startVideoHandler();
        } else if (id == R.id.tv_back) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoEditVpv.onPause();
    }

    /**
     * 裁剪时间更改监听
     */
    private final RangeSeekBar.OnRangeSeekBarChangeListener mOnRangeSeekBarChangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {
        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar bar, long minValue, long maxValue, int action, boolean isMin, RangeSeekBar.Thumb pressedThumb) {
            // Converts window-relative values to absolute times, e.g. scrollPos 6 000 and minValue
            // 2 000 give leftProgress 8 000.
            leftProgress = minValue + scrollPos;
            rightProgress = maxValue + scrollPos;

            switch (action) {
                // Pausing and stopping the loop on touch keeps the loop from seeking back to the
                // left edge mid-drag.
                case MotionEvent.ACTION_DOWN:
                    videoPause();
                    handler.removeCallbacks(run);
                    break;
                case MotionEvent.ACTION_MOVE:
                    updateCutTime(leftProgress, rightProgress);
                    // While dragging, the frame at whichever thumb is held is shown.
                    videoEditVpv.seekTo(pressedThumb == RangeSeekBar.Thumb.MIN ? leftProgress : rightProgress);
                    break;
                // On release, playback resumes from the new left bound and the loop restarts.
                case MotionEvent.ACTION_UP:
                    videoResume();
                    handler.removeCallbacks(run);
                    handler.post(run);

                    videoEditVpv.seekTo(leftProgress);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * RecyclerView 的滑动监听，计算时间区间
     */
    private final RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        // When the strip comes to rest the loop restarts. While it moves, the loop is stopped only
        // if the last scroll passed the touch slop.
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                isSeeking = false;
                handler.removeCallbacks(run);
                handler.post(run);
            } else {
                isSeeking = true;
                if (isOverScaledTouchSlop) {
                    handler.removeCallbacks(run);
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            isSeeking = false;
            int scrollX = getScrollXDistance();
            // lastScrollX is only updated past the slop, so several small moves add up until
            // together they exceed it.
            if (Math.abs(lastScrollX - scrollX) < mScaledTouchSlop) {
                isOverScaledTouchSlop = false;
                return;
            }

            isOverScaledTouchSlop = true;

            Log.d(TAG, "-------scrollX:>>>>>" + scrollX);
            // At rest the first item sits one margin in from the edge, so scrollX equals minus the
            // margin in px (e.g. -3 at density 3); that means no offset.
            if (scrollX == -UIUtil.dip2px(VideoEditOfMediaPlayerActivity.this, mScrollMargin)) {
                //初始状态
                scrollPos = 0;
            } else {
                //按滑动距离换算时间偏移，更新裁剪区间
                handler.removeCallbacks(run);
                isSeeking = true;
                // Offset = ms per px times pixels scrolled past the rest position, e.g. 14.02
                // ms/px * (3 + 197) ≈ 2 804 ms.
                scrollPos = (long) (averageMsPx * (UIUtil.dip2px(VideoEditOfMediaPlayerActivity.this, mScrollMargin) + scrollX));
                leftProgress = seekBar.getSelectedMinValue() + scrollPos;
                rightProgress = seekBar.getSelectedMaxValue() + scrollPos;
                updateCutTime(leftProgress, rightProgress);
                videoEditVpv.seekTo(leftProgress);
            }
            lastScrollX = scrollX;
        }
    };

    /**
     * Receives extracted frames from the extraction thread; it is bound to the looper of the
     * thread that builds the activity.
     */
    private final MainHandler mUIHandler = new MainHandler(this);

    private static final int MSG_SAVE_SUCCESS = 0;

    /**
     * Drops messages once the referenced activity has been collected.
     */
    private class MainHandler extends Handler {
        private final WeakReference<VideoEditOfMediaPlayerActivity> mActivity;

        MainHandler(VideoEditOfMediaPlayerActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoEditOfMediaPlayerActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                // The first frame that has a file path becomes the thumbnail passed to the next
                // screen; every frame is added to the strip.
                case MSG_SAVE_SUCCESS: {
                    if (activity.videoEditAdapter == null) {
                        return;
                    }
                    VideoEditInfo videoInfo = (VideoEditInfo) msg.obj;
                    if (transcode_thumb_path == null && videoInfo.path != null) {
                        transcode_thumb_path = videoInfo.path;
                    }
                    activity.videoEditAdapter.addItemVideoInfo(videoInfo);
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads the duration, sizes the thumbnail strip, computes the ms/px ratio and starts frame
     * extraction. Returns 0, or -1 if any step throws.
     */
    private int getVideoParam(String videoPath) {
        try {
            //获取视频时长
            ExtractVideoInfoUtil mExtractVideoInfoUtil = new ExtractVideoInfoUtil(videoPath);
            videoDuration = Long.valueOf(mExtractVideoInfoUtil.getVideoLength());
            mExtractVideoInfoUtil.release();

            //一屏最多只能显示5个
            mScrollWidth = UIUtil.getScreenWidth(VideoEditOfMediaPlayerActivity.this) - UIUtil.dip2px(VideoEditOfMediaPlayerActivity.this, 2 * mScrollMargin);

            //全部缩略图的总宽度
            int totalWidth;
            //当视频大于 MAX_CUT_DURATION(15秒) 允许裁剪时，判断 需要显示几个视频帧，否则全部显示；
            if (videoDuration <= MAX_CUT_DURATION) {
                // A short video fits on one screen, so five thumbnails cover the whole duration
                // and the range ends at the video's end.
                thumbnailsCount = MAX_COUNT_RANGE;
                rightProgress = videoDuration;
                totalWidth = mScrollWidth;
            } else {
                // E.g. 60 000 ms gives 60 000 / 15 000 * 5 = 20 thumbnails; with a 1 074 px strip
                // each is 214 px, so totalWidth is 4 280 and averageMsPx is about 14.02.
                thumbnailsCount = (int) (videoDuration * 1.0f / (MAX_CUT_DURATION * 1.0f) * MAX_COUNT_RANGE);
                rightProgress = MAX_CUT_DURATION;
                totalWidth = (mScrollWidth / MAX_COUNT_RANGE) * thumbnailsCount;
            }

            //毫秒与像素点的比例
            averageMsPx = (videoDuration * 1.0f / totalWidth * 1.0f);
            // Scroll moves smaller than this slop are ignored in onScrolled.
            mScaledTouchSlop = ViewConfiguration.get(VideoEditOfMediaPlayerActivity.this).getScaledTouchSlop();

            //初始化帧工作线程
            //mScrollWidth / MAX_COUNT_RANGE 剪辑那里每帧的宽度
            mExtractFrameWorkThread = new ExtractFrameWorkThread(mScrollWidth / MAX_COUNT_RANGE,
                    DeviceUtils.dip2px(VideoEditOfMediaPlayerActivity.this, 55), mUIHandler, videoPath,
                    ParamManager.ThumbnailTmpDir, 0L, videoDuration, thumbnailsCount);
            // The thread gets mUIHandler, whose MSG_SAVE_SUCCESS case adds frames to the adapter.
            mExtractFrameWorkThread.start();
            return 0;
        } catch (Exception e) {
            Log.e(TAG, "getVideoThumbNails: " + e.getMessage());
            return -1;
        }
    }

    /**
     * 水平滑动了多少px
     *
     * @return int px
     */
    private int getScrollXDistance() {
        // Requires at least one laid-out item; the result is only right if all items share the
        // first item's width.
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        int position = layoutManager.findFirstVisibleItemPosition();
        View firstVisibleChildView = layoutManager.findViewByPosition(position);
        int itemWidth = firstVisibleChildView.getWidth();

        // E.g. first visible item 3, width 214, left -40 gives 642 + 40 = 682 px scrolled.
        return (position) * itemWidth - firstVisibleChildView.getLeft();
    }

    /**
     * Created on the thread that builds the activity; callers always remove run before posting it,
     * so only one loop chain runs.
     */
    private Handler handler = new Handler();
    /**
     * Checks playback every 500 ms and reschedules itself until removed.
     */
    private Runnable run = new Runnable() {
        @Override
        public void run() {
            videoProgressUpdate();
            handler.postDelayed(run, 500);
        }
    };

    private void videoProgressUpdate() {
        curProgress = videoEditVpv.getCurrentPosition();
        updateCutTime(leftProgress, rightProgress);
        // Compares whole seconds, so right 15 400 ms and current 15 000 ms both give 15 and
        // playback wraps back to the left bound.
        if ((curProgress / 1000) >= (rightProgress / 1000)) {
            videoEditVpv.seekTo(leftProgress);
        }
    }

    // 暂停播放
    private void videoPause() {
        videoEditVpv.pause();
        handler.removeCallbacks(run);
        Log.d(TAG, "----videoPause----->>>>>>>");
    }

    /**
     * Restarts the loop after resuming so the range check picks up at once.
     */
    private void videoResume() {
        Log.d(TAG, "----videoResume----->>>>>>>");
        videoEditVpv.resume();

        handler.removeCallbacks(run);
        handler.post(run);
    }

    /**
     * 更新截取的区间时间
     *
     * @param start 开始时间
     * @param end   结束时间
     */
    private void updateCutTime(long start, long end) {

        // Hours are dropped: 3 725 000 ms is 3 725 s, and 3 725 % 3 600 = 125 gives "02:05".
        int startMinute = (int) (start / 1000 % 3600 / 60);
        int startSecond = (int) (start / 1000 % 60);

        int cutMinute = (int) ((end - start) / 1000 % 3600 / 60);
        int cutSecond = (int) ((end - start) / 1000 % 60);

        int endMinute = (int) (end / 1000 % 3600 / 60);
        int endSecond = (int) (end / 1000 % 60);
        txtCutStartTime.setText(String.format("%02d:%02d", startMinute, startSecond));
        txtCutCurTime.setText(String.format("%02d:%02d", cutMinute, cutSecond));
        txtCutEndTime.setText(String.format("%02d:%02d", endMinute, endSecond));
    }

    /**
     * Switches to the UI thread, then dismisses the dialog and opens the share screen with
     * alternating key/value extras.
     */
    MediaScannerConnection.OnScanCompletedListener onScanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {
        @Override
        public void onScanCompleted(String path, Uri uri) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogProgressBar.dismiss();
                    String[] params = new String[]{
                            "file_path", dstVideoPath,
                            "thumb_path", transcode_thumb_path,
                            "type", type
                    };
                    ActivityUtils.jumpActivity(VideoEditOfMediaPlayerActivity.this,
                            VideoShareActivity.class,
                            params);
                    finish();
                }
            });
        }
    };
}
