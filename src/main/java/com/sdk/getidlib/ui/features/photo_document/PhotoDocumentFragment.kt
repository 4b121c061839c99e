/*
 * Runs a camera screen that photographs a document inside an on-screen frame and hands the cropped
 * picture to the presenter. On each start it checks camera permission. If access is missing, it
 * adds a permission-request fragment whose callbacks lead to initCamera or to
 * presenter.permissionDenied; otherwise it calls initCamera directly. initCamera configures the
 * camera view, registers the single cameraListener and wires the buttons. A snapshot arrives in
 * cameraListener, is turned into a bitmap and cropped to the overlay frame, then passed to
 * presenter.onPictureTaken. The isFrameInLandscape flag is shared between the orientation buttons,
 * configureRectangle and, through the frame's size, the crop.
 */
package com.sdk.getidlib.ui.features.photo_document

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.view.updateLayoutParams
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.controls.Audio
import com.otaliastudios.cameraview.controls.Engine
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.Hdr
import com.otaliastudios.cameraview.controls.Mode
import com.otaliastudios.cameraview.controls.Preview
import com.otaliastudios.cameraview.gesture.Gesture
import com.otaliastudios.cameraview.gesture.GestureAction
import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.PermissionRequestFragment
import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.common.objects.ThemeInstance
import com.sdk.getidlib.app.common.objects.TranslationKey.ERRORS_SHARED_NOACCESSTOCAMERA
import com.sdk.getidlib.app.common.objects.TranslationKey.GLOBAL_SHARED_ACCESSTOCAMERADESCRIPTION_MOBILE
import com.sdk.getidlib.app.common.objects.TranslationKey.GLOBAL_SHARED_GOTOSETTINGS_MOBILE
import com.sdk.getidlib.app.common.objects.TranslationKey.GLOBAL_SHARED_OKGOTIT
import com.sdk.getidlib.app.common.objects.TranslationKey.GLOBAL_SHARED_RETAKE
import com.sdk.getidlib.app.common.objects.TranslationKey.GLOBAL_SHARED_USEPHOTO_MOBILE
import com.sdk.getidlib.app.utils.gone
import com.sdk.getidlib.app.utils.hide
import com.sdk.getidlib.app.utils.setVisibility
import com.sdk.getidlib.app.utils.show
import com.sdk.getidlib.databinding.FragmentPhotoDocumentBinding
import com.sdk.getidlib.presentation.features.photo_document.PhotoDocumentContract
import com.sdk.getidlib.ui.global.BaseFragment
import com.sdk.getidlib.utils.ColorUtils
import com.sdk.getidlib.utils.RectF
import com.sdk.getidlib.utils.getExtendedRect
import com.sdk.getidlib.utils.getRectFromView
import com.sdk.getidlib.utils.getTransformedRect
import com.sdk.getidlib.utils.matchBitmap

/**
 * Abstract view half of the photo-document contract; the presenter drives it through the
 * overridden view methods, and it is told about permission results as a
 * PermissionRequestFragment.Listener.
 */
