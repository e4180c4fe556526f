/*
 * Persists the screen recorder's settings and usage markers in Android SharedPreferences, through
 * one enum singleton whose paired getter and setter methods each look up the application context
 * from BaseApp on every call. The nested Constants class holds the preference file names, the
 * keys, and the value strings or booleans the getters are compared against. Recording options go
 * to the SP_RECORD file, frame rate, maximum time, countdown and the fetch interval go to
 * SP_MORE_SETTING, and last use time, agreement and launch count go to SP_LAST_USE. No values are
 * cached in the enum, so every read reflects the latest write to the same file.
 */
package com.pd.ScreenRecording.sp;

import android.content.Context;

import com.pd.ScreenRecording.base.BaseApp;

import java.util.Objects;

/**
 * SharedPreferences管理类
 */
public enum SPManager {
    /**
     * The single enum constant gives one instance, created by the JVM when the enum class is first
     * loaded; callers reach everything through SPManager.INSTANCE.
     */
    INSTANCE;

    /**
     * A key only addresses a value within the file it is written to, so a getter and its setter
     * must name the same SP_ file or the setter's value is never seen.
     */
    public static class Constants {
        public static final String KEY_SHOW_FLOAT_BTN = "key_show_float_btn";
        public static final boolean VALUE_SHOW_FLOAT_BTN_TRUE = true;
        public static final boolean VALUE_SHOW_FLOAT_BTN_FALSE = false;
        public static final String KEY_RECORD_CANVAS = "key_record_canvas";
        public static final boolean VALUE_RECORD_CANVAS_TRUE = true;
        public static final boolean VALUE_RECORD_CANVAS_FALSE = false;
        /**方向*/
        public static final String KEY_RECORD_ORIENTATION = "key_record_orientation";
        /**
         * String settings store the label itself, so a reader matches the saved text with equals
         * against these exact constants.
         */
        public static final String VALUE_RECORD_ORIENTATION_AUTO = "自动";
        public static final String VALUE_RECORD_ORIENTATION_LANDSCAPE = "横向";
        public static final String VALUE_RECORD_ORIENTATION_PORTRAIT = "竖向";
        /**分辨率*/
        public static final String KEY_RECORD_RESOLUTION = "key_record_resolution";
        public static final String VALUE_RECORD_RESOLUTION_720 = "720p";
        public static final String VALUE_RECORD_RESOLUTION_1080 = "1080p";
        public static final String VALUE_RECORD_RESOLUTION_2k = "2K";
        /**前置摄像头*/
        public static final String KEY_RECORD_FRONT_CAMERA = "key_front_camera";
        public static final boolean VALUE_RECORD_FRONT_CAMERA_TRUE = true;
        public static final boolean VALUE_RECORD_FRONT_CAMERA_FALSE = false;
        /**开启麦克风*/
        public static final String KEY_RECORD_MIC = "key_record_mic";
        public static final boolean VALUE_RECORD_MIC_TRUE = true;
        public static final boolean VALUE_RECORD_MIC_FALSE = false;
        /**帧率*/
        public static final String KEY_SETTING_FRAME = "key_setting_frame";
        public static final String VALUE_SETTING_FRAME_20 = "20fps";
        public static final String VALUE_SETTING_FRAME_25 = "25fps";
        /**
         * The saved text includes the suffix after 30fps, so a stored value only matches this
         * constant when that suffix is present too.
         */
        public static final String VALUE_SETTING_FRAME_30 = "30fps建议";
        public static final String VALUE_SETTING_FRAME_40 = "40fps";
        public static final String VALUE_SETTING_FRAME_50 = "50fps";
        public static final String VALUE_SETTING_FRAME_60 = "60fps";
        /**最大录制时间*/
        public static final String KEY_SETTING_MAX_TIME = "key_setting_max_time";
        /**
         * The saved text is only a label, so any conversion of a stored value into a time limit
         * has to happen in the caller.
         */
        public static final String VALUE_SETTING_MAX_TIME_NO_LIMIT = "不限制";
        /**倒计时*/
        public static final String KEY_SETTING_CD = "key_setting_cd";
        /**
         * Countdown values are labels with the unit in the text; the off choice is a separate
         * label rather than a zero.
         */
        public static final String VALUE_SETTING_CD_0 = "关闭";
        public static final String VALUE_SETTING_CD_3 = "3秒";
        public static final String VALUE_SETTING_CD_5 = "5秒";
        public static final String VALUE_SETTING_CD_10 = "10秒";
        /**设置，摇一摇停止录屏*/
        public static final String KEY_SETTING_SHAKE_STOP = "key_setting_shake_stop";
        public static final boolean VALUE_SETTING_SHAKE_STOP_ON = true;
        public static final boolean VALUE_SETTING_SHAKE_STOP_OFF = false;
        /**设置，黑屏录制*/
        public static final String KEY_SETTING_SCREEN_OFF_RECORD = "key_setting_screen_off_record";
        public static final boolean VALUE_SETTING_SCREEN_OFF_RECORD_ON = true;
        public static final boolean VALUE_SETTING_SCREEN_OFF_RECORD_OFF = false;

