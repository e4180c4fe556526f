/*
 * Loads and shows a full-screen video ad through TT_FullVideo for a given activity and position
 * id. It reports ad events to UMPostUtils as analytics events named after the calling page. Every
 * event except onError is logged only when page matches one of three screen names, and onError
 * also writes to the log for any page. A new loader replaces the shared field on each call.
 */
package com.pd.ScreenRecording

import android.app.Activity
import android.util.Log
import api.ttfullvideo.FullVideo_API_TT
import com.dotools.toutiaolibrary.TT_FullVideo
import com.dotools.umlibrary.UMPostUtils

object InteractionADUtils {
    /**
     * Holds only the loader from the most recent call, so each call drops this object's reference
     * to the previous loader.
     */
    private var tt: TT_FullVideo? = null

    /**
     * 插屏广告
     */
    fun showHalfInteraction(cxt: Activity, page: String, posid: String) {
        tt = TT_FullVideo()
        tt?.LoadTTFullVideo(
            cxt,
            "YOUR_TT_APP_ID",
            posid,
            1,
            false,
            1,
            object :
                FullVideo_API_TT.TTFullVideoListener {
                override fun onObShow() {
                    // The page string must match exactly; for example, "TimeActivity" records
                    // "timer_halfscreen_chaping_show", while an unlisted name such as
                    // "SettingsActivity" records nothing.
                    when (page) {
                        "CountDownActivity" -> {
                            UMPostUtils.onEvent(cxt, "countdown_halfscreen_chaping_show")
                        }
                        "TimeActivity" -> {
                            UMPostUtils.onEvent(cxt, "timer_halfscreen_chaping_show")
                        }
                        "MainActivity" -> {
                            UMPostUtils.onEvent(cxt, "main_chaping_show")
                        }
                    }
                }

                override fun onObVideoBarClick() {
                    when (page) {
                        "CountDownActivity" -> {
                            UMPostUtils.onEvent(cxt, "countdown_halfscreen_chaping_click")
                        }
                        "TimeActivity" -> {
                            UMPostUtils.onEvent(cxt, "timer_halfscreen_chaping_click")
                        }
                        "MainActivity" -> {
                            UMPostUtils.onEvent(cxt, "main_chaping_click")
                        }
                    }
                }

                // Closing the ad and finishing its video record no events.
                override fun onObClose() {
                }

                override fun onVideoComplete() {
                }

                override fun onSkippedVideo() {
                    when (page) {
                        "CountDownActivity" -> {
                            UMPostUtils.onEvent(cxt, "countdown_halfscreen_chaping_skip")
                        }
                        "TimeActivity" -> {
                            UMPostUtils.onEvent(cxt, "timer_halfscreen_chaping_skip")
                        }
                        "MainActivity" -> {
                            UMPostUtils.onEvent(cxt, "main_chaping_skip")
                        }
                    }
                }

                // A load failure is reported per page in the same way as the other events, so
                // unlisted pages send no failure event.
                override fun onError(code: Int, message: String) {
                    when (page) {
                        "CountDownActivity" -> {
                            UMPostUtils.onEvent(cxt, "countdown_halfscreen_chaping_pullfailed")
                        }
                        "TimeActivity" -> {
                            UMPostUtils.onEvent(cxt, "timer_halfscreen_chaping_pullfailed")
                        }
                        "MainActivity" -> {
                            UMPostUtils.onEvent(cxt, "main_chaping_pullfailed")
                        }
                    }

                    // This log is written for every page, in the form message--code; for example,
                    // message "timeout" with code 5 logs "timeout--5".
                    Log.e("FullVideoError", "$message--$code")
                }

            })
    }
}
