/*
 * Kinds of personal data a form field can hold, one each.
 */
package com.sdk.getidlib.model.app.form

enum class CategoryType {
    DATE_OF_BIRTH, DATE_OF_ISSUE, DATE_OF_EXPIRY, DOCUMENT_NUMBER, FIRST_NAME, LAST_NAME, SEX, NATIONALITY,
    PERSONAL_NUMBER, ADDRESS
}
