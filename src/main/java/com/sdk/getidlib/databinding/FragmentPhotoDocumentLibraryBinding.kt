/*
 * Binds the gallery screen's views: a title, three photo slots named single, front and back, a
 * next button, and the included permission notice and error dialog. Each slot's inner views are
 * looked up within that slot's own container. A missing container or inner id therefore throws
 * NullPointerException as soon as the binding is built.
 */
package com.sdk.getidlib.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.sdk.getidlib.R

/** The slots' views come from each container's layout_library_slot. */
class FragmentPhotoDocumentLibraryBinding(override val root: View) : ViewBinding {
    val photoDocumentLibraryTitle: TextView = root.findViewById(R.id.photoDocumentLibraryTitle)
    val singleContainer: View = root.findViewById(R.id.singleContainer)
    val frontContainer: View = root.findViewById(R.id.frontContainer)
    val backContainer: View = root.findViewById(R.id.backContainer)
    /**
     * The three slots share the ids img, plus, pencil, text and addImageLayout. Searching from
     * root instead would return the same first match in the tree for all three slots.
     */
    val singleImg: ImageView = singleContainer.findViewById(R.id.img)
    val frontImg: ImageView = frontContainer.findViewById(R.id.img)
    val backImg: ImageView = backContainer.findViewById(R.id.img)
    val singlePlus: ImageView = singleContainer.findViewById(R.id.plus)
    val frontPlus: ImageView = frontContainer.findViewById(R.id.plus)
    val backPlus: ImageView = backContainer.findViewById(R.id.plus)
    val singlePencil: ImageView = singleContainer.findViewById(R.id.pencil)
    val frontPencil: ImageView = frontContainer.findViewById(R.id.pencil)
    val backPencil: ImageView = backContainer.findViewById(R.id.pencil)
    val singleText: TextView = singleContainer.findViewById(R.id.text)
    val frontText: TextView = frontContainer.findViewById(R.id.text)
    val backText: TextView = backContainer.findViewById(R.id.text)
    val addSingleImageLayout: View = singleContainer.findViewById(R.id.addImageLayout)
    val addFrontImageLayout: View = frontContainer.findViewById(R.id.addImageLayout)
    val addBackImageLayout: View = backContainer.findViewById(R.id.addImageLayout)
    val btnNext: TextView = root.findViewById(R.id.btnNext)
    /**
     * Each include is wrapped in its own binding over the include's root, using the same classes
     * as the camera screen.
     */
    val readFilesPermission = LayoutPermissionBinding(root.findViewById(R.id.readFilesPermission))
    val errorDialog = LayoutErrorDialogBinding(root.findViewById(R.id.errorDialog))

    companion object {
        // Built through the file-level inflate, as in FragmentPhotoDocumentBinding.
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentPhotoDocumentLibraryBinding(inflate(inflater, R.layout.fragment_photo_document_library, parent, attachToParent))
    }
}
