/*
 * Shared presenter logic for capturing a document photo. onStart prepares the screen and loads the
 * document composition into docState. The capture button shows loading, takes a picture and
 * blinks, and onPictureTaken passes a non-null bitmap to the subclass's saveImage before showing
 * it as a preview. Subclasses use the protected helpers for three things: turning photo issues
 * into one localized message, copying extracted fields into empty form fields when prefill is
 * required, and checking that the required fields were extracted. Prefilled values are written
 * into the field objects held by formRepository.
 */
package com.sdk.getidlib.presentation.features.photo_document

import android.content.Context
import android.graphics.Bitmap

import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.common.objects.TranslationKey
import com.sdk.getidlib.helpers.getEmpty
import com.sdk.getidlib.model.app.form.CategoryType
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository
import com.sdk.getidlib.model.data.repository.form.FormRepository
import com.sdk.getidlib.model.data.repository.photo.PhotoRepository
import com.sdk.getidlib.model.data.repository.setup.SetupRepository
import com.sdk.getidlib.model.entity.documents.Field
import com.sdk.getidlib.model.entity.documents.Mask
import com.sdk.getidlib.model.entity.documents.PhotoIssues
import com.sdk.getidlib.model.entity.events.GetIDError
import com.sdk.getidlib.presentation.features.document_type.DocumentConverter
import com.sdk.getidlib.presentation.global.BasePresenterImpl
import com.sdk.getidlib.ui.common.ActionBarMode
import com.sdk.getidlib.utils.FieldTranslationHelper

