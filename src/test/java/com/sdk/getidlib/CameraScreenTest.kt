/*
 * Robolectric tests of the camera screen inside PhotoDocumentActivity. They cover opening the
 * screen, the camera permission flow, capture and cropping, retake, frame shape, the two-sided
 * flow, and how service answers and failures are handled. Photos are injected with Pictures.take,
 * which calls the camera's listeners directly. Tests that reach the service set its answer with
 * Service.answer before opening the screen. Each test starts from reset("passport"), and the
 * two-sided tests reset again to "id-card".
 */
package com.sdk.getidlib

import android.Manifest
import android.provider.Settings
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.otaliastudios.cameraview.Pictures
import com.sdk.getidlib.app.common.PermissionRequestFragment
import com.sdk.getidlib.app.common.objects.ThemeInstance
import com.sdk.getidlib.model.app.form.CategoryType
import com.sdk.getidlib.model.app.form.FormField
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository
import com.sdk.getidlib.model.data.repository.events.EventsRepository
import com.sdk.getidlib.model.data.repository.form.FormRepository
import com.sdk.getidlib.model.data.repository.photo.PhotoRepository
import com.sdk.getidlib.model.entity.events.GetIDError
import com.sdk.getidlib.presentation.features.photo_document.BasePhotoDocumentPresenter
import com.sdk.getidlib.presentation.features.photo_document.DocumentState
import com.sdk.getidlib.ui.features.photo_document.PhotoDocumentFragment
import com.sdk.getidlib.utils.ColorUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraScreenTest {

    @Before
    fun setUp() = reset("passport")

    /**
     * Grants CAMERA before launching, unlike the permission tests, which launch without it.
     */
    private fun open(): Pair<AppCompatActivity, PhotoDocumentFragment> {
        grant(Manifest.permission.CAMERA)
        val activity = launch() as AppCompatActivity
        return activity to activity.screen()
    }

    /**
     * Taps capture, hands in a JPEG the size of the camera view, then waits for the preview
     * drawable. Callers can then go straight to the preview's buttons.
     */
    private fun PhotoDocumentFragment.capture() {
        binding.btnCapture.performClick()
        Pictures.take(binding.camera, jpeg(binding.camera.width, binding.camera.height))
        idleUntil { binding.photoPreview.ivPreview.drawable != null }
    }

    /**
     * Read through BasePhotoDocumentPresenter, so this works only while the presenter is of that
     * type.
     */
    private val PhotoDocumentFragment.docState get() = (presenter as BasePhotoDocumentPresenter).docState

    @Test
    fun opensWithTextsColoursBackModeAndDocumentState() {
        val (activity, screen) = open()
        with(screen.binding) {
            assertEquals("Retake", photoPreview.tvRetake.text)
            assertEquals("Use photo", photoPreview.tvUsePhoto.text)
            assertEquals(ColorUtils.parse(ThemeInstance.theme.mobileCameraButtonColor), photoPreview.tvRetake.currentTextColor)
            assertTrue(rectangleButtonBackground.root.shown)
        }
        // The up arrow is on, which BaseFragment sets for ActionBarMode.BACK.
        assertTrue(activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        assertEquals(DocumentState.SINGLE, screen.docState)
    }

    @Test
    fun frameSwitchIsHiddenForAFixedShape() {
        // A fixed "landscape" shape, so the switch buttons must be hidden.
        DocumentTypeRepository.defaultFrameShape = "landscape"
        assertFalse(open().second.binding.rectangleButtonBackground.root.shown)
    }

    @Test
    fun deniedCameraShowsNoticeWhoseButtonOpensSettingsReportsAndEnds() {
        var error: GetIDError? = null
        EventsRepository.listener = EventsRepository.Listener { error = it }
        val activity = launch()
        // Launched without the grant, the screen adds a PermissionRequestFragment under its TAG.
        assertNotNull(activity.supportFragmentManager.findFragmentByTag(PermissionRequestFragment.TAG))
        // Each of three denials asks again, so the notice stays hidden. The fourth reports the
        // denial, which shows the notice.
        repeat(3) { activity.answerPermission(false) }
        val permission = activity.screen<PhotoDocumentFragment>().binding.cameraPermission
        assertFalse(permission.root.shown)
        activity.answerPermission(false)
        assertTrue(permission.root.shown)
        assertEquals("No access to the camera", permission.tvPermision.text)
        // The settings button opens the app-details page for this package, reports DENY_PERMISSION
        // to the events listener and finishes the activity.
        permission.tvGoToSettings.performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.sdk.getidlib", settings.data.toString())
        assertEquals(GetIDError.DENY_PERMISSION, error)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun grantedCameraStartsIt() {
        val activity = launch()
        val screen = activity.screen<PhotoDocumentFragment>()
        // The capture button has no click listener before the grant; one is set once the camera
        // permission arrives.
        assertFalse(screen.binding.btnCapture.hasOnClickListeners())
        activity.answerPermission(true)
        assertTrue(screen.binding.btnCapture.hasOnClickListeners())
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag(PermissionRequestFragment.TAG))
    }

    @Test
    fun captureCropsToTheFrameSavesAndPreviews() {
        val (activity, screen) = open()
        val loader = activity.findViewById<android.view.View>(R.id.loader)
        screen.binding.btnCapture.performClick()
        // Right after the tap the loader is on, the capture button is hidden, and BlinkView is at
        // full opacity before its fade.
        assertTrue(loader.shown)
        assertFalse(screen.binding.btnCapture.shown)
        assertEquals(1f, screen.binding.blinkView.alpha)
        with(screen.binding) {
            // A picture twice the view's size: the frame, extended by a tenth, scaled by two.
            Pictures.take(camera, jpeg(camera.width * 2, camera.height * 2))
            idleUntil { photoPreview.ivPreview.drawable != null }
            // For example, a 100 by 60 frame becomes 110 by 66 when extended and 220 by 132 in the
            // picture, and the preview bitmap has that size.
            assertEquals((viewOverlayFrame.width * 2.2f).toInt(), photoPreview.ivPreview.drawable.intrinsicWidth)
            assertEquals((viewOverlayFrame.height * 2.2f).toInt(), photoPreview.ivPreview.drawable.intrinsicHeight)
            assertTrue(photoPreview.root.shown)
        }
        assertFalse(loader.shown)
        assertTrue(PhotoRepository.photos.getValue(DocumentState.SINGLE).exists())
    }

    @Test
    fun pictureArrivesOnceAfterTheAppComesBack() {
        grant(Manifest.permission.CAMERA)
        // Pause, stop, restart and resume mimic leaving the app and coming back.
        val screen = start().pause().stop().restart().resume().get().screen<PhotoDocumentFragment>()
        // Pictures.take returns how many listeners got the picture. Exactly one means that coming
        // back added no second listener.
        assertEquals(1, Pictures.take(screen.binding.camera, jpeg(8, 8)))
    }

    @Test
    fun retakeDropsThePhotoAndBringsCaptureBack() {
        val (_, screen) = open()
        screen.capture()
        screen.binding.photoPreview.tvRetake.performClick()
        assertFalse(screen.binding.photoPreview.root.shown)
        assertTrue(screen.binding.btnCapture.shown)
        assertTrue(PhotoRepository.photos.isEmpty())
    }

    @Test
    fun frameShapeSwitches() {
        val screen = open().second
        with(screen.binding) {
            val ratio = { (viewOverlayFrame.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio }
            rectangleButtonBackground.btnRectPortrait.performClick()
            // Ratios are width:height, so portrait is 7:11 and landscape is 11:7.
            assertEquals("7:11", ratio())
            assertTrue(rectangleButtonBackground.btnRectPortrait.isSelected)
            rectangleButtonBackground.btnRectLandscape.performClick()
            assertEquals("11:7", ratio())
            assertFalse(rectangleButtonBackground.btnRectPortrait.isSelected)
        }
    }

    @Test
    fun twoSidedDocumentGoesToItsBackThenPrefillsAndEnds() {
        reset("id-card")
        // prefillRequired is set with a FIRST_NAME form field. The answer reads first-name as ANNA
        // and reports no photo issues.
        DocumentTypeRepository.prefillRequired = true
        val name = FormField(CategoryType.FIRST_NAME)
        FormRepository.formFields = mapOf("person" to listOf(name))
        Service.answer("""{"photoIssues":{},"fields":[{"fieldType":"first-name","content":"ANNA"}]}""")
        val (activity, screen) = open()
        screen.capture()
        // With docState FRONT, the first use photo sends nothing and moves to BACK.
        screen.binding.photoPreview.tvUsePhoto.performClick()
        assertEquals(DocumentState.BACK, screen.docState)
        assertTrue(screen.binding.btnCapture.shown)
        screen.capture()
        screen.binding.photoPreview.tvUsePhoto.performClick()
        // Still true right after the tap, because the answer is delivered later on the main
        // looper.
        assertTrue(screen.presenter.isRequestInProgress())
        idleUntil { activity.isFinishing }
        // The FormField object itself is filled in, so the test's own reference sees ANNA.
        assertEquals("ANNA", name.value)
        assertEquals(setOf(DocumentState.FRONT, DocumentState.BACK), PhotoRepository.photos.keys)
    }

    @Test
    fun photoIssuesShowTheErrorAndStartCaptureAgain() {
        reset("id-card")
        // Only the back has an issue, which is enough, since issues on either side send capture
        // back.
        Service.answer("""{"photoIssues":{"back":["glare"]},"fields":[]}""")
        val (activity, screen) = open()
        screen.capture()
        screen.binding.photoPreview.tvUsePhoto.performClick()
        screen.capture()
        screen.binding.photoPreview.tvUsePhoto.performClick()
        val dialog = screen.binding.documentErrorDialog
        idleUntil { dialog.root.shown }
        assertEquals("Error", dialog.tvTitle.text)
        assertEquals("The photo has glare.", dialog.tvDescription.text)
        // Capture is back at FRONT with no photos stored, and the screen stays open.
        assertEquals(DocumentState.FRONT, screen.docState)
        assertTrue(PhotoRepository.photos.isEmpty())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun missingRequiredFieldsShowTheError() {
        DocumentTypeRepository.requiredFields = listOf("document-number")
        // There is no photoIssues key, so both issue lists are null and only the missing
        // document-number decides the outcome.
        Service.answer("""{"fields":[{"fieldType":"first-name","content":"ANNA"}]}""")
        val (activity, screen) = open()
        screen.capture()
        screen.binding.photoPreview.tvUsePhoto.performClick()
        val dialog = screen.binding.documentErrorDialog
        idleUntil { dialog.root.shown }
        // The dialog names the missing field as Document number, one field per line.
        assertEquals("These fields could not be read:\nDocument number\n", dialog.tvDescription.text)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun failedRequestHidesTheLoaderAndShowsTheError() {
        val (activity, screen) = open()
        // Set after opening, since onUsePhotoClicked reads serviceUrl at the tap. The connection
        // is expected to fail, so runCatching yields a failure.
        com.sdk.getidlib.model.data.repository.setup.SetupRepository.serviceUrl = "http://127.0.0.1:1/"
        screen.capture()
        screen.binding.photoPreview.tvUsePhoto.performClick()
        idleUntil { screen.binding.documentErrorDialog.root.shown }
        // The callback clears the flag and hides the loader before showing the failure, and retake
        // stays usable for another try.
        assertFalse(screen.presenter.isRequestInProgress())
        assertFalse(activity.findViewById<android.view.View>(R.id.loader).shown)
        assertTrue(screen.binding.photoPreview.tvRetake.isEnabled)
    }
}
