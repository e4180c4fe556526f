/*
 * Lookup table from Surface rotation constants to angle values, where ROTATION_0 yields 90.
 */
package com.bratalia.screenrecord.library.recorder

import android.util.SparseIntArray
import android.view.Surface

val orientations = SparseIntArray().apply {
    append(Surface.ROTATION_0, 90)
    append(Surface.ROTATION_90, 0)
    append(Surface.ROTATION_180, 270)
    append(Surface.ROTATION_270, 180)
}
