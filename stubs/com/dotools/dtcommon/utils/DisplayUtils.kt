// Stand-in for the maker's dtcommon DisplayUtils: dp to px from the display density.
package com.dotools.dtcommon.utils

import android.content.Context

object DisplayUtils {
    fun dp2px(context: Context, dp: Float): Int =
        (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
