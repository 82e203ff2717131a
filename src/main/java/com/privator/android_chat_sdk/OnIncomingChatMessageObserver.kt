package com.privator.android_chat_sdk

/**
 * OnIncomingChatMessageObserver. You can register a listener to receive an [IncomingChatMessage].
 */
interface OnIncomingChatMessageObserver {
    /**
     * Called once per incoming message with its channel, author and body.
     */
    fun onIncomingChatMessage(incomingChatMessage: IncomingChatMessage)
}
