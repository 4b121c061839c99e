package com.sdk.getidlib.utils

import android.graphics.Bitmap
import android.view.View

typealias RectF = android.graphics.RectF

/** The view's bounds in its parent. */
fun getRectFromView(view: View) = RectF(view.left.toFloat(), view.top.toFloat(), view.right.toFloat(), view.bottom.toFloat())

/** The rectangle scaled by [multiplier] around its centre. */
fun RectF.getExtendedRect(multiplier: Float): RectF {
    val dx = width() * (multiplier - 1) / 2
    val dy = height() * (multiplier - 1) / 2
    return RectF(left - dx, top - dy, right + dx, bottom + dy)
}

fun RectF.getTransformedRect(ratioH: Float, ratioV: Float) = RectF(left * ratioH, top * ratioV, right * ratioH, bottom * ratioV)

/** The part of the rectangle that lies within the bitmap. */
fun RectF.matchBitmap(bitmap: Bitmap) =
    RectF(left.coerceAtLeast(0f), top.coerceAtLeast(0f), right.coerceAtMost(bitmap.width.toFloat()), bottom.coerceAtMost(bitmap.height.toFloat()))
