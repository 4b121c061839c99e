/*
 * Holds one screen fragment in R.id.container and gives fragments a loading overlay. Both back and
 * up go to that fragment.
 */
package com.sdk.getidlib.ui.features.photo_document

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.sdk.getidlib.R
import com.sdk.getidlib.app.utils.setVisibility
import com.sdk.getidlib.ui.global.BaseFragment

/** The document-photo step: the camera screen, or the gallery screen when EXTRA_GALLERY is true. */
class PhotoDocumentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_document)
        // After recreation the FragmentManager restores the screen itself. Adding it again would
        // put a second screen on top.
        if (savedInstanceState == null) {
            val screen = if (intent.getBooleanExtra(EXTRA_GALLERY, false)) LibraryDocumentFragment() else CameraDocumentFragment()
            supportFragmentManager.beginTransaction().add(R.id.container, screen).commit()
        }
    }

    /**
     * When not visible, the loader is hidden as GONE, not INVISIBLE.
     */
    fun setLoading(visible: Boolean) = findViewById<View>(R.id.loader).setVisibility(visible, true)

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Throws if the container holds no BaseFragment. BaseFragment's default onBackPressed finishes
     * the activity.
     */
    override fun onBackPressed() = (supportFragmentManager.findFragmentById(R.id.container) as BaseFragment<*, *>).onBackPressed()

    companion object {
        const val EXTRA_GALLERY = "GALLERY"
    }
}
