package com.sdk.getidlib.model.data.repository.document_type

/** The document to photograph and its settings, set by the library's caller. */
object DocumentTypeRepository {
    /** The document type, such as "passport" or "id-card". */
    var document = "passport"
    var prefillRequired = false
    var isRTL = false
    /** null or "switchable" lets the user switch the frame shape. */
    var defaultFrameShape: String? = null
    var requiredFields = listOf<String>()
}
