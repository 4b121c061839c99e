package com.sdk.getidlib.presentation.global

import com.sdk.getidlib.ui.common.ActionBarMode

interface BaseContract {

    interface View {
        fun changeToolbarMode(mode: ActionBarMode)
        fun showLoading()
        fun hideLoading()
        fun finish()
        fun setAgreeButtonTitle(title: String)
    }

    /** The view is set by the screen through BaseFragment's setView. */
    interface Presenter<V : View> {
        var view: V
        fun onStart()
        fun onClickAgree()
    }
}
