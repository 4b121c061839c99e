package com.sdk.getidlib.utils

import android.graphics.Color

object ColorUtils {
    fun parse(color: String) = Color.parseColor(color)

    /** The colour as "#RRGGBB", its alpha dropped. */
    fun getHex(color: String) = String.format("#%06X", parse(color) and 0xFFFFFF)
}
