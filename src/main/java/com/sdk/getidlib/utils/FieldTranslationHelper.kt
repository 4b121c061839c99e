package com.sdk.getidlib.utils

import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.common.objects.TranslationKey

object FieldTranslationHelper {
    /** "date-of-birth" is translated by FIELDS_DATE_OF_BIRTH; a field with no key stays as it is. */
    fun getTranslatedField(field: String): String =
        TranslationKey.values().find { it.name == "FIELDS_" + field.uppercase().replace('-', '_') }
            ?.let { Localization.translation(it) } ?: field
}
