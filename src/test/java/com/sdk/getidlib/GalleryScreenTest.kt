/*
 * Robolectric tests for the gallery form of the document photo screen, driving
 * LibraryDocumentFragment through its binding's views and checking PhotoRepository.photos, whose
 * keys tell which sides are stored. Setup resets the shared repositories to an id card, and open
 * grants storage reading, launches PhotoDocumentActivity with the gallery extra and takes the
 * fragment from its container. Pictures reach the screen through pick, which clicks a slot,
 * answers the ACTION_PICK request with a JPEG from the cache directory and waits for that slot's
 * add prompt to go. Tests that press Continue first set, through Service.answer, the JSON the
 * local HTTP service returns.
 */
package com.sdk.getidlib

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.sdk.getidlib.model.data.repository.photo.PhotoRepository
import com.sdk.getidlib.presentation.features.photo_document.DocumentState
import com.sdk.getidlib.ui.features.photo_document.LibraryDocumentFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GalleryScreenTest {

    /**
     * Runs before each test, so every test starts as an id card with no stored photos; tests that
     * need a one-photo document call reset("passport") again before opening.
     */
    @Before
    fun setUp() = reset("id-card")

    /**
     * Storage reading is granted before launch, unlike deniedStorageShowsTheGalleryNotice; the
     * pair lets tests that press back or wait for finishing destructure both.
     */
    private fun open(): Pair<FragmentActivity, LibraryDocumentFragment> {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE)
        val activity = launch(gallery = true)
        return activity to activity.screen()
    }

    /** Clicks the slot and answers the picker with a picture. */
    private fun LibraryDocumentFragment.pick(slot: android.view.View, prompt: android.view.View) {
        slot.performClick()
        // nextStartedActivityForResult takes the started request off the shadow's list, so a later
        // call with no new click returns null, which acceptClearsASideWithIssuesAndSaysSo relies
        // on.
        val picker = shadowOf(requireActivity()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, picker.intent.action)
        // A real 40x30 JPEG, so decoding yields a picture; every pick rewrites the same file.
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "picked.jpg").apply { writeBytes(jpeg(40, 30)) }
        shadowOf(requireActivity()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Waiting for the prompt to be GONE marks the picture as placed; idleUntil keeps idling
        // the main looper and fails after 500 tries.
        idleUntil { prompt.visibility == android.view.View.GONE }
    }

    @Test
    fun opensWithTheDocumentsSlotsTextsAndAcceptDisabled() {
        // An id card shows the front and back slots, and with nothing picked Continue is disabled.
        val screen = open().second
        with(screen.binding) {
            assertTrue(frontContainer.shown && backContainer.shown)
            assertFalse(singleContainer.shown)
            assertEquals("Front side", frontText.text)
            assertEquals("Continue", btnNext.text)
            assertFalse(btnNext.isEnabled)
        }
        // Resetting to a passport before a second launch switches the layout to the single slot.
        reset("passport")
        with(open().second.binding) {
            assertTrue(singleContainer.shown)
            assertFalse(frontContainer.shown)
        }
    }

    @Test
    fun showsPhotosAlreadyTaken() {
        // Saved before opening, so the screen must show photos already held; the 4 pixel width
        // tells this bitmap apart from a picked 40x30 one.
        PhotoRepository.saveImage(DocumentState.BACK, android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888), RuntimeEnvironment.getApplication())
        with(open().second.binding) {
            assertTrue((backImg.drawable as BitmapDrawable).bitmap.width == 4)
            assertFalse(addBackImageLayout.shown)
            // The front was never taken, so its prompt must not be GONE, while the back's prompt
            // is hidden.
            assertFalse(addFrontImageLayout.visibility == android.view.View.GONE)
        }
    }

    @Test
    fun deniedStorageShowsTheGalleryNotice() {
        val activity = launch(gallery = true)
        // Each call answers whatever permission request is then the last one with a denial; after
        // four the notice must show.
        repeat(4) { activity.answerPermission(false) }
        with(activity.screen<LibraryDocumentFragment>().binding.readFilesPermission) {
            assertTrue(root.shown)
            assertEquals("No access to the gallery", tvPermision.text)
        }
    }

    @Test
    fun picksEachSideAndEnablesAcceptOnceAllAreThere() {
        val screen = open().second
        with(screen.binding) {
            screen.pick(frontContainer, addFrontImageLayout)
            assertTrue(frontPencil.shown)
            assertEquals(setOf(DocumentState.FRONT), PhotoRepository.photos.keys)
            // With only the front stored Continue stays disabled; it enables once the back is
            // stored too.
            assertFalse(btnNext.isEnabled)
            screen.pick(backContainer, addBackImageLayout)
            assertEquals(setOf(DocumentState.FRONT, DocumentState.BACK), PhotoRepository.photos.keys)
            assertTrue(btnNext.isEnabled)
        }
    }

    @Test
    fun aSingleDocumentIsAcceptedWithItsOnePhoto() {
        reset("passport")
        val screen = open().second
        screen.pick(screen.binding.singleContainer, screen.binding.addSingleImageLayout)
        // A passport needs just the SINGLE photo before Continue enables.
        assertEquals(setOf(DocumentState.SINGLE), PhotoRepository.photos.keys)
        assertTrue(screen.binding.btnNext.isEnabled)
    }

    @Test
    fun acceptClearsASideWithIssuesAndSaysSo() {
        // The service reports blur on the back side only.
        Service.answer("""{"photoIssues":{"back":["blur"]},"fields":[]}""")
        val (activity, screen) = open()
        with(screen.binding) {
            screen.pick(frontContainer, addFrontImageLayout)
            screen.pick(backContainer, addBackImageLayout)
            btnNext.performClick()
            // While the check runs, a slot click must start no picker and back must not finish the
            // activity.
            assertTrue(screen.presenter.isRequestInProgress())
            backContainer.performClick()
            activity.onBackPressed()
            assertNull(shadowOf(activity).nextStartedActivityForResult)
            assertFalse(activity.isFinishing)
            // Once the answer lands, only the back side is dropped from the repository and its
            // prompt returns, so Continue is disabled again.
            idleUntil { errorDialog.root.shown }
            assertTrue(addBackImageLayout.shown)
            assertFalse(addFrontImageLayout.shown)
            assertEquals(setOf(DocumentState.FRONT), PhotoRepository.photos.keys)
            assertFalse(btnNext.isEnabled)
            // The accept button hides the dialog.
            errorDialog.tvStatusDialogAccept.performClick()
            assertFalse(errorDialog.root.shown)
        }
    }

    @Test
    fun acceptEndsTheScreenWhenThePhotosPass() {
        reset("passport")
        // An empty photoIssues map counts as passing, so the activity finishes.
        Service.answer("""{"photoIssues":{},"fields":[]}""")
        val (activity, screen) = open()
        screen.pick(screen.binding.singleContainer, screen.binding.addSingleImageLayout)
        screen.binding.btnNext.performClick()
        idleUntil { activity.isFinishing }
    }

    @Test
    fun errorDialogClosesFromItsIcon() {
        val screen = open().second
        // Shown directly with no request; the icon closes it as the accept button does.
        screen.showErrorDialog("Error", "Try again")
        with(screen.binding.errorDialog) {
            assertEquals("Try again", tvDescription.text)
            assertEquals("OK, got it", tvStatusDialogAccept.text)
            ivStatusDialogAccept.performClick()
            assertFalse(root.shown)
        }
    }
}
