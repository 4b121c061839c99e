/*
 * Turns a "#RRGGBB" string into a colour int by putting an alpha in front: B3 (179/255, about 70%)
 * or CC (204/255, 80%).
 */
package com.sdk.getidlib.app.utils

import com.sdk.getidlib.utils.ColorUtils

/** A "#RRGGBB" colour made partly transparent. */
object ColorTransparentUtils {
    fun transparentColor70(hex: String) = withAlpha(hex, "B3")

    fun transparentColor80(hex: String) = withAlpha(hex, "CC")

    private fun withAlpha(hex: String, alpha: String) = ColorUtils.parse("#" + alpha + hex.removePrefix("#"))
}
