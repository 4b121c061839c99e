package com.sdk.getidlib.ui.common

import android.content.Context
import android.util.AttributeSet
import android.view.View

/** A white flash over the camera when a picture is taken. */
class BlinkView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun blink() {
        alpha = 1f
        animate().alpha(0f).duration = 300
    }
}
