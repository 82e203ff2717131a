package com.privator.android_chat_sdk

/**
 * Listener to know whether the notification call has been successful or not
 */
interface OnNotificationObserver {
    /**
     * Receives the parsed message; onError gets a failure description as text.
     */
    fun onSuccess(chatMessage: IncomingChatMessage)
    fun onError(error: String)
}
