/*
 * Unit tests for rules that need no screen: photo issue messages, form prefill, required field
 * checks and frame shape switching from BasePhotoDocumentPresenter, plus colour and crop rectangle
 * helpers. Rules subclasses the presenter over the shared repositories, leaves its screen-facing
 * overrides empty and exposes the helpers through plain wrappers. Setup resets those repositories
 * to a passport, so settings a test changes in DocumentTypeRepository or FormRepository don't
 * reach the next test.
 */
package com.sdk.getidlib

import android.content.Context
import android.graphics.Bitmap
import com.sdk.getidlib.app.utils.ColorTransparentUtils
import com.sdk.getidlib.model.app.form.CategoryType
import com.sdk.getidlib.model.app.form.FormField
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository
import com.sdk.getidlib.model.data.repository.form.FormRepository
import com.sdk.getidlib.model.data.repository.photo.PhotoRepository
import com.sdk.getidlib.model.data.repository.setup.SetupRepository
import com.sdk.getidlib.model.entity.documents.Field
import com.sdk.getidlib.model.entity.documents.Mask
import com.sdk.getidlib.model.entity.documents.PhotoIssues
import com.sdk.getidlib.presentation.features.photo_document.BasePhotoDocumentPresenter
import com.sdk.getidlib.utils.ColorUtils
import com.sdk.getidlib.utils.RectF
import com.sdk.getidlib.utils.getExtendedRect
import com.sdk.getidlib.utils.getTransformedRect
import com.sdk.getidlib.utils.matchBitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /** Opens the camera presenter's rules, which need no screen. */
    private class Rules : BasePhotoDocumentPresenter(PhotoRepository, DocumentTypeRepository, FormRepository, SetupRepository) {
        override fun saveImage(image: Bitmap, context: Context) {}
        override fun onRetakeClicked() {}
        override fun onUsePhotoClicked() {}
        override fun isRequestInProgress() = false
        /**
         * Wrappers only forward, so the tests check the presenter's own logic.
         */
        fun message(issues: PhotoIssues?) = getPhotoIssueMessage(issues)
        fun prefill(fields: List<Field>) = saveMrz(fields)
        fun consists(required: List<String>, extracted: List<String>?) = isConsistsRequiredFields(required, extracted)
    }

    /**
     * The repositories behind it are shared objects, so their state is reset in setUp rather than
     * with this instance.
     */
    private val rules = Rules()

    @Before
    fun setUp() = reset("passport")

    @Test
    fun photoIssueMessages() {
        assertEquals("The photo is blurred.", rules.message(PhotoIssues(listOf("blur"), null)))
        // Two codes give the heading, then each code's message followed by two line breaks; the
        // unknown "x" adds an empty message, hence the four trailing breaks.
        assertEquals("The photo has several issues:\n\nThe photo is too dark.\n\n\n\n", rules.message(PhotoIssues(listOf("dark", "x"), null)))
        // An unrecognised code alone gives the not-found text even with glare in the second list;
        // glare only shows here when the first list is empty.
        assertEquals("No document was found in the photo. Please try again.", rules.message(PhotoIssues(listOf("x"), listOf("glare"))))
        assertEquals("The photo has glare.", rules.message(PhotoIssues(listOf(), listOf("glare"))))
        assertEquals("No document was found in the photo. Please try again.", rules.message(null))
    }

    @Test
    fun prefillFillsEmptyFieldsOnceAndKeepsTheMaskOfNames() {
        val sex = FormField(CategoryType.SEX)
        val name = FormField(CategoryType.LAST_NAME)
        FormRepository.formFields = mapOf("person" to listOf(sex, name))
        val fields = listOf(Field("gender", "F"), Field("sex", "M"), Field("last-name", "DOE", Mask("AAA")))
        // reset left prefillRequired false, so this first pass fills nothing.
        rules.prefill(fields)
        assertEquals("", sex.value)
        DocumentTypeRepository.prefillRequired = true
        rules.prefill(fields)
        // Both "gender" and "sex" map to the sex field; "F" from gender comes first and the field
        // keeps it, since only empty fields are filled.
        assertEquals("F", sex.value)
        assertEquals(Mask("AAA"), name.mask)
        // The gender field has no mask, so sex stays without one, while the last name takes AAA
        // from its field.
        assertNull(sex.mask)
    }

    @Test
    fun requiredFieldsPassWhenNoneAreRequiredNoneWereReadOrAllAreThere() {
        // Passes when nothing is required, when nothing was read (null) or when every required
        // name was read; extra read names don't matter.
        assertTrue(rules.consists(listOf(), listOf()))
        assertTrue(rules.consists(listOf("address"), null))
        assertTrue(rules.consists(listOf("address"), listOf("address", "sex")))
    }

    @Test
    fun switchShapeIsAllowedUnlessTheShapeIsFixed() {
        // The null shape left by reset allows switching, as "switchable" does; a fixed "portrait"
        // doesn't.
        assertTrue(rules.isSwitchShapeAllowed())
        DocumentTypeRepository.defaultFrameShape = "switchable"
        assertTrue(rules.isSwitchShapeAllowed())
        DocumentTypeRepository.defaultFrameShape = "portrait"
        assertFalse(rules.isSwitchShapeAllowed())
    }

    @Test
    fun colours() {
        // getHex drops the 80 alpha byte and uppercases; 80 percent of 255 is 204, 0xCC, and 70
        // percent rounds 178.5 up to 179, 0xB3.
        assertEquals("#12AB34", ColorUtils.getHex("#8012ab34"))
        assertEquals(0xCC12AB34.toInt(), ColorTransparentUtils.transparentColor80("#12AB34"))
        assertEquals(0xB312AB34.toInt(), ColorTransparentUtils.transparentColor70("#12AB34"))
    }

    @Test
    fun cropRectangleIsExtendedScaledAndKeptInTheBitmap() {
        val bitmap = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)
        // The 20x20 square centred on (20,20) grows by 1.5 to 30x30, giving (5,5,35,35); scaling x
        // by 2 and y by 1 gives (10,5,70,35).
        assertEquals(RectF(10f, 5f, 70f, 35f), RectF(10f, 10f, 30f, 30f).getExtendedRect(1.5f).getTransformedRect(2f, 1f))
        // Edges are clamped to the 100x50 bitmap: -10 to 0, 120 to 100, 60 to 50, and 20 stays.
        assertEquals(RectF(0f, 20f, 100f, 50f), RectF(-10f, 20f, 120f, 60f).matchBitmap(bitmap))
    }
}