abstract class PhotoDocumentFragment :
    BaseFragment<FragmentPhotoDocumentBinding, PhotoDocumentContract.Presenter>(),
    PhotoDocumentContract.View,
    PermissionRequestFragment.Listener {

    companion object {
        /**
         * Log tag used by the catch blocks in convertToBitmap and removePermissionFragment.
         */
        val TAG: String = PhotoDocumentFragment::class.java.simpleName
    }

    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> FragmentPhotoDocumentBinding =
        FragmentPhotoDocumentBinding::inflate

    /**
     * Chosen frame orientation, landscape by default; it decides both the overlay's aspect ratio
     * and, because the crop reads the overlay's bounds, the shape of the cropped picture.
     */
    private var isFrameInLandscape = true

    override fun onStart() {
        super.onStart()

        // The permission is checked on every start, so coming back from system settings with
        // access granted starts the camera without further input.
        checkPermissionBeforeStartCamera()
        // Reapplies the switch visibility, selection state and frame ratio from isFrameInLandscape
        // on each start.
        configureRectangle()
    }

    override fun onDestroyView() {
        // Done before super.onDestroyView so no later snapshot reaches convertToBitmap, which
        // reads binding and requireContext.
        binding.camera.removeCameraListener(cameraListener)
        super.onDestroyView()
    }

    override fun setup() {
        // The view is attached before presenter.onStart so any view call made there has a target.
        presenter.setView(this)
        presenter.onStart()

        setDesign()
    }

    override fun onBackPressed() {
        // Back navigation is ignored while the presenter reports a request in progress.
        if (!presenter.isRequestInProgress()) {
            super.onBackPressed()
        }
    }

    override fun setTranslation() = with(binding.photoPreview) {
        tvRetake.text = Localization.translation(GLOBAL_SHARED_RETAKE)
        tvUsePhoto.text = Localization.translation(GLOBAL_SHARED_USEPHOTO_MOBILE)
    }

    /**
     * true shows the no-access layout and reapplies its texts and theme colors each time,
     * forwarding the settings button to the presenter; false hides it and clears that click
     * listener.
     */
    override fun changeCameraPermissionLayoutVisibility(visibility: Boolean) = with(binding.cameraPermission) {
        if (visibility) {
            show(root)
            root.setBackgroundColor(ColorUtils.parse(ThemeInstance.theme.primaryBackgroundColor))
            tvPermision.text = Localization.translation(ERRORS_SHARED_NOACCESSTOCAMERA)
            tvPermissionDescription.text = Localization.translation(GLOBAL_SHARED_ACCESSTOCAMERADESCRIPTION_MOBILE)
            tvGoToSettings.text = Localization.translation(GLOBAL_SHARED_GOTOSETTINGS_MOBILE)
            tvPermision.setTextColor(ColorUtils.parse(ThemeInstance.theme.primaryTextColor))
            tvPermissionDescription.setTextColor(ColorUtils.parse(ThemeInstance.theme.secondaryTextColor))
            tvGoToSettings.setTextColor(ColorUtils.parse(ThemeInstance.theme.primaryButtonTextColor))
            tvGoToSettings.setBackgroundColor(ColorUtils.parse(ThemeInstance.theme.primaryButtonBackgroundColor))
            root.setBackgroundColor(ColorUtils.parse(ThemeInstance.theme.primaryBackgroundColor))
            tvGoToSettings.setOnClickListener {
                presenter.onClickToGoSettings()
            }
        } else {
            gone(root)
            tvGoToSettings.setOnClickListener(null)
        }
    }

    override fun changePreviewVisibility(visibility: Boolean) = with(binding.photoPreview) {
        // Both buttons are re-enabled because a use-photo click disables them.
        tvUsePhoto.isEnabled = true
        tvRetake.isEnabled = true

        // The capture button, hidden on click, comes back only when the preview closes; while the
        // preview shows it stays hidden.
        if (!visibility) {
            show(binding.btnCapture)
        }
        clPhotoPreview.setVisibility(visibility, true)
    }

    /**
     * Opens the system details screen for this app's package, where the user can grant camera
     * access.
     */
    override fun openAppSettings() {
        Intent().apply {
            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            data = Uri.fromParts("package", requireActivity().packageName, null)
            startActivity(this)
        }
    }

    override fun takePicture() {
        // The result is not returned here; it arrives later in cameraListener.onPictureTaken.
        binding.camera.takePictureSnapshot()
    }

    override fun blink() {
        binding.blinkView.blink()
    }

    override fun showPreviewPicture(image: Bitmap) {
        binding.photoPreview.ivPreview.setImageBitmap(image)
    }

    override fun showErrorDialog(title: String, description: String) {
        binding.documentErrorDialog.run {
            show(root)
            tvTitle.text = title
            tvDescription.text = description
            tvStatusDialogAccept.text = Localization.translation(GLOBAL_SHARED_OKGOTIT)

            // Both accept controls only hide the dialog and do not call the presenter.
            tvStatusDialogAccept.setOnClickListener {
                hide(root)
            }
            ivStatusDialogAccept.setOnClickListener {
                hide(root)
            }

            ivStatusDialogAccept.setColorFilter(
                ColorUtils.parse(ThemeInstance.theme.primaryButtonBackgroundColor),
                PorterDuff.Mode.SRC_IN
            )
            documentErrorDialogConstraint.background.setTint(ColorUtils.parse(ThemeInstance.theme.primaryBackgroundColor))
            ivStatus.background.setTint(ColorUtils.parse(ThemeInstance.theme.warningColor))
            tvTitle.setTextColor(ColorUtils.parse(ThemeInstance.theme.primaryTextColor))
            tvDescription.setTextColor(ColorUtils.parse(ThemeInstance.theme.secondaryTextColor))
            tvStatusDialogAccept.setTextColor(ColorUtils.parse(ThemeInstance.theme.primaryButtonTextColor))
            // Re-enabled so the user can retake or resend after a failed use-photo attempt.
            binding.photoPreview.tvUsePhoto.isEnabled = true
            binding.photoPreview.tvRetake.isEnabled = true
        }
    }

    override fun permissionGranted(permissionName: String) {
        // The camera starts only after the grant, then the request fragment is removed.
        initCamera()
        removePermissionFragment()
    }

    override fun permissionDenied(messageDenied: String?) {
        presenter.permissionDenied()
        removePermissionFragment()
    }

    private fun checkPermissionBeforeStartCamera() {
        // If access is missing, the camera is not started here; permissionGranted starts it later.
        if (checkIsNeedToShowCameraPermission()) {
            startPermissionFragment(Manifest.permission.CAMERA)
            return
        }
        initCamera()
    }

    private fun initCamera() {
        // Hides the no-access layout in case an earlier denial showed it.
        changeCameraPermissionLayoutVisibility(false)
        binding.camera.apply {
            setLifecycleOwner(viewLifecycleOwner)
            // onStart runs again when the app comes back, so the listener is never added twice.
            removeCameraListener(cameraListener)
            addCameraListener(cameraListener)
            audio = Audio.OFF
            engine = Engine.CAMERA2
            facing = Facing.BACK
            mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS)
            mode = Mode.PICTURE
            preview = Preview.SURFACE
            // With device orientation off, picture orientation follows the fixed camera setup, not
            // how the phone is held.
            useDeviceOrientation = false
            hdr = Hdr.ON
        }
        setListeners()
    }

    private fun setListeners() {
        binding.btnCapture.setOnClickListener {
            presenter.onCaptureClicked()
            // Hiding the button blocks a second capture until changePreviewVisibility(false) shows
            // it again.
            hide(binding.btnCapture)
        }
        binding.photoPreview.tvRetake.setOnClickListener {
            presenter.onRetakeClicked()
        }
        binding.photoPreview.tvUsePhoto.setOnClickListener {
            presenter.onUsePhotoClicked()
            // Both preview buttons stay disabled until changePreviewVisibility or showErrorDialog
            // enables them, so the photo cannot be sent twice.
            binding.photoPreview.tvUsePhoto.isEnabled = false
            binding.photoPreview.tvRetake.isEnabled = false
        }
        binding.photoPreview.tvRetake.setTextColor(ColorUtils.parse(ThemeInstance.theme.mobileCameraButtonColor))
        binding.photoPreview.tvUsePhoto.setTextColor(ColorUtils.parse(ThemeInstance.theme.mobileCameraButtonColor))

        binding.rectangleButtonBackground.apply {
            // Each orientation button stores the choice and re-runs configureRectangle to resize
            // the frame.
            btnRectLandscape.setOnClickListener {
                isFrameInLandscape = true
                configureRectangle()
            }
            btnRectPortrait.setOnClickListener {
                isFrameInLandscape = false
                configureRectangle()
            }
        }
    }

    private fun configureRectangle() = with(binding) {
        with(rectangleButtonBackground) {
            // INVISIBLE rather than gone keeps the switch's layout space, so the frame does not
            // shift when shape switching is off.
            root.visibility = if (presenter.isSwitchShapeAllowed()) View.VISIBLE else View.INVISIBLE

            btnRectLandscape.isSelected = isFrameInLandscape
            btnRectPortrait.isSelected = !isFrameInLandscape
        }

        viewOverlayFrame.updateLayoutParams<ConstraintLayout.LayoutParams> {
            // The ratio is width:height, so a landscape frame 330 px wide is 210 px tall, and a
            // portrait frame 210 px wide is 330 px tall.
            dimensionRatio = if (isFrameInLandscape) "11:7" else "7:11"
        }
    }

    /**
     * True whenever the camera permission is not granted.
     */
    private fun checkIsNeedToShowCameraPermission() = ActivityCompat.checkSelfPermission(
        requireContext(),
        Manifest.permission.CAMERA
    ) != PackageManager.PERMISSION_GRANTED

    private fun startPermissionFragment(permission: String) {
        val fragmentManager = parentFragmentManager
        // Prevents stacking a second request fragment when onStart runs again while one is still
        // attached.
        if (fragmentManager.findFragmentByTag(PermissionRequestFragment.TAG) != null) return
        PermissionRequestFragment().run {
            setPermissionListener(this@PhotoDocumentFragment)
            arguments = Bundle().apply {
                putString("PERMISSION NAME", permission)
                // The permission name and an ATTEMPT_COUNT_MAX of 4 go to the request fragment
                // through its arguments.
                putInt("ATTEMPT_COUNT_MAX", 4)
            }
            fragmentManager
                .beginTransaction()
                .add(R.id.fragment_permission, this, PermissionRequestFragment.TAG)
                .commit()
        }
    }

    /**
     * One instance for the fragment's life, so the remove/add pair in initCamera and the removal
     * in onDestroyView act on the same object.
     */
    private val cameraListener = object : CameraListener() {
        override fun onPictureTaken(result: PictureResult) {
            convertToBitmap(result)
        }
    }

    private fun convertToBitmap(result: PictureResult) {
        // toBitmap delivers its result in a callback; a null bitmap shows a toast but still
        // continues.
        result.toBitmap { bitmap: Bitmap? ->
            if (bitmap == null) showToast("bitmap == null")

            // Stays null when the bitmap was null or cropping threw, so the presenter gets null on
            // either failure.
            var croppedBitmap: Bitmap? = null
            try {
                croppedBitmap = resizeBitmapByFrame(bitmap)
            } catch (e: Exception) {
                Log.d(TAG, "$e")
            }

            presenter.onPictureTaken(croppedBitmap, requireContext())
        }
    }

    // Crops the picture to the overlay frame area, slightly extended and scaled to the bitmap size
    private fun resizeBitmapByFrame(bitmap: Bitmap?): Bitmap? {
        bitmap ?: return null
        // Scale from camera-view pixels to bitmap pixels: a 1080×1920 bitmap from a 540×960 camera
        // view gives ratioH = ratioV = 2, doubling every frame coordinate.
        val ratioH = bitmap.width.toFloat() / binding.camera.width
        val ratioV = bitmap.height.toFloat() / binding.camera.height

        // Given to getExtendedRect to enlarge the frame rect before it is mapped, so the crop
        // keeps some margin around the document.
        val multiplier = 1.1f
        val extendedRect = getRectFromView(binding.viewOverlayFrame).getExtendedRect(multiplier)
        // The rect is taken in view coordinates, scaled by the two ratios and then matched against
        // the bitmap before cropping.
        val bitmapRect = extendedRect.getTransformedRect(ratioH, ratioV).matchBitmap(bitmap)
        return bitmap.cropBitmap(bitmapRect)
    }

    /**
     * Bitmap.createBitmap throws IllegalArgumentException when the rect falls outside the source;
     * convertToBitmap catches that.
     */
    private fun Bitmap.cropBitmap(r: RectF) = Bitmap.createBitmap(this, r.left.toInt(), r.top.toInt(), r.width().toInt(), r.height().toInt())

    /**
     * Returns null when no request fragment is attached. The catch covers commit failing with
     * IllegalStateException, which a commit after the state is saved can cause.
     */
    private fun removePermissionFragment() = parentFragmentManager.findFragmentByTag(PermissionRequestFragment.TAG)?.let { fragment ->
            try {
                parentFragmentManager.beginTransaction().remove(fragment).commit()
            } catch (e: IllegalStateException) {
                Log.e(TAG, e.toString())
            }
        }

    private fun setDesign() {
        binding.run {
            // SRC_OUT tints the overlay drawable's area outside its own shape with the accent
            // color, not the shape itself.
            viewOverlayFrame.drawable.colorFilter =
                PorterDuffColorFilter(ColorUtils.parse(ThemeInstance.theme.accentColor), PorterDuff.Mode.SRC_OUT)
            btnCapture.drawable.setTint(ColorUtils.parse(ThemeInstance.theme.mobileCameraButtonColor))
            // The four views around the frame get the overlay background color, darkening the area
            // outside the frame.
            setBackgroundColor(viewTop)
            setBackgroundColor(viewBottom)
            setBackgroundColor(viewStart)
            setBackgroundColor(viewEnd)
            photoPreview.apply {
                // The preview's button order follows the presenter's RTL flag.
                if (presenter.isRTL()) clPhotoPreview.layoutDirection = View.LAYOUT_DIRECTION_RTL
                else clPhotoPreview.layoutDirection = View.LAYOUT_DIRECTION_LTR
                clPhotoPreview.background.setTint(ColorUtils.parse(ThemeInstance.theme.mobileCameraBackgroundColor))
            }

            cameraPermission.apply {
                tvPermissionDescription.setTextColor(ColorUtils.parse(ThemeInstance.theme.secondaryTextColor))
                tvGoToSettings.background?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    ColorUtils.parse(ThemeInstance.theme.primaryButtonBackgroundColor), BlendModeCompat.SRC_IN
                )
                tvGoToSettings.setTextColor(ColorUtils.parse(ThemeInstance.theme.primaryButtonTextColor))
                root.background.setTint(ColorUtils.parse(ThemeInstance.theme.primaryBackgroundColor))
            }
        }
    }

    /**
     * Null-safe, so a missing surround view in some layout is skipped rather than crashing.
     */
    private fun setBackgroundColor(view: View?) {
        view?.setBackgroundColor(
            ColorUtils.parse(ThemeInstance.theme.cameraOverlayBackgroundColor)
        )
    }
}
