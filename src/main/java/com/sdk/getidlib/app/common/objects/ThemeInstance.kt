package com.sdk.getidlib.app.common.objects

/** The screens' colours as "#RRGGBB" or "#AARRGGBB"; the library's caller may set another theme. */
object ThemeInstance {
    data class Theme(
        val primaryBackgroundColor: String = "#FFFFFF",
        val primaryTextColor: String = "#1A1A1A",
        val secondaryTextColor: String = "#5C5C5C",
        val primaryButtonBackgroundColor: String = "#2255DD",
        val primaryButtonTextColor: String = "#FFFFFF",
        val accentColor: String = "#2255DD",
        val warningColor: String = "#F0A020",
        val mobileCameraButtonColor: String = "#FFFFFF",
        val mobileCameraBackgroundColor: String = "#000000",
        val cameraOverlayBackgroundColor: String = "#99000000"
    )

    var theme = Theme()
}
