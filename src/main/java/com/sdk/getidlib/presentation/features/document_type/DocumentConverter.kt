package com.sdk.getidlib.presentation.features.document_type

import com.sdk.getidlib.presentation.features.photo_document.DocumentState

object DocumentConverter {
    /** A passport has one side to photograph; every other document has a front and a back. */
    fun getDocumentComposition(document: String): DocumentState =
        if (document == "passport") DocumentState.SINGLE else DocumentState.FRONT
}
