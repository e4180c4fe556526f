// Stand-in for the maker's analytics wrapper (UMPostUtils): no analytics service here, every call only logs.
package com.dotools.umlibrary

import android.content.Context
import android.util.Log

object UMPostUtils {
    private const val TAG = "UMPostUtils"

    fun preInit(context: Context, appKey: String?, channel: String?) {
        Log.d(TAG, "preInit: $appKey $channel")
    }

    fun initAuto(context: Context, appKey: String?, channel: String?) {
        Log.d(TAG, "initAuto: $appKey $channel")
    }

    fun submitPolicyGrant(context: Context, granted: Boolean) {
        Log.d(TAG, "submitPolicyGrant: $granted")
    }

    fun onEvent(context: Context?, eventId: String) {
        Log.d(TAG, "onEvent: $eventId")
    }

    fun onEventMap(context: Context?, eventId: String, map: Map<String, String>) {
        Log.d(TAG, "onEventMap: $eventId $map")
    }

    fun onActivityResume(context: Context) {
        Log.d(TAG, "onActivityResume: ${context.javaClass.simpleName}")
    }

    fun onActivityPause(context: Context) {
        Log.d(TAG, "onActivityPause: ${context.javaClass.simpleName}")
    }
}
