/*
 * Drives a screen where the user supplies photos of an identity document, keeps them in
 * PhotoRepository keyed by side, and sends them for a server check. onStart reads the document
 * composition to decide whether one photo or a front and back pair is needed, then shows previews
 * of any photos already stored. The accept button is enabled only when every required side is
 * stored and no check is running. Saving a photo, starting a check and finishing a check each
 * re-evaluate it.
 */
package com.sdk.getidlib.presentation.features.photo_document

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.common.objects.TranslationKey
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository
import com.sdk.getidlib.model.data.repository.photo.PhotoRepository
import com.sdk.getidlib.model.data.repository.setup.SetupRepository
import com.sdk.getidlib.model.entity.events.GetIDError
import com.sdk.getidlib.presentation.features.document_type.DocumentConverter
import com.sdk.getidlib.presentation.global.BasePresenterImpl
import com.sdk.getidlib.ui.common.ActionBarMode

class LibraryPhotoDocumentPresenter : BasePresenterImpl<LibraryPhotoDocumentContract.View>(),
    LibraryPhotoDocumentContract.Presenter {

    override lateinit var view: LibraryPhotoDocumentContract.View

    /**
     * Stays SINGLE until onStart replaces it from the document type; it decides which sides the
     * accept button waits for and which side a front issue removes.
     */
    private var docState = DocumentState.SINGLE
    /**
     * True from onClickAgree until the check callback runs, which keeps the accept button disabled
     * while a check is pending.
     */
    private var requestInProgress = false

    override fun onStart() {
        updateCurrentFlowScreen()
        initAgreeButtonTitle()
        view.changeToolbarMode(ActionBarMode.BACK)
        docState = DocumentConverter.getDocumentComposition(DocumentTypeRepository.document)
        view.getDocState(docState)
        PhotoRepository.photos.forEach { (side, file) ->
            val bitmap = BitmapFactory.decodeFile(file.path)
            // Every side other than BACK goes to the front preview; the flag tells the view
            // whether that photo is the single-page one.
            if (side == DocumentState.BACK) view.showBackPreview(bitmap) else view.showFrontPreview(bitmap, side == DocumentState.SINGLE)
        }
        initStateButtonAgree()
    }

    override fun permissionDenied() {
        view.changeStoragePermissionLayoutVisibility(true)
    }

    override fun onClickToGoSettings() {
        view.openAppSettings()
        // After opening settings, the flow is reported as failed with DENY_PERMISSION and the
        // screen is closed.
        eventsRepository.verificationFlowFail(GetIDError.DENY_PERMISSION)
        view.finish()
    }

    /** imageType is the slot: 1 the front, 2 the back, 3 the single photo. */
    override fun saveImage(image: Bitmap, requireContext: Context, imageType: Int) {
        // An unknown slot number returns early, so nothing is saved and the button is not
        // re-evaluated.
        val side = when (imageType) {
            1 -> DocumentState.FRONT
            2 -> DocumentState.BACK
            3 -> DocumentState.SINGLE
            else -> return
        }
        PhotoRepository.saveImage(side, image, requireContext)
        changeAcceptButtonState()
    }

    override fun initStateButtonAgree() = changeAcceptButtonState()

    override fun changeAcceptButtonState() {
        // For example, a two-sided document with only FRONT stored has keys {FRONT}, which lacks
        // BACK, so the button stays disabled.
        val sides = if (docState == DocumentState.SINGLE) listOf(docState) else listOf(DocumentState.FRONT, DocumentState.BACK)
        view.changeAcceptButtonState(!requestInProgress && PhotoRepository.photos.keys.containsAll(sides))
    }

    override fun isRequestInProgress() = requestInProgress

    override fun isMrzRequired() = DocumentTypeRepository.prefillRequired

    override fun isRTL() = DocumentTypeRepository.isRTL

    /** Checks the photos; a side with photo issues is cleared, else the screen ends. */
    override fun onClickAgree() {
        // This is set before the button update, so the button is already disabled while loading
        // shows.
        requestInProgress = true
        changeAcceptButtonState()
        view.showLoading()
        PhotoRepository.checkPhotos(SetupRepository.serviceUrl) { result ->
            requestInProgress = false
            view.hideLoading()
            val error = Localization.translation(TranslationKey.GLOBAL_SHARED_ERROR)
            result.onSuccess { (photoIssues) ->
                val front = !photoIssues.front.isNullOrEmpty()
                val back = !photoIssues.back.isNullOrEmpty()
                if (front) {
                    // Removing docState clears the SINGLE photo for a single-page document, and
                    // the FRONT photo otherwise.
                    PhotoRepository.removeImage(docState)
                    view.clearPreview(true)
                }
                if (back) {
                    PhotoRepository.removeImage(DocumentState.BACK)
                    view.clearPreview(false)
                }
                // If either side was cleared, a dialog asks the user to choose again; the screen
                // finishes only when neither side has issues.
                if (front || back) view.showErrorDialog(error, Localization.translation(TranslationKey.DOCUMENT_ERRORS_CHOOSEAGAIN))
                else view.finish()
            }.onFailure { view.showErrorDialog(error, it.toString()) }
            // This runs after both success and failure, so the button comes back on if the
            // required photos are still stored.
            changeAcceptButtonState()
        }
    }
}
