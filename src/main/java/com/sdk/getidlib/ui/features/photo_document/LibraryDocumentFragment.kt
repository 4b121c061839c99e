/*
 * Lets the user pick document photos from the device gallery, either one image or a front and back
 * pair, shows them as previews and passes each bitmap to the presenter. setup() applies the theme,
 * attaches the presenter, shows the containers that match the document state and wires the
 * listeners. Tapping a container records a slot number (1 front, 2 back, 3 single) and opens an
 * image picker; Glide decodes the chosen image into a bitmap. The presenter then drives the screen
 * through the view callbacks: document state, accept button, previews, clearing, errors and the
 * storage-permission panel. On every onStart the read-storage permission is checked, and if it is
 * missing a PermissionRequestFragment is added whose listener callbacks come back to this class.
 */
package com.sdk.getidlib.ui.features.photo_document

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.PermissionRequestFragment
import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.common.objects.ThemeInstance
import com.sdk.getidlib.app.common.objects.TranslationKey
import com.sdk.getidlib.app.utils.ColorTransparentUtils
import com.sdk.getidlib.app.utils.addTint
import com.sdk.getidlib.app.utils.gone
import com.sdk.getidlib.app.utils.hide
import com.sdk.getidlib.app.utils.show
import com.sdk.getidlib.databinding.FragmentPhotoDocumentLibraryBinding
import com.sdk.getidlib.presentation.features.photo_document.DocumentState
import com.sdk.getidlib.presentation.features.photo_document.LibraryPhotoDocumentContract
import com.sdk.getidlib.presentation.features.photo_document.LibraryPhotoDocumentPresenter
import com.sdk.getidlib.ui.global.BaseFragment
import com.sdk.getidlib.utils.ColorUtils
import java.io.FileNotFoundException

/**
 * Acts as the view for the library-photo contract and also listens to the permission fragment it
 * adds to the parent fragment manager.
 */
