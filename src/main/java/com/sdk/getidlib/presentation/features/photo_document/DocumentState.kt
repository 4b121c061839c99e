package com.sdk.getidlib.presentation.features.photo_document

/** A one-sided document is SINGLE; a two-sided one is FRONT, then BACK while its back is taken. */
enum class DocumentState { SINGLE, FRONT, BACK }
