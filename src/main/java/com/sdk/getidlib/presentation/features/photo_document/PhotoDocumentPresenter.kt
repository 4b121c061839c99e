/*
 * Drives the camera screen for both one-sided and two-sided documents. Each picture is stored
 * under the current side, and retake removes it. Use photo either moves a FRONT to its BACK or
 * sends every stored photo to be checked. The screen finishes only when the answer has no photo
 * issues and its field types include every required one.
 */
package com.sdk.getidlib.presentation.features.photo_document

import android.content.Context
import android.graphics.Bitmap
import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.common.objects.TranslationKey
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository
import com.sdk.getidlib.model.data.repository.form.FormRepository
import com.sdk.getidlib.model.data.repository.photo.PhotoRepository
import com.sdk.getidlib.model.data.repository.setup.SetupRepository

class PhotoDocumentPresenter(
    repository: PhotoRepository,
    documentTypeRepository: DocumentTypeRepository,
    formRepository: FormRepository,
    setupRepository: SetupRepository
) : BasePhotoDocumentPresenter(repository, documentTypeRepository, formRepository, setupRepository) {

    /**
     * True from the start of a check until its callback runs on the main thread.
     */
    private var requestInProgress = false

    override fun isRequestInProgress() = requestInProgress

    override fun saveImage(image: Bitmap, context: Context) = repository.saveImage(docState, image, context)

    override fun onRetakeClicked() {
        repository.removeImage(docState)
        view.changePreviewVisibility(false)
    }

    /** A two-sided document goes on to its back; once every side is taken, the photos are checked. */
    override fun onUsePhotoClicked() {
        // For an id-card, the first use photo only moves FRONT to BACK. The second, with docState
        // BACK, sends both photos.
        if (docState == DocumentState.FRONT) {
            docState = DocumentState.BACK
            view.changePreviewVisibility(false)
            return
        }
        requestInProgress = true
        view.showLoading()
        repository.checkPhotos(setupRepository.serviceUrl) { result ->
            requestInProgress = false
            view.hideLoading()
            val error = Localization.translation(TranslationKey.GLOBAL_SHARED_ERROR)
            result.onSuccess { (photoIssues, fields) ->
                if (!photoIssues.front.isNullOrEmpty() || !photoIssues.back.isNullOrEmpty()) {
                    view.showErrorDialog(error, getPhotoIssueMessage(photoIssues))
                    // Capture starts again from the first side.
                    repository.photos.clear()
                    onStart()
                    view.changePreviewVisibility(false)
                } else if (isConsistsRequiredFields(documentTypeRepository.requiredFields, fields.map { it.fieldType })) {
                    saveMrz(fields)
                    view.finish()
                }
            }.onFailure { view.showErrorDialog(error, it.toString()) }
        }
    }
}
