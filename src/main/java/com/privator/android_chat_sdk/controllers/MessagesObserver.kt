package com.privator.android_chat_sdk.controllers

import android.arch.lifecycle.Observer
import com.privator.android_chat_sdk.networking.NetworkState

/**
 * Hands the loading state of the chat's messages to its adapter, which shows or hides the loader row.
 */
internal class MessagesObserver(private val controller: ChatController) : Observer<NetworkState> {
    override fun onChanged(state: NetworkState?) {
        controller.adapter?.updateNetworkState(state)
    }
}
