/*
 * A hand-written view binding for the camera screen. The constructor looks up every view by id
 * once, and each included layout is wrapped in its own binding over the include's root. The static
 * inflate builds the layout through the file-level inflate. That function inflates the view
 * detached and adds it to the parent itself when asked.
 */
package com.sdk.getidlib.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewbinding.ViewBinding
import com.otaliastudios.cameraview.CameraView
import com.sdk.getidlib.R
import com.sdk.getidlib.ui.common.BlinkView

class FragmentPhotoDocumentBinding(override val root: View) : ViewBinding {
    /**
     * Because the property has a declared non-null type, a missing id throws NullPointerException
     * here, while the binding is built, not later when the view is used.
     */
    val camera: CameraView = root.findViewById(R.id.camera)
    val viewOverlayFrame: ImageView = root.findViewById(R.id.viewOverlayFrame)
    val viewTop: View = root.findViewById(R.id.viewTop)
    val viewBottom: View = root.findViewById(R.id.viewBottom)
    val viewStart: View = root.findViewById(R.id.viewStart)
    val viewEnd: View = root.findViewById(R.id.viewEnd)
    val btnCapture: ImageView = root.findViewById(R.id.btnCapture)
    val blinkView: BlinkView = root.findViewById(R.id.blinkView)
    val rectangleButtonBackground = LayoutRectangleButtonsBinding(root.findViewById(R.id.rectangleButtonBackground))
    val photoPreview = LayoutPhotoPreviewBinding(root.findViewById(R.id.photoPreview))
    val cameraPermission = LayoutPermissionBinding(root.findViewById(R.id.cameraPermission))
    val documentErrorDialog = LayoutErrorDialogBinding(root.findViewById(R.id.documentErrorDialog))

    companion object {
        // The four-argument call inside resolves to the file-level inflate, not to this one.
        // Passing attachToParent with a null parent throws there.
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentPhotoDocumentBinding(inflate(inflater, R.layout.fragment_photo_document, parent, attachToParent))
    }
}

/** Inflates the layout; attached to [parent] when [attachToParent]. */
internal fun inflate(inflater: LayoutInflater, layout: Int, parent: ViewGroup?, attachToParent: Boolean): View =
    inflater.inflate(layout, parent, false).also { if (attachToParent) parent!!.addView(it) }
