/*
 * Callbacks for client status changes and connection errors, given as Throwable.
 */
package com.privator.android_chat_sdk

interface ChatClientObserver {
    fun onStatusChange(status: ChatClientState)
    fun onChatClientConnectionError(throwable: Throwable)
}
