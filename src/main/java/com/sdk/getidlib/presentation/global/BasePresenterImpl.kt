/*
 * Shared base for presenters. It gives no-op defaults for onClickAgree and initStateButtonAgree,
 * plus helpers that record the flow screen and set the continue title.
 */
package com.sdk.getidlib.presentation.global

import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.common.objects.TranslationKey
import com.sdk.getidlib.model.data.repository.events.EventsRepository

abstract class BasePresenterImpl<V : BaseContract.View> : BaseContract.Presenter<V> {

    val eventsRepository = EventsRepository

    override fun onClickAgree() {}

    fun updateCurrentFlowScreen() {
        // Uses the runtime subclass's name, such as LibraryPhotoDocumentPresenter.
        eventsRepository.currentFlowScreen = javaClass.simpleName
    }

    /** A screen with an agree button sets its first state here. */
    open fun initStateButtonAgree() {}

    /**
     * Reads view, so the view must be set first.
     */
    fun initAgreeButtonTitle() = view.setAgreeButtonTitle(Localization.translation(TranslationKey.GLOBAL_SHARED_CONTINUE))
}
