/*
 * Declares the contract for a channel repository that holds two string-keyed maps, one of local
 * database channels and one of Twilio channels, plus a state value of ChannelRepository's state
 * type. Its methods fetch, store and delete channels through a Twilio ChatClient, update database
 * channel records, and move the repository through pause, offline, resume and dispose.
 */
package com.privator.android_chat_sdk.persistence

import com.privator.android_chat_sdk.OnChannelReadyListener
import com.privator.android_chat_sdk.persistence.entities.ChatDbChannel
import com.twilio.chat.Channel
import com.twilio.chat.ChatClient

import java.util.HashMap

interface ChannelRepositoryInstance {

    var chatDbChannels: HashMap<String, ChatDbChannel>?

    var channels: HashMap<String, Channel>?

    var state: ChannelRepository.PrivatorChannelRepositoryState

    fun storeChannel(channel: Channel)

    fun retrieveChannels(chatClient: ChatClient)

    fun retrieveChannel(chatClient: ChatClient, roomStructureKey: String, listener: OnChannelReadyListener?)

    fun deleteChannel(roomStructureKey: String, callback: Runnable?)

    fun deleteChannel(channel: Channel, callback: Runnable?)

    /**
     * Takes the caller's alias and any number of other aliases, including none, and returns one
     * key string.
     */
    fun generateRoomStructureKey(myAlias: String, vararg others: String): String

    fun hasDbChannel(roomStructureKey: String): Boolean

    fun hasOnlineChannel(roomStructureKey: String): Boolean

    fun pause()

    fun offline()

    fun resume()

    fun dispose(chatClient: ChatClient)

    /**
     * Unlike the other callbacks here, this one is non-null and must always be supplied.
     */
    fun applyPersistenceStrategy(alias: String, roomStructureKey: String, persistenceStrategyOnChatClosed: PersistenceStrategyOnChatClosed, callback: Runnable)

    fun storeDbChannel(chatDbChannel: ChatDbChannel, callback: (() -> Unit)?)

    fun updateDbChannel(chatDbChannel: ChatDbChannel)

    fun addUserToChannel(alias: String, roomStructureKey: String)

    fun getRoomStructureKeyForChannel(channel: Channel): String?
}
