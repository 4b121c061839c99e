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

    /**
     * The screen sets the view through BaseFragment's setView: a member setView beside this
     * property would clash with its setter on the JVM.
     */
    interface Presenter<V : View> {
        var view: V
        fun onStart()
        fun onClickAgree()
    }
}