        /**
         * File names passed to getSharedPreferences; each name is a separate preferences file for
         * the app.
         */
        public static final String SP_MORE_SETTING = "SP_MORE_SETTING";
        public static final String SP_RECORD = "SP_RECORD";//录屏设定相关

        public static final String SP_SETTINGS = "sp_settings";
        public static final String SP_LAST_USE = "SP_LAST_USE";//用户使用时间记录
        public static final String KEY_LAST_TIME = "key_last_time";
        public static String IN_APP_COUNT = "in_app_count";
        /**在前台*/
        public static final String SP_FOREGROUND = "SP_FOREGROUND";
        public final static String KEY_DENIED_LOCATION_PERMISSION = "key_denied_location_permission";
        public static final String KEY_FETCH_AD_TIME = "key_fetch_ad_time";

        public static final String KEY_AGREEMENT_READED = "key_agreement_readed";
    }

    /**
     * Defaults to false, so until setShowFloatButton has run once the floating button is reported
     * hidden. Like every method here, it throws NullPointerException from requireNonNull if
     * BaseApp has no context yet.
     */
    public boolean showFloatButton() {
        return Objects.requireNonNull(BaseApp.Companion.getContext()).getSharedPreferences(Constants.SP_RECORD, Context.MODE_PRIVATE)
                .getBoolean(Constants.KEY_SHOW_FLOAT_BTN, Constants.VALUE_SHOW_FLOAT_BTN_FALSE);
    }

