/*
 * Values read from the service's answer: document fields, their masks, and the photo issues for
 * each side.
 */
package com.sdk.getidlib.model.entity.documents

data class Field(val fieldType: String, val content: String?, val mask: Mask? = null)

data class Mask(val pattern: String)

data class PhotoIssues(val front: List<String>?, val back: List<String>?)
