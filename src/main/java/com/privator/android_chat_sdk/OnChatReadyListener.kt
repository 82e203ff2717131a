package com.privator.android_chat_sdk

import com.privator.android_chat_sdk.model.ContactModel

/**
 * OnChatReadyListener. You can register an Observer to receive this event.
 */
interface OnChatReadyListener {
    /**
     * Either this or onChatReadyError reports the outcome of one chat setup.
     */
    fun onChatReady(roomStructureKey: String, contactModel: ContactModel)
    fun onChatReadyError(t:Throwable)
}
