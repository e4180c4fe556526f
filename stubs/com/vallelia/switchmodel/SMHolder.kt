// Stand-in for the maker's ad switch model (hot splash ads): ads are not rebuilt, init only logs.
package com.vallelia.switchmodel

import android.content.Context
import android.util.Log

class SMHolder private constructor() {
    val hotSplash = HotSplash()

    class HotSplash {
        fun init(context: Context, packageName: String, versionCode: String, channel: String, type: String) {
            Log.d("SMHolder", "hotSplash init: $packageName $versionCode $channel $type (no ads)")
        }
    }

    companion object {
        val instance: SMHolder by lazy { SMHolder() }
    }
}
