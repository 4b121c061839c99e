/*
 * Resolves a translation key to its text by reading the key's own text property.
 */
package com.sdk.getidlib.app.common.objects

object Localization {
    fun translation(key: TranslationKey) = key.text
}
