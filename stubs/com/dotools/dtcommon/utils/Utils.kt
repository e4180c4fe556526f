// Stand-in for the maker's dtcommon Utils: dp2px and the feedback e-mail intent.
package com.dotools.dtcommon.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

object Utils {
    fun dp2px(context: Context, dp: Float): Int = DisplayUtils.dp2px(context, dp)

    /** Opens the mail app on a new message to [address] with [subject]. */
    fun sendEmail(activity: Activity, address: String, subject: String) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$address"))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        activity.startActivity(intent)
    }
}
