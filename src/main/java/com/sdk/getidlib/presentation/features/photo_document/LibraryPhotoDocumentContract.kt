/*
 * Declares the view and presenter pair for one screen. The View shows front and back bitmap
 * previews, a storage-permission layout, the accept button state and error dialogs. The Presenter
 * is bound to that View through BaseContract and receives saved images and permission events.
 */
package com.sdk.getidlib.presentation.features.photo_document

import android.content.Context
import android.graphics.Bitmap

import com.sdk.getidlib.presentation.global.BaseContract

interface LibraryPhotoDocumentContract {

    interface View : BaseContract.View {

        /**
         * The flag picks which preview to clear: true means the front preview.
         */
        fun clearPreview(isFrontPreview: Boolean)

        fun changeStoragePermissionLayoutVisibility(visibility: Boolean)

        fun openAppSettings()

        fun getDocState(docState: DocumentState)

        fun changeAcceptButtonState(acceptButtonEnabled: Boolean)

        fun showFrontPreview(bitmap: Bitmap, isSingleImage: Boolean)

        fun showBackPreview(bitmap: Bitmap)

        fun showErrorDialog(header: String, description: String)
    }

    interface Presenter : BaseContract.Presenter<View> {

        fun permissionDenied()

        fun onClickToGoSettings()

        fun saveImage(image: Bitmap, requireContext: Context, imageType: Int)

        fun changeAcceptButtonState()

        fun isRequestInProgress(): Boolean

        fun isMrzRequired(): Boolean

        fun isRTL(): Boolean
    }
}