abstract class BasePhotoDocumentPresenter(
    val repository: PhotoRepository,
    val documentTypeRepository: DocumentTypeRepository,
    val formRepository: FormRepository,
    val setupRepository: SetupRepository
) : BasePresenterImpl<PhotoDocumentContract.View>(),
    PhotoDocumentContract.Presenter {

    override lateinit var view: PhotoDocumentContract.View

    /**
     * Assigned by checkDocumentPhotoState during onStart, so reading it before onStart throws
     * UninitializedPropertyAccessException.
     */
    lateinit var docState: DocumentState
    override var formTitleScreen: String? = null

    override fun onStart() {
        updateCurrentFlowScreen()
        initStateButtonAgree()
        initAgreeButtonTitle()
        view.changeToolbarMode(ActionBarMode.BACK)
        checkDocumentPhotoState()

    }

    /**
     * Loading is hidden even when image is null, so a failed capture still clears the loading
     * shown by onCaptureClicked. Saving runs before the preview is shown.
     */
    override fun onPictureTaken(image: Bitmap?, context: Context) {
        image?.let {
            saveImage(it, context)
            showPreview(it)
        }
        view.hideLoading()
    }

    override fun permissionDenied() {
        view.changeCameraPermissionLayoutVisibility(true)
    }

    override fun onClickToGoSettings() {
        view.openAppSettings()

        // Going to settings counts as a failed verification: a DENY_PERMISSION failure is reported
        // and the screen is finished rather than waiting for the user to return.
        eventsRepository.verificationFlowFail(GetIDError.DENY_PERMISSION)
        view.finish()
    }

    override fun onCaptureClicked() {
        view.showLoading()
        view.takePicture()
        view.blink()
    }

    override fun isPrefillRequired(): Boolean = documentTypeRepository.prefillRequired
    override fun isRTL(): Boolean = documentTypeRepository.isRTL
    /**
     * Switching is allowed when no default frame shape is set or the default is "switchable". Any
     * other value fixes the frame shape.
     */
    override fun isSwitchShapeAllowed(): Boolean =
        documentTypeRepository.defaultFrameShape == null || documentTypeRepository.defaultFrameShape == "switchable"
    private fun checkDocumentPhotoState() {
        docState = DocumentConverter.getDocumentComposition(documentTypeRepository.document)
    }

    /**
     * Only one side is reported: front issues when non-empty, otherwise back issues, never both.
     */
    protected fun getPhotoIssueMessage(photoIssues: PhotoIssues?): String {
        var errorMessage = String.getEmpty()

        photoIssues?.let {
            if (!photoIssues.front.isNullOrEmpty()) {
                errorMessage += getPhotoIssueForSide(photoIssues.front)
            } else if (!photoIssues.back.isNullOrEmpty()) {
                errorMessage += getPhotoIssueForSide(photoIssues.back)
            }
        }

        // An empty result falls back to the no-document message. This happens for null
        // photoIssues, for both sides null or empty, or for a single unrecognized code.
        return errorMessage.ifEmpty { Localization.translation(TranslationKey.DOCUMENT_BADPHOTO_NODOCUMENT) }
    }

    /**
     * One code yields just its translation. Several codes yield the multiple-issues header plus
     * ":\n\n", then each translation followed by "\n\n". For example, ["dark","glare"] gives the
     * header, the dark text and the glare text, separated by blank lines.
     */
    private fun getPhotoIssueForSide(side: List<String>?): String {
        var errorMessage = String.getEmpty()

        side?.let {
            if (side.size == 1) {
                errorMessage += getTranslateError(side[0])
            } else {
                errorMessage += Localization.translation(TranslationKey.DOCUMENT_ERRORS_MULTIPLEISSUES) + ":\n\n"
                side.forEach {
                    errorMessage += getTranslateError(it) + "\n\n"
                }
            }
        }

        return errorMessage
    }

    private fun getTranslateError(error: String): String {
        // Unrecognized codes translate to an empty string. In a multi-code list they still leave
        // their "\n\n" separator.
        return when (error) {
            "dark" -> Localization.translation(TranslationKey.DOCUMENT_ERRORS_DARK)
            "blur" -> Localization.translation(TranslationKey.DOCUMENT_ERRORS_BLUR)
            "glare" -> Localization.translation(TranslationKey.DOCUMENT_ERRORS_GLARE)
            "document-is-close-to-borders" -> Localization.translation(TranslationKey.DOCUMENT_ERRORS_CLOSETOBORDERS)
            "document-border-is-out-of-frame" -> Localization.translation(TranslationKey.DOCUMENT_ERRORS_OUTOFFRAME)
            else -> String.getEmpty()
        }
    }

    /**
     * Called from onPictureTaken before the preview is shown. The subclass decides how the bitmap
     * is stored.
     */
    abstract fun saveImage(image: Bitmap, context: Context)

    /**
     * Nothing is written unless prefill is required. Unknown field types are skipped. Both
     * "gender" and "sex" map to SEX, and only the name fields pass a mask.
     */
    protected fun saveMrz(fields: List<Field>) {
        fields.forEach {
            if (isPrefillRequired()) {
                when (it.fieldType) {
                    "date-of-birth" -> setPrefillField(CategoryType.DATE_OF_BIRTH, it.content)
                    "date-of-issue" -> setPrefillField(CategoryType.DATE_OF_ISSUE, it.content)
                    "date-of-expiry" -> setPrefillField(CategoryType.DATE_OF_EXPIRY, it.content)
                    "document-number" -> setPrefillField(CategoryType.DOCUMENT_NUMBER, it.content)
                    "first-name" -> setPrefillField(CategoryType.FIRST_NAME, it.content, it.mask)
                    "last-name" -> setPrefillField(CategoryType.LAST_NAME, it.content, it.mask)
                    "gender" -> setPrefillField(CategoryType.SEX, it.content)
                    "sex" -> setPrefillField(CategoryType.SEX, it.content)
                    "nationality" -> setPrefillField(CategoryType.NATIONALITY, it.content)
                    "personal-number" -> setPrefillField(CategoryType.PERSONAL_NUMBER, it.content)
                    "address" -> setPrefillField(CategoryType.ADDRESS, it.content)
                }
            }
        }
    }

    /**
     * Walks every group in formFields and fills each field of the given category, but only if its
     * value is still empty. Existing values are therefore kept, and when both "gender" and "sex"
     * are present the first one in the list wins.
     */
    private fun setPrefillField(type: CategoryType, content: String?, mask:Mask? = null) {
        formRepository.formFields.values.forEach { category ->
            category.forEach { field ->
                if (field.category == type && field.value.isEmpty()) {
                    field.value = content!!
                    field.mask = mask
                }
            }
        }
    }

    fun showPreview(image: Bitmap) = view.apply {
        changePreviewVisibility(true)
        showPreviewPicture(image)
    }

    /**
     * Returns true when there are no required fields or extractedFields is null. Otherwise each
     * required field absent from the extracted list is added to the error text on its own line.
     * For example, required ["first-name","last-name"] with extracted ["first-name"] shows a
     * dialog listing the translated last-name and returns false.
     */
    protected fun isConsistsRequiredFields(requiredFields: List<String>, extractedFields: List<String>?): Boolean {
        if (requiredFields.isNotEmpty() && extractedFields != null) {
            var error = Localization.translation(TranslationKey.DOCUMENT_ERRORS_MISSINGREQUIREDFIELDS) + "\n"

            requiredFields.forEach {
                if (!extractedFields.contains(it)) {
                    error += FieldTranslationHelper.getTranslatedField(it) + "\n"
                }
            }

            // If the text still equals the bare header plus newline, no field was missing, so the
            // check passes.
            if (error != Localization.translation(TranslationKey.DOCUMENT_ERRORS_MISSINGREQUIREDFIELDS) + "\n") {
                view.showErrorDialog(Localization.translation(TranslationKey.GLOBAL_SHARED_ERROR), error)

                return false
            }
        }

        return true
    }
}
