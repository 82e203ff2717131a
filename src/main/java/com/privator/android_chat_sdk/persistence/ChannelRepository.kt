/*
 * Mirrors each chat twice under one room structure key: as a stored ChatDbChannel and as a
 * chat-service Channel. retrieveChannels loads the stored channels, reports offline readiness,
 * then waits for every subscribed service channel to finish synchronizing before reporting READY.
 * retrieveChannel finds, creates or joins a single channel on demand. Every channel that reaches
 * full sync passes through synced, which puts it in the map and writes a changed service sid back
 * to its row. The state field is moved only by these calls and by pause, offline, resume and
 * dispose, and no method here checks it.
 */
package com.privator.android_chat_sdk.persistence

import android.content.Context
import com.privator.android_chat_sdk.ChatCommunicationCenter
import com.privator.android_chat_sdk.OnChannelReadyListener
import com.privator.android_chat_sdk.commons.IO
import com.privator.android_chat_sdk.commons.UI
import com.privator.android_chat_sdk.persistence.entities.ChannelUserJoin
import com.privator.android_chat_sdk.persistence.entities.ChatDbChannel
import com.privator.android_chat_sdk.persistence.entities.User
import com.privator.android_chat_sdk.utils.ChatLogger
import com.twilio.chat.CallbackListener
import com.twilio.chat.Channel
import com.twilio.chat.ChatClient
import com.twilio.chat.ErrorInfo
import com.twilio.chat.StatusListener
import java.util.HashMap

/**
 * Keeps the user's chats twice, both keyed by room structure key: as stored [ChatDbChannel]s and as
 * the chat service's [Channel]s, whose unique name is that key. Database work runs on the IO
 * thread; the maps change and the listeners hear on the main thread.
 */
class ChannelRepository(context: Context, private val listener: ChannelRepositoryListener?) : ChannelRepositoryInstance {

    /**
     * READY_OFFLINE means only the stored channels are loaded; READY means every subscribed
     * service channel has synchronized, or that resume was called.
     */
    enum class PrivatorChannelRepositoryState {
        NOT_READY, READY_OFFLINE, READY, PAUSED, OFFLINE, DISPOSED
    }

    private val tag = "PRIVATOR CHANNEL REPOSITORY"

    /**
     * The !! makes construction throw if getDatabase returns null.
     */
    private val database = PrivatorChatDatabase.getDatabase(context)!!

    /**
     * Filled under each channel's localId, while every lookup here uses a room structure key, so
     * the two must be the same string; a channel stored under another localId is never found.
     */
    override var chatDbChannels: HashMap<String, ChatDbChannel>? = HashMap()

    override var channels: HashMap<String, Channel>? = HashMap()

    override var state = PrivatorChannelRepositoryState.NOT_READY

    /**
     * A channel without a unique name is ignored. When a stored channel exists and its serverId
     * differs from the channel's sid, the sid is copied and the row rewritten, so the database
     * learns the service id the first time the channel is seen.
     */
    override fun storeChannel(channel: Channel) {
        val roomStructureKey = getRoomStructureKeyForChannel(channel) ?: return
        channels?.put(roomStructureKey, channel)
        chatDbChannels?.get(roomStructureKey)?.let {
            if (it.serverId != channel.sid) {
                it.serverId = channel.sid
                updateDbChannel(it)
            }
        }
    }

    /**
     * The stored channels first (onChannelRepositoryReadyOffline), then the service's channels of
     * the user, each once fully synchronized (onChannelRepositorySynced), then onChannelRepositoryReady.
     */
    override fun retrieveChannels(chatClient: ChatClient) {
        IO {
            val stored = database.getChannelDao().getAllChannels()
            UI {
                // The stored channels are in the map before the online pass starts, so
                // storeChannel can find them and update their serverId.
                stored.forEach { chatDbChannels?.put(it.localId, it) }
                state = PrivatorChannelRepositoryState.READY_OFFLINE
                listener?.onChannelRepositoryReadyOffline()

                val online = chatClient.channels.subscribedChannels
                // Counts down the channels still unsynchronized: with three subscribed channels,
                // ready runs on the third onSynced call.
                var pending = online.size
                val onSynced = { channel: Channel ->
                    synced(channel)
                    if (--pending == 0) ready()
                }
                // With no subscribed channels no callback would ever fire, so readiness is
                // reported at once.
                if (online.isEmpty()) ready()
                online.forEach { channel -> whenSynchronized(channel, onSynced) }
            }
        }
    }

