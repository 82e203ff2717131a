/*
 * Callbacks for chat events: single and batched message additions, typing start or stop, message
 * loading progress, connection changes, and user status with a nullable last login.
 */
package com.privator.android_chat_sdk

import com.privator.android_chat_sdk.persistence.entities.ChatMessage

interface ChatInterface {
    fun onMessageAdded(message: ChatMessage)
     fun onAfterMessagesAdded(messages: List<ChatMessage>)
     fun onUserTyping(started: Boolean)
     fun onMessagesLoaded()
     fun onFirstMessagesLoadingStarted()
     fun onConnected()
     fun onDisconnected()
     fun onUserStatusUpdate(alias: String, isOnline: Boolean, lastLogin: String?)
}
