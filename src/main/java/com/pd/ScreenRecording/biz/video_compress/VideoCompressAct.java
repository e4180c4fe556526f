/*
 * Previews one video file given by path, lets the user pick a resolution level and a bitrate, and
 * then writes a compressed copy through the MediaKit singleton. initVideo loads the file into a
 * GlMergeVideoView and reads its duration and dimensions. These feed the duration seek bar, the
 * time label and the estimated output size. Play and pause drive a ProgressRunnable on the
 * main-looper handler, which refreshes the seek bar and time every 100 ms while playback runs.
 * Saving builds a GlFilterConfig from the chosen options, registers a listener for the result and
 * hands a one-item list to MediaKit with a timestamped output path.
 */
package com.pd.ScreenRecording.biz.video_compress;

import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnolin.mediakit.MediaKit;
import com.dalnolin.mediakit.render.filter.GlFilterConfig;
import com.dalnolin.mediakit.render.filter.GlFilterListener;
import com.dalnolin.mediakit.render.gl.GlMediaItem;
import com.dalnolin.mediakit.render.gl.GlMergeVideoView;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseActivity;
import com.pd.ScreenRecording.base.BaseApp;
import com.pd.ScreenRecording.util.date_time.TimeUtil;
import com.pd.ScreenRecording.util.file.AVFileUtil;
import com.pd.ScreenRecording.util.file.FileSizeUtil;
import com.pd.ScreenRecording.util.youmeng.UMUtils;
import com.pd.ScreenRecording.widgets.dialog.ProgressDialog;
import com.bratalia.screenrecord.library.RecordUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoCompressAct extends BaseActivity {
    /* Views */
    private ImageView mIvBack;
    private TextView mTvSave;
    private GlMergeVideoView mVideoView;
    private ImageView mIvPlay;
    private TextView mTvTime;
    private SeekBar mSeekBarDuration;
    private SeekBar mSeekBarResolution;
    private SeekBar mSeekBarBitRate;
    private TextView mTvOriginSize; //压缩之前的视频大小
    private TextView mTvCompressSize; //压缩之后的视频大小
    private TextView mTvBitrate; //显示当前码率


    /**
     * Main-looper handler created in initData. The progress loop, the save button's re-enable and
     * all compression callbacks post through it, so their UI work runs on the main thread.
     */
    private Handler mHandler;
    /**
     * Intent extra under which actionStart passes the source path and initVideo reads it back.
     */
    private final static String KEY_VIDEO_PATH = "key_video_path";
    private static final String TAG = "VideoCompressAct";
    /* Data */
    private String mVideoName;
    private int mVideoWidth;
    private int mVideoHeight;
    private long mDuration;
    private String mVideoPath;
    private boolean mIsPlaying;
    private static final String INIT_VIDEO_TIME = "00:00";
    /**
     * Raw position of the resolution seek bar, stored only on user drags and starting at 0;
     * getVideoConfig turns it into a level.
     */
    private int mSelectedResolution;
    /**
     * Target bitrate in bits per second. It drives both the size estimate and the compress config,
     * where it is cast to int.
     */
    private long mSelectedBitrate = 2*1000000L;
    /** This screen's listener on the MediaKit singleton, removed before the next save and at destroy. */
    private GlFilterListener mRenderListener;


    /**
     * Launches the screen with the path and reports a page-entry event with a fixed key and value
     * to the UMUtils analytics helper.
     */
    public static void actionStart(Context context, String filePath) {
        Intent intent = new Intent(context, VideoCompressAct.class);
        intent.putExtra(KEY_VIDEO_PATH, filePath);
        context.startActivity(intent);
        Map<String, String> map = new HashMap<>();
        map.put("ShiPinYaSuoYe","进入");
        UMUtils.getInstance(context).pagesNum(map);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run before initData, because the listeners and initVideo dereference the
        // view fields it fills.
        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any MediaKit work so a compression started here does not outlive the screen;
        // the listener goes first, so the cancel reaches no dialog of this destroyed screen.
        MediaKit.instance(getApplicationContext()).removeRenderListener(mRenderListener);
        MediaKit.instance(getApplicationContext()).cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards the activity lifecycle to the GL view, which needs its own resume and pause
        // calls.
        mVideoView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing goes through the play button's click handler so the icon is reset as on a user
        // tap, before the view itself is paused.
        if (mVideoView.isPlaying()) {
            mIvPlay.performClick();
        }
        mVideoView.onPause();
    }

    @Override
    protected void initViews() {
        mIvBack = findViewById(R.id.iv_avc_back);
        mTvSave = findViewById(R.id.tv_avc_save);
        mVideoView = findViewById(R.id.vv_avc);
        mIvPlay = findViewById(R.id.iv_avc_play);
        mTvTime = findViewById(R.id.tv_avc_time);
        mSeekBarDuration = findViewById(R.id.sb_avc_duration);
        mSeekBarResolution = findViewById(R.id.sb_avc_resolution);
        mSeekBarBitRate = findViewById(R.id.sb_avc_bit);
        mTvOriginSize = findViewById(R.id.tv_avc_origin_size);
        mTvCompressSize = findViewById(R.id.tv_avc_compress_size);
        mTvBitrate = findViewById(R.id.tv_avc_bitrate);


    }

    @Override
    protected void initData() {
        // initVideo runs first so that the path, duration and dimensions are set before any seek
        // bar or save listener can read them.
        initVideo();
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled for one second to absorb repeated taps. mHandler is
                // assigned below, but before any click can happen.
                mTvSave.setClickable(false);
                executeCompress();
                mHandler.postDelayed(() -> mTvSave.setClickable(true), 1000);
            }
        });

        mHandler = new Handler(getMainLooper());
        mIvPlay.setImageResource(R.drawable.ic_edit_play_24dp);
        mIvPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoView.isPlaying()) {
                    mIsPlaying = true;
                    mVideoView.pause();
                    mIvPlay.setImageResource(R.drawable.ic_edit_play_24dp);
                } else {
                    mIsPlaying = false;
                    mVideoView.start();
                    mIvPlay.setImageResource(R.drawable.ic_edit_pause_24dp);
                    // Starts the progress loop; the runnable reposts itself while the view reports
                    // playing.
                    mHandler.post(mProgressRunnable);
                }
            }
        });

        mSeekBarDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d(TAG, "onProgressChanged: " + progress);
                if (fromUser) {
                    // Progress shares the unit of the video position, because the max is set to
                    // the duration in initVideo. onStopTrackingTouch seeks once more to the final
                    // position.
                    mVideoView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mVideoView.seekTo(seekBar.getProgress());
            }
        });

        mSeekBarResolution.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are kept; the value is read when saving, not applied here.
                if (fromUser) mSelectedResolution=progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mSeekBarBitRate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser){

                    //修改压缩后的视频大小
                    if(progress==0) mSelectedBitrate=2*1000000;  //默认码率 2Mbps
                    else mSelectedBitrate=2*1000000+progress;
                    // Worked example: progress 0 keeps 2,000,000, while progress 500000 gives
                    // 2,500,000. That value goes to calcVideoSize together with the duration and
                    // path, and to the bitrate label.
                    mTvCompressSize.setText("压缩后: "+ FileSizeUtil.INSTANCE.calcVideoSize(mDuration,mVideoPath, mSelectedBitrate)+"MB");
                    mTvBitrate.setText(FileSizeUtil.INSTANCE.FormetFileSize(mSelectedBitrate));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void initVideo() {
        mVideoView.setOnCompletionListener(new GlMergeVideoView.OnCompletionListener() {
            @Override
            public void onCompletion(GlMergeVideoView view) {
                mIvPlay.setImageResource(R.drawable.ic_edit_play_24dp);
                mIsPlaying = false;
            }
        });

        mVideoView.setOnErrorListener(new GlMergeVideoView.OnErrorListener() {
            @Override
            public void onError(GlMergeVideoView view, int what) {
                Toast.makeText(getApplicationContext(),"加载失败!", Toast.LENGTH_SHORT).show();
                // Finishing is delayed one second so the failure toast is seen before the screen
                // closes.
                mVideoView.postDelayed(() -> finish(),1000);
            }
        });

        String path = getIntent().getStringExtra(KEY_VIDEO_PATH);
        mVideoPath=path;
        // The media id is the last path segment, so "/sdcard/a/clip.mp4" yields "clip.mp4". The
        // same id keys the duration and size lookups below.
        String[] fileNames = path.split("/");
        String fileName = fileNames[fileNames.length - 1];
        mVideoName = fileName;
        GlMediaItem item = new GlMediaItem(fileName, Uri.parse(path), null, null, null, null);
        mVideoView.setMediaSource(item);
        // Duration, width and height are read by media id right after the source is set. Width and
        // height are later passed to getVideoConfig.
        mDuration = mVideoView.getDuration(fileName);
        mVideoWidth = mVideoView.getWidth(fileName);
        mVideoHeight = mVideoView.getHeight(fileName);
        // Matching the max to the duration lets progress values go straight to seekTo; the long is
        // narrowed to int.
        mSeekBarDuration.setMax((int) mDuration);

        //格式化视频时间长度
        String totalDuration = TimeUtil.INSTANCE.getStringForTime(mDuration);
        mTvTime.setText(INIT_VIDEO_TIME + "/" + totalDuration);

        //只取部分属性显示MB大小
        String totalSize = FileSizeUtil.INSTANCE.getAutoFileOrFilesSize(mVideoPath);
        mTvOriginSize.setText("压缩前: "+totalSize);
        // The initial estimate uses the default 2,000,000 bitrate until the user moves the bitrate
        // bar.
        mTvCompressSize.setText("压缩后: "+FileSizeUtil.INSTANCE.calcVideoSize(mDuration,mVideoPath, mSelectedBitrate)+"MB");

        //显示当前码率
        String bitRate = FileSizeUtil.INSTANCE.FormetFileSize(mSelectedBitrate);
        mTvBitrate.setText(bitRate);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_video_compress;
    }

    /**
     * One runnable instance is reused by every play tap.
     */
    private ProgressRunnable mProgressRunnable = new ProgressRunnable();

    private class ProgressRunnable implements Runnable {
        @Override
        public void run() {
            long currentPosition = mVideoView.getCurrentPosition();
            mSeekBarDuration.setProgress((int) currentPosition);
            String totalTime = TimeUtil.INSTANCE.getStringForTime(mDuration);
            String stringForTime = TimeUtil.INSTANCE.getStringForTime(currentPosition);
            String text = stringForTime + "/" + totalTime;
            mTvTime.setText(text);
            // Reposting happens only while playing, so the loop stops one tick after pause or
            // completion, leaving the last position shown.
            if (mVideoView.isPlaying()) {
                mHandler.postDelayed(this, 100);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is routed through the back button, so it finishes the screen the same
            // way.
            mIvBack.performClick();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void executeCompress() {
        //新生成的文件路径
        DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        // The output name is the screen-record directory plus the time as six dot-separated
        // fields, with .mp4 appended. Two saves within the same second produce the same name.
        String fileName = AVFileUtil.INSTANCE.getSCREEN_RECORD_PATH()+dateFormat.format(date)+".mp4";

        // The dialog is shown before MediaKit is started, so a fast completion still has a dialog
        // to dismiss.
        ProgressDialog progressDialog = ProgressDialog.newInstance("视频压缩中",null);
        progressDialog.show(getSupportFragmentManager(), "progressdialog");

        // Each save replaces the previous save's listener, so only this compression's dialog and
        // name get its events.
        MediaKit.instance(BaseApp.Companion.getContext()).removeRenderListener(mRenderListener);
        mRenderListener = new GlFilterListener() {
            @Override
            public void onProgress(double progress) {

            }

            @Override
            public void onCompleted() {
                // Dialog, toast and media indexing run on the main looper through mHandler; the
                // dialog goes even when the app is in the background by then.
                mHandler.post(() ->{
                    progressDialog.dismissAllowingStateLoss();
                    Toast.makeText(getApplicationContext(),"视频压缩完成: "+fileName, Toast.LENGTH_SHORT).show();
                    //通知系统更新媒体库
                    AVFileUtil.INSTANCE.indexFile(VideoCompressAct.this,fileName);

                });

                // Finishing is posted separately, one second after the completion work, so the
                // toast appears first.
                mHandler.postDelayed(()->finish(),1000);
            }

            @Override
            public void onCanceled() {
                // A cancel only closes the dialog; no toast and no finish.
                mHandler.post(() -> progressDialog.dismissAllowingStateLoss());
            }

            @Override
            public void onFailed(Exception e) {
                // On failure the screen stays open with its current settings, so the user can
                // change them and save again.
                mHandler.post(() ->{
                    progressDialog.dismissAllowingStateLoss();
                    Toast.makeText(getApplicationContext(),"视频压缩失败: "+e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                });

            }
        };
        // The listener is registered before setFilter so that no result event is missed.
        MediaKit.instance(BaseApp.Companion.getContext()).addRenderListener(mRenderListener);
        GlMediaItem item = new GlMediaItem.Builder()
                .setMediaId(mVideoName)
                .setMediaUri(Uri.parse(mVideoPath))
                .setConfig(getVideoConfig(mVideoWidth, mVideoHeight,mSelectedResolution,(int) mSelectedBitrate))
                .build();
        List<GlMediaItem> list = new ArrayList<>();
        list.add(item);
        // Hands the single item and the output path to MediaKit. Progress, completion, cancel and
        // failure come back through mRenderListener.
        MediaKit.instance(BaseApp.Companion.getContext()).setFilter(list,fileName);

    }

    private GlFilterConfig getVideoConfig(int width, int height,int selectResolution,int selectBitrate) {
        // capabilities stays null when no AVC codec info is found, and is passed on as null to
        // getWidthAndHeight.
        MediaCodecInfo codecInfo = RecordUtils.INSTANCE.getCodecInfo(RecordUtils.INSTANCE.getVIDEO_AVC());
        MediaCodecInfo.VideoCapabilities capabilities = codecInfo == null ? null : RecordUtils.INSTANCE.getVideoCapabilities(codecInfo);

        // seek bar position maps to the resolution level in reverse order
        int resolution= 0;
        // Worked mapping: seek position 0 gives level 3, 1 gives 2 and 2 gives 1. Any other value
        // keeps level 0.
        switch (selectResolution){
            case 0:
                resolution=3;
                break;
            case 1:
                resolution=2;
                break;
            case 2:
                resolution=1;
                break;
        }
         // The first element is taken as the output width and the second as the height, passed
         // with the bitrate to the compress setting.
         Integer[] resultList = RecordUtils.INSTANCE.getWidthAndHeight(resolution, width, height, capabilities);
        return new GlFilterConfig.Builder().setCompress(resultList[0], resultList[1], selectBitrate).build();
    }

}
