package com.sdk.getidlib.model.data.repository.events

import com.sdk.getidlib.model.entity.events.GetIDError

/** Flow events for the library's caller, who sets the listener. */
object EventsRepository {
    fun interface Listener {
        fun onVerificationFlowFail(error: GetIDError)
    }

    var listener: Listener? = null
    var currentFlowScreen: String? = null

    fun verificationFlowFail(error: GetIDError) {
        listener?.onVerificationFlowFail(error)
    }
}