class LibraryDocumentFragment :
    BaseFragment<FragmentPhotoDocumentLibraryBinding, LibraryPhotoDocumentContract.Presenter>(),
    LibraryPhotoDocumentContract.View,
    PermissionRequestFragment.Listener {

    override val bindingInflater = FragmentPhotoDocumentLibraryBinding::inflate
    /**
     * Created on first access. In setup() that first access is setDesign() calling isRTL(), which
     * runs before setView() attaches this view.
     */
    override val presenter: LibraryPhotoDocumentContract.Presenter by lazy {
        LibraryPhotoDocumentPresenter()
    }

    /**
     * Slot picked by the last container tap: 1 front, 2 back, 3 single, and -1 until any tap. The
     * picker callback reads it, so it must be set before getImageFromLibrary() runs.
     */
    var selectedImage = -1
    /**
     * Defaults to SINGLE, so only the single container is visible until the presenter calls
     * getDocState().
     */
    private var documentType: DocumentState = DocumentState.SINGLE

    /**
     * Registered while the fragment is being constructed, because the activity-result API requires
     * registration before the fragment starts. Only RESULT_OK is handled, so a cancelled pick
     * leaves the previews and the presenter untouched.
     */
    private val chooseFileResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                try {
                    val imageUri = result.data!!.data!!
                    // The slot is taken now, so a container click before Glide delivers the bitmap
                    // can't redirect the image.
                    val slot = selectedImage
                    // Glide loads and decodes the URI asynchronously and delivers the bitmap later
                    // in onResourceReady, which is why the slot is captured beforehand.
                    Glide.with(requireContext())
                        .asBitmap()
                        .load(imageUri)
                        .into(object : CustomTarget<Bitmap>() {
                            override fun onResourceReady(
                                bitmap: Bitmap,
                                transition: Transition<in Bitmap>?
                            ) {
                                // Each branch makes the same four changes to its own slot. For
                                // example, slot 2 puts the bitmap into backImg, hides the back add
                                // prompt and shows the back pencil. A slot outside 1..3 changes no
                                // view, but the bitmap is still saved below.
                                when (slot) {
                                    // The transparent SRC_OVER filter leaves the pixels as they
                                    // are and replaces any tint set on the image before.
                                    1 -> {
                                        // front
                                        binding.frontImg.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_OVER)
                                        binding.frontImg.setImageBitmap(bitmap)
                                        binding.addFrontImageLayout.visibility = View.GONE
                                        binding.frontPencil.visibility = View.VISIBLE
                                    }

                                    2 -> {
                                        // back
                                        binding.backImg.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_OVER)
                                        binding.backImg.setImageBitmap(bitmap)
                                        binding.addBackImageLayout.visibility = View.GONE
                                        binding.backPencil.visibility = View.VISIBLE
                                    }

                                    3 -> {
                                        // single
                                        binding.singleImg.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_OVER)
                                        binding.singleImg.setImageBitmap(bitmap)
                                        binding.addSingleImageLayout.visibility = View.GONE
                                        binding.singlePencil.visibility = View.VISIBLE
                                    }
                                }
                                // Passes the captured slot rather than the current selectedImage,
                                // so the image is stored under the container that was tapped
                                // before the picker opened.
                                presenter.saveImage(bitmap, requireContext(), slot)
                            }

                            override fun onLoadCleared(placeholder: Drawable?) {}
                        })

                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                    Log.e("Get image from library", "Something went wrong")
                }
            }
        }

    /**
     * Runs on every start, including the return from the settings screen that openAppSettings()
     * opens, so the permission is checked again each time.
     */
    override fun onStart() {
        super.onStart()
        checkPermission()
    }

    /**
     * setDesign() runs first so that colours and layout direction are in place. The view is
     * attached before presenter.onStart(), so callbacks such as getDocState() can reach the
     * bindings. initScreen() disables the button, and the final changeAcceptButtonState() call
     * lets the presenter set its real state.
     */
    override fun setup() {
        setDesign()
        presenter.run {
            setView(this@LibraryDocumentFragment)
            onStart()
        }
        initScreen()
        setListeners()
        presenter.changeAcceptButtonState()
    }

    override fun setAgreeButtonTitle(title: String) {
        binding.btnNext.text = title
    }

    override fun setTranslation() {
        binding.run {
            photoDocumentLibraryTitle.text =
                Localization.translation(TranslationKey.DOCUMENT_FROMGALLERY_DESCRIPTION)
            frontText.text = Localization.translation(TranslationKey.DOCUMENT_FROMGALLERY_FRONTSIDE)
            backText.text = Localization.translation(TranslationKey.DOCUMENT_FROMGALLERY_BACKSIDE)
            singleText.text =
                Localization.translation(TranslationKey.DOCUMENT_SHARED_DOCUMENTPHOTO)
        }
    }

    /**
     * Back presses are ignored while the presenter reports a request in progress.
     */
    override fun onBackPressed() {
        if (presenter.isRequestInProgress().not()) {
            super.onBackPressed()
        }
    }

    /**
     * Showing the panel refills its texts, colours and settings click target on every call. Hiding
     * it also removes the click listener, so the hidden button has no action left.
     */
    override fun changeStoragePermissionLayoutVisibility(visibility: Boolean) = with(binding) {
        with(readFilesPermission) {
            if (visibility) {
                clReadPermission.show()
                tvPermision.text =
                    Localization.translation(TranslationKey.ERRORS_SHARED_NOACCESSTOGALLERY)
                tvPermissionDescription.text =
                    Localization.translation(TranslationKey.GLOBAL_SHARED_ACCESSTOGALLERYDESCRIPTION_MOBILE)
                tvGoToSettings.text =
                    Localization.translation(TranslationKey.GLOBAL_SHARED_GOTOSETTINGS_MOBILE)
                tvGoToSettings.setOnClickListener {
                    presenter.onClickToGoSettings()
                }
                tvPermissionDescription.setTextColor(ColorUtils.parse(ThemeInstance.theme.secondaryTextColor))
                tvPermision.setTextColor(ColorUtils.parse(ThemeInstance.theme.primaryTextColor))
                tvGoToSettings.setTextColor(
                    ColorUtils.parse(
                        ThemeInstance.theme.primaryButtonTextColor
                    )
                )
                tvGoToSettings.setBackgroundColor(
                    ColorUtils.parse(
                        ThemeInstance.theme.primaryButtonBackgroundColor
                    )
                )
                clReadPermission.setBackgroundColor(ColorUtils.parse(ThemeInstance.theme.primaryBackgroundColor))
            } else {
                clReadPermission.gone()
                tvGoToSettings.setOnClickListener(null)
            }
        }
    }

    /**
     * Opens the system details page for the host activity's own package, addressed by a package:
     * URI built from its package name.
     */
    override fun openAppSettings() {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.data = Uri.fromParts("package", requireActivity().packageName, null)
        startActivity(intent)
    }

    /**
     * Stores the state before applying it, so later updateDocState() calls, for example from
     * initScreen(), keep the presenter's choice.
     */
    override fun getDocState(docState: DocumentState) {
        documentType = docState
        updateDocState()
    }

    /**
     * The background, the text colour and the enabled flag all follow the same value. The listener
     * is only set again when enabling; a disabled button keeps its old listener, but Android does
     * not deliver clicks to a disabled view.
     */
    override fun changeAcceptButtonState(acceptButtonEnabled: Boolean) {
        changeAcceptBackground(acceptButtonEnabled)
        setBtnAcceptTextColor(acceptButtonEnabled)
        binding.btnNext.isEnabled = acceptButtonEnabled
        if (acceptButtonEnabled) {
            binding.btnNext.setOnClickListener {
                presenter.onClickAgree()
            }
        }
    }

    /**
     * Restores a preview from the presenter. isSingleImage picks the single slot instead of the
     * front slot, with the same view changes the picker callback makes.
     */
    override fun showFrontPreview(bitmap: Bitmap, isSingleImage: Boolean) {
        if (isSingleImage) {
            binding.singleImg.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_OVER)
            binding.singleImg.setImageBitmap(bitmap)
            binding.addSingleImageLayout.visibility = View.GONE
            binding.singlePencil.visibility = View.VISIBLE
        } else{
            binding.frontImg.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_OVER)
            binding.frontImg.setImageBitmap(bitmap)
            binding.addFrontImageLayout.visibility = View.GONE
            binding.frontPencil.visibility = View.VISIBLE
        }
    }

    override fun showBackPreview(bitmap: Bitmap) {
        binding.backImg.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_OVER)
        binding.backImg.setImageBitmap(bitmap)
        binding.addBackImageLayout.visibility = View.GONE
        binding.backPencil.visibility = View.VISIBLE
    }

    /**
     * Only the front or back slot is reset here, never the single slot. The slot gets the bordered
     * placeholder back, its add prompt reappears and its pencil is hidden.
     */
    override fun clearPreview(isFrontPreview: Boolean) {
        if (isFrontPreview) {
            binding.frontImg.setImageDrawable(
                ContextCompat.getDrawable(
                    requireActivity(),
                    R.drawable.border_image_library
                )
            )
            binding.addFrontImageLayout.show()
            binding.frontPencil.hide()
        } else {
            binding.backImg.setImageDrawable(
                ContextCompat.getDrawable(
                    requireActivity(),
                    R.drawable.border_image_library
                )
            )
            binding.addBackImageLayout.show()
            binding.backPencil.hide()
        }

        // Applies the theme again, which clears all image colour filters and re-tints the plus and
        // pencil icons.
        setDesign()
    }

    /**
     * The dialog stays open until its accept text or its icon is tapped, and both only hide the
     * root. Texts and theme colours are applied again on every call.
     */
    override fun showErrorDialog(header: String, description: String) {
        binding.errorDialog.run {
            root.show()
            tvTitle.text = header
            tvDescription.text = description
            tvStatusDialogAccept.text = Localization.translation(TranslationKey.GLOBAL_SHARED_OKGOTIT)
            tvStatusDialogAccept.setOnClickListener {
                root.hide()
            }
            ivStatusDialogAccept.setOnClickListener {
                root.hide()
            }
            documentErrorDialogConstraint.background.setTint(
                ColorUtils.parse(
                    ThemeInstance.theme.primaryBackgroundColor
                )
            )
            tvTitle.setTextColor(ColorUtils.parse(ThemeInstance.theme.primaryTextColor))
            tvDescription.setTextColor(ColorUtils.parse(ThemeInstance.theme.secondaryTextColor))
            ivStatus.background.setTint(ColorUtils.parse(ThemeInstance.theme.warningColor))
            ivStatusDialogAccept.setColorFilter(
                ColorUtils.parse(ThemeInstance.theme.primaryButtonBackgroundColor),
                PorterDuff.Mode.SRC_IN
            )
        }
    }

    /**
     * Granting only removes the request fragment; the storage panel is not changed here.
     */
    override fun permissionGranted(permissionName: String) {
        removePermissionFragment()
    }

    /**
     * The presenter is notified of the denial before the request fragment is removed; this view
     * shows the no-access panel only when the presenter calls
     * changeStoragePermissionLayoutVisibility().
     */
    override fun permissionDenied(messageDenied: String?) {
        presenter.permissionDenied()
        removePermissionFragment()
    }


    // PRIVATE METHODS
    private fun setDesign() = with(binding) {
        // Themes the whole screen; setup() runs it first and clearPreview() runs it again.
        // Clearing the filters on all three images also removes the transparent filter that a
        // loaded preview set.
        root.background.setTint(
            ColorUtils.parse(
                ThemeInstance.theme.primaryBackgroundColor
            )
        )
        setLayoutDirection(presenter.isRTL())
        // The accent colour is converted into the form that ColorTransparentUtils takes, then used
        // to tint both the plus and the pencil icons.
        val plusColor = ColorUtils.getHex(ThemeInstance.theme.accentColor)

        arrayOf(singleImg, frontImg, backImg).forEach { img ->
            img.clearColorFilter()
        }

        arrayOf(singlePlus, frontPlus, backPlus).forEach { img ->
            img.setColorFilter(ColorTransparentUtils.transparentColor80(plusColor), PorterDuff.Mode.SRC_IN)

        }

        // Pencils are tinted through their background drawable, not the image, using the compat
        // blend-mode filter.
        arrayOf(singlePencil, frontPencil, backPencil).forEach { icon ->
            icon.background.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                ColorTransparentUtils.transparentColor80(plusColor),
                BlendModeCompat.SRC_IN
            )
        }

        photoDocumentLibraryTitle.setTextColor(
            ColorUtils.parse(
                ThemeInstance.theme.primaryTextColor
            )
        )

        frontText.setTextColor(
            ColorUtils.parse(
                ThemeInstance.theme.primaryTextColor
            )
        )
        backText.setTextColor(
            ColorUtils.parse(
                ThemeInstance.theme.primaryTextColor
            )
        )
        singleText.setTextColor(
            ColorUtils.parse(
                ThemeInstance.theme.primaryTextColor
            )
        )
    }

    /**
     * Only the three add-prompt layouts follow the direction the presenter reports.
     */
    private fun setLayoutDirection(isRTL: Boolean) {
        binding.run {
            addSingleImageLayout.layoutDirection = if (isRTL) {
                View.LAYOUT_DIRECTION_RTL
            } else {
                View.LAYOUT_DIRECTION_LTR
            }

            addFrontImageLayout.layoutDirection = if (isRTL) {
                View.LAYOUT_DIRECTION_RTL
            } else {
                View.LAYOUT_DIRECTION_LTR
            }

            addBackImageLayout.layoutDirection = if (isRTL) {
                View.LAYOUT_DIRECTION_RTL
            } else {
                View.LAYOUT_DIRECTION_LTR
            }
        }
    }

    /**
     * The button starts disabled; setup() then asks the presenter for its actual state.
     */
    private fun initScreen() {
        updateDocState()
        binding.btnNext.isEnabled = false
        binding.btnNext.setOnClickListener {
            presenter.onClickAgree()
        }
    }

    /**
     * SINGLE shows only the single container; any other state hides it and shows both the front
     * and back containers.
     */
    private fun updateDocState() {
        if (documentType == DocumentState.SINGLE) {
            binding.singleContainer.visibility = View.VISIBLE
            binding.backContainer.visibility = View.GONE
            binding.frontContainer.visibility = View.GONE
        } else {
            binding.singleContainer.visibility = View.GONE
            binding.backContainer.visibility = View.VISIBLE
            binding.frontContainer.visibility = View.VISIBLE
        }
    }

    /**
     * Adds the request fragment only when READ_EXTERNAL_STORAGE is not granted, and that check
     * repeats on every onStart.
     */
    private fun checkPermission() {
        if (checkIsNeedToShowStoragePermission()) {
            startPermissionFragment(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    /**
     * Taps are ignored while a request is in progress. Otherwise the slot number is recorded
     * before the picker opens, because the result callback reads it.
     */
    private fun setListeners() {

        binding.frontContainer.setOnClickListener {
            if (presenter.isRequestInProgress().not()) {
                selectedImage = 1
                getImageFromLibrary()
            }
        }
        binding.backContainer.setOnClickListener {
            if (presenter.isRequestInProgress().not()) {
                selectedImage = 2
                getImageFromLibrary()
            }
        }
        binding.singleContainer.setOnClickListener {
            if (presenter.isRequestInProgress().not()) {
                selectedImage = 3
                getImageFromLibrary()
            }
        }
    }

    /**
     * The result of this picker comes back to chooseFileResultLauncher, which reads selectedImage
     * at that point.
     */
    private fun getImageFromLibrary() {
        // Create intent to Open Image applications like Gallery, Google Photos
        val photoPickerIntent = Intent(Intent.ACTION_PICK)
        // Set type to image
        photoPickerIntent.type = "image/*"
        // Launch the picker and let the user choose only images.
        chooseFileResultLauncher.launch(photoPickerIntent)
    }

    /**
     * True when the permission is missing; checkSelfPermission returns either PERMISSION_GRANTED
     * or PERMISSION_DENIED.
     */
    private fun checkIsNeedToShowStoragePermission() =
        ActivityCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED

    /**
     * The argument keys, including the one with a space, are the strings the request fragment is
     * given, with 4 under ATTEMPT_COUNT_MAX. It is added under PermissionRequestFragment.TAG so
     * that removePermissionFragment() can find it again.
     */
    private fun startPermissionFragment(permission: String) {
        val fragment = PermissionRequestFragment()
        fragment.setPermissionListener(this)
        val bundle = Bundle()
        bundle.putString("PERMISSION NAME", permission)
        bundle.putInt("ATTEMPT_COUNT_MAX", 4)
        fragment.arguments = bundle
        parentFragmentManager.beginTransaction()
            .add(R.id.fragment_permission, fragment, PermissionRequestFragment.TAG)
            .commit()
    }

    /**
     * Returns null when no fragment carries the tag. commit() throws IllegalStateException once
     * the fragment manager has saved its state; that exception is logged here instead of crashing.
     * Callers ignore the returned value.
     */
    private fun removePermissionFragment(): Int? =
        parentFragmentManager.findFragmentByTag(PermissionRequestFragment.TAG)
            ?.let { fragment ->
                try {
                    parentFragmentManager.beginTransaction().remove(fragment).commit()
                } catch (e: IllegalStateException) {
                    Log.e(TAG, e.toString())
                }
            }

    /**
     * The full gradient is used when enabled and the alpha variant when disabled. addTint receives
     * the button colour and the same flag.
     */
    private fun changeAcceptBackground(isChecked: Boolean) {
        val backgroundResId =
            if (isChecked) R.drawable.ic_btn_main_gradient else R.drawable.ic_btn_main_gradient_alpha
        val drawableGradient = AppCompatResources.getDrawable(requireContext(), backgroundResId)
        drawableGradient.addTint(
            ColorUtils.getHex(
                ThemeInstance.theme.primaryButtonBackgroundColor
            ), isChecked
        )
        binding.btnNext.background = drawableGradient
    }

    /**
     * The disabled state uses transparentColor70 of the button text colour; the enabled state uses
     * that colour as it is.
     */
    private fun setBtnAcceptTextColor(isChecked: Boolean) {
        val txtColor = if (isChecked) {
            ColorUtils.parse(ThemeInstance.theme.primaryButtonTextColor)
        } else {
            ColorTransparentUtils.transparentColor70(
                ColorUtils.getHex(
                    ThemeInstance.theme.primaryButtonTextColor
                )
            )
        }

        // The colour is always computed, but it is applied only while the fragment has a context.
        context?.let {
            binding.btnNext.setTextColor(txtColor)
        }
    }


    /**
     * TAG names this fragment in the log call in removePermissionFragment(); the permission
     * fragment is looked up by its own TAG instead.
     */
    companion object {
        val TAG: String = LibraryDocumentFragment::class.java.simpleName
    }
}
