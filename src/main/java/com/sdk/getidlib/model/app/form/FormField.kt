/*
 * One form entry whose value and mask can be filled in later.
 */
package com.sdk.getidlib.model.app.form

import com.sdk.getidlib.model.entity.documents.Mask

data class FormField(val category: CategoryType, var value: String = "", var mask: Mask? = null)