    /**
     * A known channel answers at once. Otherwise the service channel named by the key is found, or
     * created with the users that the stored channel joins, then joined and synchronized.
     */
    override fun retrieveChannel(chatClient: ChatClient, roomStructureKey: String, listener: OnChannelReadyListener?) {
        // A channel already held is handed back directly on the caller's thread, with no service
        // call.
        channels?.get(roomStructureKey)?.let {
            listener?.onChannelReady(it)
            return
        }
        // Shared by three paths: a successful lookup, a successful create, and the second lookup
        // after a failed create. Errors reach the listener only from that second lookup or from
        // join.
        val onChannel = object : CallbackListener<Channel>() {
            override fun onSuccess(channel: Channel) = join(channel, roomStructureKey, listener)

            override fun onError(errorInfo: ErrorInfo?) {
                listener?.onChannelError(Throwable(errorInfo?.message))
            }
        }
        chatClient.channels.getChannel(roomStructureKey, object : CallbackListener<Channel>() {
            override fun onSuccess(channel: Channel) = onChannel.onSuccess(channel)

            // Any lookup failure is treated as a missing channel. It is created from the stored
            // channel's name, or from the key itself when nothing is stored.
            override fun onError(errorInfo: ErrorInfo?) {
                val name = chatDbChannels?.get(roomStructureKey)?.name ?: roomStructureKey
                chatClient.channels.createChannel(name, roomStructureKey, object : CallbackListener<Channel>() {
                    override fun onSuccess(channel: Channel) = onChannel.onSuccess(channel)

                    // created meanwhile by the other user
                    override fun onError(errorInfo: ErrorInfo?) = chatClient.channels.getChannel(roomStructureKey, onChannel)
                })
            }
        })
    }

    private fun join(channel: Channel, roomStructureKey: String, listener: OnChannelReadyListener?) {
        // Read on the caller's thread, since the maps are changed only on the main thread; a
        // channel with no row gives an empty alias list, and nobody is added.
        val chatDbChannelId = chatDbChannels?.get(roomStructureKey)?.chatDbChannelId
        IO {
            val aliases = if (chatDbChannelId == null) emptyList() else database.getChannelUsersJoinDao().getJoinsByChannelId(chatDbChannelId).map { it.userAlias }
            UI {
                channel.join(object : StatusListener {
                    override fun onSuccess() {
                        val present = channel.members.membersList.map { it.identity }
                        // Each alias recorded for the stored channel but not yet a member is added
                        // by identity, so the other user is in the channel before it is reported
                        // ready.
                        aliases.filterNot { it in present }.forEach { channel.members.addByIdentity(it, null) }
                        whenSynchronized(channel) {
                            synced(it)
                            listener?.onChannelReady(it)
                        }
                    }

                    override fun onError(errorInfo: ErrorInfo?) {
                        listener?.onChannelError(Throwable(errorInfo?.message))
                    }
                })
            }
        }
    }

    private fun whenSynchronized(channel: Channel, action: (Channel) -> Unit) {
        // Runs the action at once when the channel is already fully synchronized; otherwise it
        // waits for the listener's sync-finished call.
        if (channel.synchronizationStatus == Channel.SynchronizationStatus.ALL) action(channel)
        else channel.addListener(object : ChannelSyncListener() {
            override fun onSyncronizationFinished(channel: Channel) = action(channel)
        })
    }

    private fun synced(channel: Channel) {
        storeChannel(channel)
        getRoomStructureKeyForChannel(channel)?.let { listener?.onChannelRepositorySynced(it) }
    }

    private fun ready() {
        // Reached once per retrieveChannels, when the countdown hits zero or the list is empty.
        state = PrivatorChannelRepositoryState.READY
        listener?.onChannelRepositoryReady()
    }

    override fun deleteChannel(roomStructureKey: String, callback: Runnable?) {
        // Looked up before the IO hop. With no stored row nothing is deleted, but both maps are
        // still cleared and the callback still runs.
        val chatDbChannel = chatDbChannels?.get(roomStructureKey)
        IO {
            // its messages and memberships go with it, by their foreign keys' cascade
            chatDbChannel?.let { database.getChannelDao().deleteChannel(it) }
            UI {
                chatDbChannels?.remove(roomStructureKey)
                channels?.remove(roomStructureKey)
                callback?.run()
            }
        }
    }

