/*
 * Drives the recording screen: five setting rows (float button, orientation, resolution, front
 * camera, microphone) are restored from SPManager and write back to it on change, and each change
 * is also reported through UMUtils. A record button starts or stops recording: with the
 * float-button preference on, start and stop go out as EventBus commands, otherwise
 * ServiceManageUtil is called directly. The button and timer follow RecordStartEvent,
 * RecordStopEvent and RecordTimeEvent while the view is registered, and onResume resyncs them from
 * RecordingService. The goPer flag marks a detour to a permission screen so onResume reconciles
 * the overlay-dependent switches once on return.
 */
package com.pd.ScreenRecording.biz.main.record;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dotools.dtcommon.utils.Utils;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseApp;
import com.pd.ScreenRecording.base.BaseFragment;
import com.pd.ScreenRecording.biz.main.MainAct;
import com.pd.ScreenRecording.biz.permission_details.PermissionDetailsAct;
import com.pd.ScreenRecording.event.record.RecordStartEvent;
import com.pd.ScreenRecording.event.record.RecordStopEvent;
import com.pd.ScreenRecording.event.record.RecordTimeEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdStartEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdStopEvent;
import com.pd.ScreenRecording.event.setting.ShowFloatBallEvent;
import com.pd.ScreenRecording.services.recording_service.RecordingService;
import com.pd.ScreenRecording.sp.SPManager;
import com.pd.ScreenRecording.util.ServiceManageUtil;
import com.pd.ScreenRecording.util.permission.PermissionUtils;
import com.pd.ScreenRecording.util.youmeng.UMUtils;
import com.pd.ScreenRecording.widgets.dialog.DoubleChoiceDialog;
import com.pd.ScreenRecording.widgets.dialog.DoubleChoicePicDialog;
import com.pd.ScreenRecording.widgets.float_camera.FloatCamera;
import com.pd.ScreenRecording.widgets.itemviews.RecordSettingItemView;
import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecordFrag extends BaseFragment {
    private static final String TAG = "RecordFragment";

    /**
     * Setting rows; each listener set in initClicks writes one SPManager preference and sends one
     * analytics parameter.
     */
    private RecordSettingItemView mFloatItem;
    private RecordSettingItemView mOrientationItem;
    private RecordSettingItemView mResolutionItem;
    private RecordSettingItemView mCameraItem;
    private RecordSettingItemView mMicItem;

    /**
     * Timer strip views, always shown or hidden together by showRecordTime; the text is set by
     * onEventRecordTime.
     */
    private RelativeLayout mRlRecordTime;
    private TextView mTvRecordTime;
    private ImageView mIvRecordTime;

    /**
     * Record button: its image switches between record and stop icons, and taps are filtered by
     * the touch listener before onClick runs.
     */
    private ImageView mIvRecord;

    /**
     * Set when the float switch changes and when the storage dialog sends the user to the
     * permission screen; onResume clears it and calls updateOverlayState once, so that check runs
     * only after such a detour.
     */
    private boolean goPer;

    public RecordFrag() {
    }

    public static RecordFrag newInstance() {
        return new RecordFrag();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // mRoot must be inflated before initViews and initData, which look up and configure its
        // children.
        mRoot = inflater.inflate(R.layout.frag_record, container, false);
        initViews(mRoot);
        initData();

        // Registration follows view setup because the handlers touch the views; onDestroyView
        // unregisters, so delivery stops when the view is torn down.
        EventBus.getDefault().register(this);
        return mRoot;
    }

    @Override
    public void onDestroyView() {
        // Unregistering before super.onDestroyView means no further events reach this fragment
        // once its view is being destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Overlay permission may have changed in system settings during the detour, so the float
        // and camera switches are brought back in line with it.
        if (goPer) {
            goPer = false;
            updateOverlayState();
        }

        // 更新录制按钮状态
        updateRecordState();
    }

    @Override
    public void initViews(View rootView) {
        mFloatItem = rootView.findViewById(R.id.item_fr_0);
        mOrientationItem = rootView.findViewById(R.id.item_fr_1);
        mResolutionItem = rootView.findViewById(R.id.item_fr_2);
        mCameraItem = rootView.findViewById(R.id.item_fr_4);
        mMicItem = rootView.findViewById(R.id.item_fr_5);

        mIvRecord = rootView.findViewById(R.id.iv_fr_record);

        mRlRecordTime = rootView.findViewById(R.id.rl_fr_time);
        mTvRecordTime = rootView.findViewById(R.id.tv_fr_time);
        mIvRecordTime = rootView.findViewById(R.id.iv_fr_icon);
    }

    @Override
    protected void initData() {
        mFloatItem.setIcon(R.mipmap.ic_setting_float);
        mOrientationItem.setIcon(R.mipmap.ic_setting_direction);
        mResolutionItem.setIcon(R.mipmap.ic_setting_resolution);
        mCameraItem.setIcon(R.mipmap.ic_setting_camera);
        mMicItem.setIcon(R.mipmap.ic_setting_mic);

        mFloatItem.setTitle("悬浮按钮");
        mOrientationItem.setTitle("录制方向");
        mResolutionItem.setTitle("分辨率");
        mCameraItem.setTitle("前置摄像头");
        mMicItem.setTitle("麦克风");

        mCameraItem.setSwitchEnable(true, false);
        mCameraItem.setRightText("");

        // Item order fixes the indices that initSP maps saved strings to and the listeners map
        // back: 0 自动, 1 横向, 2 竖向 for orientation and 0 720p, 1 1080p, 2 2K for resolution.
        mOrientationItem.setItems("自动", "横向", "竖向");
        mResolutionItem.setItems("720p", "1080p", "2K");

        // The timer starts hidden; onResume or a RecordStartEvent shows it while recording.
        showRecordTime(false);

        // initSP runs before initClicks, so no row listener is attached yet while the saved values
        // are applied.
        initSP();

        initClicks();
    }

    /***
     * 初始化sp
     * 选中状态
     */
    private void initSP() {
        // Switch rows pass index -1 and carry their state in the boolean; the list rows below pass
        // an index and false.
        boolean useFloat = SPManager.INSTANCE.showFloatButton();
        mFloatItem.setSelectedItem(-1, useFloat);

        String direction = SPManager.INSTANCE.recordOrientation();
        int directionInt = 0;
        // recordOrientation must return a non-null string, since switching on a null String throws
        // NullPointerException. Any unrecognised value falls into default with 竖向 and selects
        // index 2; for example a stored "portrait" gives 2.
        switch (direction) {
            case "横向":
                directionInt = 1;
                break;
            case "自动":
                directionInt = 0;
                break;
            case "竖向":
            default:
                directionInt = 2;
                break;
        }
        mOrientationItem.setSelectedItem(directionInt, false);

        String resolution = SPManager.INSTANCE.recordResolution();
        // The initial 1 is always overwritten: an unrecognised value shares the 2K branch, so a
        // stored "480p" selects index 2, not 1080p. A null value throws NullPointerException at
        // the switch.
        int resolutionInt = 1;
        switch (resolution) {
            case "720p":
                resolutionInt = 0;
                break;
            case "1080p":
                resolutionInt = 1;
                break;
            case "2K":
            default:
                resolutionInt = 2;
                break;
        }
        mResolutionItem.setSelectedItem(resolutionInt, false);

        boolean camera = SPManager.INSTANCE.frontCamera();
        mCameraItem.setSelectedItem(-1, camera);

        boolean mic = SPManager.INSTANCE.openMic();
        mMicItem.setSelectedItem(-1, mic);
    }

    private void initClicks() {
        mFloatItem.setEventListener(new RecordSettingItemView.EventListener() {
            @Override
            public void onItemSelected(int index) {
            }

            @Override
            public void onSwitch(boolean isOpen) {
                Log.d(TAG, "item0 onSwitch: " + isOpen);
                // Set on both on and off, so onResume reconciles the switches when the user comes
                // back, for example from the system overlay screen.
                goPer = true;
                // The preference is saved before overlay permission is known; if permission is
                // still missing on return, updateOverlayState resets it to false.
                SPManager.INSTANCE.setShowFloatButton(isOpen);
                if (isOpen) {
                    // On API levels below 23 checkOverlay does nothing, so turning the switch on
                    // there only changes the saved preference.
                    checkOverlay(isOpen);
                } else {
                    // Turning off hides the float ball at once, without any permission check.
                    ServiceManageUtil.INSTANCE.floatBallHide(getActivity());
                }
                Map<String, String> params = new HashMap<>();
                // Analytics values are the on/off labels, keyed by one parameter name per row; the
                // same pattern repeats in every listener.
                params.put("XuanFuAnNiu", isOpen ? "开启" : "关闭");
                UMUtils.getInstance(BaseApp.Companion.getContext()).funcNum(params);
            }
        });
        mOrientationItem.setEventListener(new RecordSettingItemView.EventListener() {
            @Override
            public void onItemSelected(int index) {
                Log.d(TAG, "item1 onItemSelected: " + index);
                String orientation = null;
                // Indices follow the shown order (自动, 横向, 竖向). An index outside 0..2 leaves
                // orientation null, and null is then saved and reported.
                switch (index) {
                    case 0:
                        orientation = "自动";
                        break;
                    case 1:
                        orientation = "横向";
                        break;
                    case 2:
                        orientation = "竖向";
                        break;
                }
                SPManager.INSTANCE.setRecordOrientation(orientation);
                Map<String, String> params = new HashMap<>();
                params.put("LuZhiFangXiang", orientation);
                UMUtils.getInstance(BaseApp.Companion.getContext()).funcNum(params);
            }

            @Override
            public void onSwitch(boolean isOpen) {
            }
        });
        mResolutionItem.setEventListener(new RecordSettingItemView.EventListener() {
            @Override
            public void onItemSelected(int index) {
                Log.d(TAG, "item2 onItemSelected: " + index);
                String resolution = null;
                // Indices follow the shown order (720p, 1080p, 2K). An index outside 0..2 leaves
                // resolution null, and null is then saved and reported.
                switch (index) {
                    case 0:
                        resolution = "720p";
                        break;
                    case 1:
                        resolution = "1080p";
                        break;
                    case 2:
                        resolution = "2K";
                        break;
                }
                SPManager.INSTANCE.setRecordResolution(resolution);
                Map<String, String> params = new HashMap<>();
                params.put("FenBianLv", resolution);
                UMUtils.getInstance(BaseApp.Companion.getContext()).funcNum(params);
            }

            @Override
            public void onSwitch(boolean isOpen) {
            }
        });
        mCameraItem.setEventListener(new RecordSettingItemView.EventListener() {
            @Override
            public void onItemSelected(int index) {
            }

            @Override
            public void onSwitch(boolean isOpen) {
                Log.d(TAG, "item4 onSwitch: " + isOpen);
                // 前置摄像头 悬浮窗口
                if (isOpen) {
                    // Turning on saves the preference only once camera permission is present or
                    // granted; below API 23 checkOverlayForCamera does nothing, so the switch
                    // moves but the preference stays as it was.
                    checkOverlayForCamera(isOpen);
                } else {
                    // Turning off needs no check: the preference is cleared and the FloatCamera
                    // window hidden immediately.
                    SPManager.INSTANCE.setFrontCamera(false);
                    FloatCamera.INSTANCE.hide();
                }
                Map<String, String> params = new HashMap<>();
                params.put("QianZhiSheXiangTou", isOpen ? "开启" : "关闭");
                UMUtils.getInstance(BaseApp.Companion.getContext()).funcNum(params);
            }
        });
        mMicItem.setEventListener(new RecordSettingItemView.EventListener() {
            @Override
            public void onItemSelected(int index) {
            }

            @Override
            public void onSwitch(boolean isOpen) {
                Log.d(TAG, "item5 onSwitch: " + isOpen);
                // 麦克风 是否打开
                SPManager.INSTANCE.setOpenMic(isOpen);
                Map<String, String> params = new HashMap<>();
                params.put("MaiKeFeng", isOpen ? "开启" : "关闭");
                UMUtils.getInstance(BaseApp.Companion.getContext()).funcNum(params);
            }
        });
        // On ACTION_UP, returning true consumes the lift, so the view's own click handling never
        // runs and onClick is skipped; recordImageTouchRange returns true outside the inner hit
        // box. Every other action returns false, so pressing still reaches the view normally.
        mIvRecord.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    return recordImageTouchRange(event.getX(), event.getY(), mIvRecord);
                }
                return false;
            }
        });
        mIvRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // State comes from ScreenRecorderManage here, while updateRecordState reads
                // RecordingService. Only RECORDING and STOPPED are handled; any other state, such
                // as PAUSED or READY, makes the tap do nothing.
                ScreenRecorderManage.RecordingState state = ScreenRecorderManage.Companion.getInstance().recordStatus();
                Log.d(TAG, "onClick: " + state);
                switch (state) {
                    case RECORDING:
                        boolean showFloat = SPManager.INSTANCE.showFloatButton();
                        // Stop is routed the same way as start: through an RcmdStopEvent when the
                        // float button is on, otherwise straight to ServiceManageUtil.
                        if (showFloat) {
                            EventBus.getDefault().post(RcmdStopEvent.newInstance());
                        } else {
                            ServiceManageUtil.INSTANCE.stopRecording(getActivity());
                        }
                        break;
                    case STOPPED:
                        // Only the two storage permissions gate starting. When either is missing
                        // the dialog is shown and the click returns without recording, so the user
                        // must tap again after granting.
                        boolean has = XXPermissions.isGrantedPermissions(getActivity(), Permission.WRITE_EXTERNAL_STORAGE,
                                Permission.READ_EXTERNAL_STORAGE);
                        if (!has) {
                            // 没有权限
                            new DoubleChoiceDialog.Builder()
                                    .setTitle(getResources().getString(R.string.permission_dialog_title))
                                    .setContent(getResources().getString(R.string.permission_dialog_content))
                                    .setPositiveEm(true)
                                    .setPositiveText(getResources().getString(R.string.permission_dialog_positive))
                                    .setNegativeText(getResources().getString(R.string.permission_dialog_negative))
                                    .setListener(new DoubleChoiceDialog.ButtonClickListener() {
                                        @Override
                                        public void onClickPositive(DoubleChoiceDialog dialog) {
                                            // goPer makes onResume run updateOverlayState on
                                            // return from the permission screen; storage
                                            // permission itself is checked again only on the next
                                            // tap.
                                            goPer = true;
                                            PermissionDetailsAct.actionStart(getActivity());
                                            dialog.dismiss();
                                        }

                                        @Override
                                        public void onClickNegative(DoubleChoiceDialog dialog) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .build().show(getActivity().getSupportFragmentManager(), "permissions");
                            return;
                        }

                        boolean useFloat = SPManager.INSTANCE.showFloatButton();
                        if (useFloat) {
                            EventBus.getDefault().post(RcmdStartEvent.newInstance());
                        } else {
                            ServiceManageUtil.INSTANCE.startRecording(getActivity());
                        }
                        break;
                }
            }
        });
    }

    /**
     * Decides whether a lift is swallowed: returns false when (x, y) lies inside an inner box of
     * the image and true everywhere else. The box runs from 128dp inside the left edge to 128dp
     * inside the right edge, and from 82dp down to 88dp above the bottom. For example, if 128dp
     * converts to 384px and the image spans 0 to 1080, x must fall in 384..696. If the image is
     * under 170dp tall, vt exceeds vb, no point is inside, and every lift is swallowed.
     */
    private boolean recordImageTouchRange(float x, float y, ImageView iv) {
        float vl = iv.getLeft() + Utils.INSTANCE.dp2px(getActivity(), 128.0F);
        float vr = iv.getRight() - Utils.INSTANCE.dp2px(getActivity(), 128.0F);
        float vt = Utils.INSTANCE.dp2px(getActivity(), 82.0F);
        float vb = iv.getHeight() - Utils.INSTANCE.dp2px(getActivity(), 88.0F);
        Log.d(TAG, "recordImageTouchRange: x " + x + " y " + y + " vl: " + vl + " vr: " + vr + " vt: " + vt + " vb: " + vb);
        if (x >= vl && x <= vr && y >= vt && y <= vb) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * PAUSED counts as active, so a paused recording still shows the stop icon and the timer;
     * every other state, including null, shows the record icon.
     */
    private void updateRecordState() {
        ScreenRecorderManage.RecordingState recordingState = RecordingService.getRecordingState();
        if (recordingState == ScreenRecorderManage.RecordingState.RECORDING || recordingState == ScreenRecorderManage.RecordingState.PAUSED) {
            mIvRecord.setImageResource(R.mipmap.ic_main_stop_btn);
            showRecordTime(true);
        } else {
            mIvRecord.setImageResource(R.mipmap.ic_main_record_btn);
            showRecordTime(false);
        }
    }

    /**
     * Below API 23 overlay permission is treated as granted. With permission, only switches whose
     * preference is on are turned on and the others are left untouched; without it, both
     * preferences are cleared and both switches turned off.
     */
    private void updateOverlayState() {
        boolean useFloat = SPManager.INSTANCE.showFloatButton();
        boolean frontCamera = SPManager.INSTANCE.frontCamera();
        boolean ok;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// 6.0+
            ok = PermissionUtils.checkSysWindowPermission(getActivity());
        } else {
            ok = true;
        }
        if (ok) {
            if (useFloat) {
                mFloatItem.setSwitchEnable(true, true);
            }
            if (frontCamera) {
                mCameraItem.setSwitchEnable(true, true);
            }
        } else {
            SPManager.INSTANCE.setFrontCamera(false);
            SPManager.INSTANCE.setShowFloatButton(false);
            mFloatItem.setSwitchEnable(true, false);
            mCameraItem.setSwitchEnable(true, false);
        }
    }

    /**
     * Acts only on API 23 and above. Without overlay permission a dialog either opens the system
     * overlay screen or, on decline, turns the switch off; the preference set in onSwitch is not
     * changed here. With permission the float ball is shown.
     */
    private void checkOverlay(boolean isOpen) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// 6.0+
            if (!PermissionUtils.checkSysWindowPermission(getActivity())) {
                new DoubleChoicePicDialog.Builder()
                        .setTitle(getResources().getString(R.string.permission_dialog_pic_title))
                        .setContent(getResources().getString(R.string.permission_dialog_pic_content))
                        .setPositiveEm(true)
                        .setPositiveText(getResources().getString(R.string.permission_dialog_positive))
                        .setNegativeText(getResources().getString(R.string.permission_dialog_negative))
                        .setListener(new DoubleChoicePicDialog.ButtonClickListener() {
                            @Override
                            public void onClickPositive(DoubleChoicePicDialog dialog) {
                                // The request code goes to the system screen; this fragment picks
                                // up the outcome in onResume through goPer, set earlier in
                                // onSwitch.
                                PermissionUtils.openWindowPermission(getActivity(), MainAct.WINDOW_PERMISSION_REQUEST_CODE);
                                dialog.dismiss();
                            }

                            @Override
                            public void onClickNegative(DoubleChoicePicDialog dialog) {
                                mFloatItem.setSwitchEnable(true, false);
                                dialog.dismiss();
                            }
                        })
                        .build().show(getChildFragmentManager(), "overlay");
            } else {
                // isOpen is always true here, since onSwitch calls checkOverlay only when turning
                // on.
                sendShowFloatBallEvent(isOpen);
            }
        }
    }

    /**
     * Despite its name, this checks camera permission, not overlay permission, and acts only on
     * API 23 and above. Without it, a dialog leads to the system permission request or turns the
     * switch off; with it, the preference is set and the camera window shown at once if recording
     * is under way.
     */
    private void checkOverlayForCamera(boolean isOpen) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean cameraPermission = XXPermissions.isGrantedPermissions(getActivity(), Permission.CAMERA);
            if (!cameraPermission) {
                new DoubleChoiceDialog.Builder()
                        .setTitle(getResources().getString(R.string.permission_dialog_pic_title))
                        .setContent(getResources().getString(R.string.permission_dialog_camera_content))
                        .setPositiveEm(true)
                        .setPositiveText(getResources().getString(R.string.permission_dialog_positive))
                        .setNegativeText(getResources().getString(R.string.permission_dialog_negative))
                        .setListener(new DoubleChoiceDialog.ButtonClickListener() {
                            @Override
                            public void onClickPositive(DoubleChoiceDialog dialog) {
                                dialog.dismiss();
                                // 申请权限
                                XXPermissions.with(getActivity())
                                        .permission(Permission.CAMERA)
                                        .request(new OnPermissionCallback() {
                                            @Override
                                            public void onGranted(List<String> permissions, boolean allGranted) {
                                                // A fresh grant saves the preference and turns the
                                                // switch on without showing FloatCamera, even during
                                                // a recording.
                                                SPManager.INSTANCE.setFrontCamera(true);
                                                mCameraItem.setSwitchEnable(true, true);
                                            }

                                            @Override
                                            public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                                                // Denial, including a permanent one, clears the
                                                // preference and turns the switch off.
                                                SPManager.INSTANCE.setFrontCamera(false);
                                                mCameraItem.setSwitchEnable(true, false);
                                            }
                                        });
                            }

                            @Override
                            public void onClickNegative(DoubleChoiceDialog dialog) {
                                mCameraItem.setSwitchEnable(true, false);
                                dialog.dismiss();
                            }
                        })
                        .build().show(getChildFragmentManager(), "camera_overlay");
            } else {
                SPManager.INSTANCE.setFrontCamera(true);

                // 如果此时录制状态中，则显示前置摄像头画面
                ScreenRecorderManage instance = ScreenRecorderManage.Companion.getInstance();
                // READY counts as under way but PAUSED does not; FloatCamera is initialised with
                // the activity before each show.
                if (instance.recordStatus() == ScreenRecorderManage.RecordingState.RECORDING || instance.recordStatus() == ScreenRecorderManage.RecordingState.READY) {
                    FloatCamera.INSTANCE.init(getActivity());
                    FloatCamera.INSTANCE.show();
                }
            }
        }
    }

    /**
     * floatBallHide runs in doOnSubscribe, on the calling thread, before the timer starts; about
     * 100 ms later the timer fires and ShowFloatBallEvent is posted on the main thread, so the
     * show request always follows the hide. Errors and completion are ignored, and the
     * subscription is not kept.
     */
    private void sendShowFloatBallEvent(boolean isOpen) {
        Observable.timer(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Throwable {
                        ServiceManageUtil.INSTANCE.floatBallHide(getActivity());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Long aLong) {
                        EventBus.getDefault().post(ShowFloatBallEvent.newInstance(isOpen));
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Hiding uses GONE, so the strip takes no layout space when not recording.
     */
    private void showRecordTime(boolean visible) {
        if (visible) {
            mRlRecordTime.setVisibility(View.VISIBLE);
            mTvRecordTime.setVisibility(View.VISIBLE);
            mIvRecordTime.setVisibility(View.VISIBLE);
        } else {
            mIvRecordTime.setVisibility(View.GONE);
            mRlRecordTime.setVisibility(View.GONE);
            mTvRecordTime.setVisibility(View.GONE);
        }
    }

    /**
     * MAIN thread mode lets these handlers touch views whatever thread posted the event; start
     * sets the same icon and timer state that updateRecordState sets for RECORDING.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRecordStart(RecordStartEvent event) {
        Log.d(TAG, "onEventRecordStart: ");
        showRecordTime(true);
        mIvRecord.setImageResource(R.mipmap.ic_main_stop_btn);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRecordStop(RecordStopEvent event) {
        Log.d(TAG, "onEventRecordStop: ");
        showRecordTime(false);
        mIvRecord.setImageResource(R.mipmap.ic_main_record_btn);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRecordTime(RecordTimeEvent event) {
        // The text is applied as given, so formatting is up to the sender; updates arrive only
        // while the fragment is registered.
        mTvRecordTime.setText(event.getText());
    }
}
