package com.sdk.getidlib.model.data.repository.form

import com.sdk.getidlib.model.app.form.FormField

/** The form's fields by section, set by the library's caller and prefilled from the document. */
object FormRepository {
    var formFields = mapOf<String, List<FormField>>()
}
