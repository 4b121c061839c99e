/*
 * Base for screens that hold a view binding and a presenter. onCreateView inflates through the
 * subclass's bindingInflater, and onViewCreated sets the texts and then runs setup. The shared
 * view calls for loading, toolbar and finishing go to the hosting PhotoDocumentActivity.
 */
package com.sdk.getidlib.ui.global

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import com.sdk.getidlib.presentation.global.BaseContract
import com.sdk.getidlib.ui.common.ActionBarMode
import com.sdk.getidlib.ui.features.photo_document.PhotoDocumentActivity

abstract class BaseFragment<B : ViewBinding, P : BaseContract.Presenter<*>> : Fragment(), BaseContract.View {

    lateinit var binding: B
    abstract val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> B
    abstract val presenter: P

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Not attached here: the FragmentManager adds the returned root to the container itself.
        binding = bindingInflater(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setTranslation()
        setup()
    }

    abstract fun setup()

    abstract fun setTranslation()

    /**
     * An extension, not a member, for the clash that BaseContract describes.
     */
    fun <V : BaseContract.View> BaseContract.Presenter<V>.setView(view: V) {
        this.view = view
    }

    open fun onBackPressed() = finish()

    fun showToast(message: String) = Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()

    /**
     * supportActionBar!! throws when the activity's theme provides no action bar.
     */
    override fun changeToolbarMode(mode: ActionBarMode) =
        host.supportActionBar!!.setDisplayHomeAsUpEnabled(mode == ActionBarMode.BACK)

    override fun showLoading() = host.setLoading(true)

    override fun hideLoading() = host.setLoading(false)

    override fun finish() = requireActivity().finish()

    /** Only a screen with an agree button shows its title. */
    override fun setAgreeButtonTitle(title: String) {}

    /**
     * Any host other than PhotoDocumentActivity throws ClassCastException on first use.
     */
    private val host get() = requireActivity() as PhotoDocumentActivity
}