    override fun deleteChannel(channel: Channel, callback: Runnable?) {
        // A channel without a unique name is skipped, and then the callback never runs.
        getRoomStructureKeyForChannel(channel)?.let { deleteChannel(it, callback) }
    }

    /**
     * The same key for the same users, whichever of them asks.
     */
    override fun generateRoomStructureKey(myAlias: String, vararg others: String): String =
            roomStructureKey(listOf(myAlias) + others)

    override fun hasDbChannel(roomStructureKey: String): Boolean = chatDbChannels?.containsKey(roomStructureKey) == true

    override fun hasOnlineChannel(roomStructureKey: String): Boolean = channels?.containsKey(roomStructureKey) == true

    /**
     * pause, offline and resume only set the state; they start and stop nothing.
     */
    override fun pause() {
        state = PrivatorChannelRepositoryState.PAUSED
    }

    override fun offline() {
        state = PrivatorChannelRepositoryState.OFFLINE
    }

    override fun resume() {
        state = PrivatorChannelRepositoryState.READY
    }

    /**
     * Forgets the service's channels and shuts the service client down.
     */
    override fun dispose(chatClient: ChatClient) {
        // Listeners come off before the map is cleared, so the dropped channels no longer call
        // back into this repository. Database rows are left in place.
        channels?.values?.forEach { it.removeAllListeners() }
        channels?.clear()
        chatDbChannels?.clear()
        chatClient.shutdown()
        state = PrivatorChannelRepositoryState.DISPOSED
    }

    /**
     * Only DELETE_ALL_MESSAGES with a stored row deletes that channel's messages; any other case
     * only runs the callback. Unlike the other callbacks here, this one runs on the IO thread.
     */
    override fun applyPersistenceStrategy(alias: String, roomStructureKey: String, persistenceStrategyOnChatClosed: PersistenceStrategyOnChatClosed, callback: Runnable) {
        val chatDbChannelId = chatDbChannels?.get(roomStructureKey)?.chatDbChannelId
        IO {
            if (persistenceStrategyOnChatClosed == PersistenceStrategyOnChatClosed.DELETE_ALL_MESSAGES && chatDbChannelId != null) {
                database.getMessageDao().deleteMessagesByChannelRef(chatDbChannelId)
                ChatCommunicationCenter.instance?.logger?.debug(ChatLogger.CHAT, message = "$tag | deleted the messages of $roomStructureKey")
            }
            callback.run()
        }
    }

    override fun storeDbChannel(chatDbChannel: ChatDbChannel, callback: (() -> Unit)?) {
        IO {
            // The returned row id is written back so that join and addUserToChannel can later
            // reach the channel's joins by chatDbChannelId.
            chatDbChannel.chatDbChannelId = database.getChannelDao().insertChannel(chatDbChannel)
            UI {
                chatDbChannels?.put(chatDbChannel.localId, chatDbChannel)
                callback?.invoke()
            }
        }
    }

    override fun updateDbChannel(chatDbChannel: ChatDbChannel) {
        // The map is updated at once on the caller's thread; the row follows later on IO.
        chatDbChannels?.put(chatDbChannel.localId, chatDbChannel)
        IO { database.getChannelDao().updateChannel(chatDbChannel) }
    }

    override fun addUserToChannel(alias: String, roomStructureKey: String) {
        // Does nothing until the channel has a row id.
        val chatDbChannelId = chatDbChannels?.get(roomStructureKey)?.chatDbChannelId ?: return
        IO {
            // The user row goes in before the join row, because the join's foreign key needs it.
            // Both inserts are INSERT OR REPLACE, so adding the same alias twice leaves a single
            // user row and a single join row.
            database.getChannelUsersJoinDao().insertUser(User(alias))
            database.getChannelUsersJoinDao().insertChannelUserJoin(ChannelUserJoin(alias, chatDbChannelId))
        }
    }

    /**
     * Null when the service channel has no unique name; callers then skip the channel.
     */
    override fun getRoomStructureKeyForChannel(channel: Channel): String? = channel.uniqueName

    /**
     * Duplicates are dropped, then the aliases are sorted, so the order of asking does not matter:
     * bob, alice, bob gives alice_bob.
     */
    companion object {
        /**
         * The room structure key of a chat between the given users.
         */
        fun roomStructureKey(aliases: Collection<String>): String = aliases.distinct().sorted().joinToString("_")
    }
}
