/*
 * Application class that, in onCreate, registers process-wide lifecycle observers, pre-initialises
 * UMPostUtils, fully initialises it only once the stored agreement flag is set, and writes default
 * recording settings on first run. attachBaseContext runs before onCreate: it installs MultiDex
 * and stores the base context in the companion. An activity lifecycle callback passes the name of
 * each created or resumed activity to the ProcessLifecycleObserver, which is given a fixed list of
 * activity names in limitName.
 */
package com.pd.ScreenRecording.base

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex
import com.dotools.dtcommon.utils.ChannelMgr
import com.dotools.umlibrary.UMPostUtils
import com.pd.ScreenRecording.lifecycle.AppLifeCycleObserver
import com.pd.ScreenRecording.lifecycle.ProcessLifecycleObserver
import com.pd.ScreenRecording.sp.SPManager
import com.pd.ScreenRecording.util.youmeng.UMUtils

class BaseApp : Application() {
    /**
     * The observer is lazy, so the same instance is registered with ProcessLifecycleOwner and also
     * updated by the activity callbacks below.
     */
    private val lifecycleObserver:ProcessLifecycleObserver by lazy {
        ProcessLifecycleObserver(this).apply {
            limitName= arrayOf(
                "SplashActivity",
                "FullVideoActivity",
                "TTDelegateActivity",
                "TTLPActivity",
                "CapturePermissionAct",
                "PortraitADActivity",
                "Stub_Standard_Portrait_Activity",
                "WXEntryActivity")
        }
    }


    private fun initSplashProcessLife() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppLifeCycleObserver())
        // Both created and resumed events overwrite nowShowActivityName, so it holds the
        // localClassName of the activity most recently created or resumed. That name has the
        // package prefix removed, so a class in a subpackage appears as "sub.Name".
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                Log.e("onActivityCreated", activity.localClassName)
                lifecycleObserver.nowShowActivityName = activity.localClassName
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {
                Log.e("onActivityResumed", activity.localClassName)
                lifecycleObserver.nowShowActivityName = activity.localClassName
            }

            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex must be installed here, before onCreate, so that classes from secondary dex
        // files can be loaded later.
        MultiDex.install(this)
        // The companion context stays null until this line runs.
        context = base
    }

    companion object {
        var context: Context? = null
        /**
         * FullVideoActivity sets this to true in onCreate and back to false in onDestroy.
         */
        var isFullVideoIng = false
    }

    override fun onCreate() {
        super.onCreate()
        initSplashProcessLife()
        UMPostUtils.preInit(this, ChannelMgr.getUmengKey(this), ChannelMgr.getUmengChannel(this))
        // Full init runs at startup only if the agreement is already stored; otherwise only
        // preInit has run at this point.
        if (SPManager.INSTANCE.agreement()) {
            init()
        }
        initSP()
    }

    fun init() {
        // Unlike preInit, the channel here comes from UMUtils rather than ChannelMgr.
        UMPostUtils.initAuto(this, "YOUR_UMENG_APP_KEY", UMUtils.getUmengChannel(this))
    }

    fun initSP() {
        // Any positive stored time means the defaults were already written, so later launches
        // never overwrite the user's settings.
        if (SPManager.INSTANCE.lastUseTime() > 0) {
            return
        }
        SPManager.INSTANCE.setShowFloatButton(false)
        SPManager.INSTANCE.setRecordOrientation("自动")
        SPManager.INSTANCE.setRecordResolution("720p")
        SPManager.INSTANCE.setFrontCamera(false)
        SPManager.INSTANCE.setOpenMic(true)
        SPManager.INSTANCE.setFrameSetting("30fps建议")
        SPManager.INSTANCE.setMaxRecordTime("不限制")
        SPManager.INSTANCE.setCountdown("关闭")
        // This is written last, so if an earlier setter throws, lastUseTime stays unset and the
        // defaults are written again on the next launch.
        SPManager.INSTANCE.setLastUseTime(System.currentTimeMillis())
    }


}
