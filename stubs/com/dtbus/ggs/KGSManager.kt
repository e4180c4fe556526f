// Stand-in for the maker's ad switch (KGSManager). The real one fetches each switch from a server;
// there is none here, so the switch states stay as stored (none: ads off).
package com.dtbus.ggs

import android.content.Context
import android.util.Log

class KGSManager(
    private val context: Context,
    private val packageName: String,
    private val channel: String,
    private val versionCode: Int
) {
    fun initSwitchState() {
        Log.d("KGSManager", "initSwitchState: $packageName $channel $versionCode: no switch server, ads stay off")
    }

    companion object {
        val GDT = "GDT"

        /** The stored state of the switch [name]; false (off) unless one was stored. */
        fun getKGStatus(name: String, context: Context): Boolean =
            context.getSharedPreferences("kgs_switch", Context.MODE_PRIVATE).getBoolean(name, false)
    }
}
