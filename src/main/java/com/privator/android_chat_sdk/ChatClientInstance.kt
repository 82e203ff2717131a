/*
 * Declares the contract of a chat client: a mutable alias, a state and repositories, registration
 * of observers for state changes and incoming messages, and lifecycle calls from init through
 * stop, resume, connect and dispose.
 */
package com.privator.android_chat_sdk

import android.content.Context
import com.privator.android_chat_sdk.persistence.MessageRepository
import com.privator.android_chat_sdk.persistence.ChannelRepositoryInstance

interface ChatClientInstance {

    /**
     * Declared as var, so the contract lets callers as well as implementations assign the state.
     */
    var myAlias: String?
    var state: ChatClientState
    /**
     * Both repositories are nullable, so callers must handle their absence.
     */
    var chatMessageRepository: MessageRepository?
    var channelRepository: ChannelRepositoryInstance?

    fun init(context: Context, alias: String)
    fun addChatClientStateObserver(chatClientObserver: ChatClientObserver)
    fun removeChatClientStateObserver(chatClientObserver: ChatClientObserver)
    fun addIncomingChatMessageObserver(observer: OnIncomingChatMessageObserver)
    fun removeIncomingChatMessageObserver(observer: OnIncomingChatMessageObserver)

    /**
     * Stops the Chat Client
     */
    fun stop()

    /**
     * Resumes the Chat Client
     */
    fun resume()

    fun connect()

    fun removeObservers()

    fun dispose()

    fun disposeCurrentChatOpeningRequest()

    fun handleNotification(data: String, onNotificationObserver: OnNotificationObserver)

    fun clearUserCache()

    /**
     * onChatReadyListener may be null.
     */
    fun openChat(alias: String, onChatReadyListener: OnChatReadyListener?)
}
