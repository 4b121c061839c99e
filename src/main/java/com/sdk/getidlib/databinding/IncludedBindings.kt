/*
 * Bindings for the four layouts the screens include: frame-shape buttons, photo preview,
 * permission notice and error dialog. Each one takes the include's root and looks up its children
 * once. An id missing from a layout therefore throws while the outer binding is being built.
 */
package com.sdk.getidlib.databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.sdk.getidlib.R

class LayoutRectangleButtonsBinding(override val root: View) : ViewBinding {
    val btnRectLandscape: TextView = root.findViewById(R.id.btnRectLandscape)
    val btnRectPortrait: TextView = root.findViewById(R.id.btnRectPortrait)
}

class LayoutPhotoPreviewBinding(override val root: View) : ViewBinding {
    /**
     * This is the root itself, so showing or hiding it covers the whole preview at once.
     */
    val clPhotoPreview = root
    val ivPreview: ImageView = root.findViewById(R.id.ivPreview)
    val tvRetake: TextView = root.findViewById(R.id.tvRetake)
    val tvUsePhoto: TextView = root.findViewById(R.id.tvUsePhoto)
}

class LayoutPermissionBinding(override val root: View) : ViewBinding {
    val clReadPermission = root
    val tvPermision: TextView = root.findViewById(R.id.tvPermision)
    val tvPermissionDescription: TextView = root.findViewById(R.id.tvPermissionDescription)
    val tvGoToSettings: TextView = root.findViewById(R.id.tvGoToSettings)
}

class LayoutErrorDialogBinding(override val root: View) : ViewBinding {
    /**
     * Looked up by id inside the root, unlike clPhotoPreview and clReadPermission, which are the
     * root itself.
     */
    val documentErrorDialogConstraint: View = root.findViewById(R.id.documentErrorDialogConstraint)
    val ivStatus: ImageView = root.findViewById(R.id.ivStatus)
    val tvTitle: TextView = root.findViewById(R.id.tvTitle)
    val tvDescription: TextView = root.findViewById(R.id.tvDescription)
    val tvStatusDialogAccept: TextView = root.findViewById(R.id.tvStatusDialogAccept)
    val ivStatusDialogAccept: ImageView = root.findViewById(R.id.ivStatusDialogAccept)
}
