/*
 * Splits the camera screen between a view and a presenter. The view shows or hides the permission
 * notice and the photo preview, takes the picture, flashes the screen and shows errors. The
 * presenter receives the picture and the taps. It also answers the view's questions about prefill,
 * layout direction, shape switching and whether a request is running.
 */
package com.sdk.getidlib.presentation.features.photo_document

import android.content.Context
import android.graphics.Bitmap
import com.sdk.getidlib.presentation.global.BaseContract

interface PhotoDocumentContract {

    interface View : BaseContract.View {
        fun changeCameraPermissionLayoutVisibility(visibility: Boolean)
        fun changePreviewVisibility(visibility: Boolean)
        fun openAppSettings()
        fun takePicture()
        fun blink()
        fun showPreviewPicture(image: Bitmap)
        fun showErrorDialog(title: String, description: String)
    }

    interface Presenter : BaseContract.Presenter<View> {
        var formTitleScreen: String?
        fun onPictureTaken(image: Bitmap?, context: Context)
        fun permissionDenied()
        fun onClickToGoSettings()
        fun onCaptureClicked()
        fun onRetakeClicked()
        fun onUsePhotoClicked()
        fun isPrefillRequired(): Boolean
        fun isRTL(): Boolean
        fun isSwitchShapeAllowed(): Boolean
        fun isRequestInProgress(): Boolean
    }
}
