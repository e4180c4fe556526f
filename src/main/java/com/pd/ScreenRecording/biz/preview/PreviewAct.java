/*
 * Previews one recording or screenshot whose path and kind arrive as Intent extras, showing its
 * duration, a thumbnail and, for videos only, a play button. initData copies the extras into
 * mFilePath and mIsScreenshot, which the click handlers later use to play or delete the file; with
 * no path the activity closes at once. Deleting goes either through a confirmation dialog or
 * straight away from a separate icon. The save button and the delete icon both return to MainAct
 * with the argument 1.
 */
package com.pd.ScreenRecording.biz.preview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseActivity;
import com.pd.ScreenRecording.biz.main.MainAct;
import com.pd.ScreenRecording.biz.video_play.VideoPlayAct;
import com.pd.ScreenRecording.util.date_time.TimeUtil;
import com.pd.ScreenRecording.util.file.AVFileUtil;
import com.pd.ScreenRecording.util.file.AudioVideoUtils;
import com.pd.ScreenRecording.util.glide.GlideHelper;
import com.pd.ScreenRecording.util.youmeng.UMUtils;
import com.pd.ScreenRecording.widgets.dialog.DoubleChoiceDialog;

import java.util.HashMap;
import java.util.Map;

public class PreviewAct extends BaseActivity {

    private static final String TAG = "PreviewAct";

    private static final String KEY_PREVIEW_PATH = "key_preview_path";
    /**
     * Extra telling initData whether the path is a screenshot image rather than a video; it hides
     * the play button and is passed on to the delete helper.
     */
    private static final String KEY_IS_SCREENSHOT = "key_is_screen_shot";  //key 表明是否是截屏

    private boolean mIsScreenshot = false;    //表明是否是截屏图片
    private String mFilePath; //文件地址

    private TextView mTvTitle;
    private ImageView mIvPlay;
    private TextView mTvTime;
    private ImageView mIvScreenshot;
    private Button mBtnCut;
    private Button mBtnDelete;
    private Button mBtnSave;
    private ImageView mIvDelete;

    /**
     * setFlags replaces all flags on the new Intent, which has none yet, so it has the same effect
     * as addFlags here. After the launch, a one-entry map is passed to
     * UMUtils.getInstance(context).pagesNum.
     */
    public static void actionStart(Context context, boolean isScreenshot, String path) {
        Intent intent = new Intent(context, PreviewAct.class);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(KEY_PREVIEW_PATH, path);
        intent.putExtra(KEY_IS_SCREENSHOT, isScreenshot);
        context.startActivity(intent);
        Map<String,String> map = new HashMap<>();
        map.put("YuLanYe","进入");
        UMUtils.getInstance(context).pagesNum(map);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initData();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_preview;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        mTvTitle = findViewById(R.id.tv_ap_title);
        mIvPlay = findViewById(R.id.iv_ap_play);
        mTvTime = findViewById(R.id.tv_ap_time);
        mIvScreenshot = findViewById(R.id.iv_ap_screenshot);
        mBtnCut = findViewById(R.id.btn_ap_cut);
        mBtnDelete = findViewById(R.id.btn_ap_delete);
        mBtnSave = findViewById(R.id.btn_ap_save);
        mIvDelete = findViewById(R.id.iv_ap_delete);

        initClicks();
    }

    @Override
    protected void initData() {
        String path = getIntent().getStringExtra(KEY_PREVIEW_PATH);
        boolean isScreenshot = getIntent().getBooleanExtra(KEY_IS_SCREENSHOT, false);
        Log.d(TAG, "initData: path: " + path + " isScreenshot: " + isScreenshot);

        // A missing path extra makes the else branch finish the activity, so the preview closes
        // instead of showing an empty screen.
        if (path != null) {
            mFilePath = path;
            mIsScreenshot = isScreenshot;
            // The duration from AudioVideoUtils is formatted by TimeUtil for the time label; for
            // both kinds, the thumbnail comes from GlideHelper.loadVideoThumb with the argument 1.
            long time = AudioVideoUtils.getVideoDuration(path);
            mTvTime.setText(TimeUtil.INSTANCE.getStringForTime(time));

            GlideHelper.loadVideoThumb(mIvScreenshot, path, 1);

            if (isScreenshot) {
                mIvPlay.setVisibility(View.GONE);
            } else {
                mIvPlay.setVisibility(View.VISIBLE);
            }
        } else
            finish();
    }

    private void initClicks() {
        //播放录制视频
        mIvPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview finishes once the player starts, so going back from VideoPlayAct
                // skips this screen.
                VideoPlayAct.actionStart(PreviewAct.this, mFilePath);
                finish();
            }
        });

        //截屏裁剪
        mBtnCut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        //删除
        mBtnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConfirm();
            }
        });

        //保存
        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving does no file work here; the file is left in place, and the user is sent
                // to MainAct with argument 1 before this screen closes.
                MainAct.actionStart(PreviewAct.this, 1);
                finish();
            }
        });

        mIvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This icon deletes at once without the confirmation dialog; the toast appears
                // before deleteFile runs, and deleteFile's return value is ignored.
                Toast.makeText(getApplicationContext(), "已删除", Toast.LENGTH_SHORT).show();
                AVFileUtil.INSTANCE.deleteFile(PreviewAct.this,mFilePath,mIsScreenshot);
                MainAct.actionStart(PreviewAct.this, 1);
                finish();
            }
        });
    }

    private void showDeleteConfirm() {
        DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder();
        DoubleChoiceDialog dialog = builder.setTitle("删除提示")
                .setContent("是否确定删除?")
                .setPositiveEm(true)
                .setPositiveText("确定")
                .setNegativeText("取消")
                .setListener(new DoubleChoiceDialog.ButtonClickListener() {
                    @Override
                    public void onClickPositive(DoubleChoiceDialog choiceDialog) {
                        // Unlike the icon, a confirmed deletion only closes this screen and does
                        // not start MainAct; the result of deleteFile is only logged.
                        boolean deleted = AVFileUtil.INSTANCE.deleteFile(PreviewAct.this, mFilePath, mIsScreenshot);
                        Log.d(TAG, "showDeleteConfirm: " + deleted);
                        choiceDialog.dismiss();
                        finish();
                    }

                    @Override
                    public void onClickNegative(DoubleChoiceDialog choiceDialog) {
                        choiceDialog.dismiss();
                    }
                })
                .build();
        // The dialog is shown as a fragment through the support fragment manager under the tag
        // "DoubleChoiceDialog"; the negative button dismisses it and leaves the preview open.
        dialog.show(getSupportFragmentManager(), "DoubleChoiceDialog");
    }
}
