/*
 * Shows a splash ad inside a container, counts down on the skip button, and forwards dismiss,
 * show, click and failure events to a TXSplashListener.
 */
package com.vallelia.news.splashlibrary.api

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.qq.e.ads.splash.SplashAD
import com.qq.e.ads.splash.SplashADListener
import com.qq.e.comm.util.AdError

class TX_Splash {

    fun SplashTx(
        context: Context?,
        view: ViewGroup,
        skipBtn: TextView,
        appid: String?,
        adposid: String,
        listener: TXSplashListener?
    ) {

        // The ad is built and then fetched and shown in view at once; context must be an Activity,
        // because any other Context makes the cast throw.
        SplashAD(
            context as Activity?,
            skipBtn,
            appid,
            adposid,
            object : SplashADListener {
                override fun onADDismissed() {
                    // listener is dereferenced with !!, so a null listener throws as soon as any
                    // forwarded event fires.
                    listener!!.onDismissed()
                }

                override fun onADPresent() {
                    listener!!.onPresent()
                }

                override fun onADClicked() {
                    listener!!.onClick()
                }

                override fun onADTick(millisUntilFinished: Long) {
                    // Milliseconds are rounded to whole seconds, so 3400 shows 3 and 4600 shows 5.
                    skipBtn.text = String.format(SKIP_TEXT, Math.round(millisUntilFinished / 1000f))
                }

                override fun onADExposure() {

                }

                override fun onADLoaded(expireTimestamp: Long) {

                }

                override fun onNoAD(error: AdError?) {
                    Log.e("TX", "NOAD:" + error?.errorMsg)
                    // With a null error, the code turns into the text "null" instead of throwing.
                    listener!!.onFailed(
                        error?.errorCode.toString(),
                        error?.errorMsg
                    )
                }
            }, 5000
        ).fetchAndShowIn(view)
    }


    /**
     * Set when the object is constructed, so it exists before SplashTx can run; %d takes the Int
     * returned by Math.round.
     */
    private val SKIP_TEXT = "跳过 %d"

}
