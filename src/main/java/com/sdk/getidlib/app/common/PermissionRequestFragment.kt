/*
 * Requests one runtime permission through the Activity Result API when the fragment is first
 * created, and tells the listener whether it was granted. Each denial is counted, and the request
 * is repeated until the count reaches the limit given in the arguments. Only then is the denial
 * reported.
 */
package com.sdk.getidlib.app.common

import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment

/** Asks for the permission "PERMISSION NAME", again after a denial, at most "ATTEMPT_COUNT_MAX" times. */
class PermissionRequestFragment : Fragment() {

    interface Listener {
        fun permissionGranted(permissionName: String)
        fun permissionDenied(messageDenied: String?)
    }

    private var listener: Listener? = null
    private var attempts = 0
    private val permission get() = requireArguments().getString("PERMISSION NAME")!!

    private val launcher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        when {
            granted -> listener?.permissionGranted(permission)
            // With ATTEMPT_COUNT_MAX of 4, denials one to three ask again and the fourth calls
            // permissionDenied. Without the argument, the first denial is reported.
            ++attempts < requireArguments().getInt("ATTEMPT_COUNT_MAX", 1) -> request()
            else -> listener?.permissionDenied(null)
        }
    }

    fun setPermissionListener(listener: Listener) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) request()
    }

    private fun request(): Unit = launcher.launch(permission)

    companion object {
        val TAG: String = PermissionRequestFragment::class.java.simpleName
    }
}
