// Stand-in for the maker's splash ad switch model: ads are not rebuilt. The splash places no ad
// and calls none of the callbacks: SplashActivity's own fallback timer moves on (a failure reported
// here before the privacy agreement is accepted would make SplashActivity jump past its dialog).
package com.dotools.switchmodel

import android.util.Log
import com.dotools.switchmodel.splash.SplashViewBuilder

class SMHolder private constructor() {
    val splash = Splash()

    class Splash {
        fun createSplashView(builder: SplashViewBuilder) {
            Log.d("SMHolder", "createSplashView: no ad")
        }
    }

    companion object {
        val instance: SMHolder by lazy { SMHolder() }
    }
}
