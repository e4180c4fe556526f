/*
 * Plays one recorded video file, whose path arrives as an intent extra, in a GL video view with
 * play, pause, seek and back controls. onCreate binds the views and listeners, then loads the
 * media and reads its duration. A 500 ms timer then taps the play button to start playback. While
 * playing, ProgressRunnable re-posts itself on a main-thread Handler every 100 ms to move the seek
 * bar and the elapsed/total label. mIsComplete is the shared flag that ends that loop: pause and
 * completion set it, and play clears it.
 */
package com.pd.ScreenRecording.biz.video_play;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnolin.mediakit.render.gl.GlMediaItem;
import com.dalnolin.mediakit.render.gl.GlMergeVideoView;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseActivity;
import com.pd.ScreenRecording.constants.UMConstants;
import com.pd.ScreenRecording.util.date_time.TimeUtil;
import com.pd.ScreenRecording.util.youmeng.UMUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class VideoPlayAct extends BaseActivity {
    private static final String TAG = "VideoPlayAct";

    private static final String KEY_VIDEO_PATH = "key_video_path";
    private static final String INIT_VIDEO_TIME = "00:00";

    private GlMergeVideoView mVideoView;
    private ImageView mIvBack, mIvPlay, mIvPause;
    private SeekBar mSeekBar;
    private TextView mTvTime;
    private LinearLayout mLlSeekBar;

    private long mVideoDuration;
    /**
     * True once playback is paused or finished; ProgressRunnable stops rescheduling itself as soon
     * as it sees this.
     */
    private boolean mIsComplete;
    private Handler mHandler;
    private ProgressRunnable mProgressRunnable;
    private Disposable mAutoStart;

    private String mVideoPath;
    private String mVideoName;


    /**
     * Opens the player for videoPath and counts a page visit in analytics. The path must be
     * non-null because initVideo splits it.
     */
    public static void actionStart(Context cxt, String videoPath) {
        Intent intent = new Intent(cxt, VideoPlayAct.class);
        intent.putExtra(KEY_VIDEO_PATH, videoPath);
        cxt.startActivity(intent);

        Map<String, String> map = new HashMap<>();
        map.put("ShiPinBoFangYe", UMConstants.ENTER);
        UMUtils.getInstance(cxt).pagesNum(map);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views are bound first because initData reads the text view, seek bar and play button
        // while loading the video.
        initViews();
        initData();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_video_play;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Neither the auto start nor the progress polling outlives the screen.
        mAutoStart.dispose();
        mHandler.removeCallbacks(mProgressRunnable);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStop, onPause and onResume only forward to the video view's matching methods. They
        // change neither the play/pause icons nor mIsComplete.
        mVideoView.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseVideo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeVideo();
    }

    @Override
    protected void initViews() {
        mVideoView = findViewById(R.id.vv_avp);

        mIvBack = findViewById(R.id.iv_avp_back);
        mIvPlay = findViewById(R.id.iv_avp_play);
        mIvPause = findViewById(R.id.iv_avp_pause);
        mTvTime = findViewById(R.id.tv_avp_time);
        mSeekBar = findViewById(R.id.sb_avp);

        initClicks();
    }

    @Override
    protected void initData() {
        mHandler = new Handler(getMainLooper());
        mProgressRunnable = new ProgressRunnable();

        mVideoPath = getIntent().getStringExtra(KEY_VIDEO_PATH);
        initVideo();
    }

    private void initClicks() {
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. The runnable's own setProgress calls arrive with fromUser
                // false, so they never feed back into seekTo.
                if (fromUser) {
                    mVideoView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        mVideoView.setOnErrorListener((player, what) -> {
            Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_SHORT).show();
            // Finishing is posted one second later on mHandler, which gives the toast time on
            // screen before the activity closes.
            mHandler.postDelayed(() -> finish(), 1000);
        });
        mVideoView.setOnCompletionListener(player -> {
            Log.d(TAG, "video complete: ");
            // The flag is set only if the view reports it is no longer playing. Setting it lets
            // the progress loop end after its next run.
            if (!mVideoView.isPlaying()) {
                mIsComplete = true;
                mIvPlay.setVisibility(View.VISIBLE);
                mIvPause.setVisibility(View.GONE);
            }
        });
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mIvPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mIsComplete is cleared before the runnable is posted; otherwise the first run
                // would not reschedule itself. The auto-start timer also comes through here via
                // performClick.
                mIsComplete = false;

                mVideoView.start();
                mHandler.post(mProgressRunnable);
                mIvPause.setVisibility(View.VISIBLE);
                mIvPlay.setVisibility(View.GONE);
            }
        });
        mIvPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only while playing. Setting mIsComplete stops the progress loop, and the
                // play icon is shown again.
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                    mIsComplete = true;
                    mIvPlay.setVisibility(View.VISIBLE);
                    mIvPause.setVisibility(View.GONE);
                }
            }
        });
    }


    private void initVideo() {
        mVideoView.setVolume(1.0F);

        // The media id is the text after the last slash, e.g. /sdcard/rec/a.mp4 gives a.mp4. A
        // path without a slash is used whole.
        String[] split = mVideoPath.split("/");
        mVideoName = split[split.length - 1];
        mVideoView.setMediaSource(new GlMediaItem.Builder().setMediaId(mVideoName)
                .setMediaUri(Uri.parse(mVideoPath))
                .build());
        // Duration is looked up by the same id after the source is set. Seek bar values go
        // straight to seekTo and come from getCurrentPosition, so duration, progress and position
        // share one scale, cast to int.
        mVideoDuration = mVideoView.getDuration(mVideoName);
        String duration = TimeUtil.INSTANCE.getStringForTime(mVideoDuration);

        mTvTime.setText(INIT_VIDEO_TIME + "/" + duration);
        mSeekBar.setMax((int) mVideoDuration);

        mIsComplete = false;

        // Start playback automatically after a short delay
        mAutoStart = Observable.timer(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> mIvPlay.performClick(),
                        throwable -> Toast.makeText(getApplicationContext(), "加载视频失败", Toast.LENGTH_SHORT).show());
    }


    private void resumeVideo() {
        mVideoView.onResume();
    }

    private void pauseVideo() {
        mVideoView.onPause();
    }


    /**
     * Runs on the main looper via mHandler. It copies the current position into the seek bar and
     * into the label as current/total, then re-posts itself 100 ms later, about ten updates a
     * second, until mIsComplete is true.
     */
    private class ProgressRunnable implements Runnable {

        @Override
        public void run() {
            long currentPosition = mVideoView.getCurrentPosition();
            mSeekBar.setProgress((int) currentPosition);
            String duration = TimeUtil.INSTANCE.getStringForTime(mVideoDuration);
            String currentTime = TimeUtil.INSTANCE.getStringForTime(currentPosition);
            currentTime = currentTime + "/" + duration;
            mTvTime.setText(currentTime);

            if (!mIsComplete) {
                mHandler.postDelayed(this, 100);
            }
        }
    }
}