    /**
     * apply() updates the in-memory map at once and writes to disk in the background, so a
     * following showFloatButton call already returns the new value even before the write finishes.
     */
    public void setShowFloatButton(boolean show) {
        Objects.requireNonNull(BaseApp.Companion.getContext()).getSharedPreferences(Constants.SP_RECORD, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(Constants.KEY_SHOW_FLOAT_BTN, show)
                .apply();
    }

    /**
     * Returns an empty string when no orientation has been saved, which matches none of the
     * orientation constants, so callers need their own fallback for that case.
     */
    public String recordOrientation() {
        return Objects.requireNonNull(BaseApp.Companion.getContext()).getSharedPreferences(Constants.SP_RECORD, Context.MODE_PRIVATE)
                .getString(Constants.KEY_RECORD_ORIENTATION, "");
    }

    public void setRecordOrientation(String orientation) {
        Objects.requireNonNull(BaseApp.Companion.getContext()).getSharedPreferences(Constants.SP_RECORD, Context.MODE_PRIVATE)
                .edit()
                .putString(Constants.KEY_RECORD_ORIENTATION, orientation)
                .apply();
    }

    public String recordResolution() {
        return Objects.requireNonNull(BaseApp.Companion.getContext()).getSharedPreferences(Constants.SP_RECORD, Context.MODE_PRIVATE)
                .getString(Constants.KEY_RECORD_RESOLUTION, "");
    }

    public void setRecordResolution(String resolution) {
        Objects.requireNonNull(BaseApp.Companion.getContext()).getSharedPreferences(Constants.SP_RECORD, Context.MODE_PRIVATE)
                .edit()
                .putString(Constants.KEY_RECORD_RESOLUTION, resolution)
                .apply();
    }

    /**
     * Missing key reads as VALUE_RECORD_FRONT_CAMERA_FALSE, the same as an explicit false, so a
     * first launch and a user choice of off cannot be told apart.
     */
    public boolean frontCamera() {
        return Objects.requireNonNull(BaseApp.Companion.getContext()).getSharedPreferences(Constants.SP_RECORD, Context.MODE_PRIVATE)
                .getBoolean(Constants.KEY_RECORD_FRONT_CAMERA, Constants.VALUE_RECORD_FRONT_CAMERA_FALSE);
    }

    public void setFrontCamera(boolean frontCamera) {
        Objects.requireNonNull(BaseApp.Companion.getContext()).getSharedPreferences(Constants.SP_RECORD, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(Constants.KEY_RECORD_FRONT_CAMERA, frontCamera)
                .apply();
    }

    public boolean openMic() {
        return Objects.requireNonNull(BaseApp.Companion.getContext()).getSharedPreferences(Constants.SP_RECORD, Context.MODE_PRIVATE)
                .getBoolean(Constants.KEY_RECORD_MIC, Constants.VALUE_RECORD_MIC_FALSE);
    }

    public void setOpenMic(boolean openMic) {
        Objects.requireNonNull(BaseApp.Companion.getContext()).getSharedPreferences(Constants.SP_RECORD, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(Constants.KEY_RECORD_MIC, openMic)
                .apply();
    }

    /**
     * Reads from SP_MORE_SETTING, not SP_RECORD; an empty string means no frame rate was chosen
     * yet.
     */
    public String frameSetting() {
        return Objects.requireNonNull(BaseApp.Companion.getContext()).getSharedPreferences(Constants.SP_MORE_SETTING, Context.MODE_PRIVATE)
                .getString(Constants.KEY_SETTING_FRAME, "");
    }

    public void setFrameSetting(String frameRate) {
        Objects.requireNonNull(BaseApp.Companion.getContext()).getSharedPreferences(Constants.SP_MORE_SETTING, Context.MODE_PRIVATE)
                .edit()
                .putString(Constants.KEY_SETTING_FRAME, frameRate)
                .apply();
    }

    /**
     * @return not null, also may be empty
     */
    public String maxRecordTime() {
        // The empty-string default is what guarantees a non-null result when nothing has been
        // saved.
        return Objects.requireNonNull(BaseApp.Companion.getContext()).getSharedPreferences(Constants.SP_MORE_SETTING, Context.MODE_PRIVATE)
                .getString(Constants.KEY_SETTING_MAX_TIME, "");
    }

    public void setMaxRecordTime(String maxTime) {
        Objects.requireNonNull(BaseApp.Companion.getContext()).getSharedPreferences(Constants.SP_MORE_SETTING, Context.MODE_PRIVATE)
                .edit()
                .putString(Constants.KEY_SETTING_MAX_TIME, maxTime)
                .apply();
    }

    /**
     * Returns an empty string when unset, which differs from VALUE_SETTING_CD_0, so an unset
     * countdown and a switched-off countdown are different stored states.
     */
    public String countdown() {
        return Objects.requireNonNull(BaseApp.Companion.getContext()).getSharedPreferences(Constants.SP_MORE_SETTING, Context.MODE_PRIVATE)
                .getString(Constants.KEY_SETTING_CD, "");
    }

    public void setCountdown(String countdown) {
        Objects.requireNonNull(BaseApp.Companion.getContext()).getSharedPreferences(Constants.SP_MORE_SETTING, Context.MODE_PRIVATE)
                .edit()
                .putString(Constants.KEY_SETTING_CD, countdown)
                .apply();
    }

    /**
     * 用户最后一次使用的时间
     */
    public long lastUseTime() {
        // Returns 0 when no timestamp has been saved, so a zero result marks a never-recorded use;
        // the unit is whatever the caller passed to setLastUseTime.
        return Objects.requireNonNull(BaseApp.Companion.getContext()).getSharedPreferences(Constants.SP_LAST_USE, Context.MODE_PRIVATE)
                .getLong(Constants.KEY_LAST_TIME, 0L);
    }

    public void setLastUseTime(long timeStamp) {
        Objects.requireNonNull(BaseApp.Companion.getContext()).getSharedPreferences(Constants.SP_LAST_USE, Context.MODE_PRIVATE)
                .edit()
                .putLong(Constants.KEY_LAST_TIME, timeStamp)
                .apply();
    }

    /**
     * Stored in SP_LAST_USE under KEY_AGREEMENT_READED and false when absent, so the agreement
     * counts as unread until setAgreement(true) is called.
     */
    public boolean agreement() {
        return Objects.requireNonNull(BaseApp.Companion.getContext()).getSharedPreferences(Constants.SP_LAST_USE, Context.MODE_PRIVATE).getBoolean(Constants.KEY_AGREEMENT_READED, false);
    }

    public void setAgreement(boolean agreement) {
        Objects.requireNonNull(BaseApp.Companion.getContext()).getSharedPreferences(Constants.SP_LAST_USE, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(Constants.KEY_AGREEMENT_READED, agreement)
                .apply();
    }

    /**
     * Returns 0 until a count is saved; a caller counting launches reads then writes, so on a
     * fresh install inAppCount() gives 0 and setInAppCount(0 + 1) stores 1.
     */
    public int inAppCount() {
        return Objects.requireNonNull(BaseApp.Companion.getContext()).getSharedPreferences(Constants.SP_LAST_USE, Context.MODE_PRIVATE).getInt(Constants.IN_APP_COUNT, 0);
    }

    /**
     * Overwrites the stored count with the given value rather than adding to it, so the increment
     * has to be computed by the caller.
     */
    public void setInAppCount(int inAppCount) {
        Objects.requireNonNull(BaseApp.Companion.getContext()).getSharedPreferences(Constants.SP_LAST_USE, Context.MODE_PRIVATE).edit().putInt(Constants.IN_APP_COUNT, inAppCount).apply();
    }

    /**
     * Seconds in the background after which a return to the app shows the fetch splash; 30 until
     * a value is saved.
     */
    public long getFetchADTime() {
        // Reads from SP_MORE_SETTING under KEY_FETCH_AD_TIME with a long default, so a value saved
        // there must be written with putLong to be read back.
        return Objects.requireNonNull(BaseApp.Companion.getContext()).getSharedPreferences(Constants.SP_MORE_SETTING, Context.MODE_PRIVATE)
                .getLong(Constants.KEY_FETCH_AD_TIME, 30L);
    }
}
