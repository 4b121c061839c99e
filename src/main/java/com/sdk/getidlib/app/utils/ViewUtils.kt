package com.sdk.getidlib.app.utils

import android.graphics.drawable.Drawable
import android.view.View
import com.sdk.getidlib.utils.ColorUtils

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.INVISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun show(vararg views: View) = views.forEach { it.show() }

fun hide(vararg views: View) = views.forEach { it.hide() }

fun gone(vararg views: View) = views.forEach { it.gone() }

/** Shows the view, or hides it as GONE when [isGone], else as INVISIBLE. */
fun View.setVisibility(isVisible: Boolean, isGone: Boolean) = if (isVisible) show() else if (isGone) gone() else hide()

/** Tints with the "#RRGGBB" colour, made 70% opaque when not [isEnabled]. */
fun Drawable?.addTint(hex: String, isEnabled: Boolean) =
    this?.setTint(if (isEnabled) ColorUtils.parse(hex) else ColorTransparentUtils.transparentColor70(hex))
