package com.privator.android_chat_sdk.activities

import com.privator.android_chat_sdk.persistence.entities.ChatMessage

/**
 * Chat Interface
 *
 **/
interface ChatInterface {

    /**
     * Callback called when a message is added
     * @param message
     */
    fun onMessageAdded(message: ChatMessage)


    /**
     * Callback called after a list of messages is added
     * @param messages
     */
    fun onAfterMessagesAdded(messages: List<ChatMessage>)

    /**
     * Called when a remote user is writing
     * @param started
     */
    fun onTyping(started: Boolean)

    /**
     * Called when all message are loaded
     */
    fun onMessagesLoaded()

    /**
     * Called when messages loading starts
     */
    fun onFirstMessagesLoadingStarted()

    /**
     * called when connected
     */
    fun onConnected()

    /**
     * called on disconnect
     */
    fun onDisconnected()

}
