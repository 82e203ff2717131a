/*
 * Keeps the in-memory message list for one database channel, filling it page by page from the
 * local MessageDao and turning to the network MessageDataSource when the database has nothing
 * more. Pages pass through withDateSeparators and are merged into messages before the
 * PagingListener is told. Network results come back through networkCallback, registered at
 * construction, which also clears the loading flags set by loadInitial and loadPrevious.
 */
package com.privator.android_chat_sdk.paging

import com.privator.android_chat_sdk.ChatClient
import com.privator.android_chat_sdk.adapters.BEFORE_MESSAGES_LOADER_KEY
import com.privator.android_chat_sdk.adapters.EMPTY_LOADER_MESSAGE_KEY
import com.privator.android_chat_sdk.commons.IO
import com.privator.android_chat_sdk.commons.UI
import com.privator.android_chat_sdk.networking.NetworkState
import com.privator.android_chat_sdk.persistence.MessageDao
import com.privator.android_chat_sdk.persistence.entities.ChatDbChannel
import com.privator.android_chat_sdk.persistence.entities.ChatMessage
import com.twilio.chat.Channel
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

internal class MessagePager(private val dbChannel: ChatDbChannel,
                            private val databaseDataSource: MessageDao,
                            val networkDataSource: MessageDataSource) {


    /**
     * Upper bound per database page; loadInitial also compares the valid-message count of its
     * first page against it.
     */
    private val pageSize = 50

    /**
     * Once true, loadPrevious does nothing; set when a network page of older messages comes back
     * empty, or when there is nothing stored before messageIndex 0.
     */
    var reachedStart = false

    /**
     * Ordered newest first: newer pages and new messages go in at index 0, older pages are
     * appended at the end. The IO thread and the adapter on the main thread both change it, so it
     * copies on write: an iteration never meets a change.
     */
    var messages: MutableList<ChatMessage> = CopyOnWriteArrayList()

    var listener: PagingListener? = null

    /**
     * Guard flags against overlapping loads, cleared by whichever code delivers the result, or by
     * reset.
     */
    var loadingPrevious = false
    var loadingInitial = false

    /**
     * Merges network results into messages and forwards them to listener; single-message events
     * from the network are ignored here.
     */
    private val networkCallback = object : PagingListener {

        override fun onMessageUpdated(chatMessage: ChatMessage, index: Int) {
        }

        override fun onMessageAdded(chatMessage: ChatMessage) {
        }

        override fun onInitialLoading(list: MutableList<ChatMessage>, isAfterRefresh: Boolean) {
            IO {
                synchronized(messages) {
                    val kept = mutableListOf<ChatMessage>()
                    if (messages.isNotEmpty()) {
                        // With a non-empty page, entries that are not valid chat messages are
                        // dropped, so withDateSeparators rebuilds separators over real messages
                        // only.
                        messages.removeAll { if (list.isNotEmpty()) !it.isChatValidMessage else (it.type == BEFORE_MESSAGES_LOADER_KEY && it.type == EMPTY_LOADER_MESSAGE_KEY) }
                        // Held entries whose messageIndex is in the fetched page give way to the
                        // fetched copy: holding 10,9,8 and fetching 9,8,7 yields 10,9,8,7.
                        val fetchedIndexes = list.map { it.messageIndex }.toSet()
                        kept += messages.filterNot { it.messageIndex in fetchedIndexes }
                    }

                    kept += list
                    val filtered = withDateSeparators(kept)

                    messages.clear()
                    messages.addAll(filtered)
                    listener?.onInitialLoading(filtered, true)

                    loadingInitial = false
                }
            }
        }

        override fun onPreviousLoading(list: MutableList<ChatMessage>) {
            IO {
                val filtered = withDateSeparators(list)
                synchronized(messages) { messages.addAll(filtered) }

                reachedStart = list.isEmpty()
                listener?.onPreviousLoading(filtered)

                loadingPrevious = false
            }
        }

        override fun onAfterLoading(list: MutableList<ChatMessage>) {
            IO {
                val filtered = withDateSeparators(list)
                synchronized(messages) { messages.addAll(0, filtered) }

                listener?.onAfterLoading(filtered)
            }
        }
    }

    init {
        networkDataSource.listener = networkCallback
    }

    /**
     * Pauses the network source and clears both guards so a new load can start; messages and
     * reachedStart stay as they are.
     */
    fun reset() {
        networkDataSource.pause()

        loadingPrevious = false
        loadingInitial = false
    }

    fun addMessage(chatMessage: ChatMessage) {
        IO {
            synchronized(messages) {

                if (messages.isNotEmpty()) {
                    // messages[0] is the newest entry, so a message on another calendar day needs
                    // a separator, which upsertMessage then places the message above.
                    if (!isSameDay(messages[0], chatMessage)) {
                        val dayMessage = createTimestampMessage(chatMessage.timestampOrInsertionTimestamp, chatMessage.channelRef)
                        messages.add(0, dayMessage)

                        listener?.onMessageAdded(dayMessage)
                    }
                } else
                    messages.add(0, createTimestampMessage(chatMessage.timestampOrInsertionTimestamp, chatMessage.channelRef))

                upsertMessage(chatMessage)

                UI { networkDataSource.state.postValue(NetworkState.success()) }

            }
        }
    }

    fun upsertMessage(chatMessage: ChatMessage) {
        IO {
            synchronized(messages) {
                var correspondingServerMessage: ChatMessage? = null

                // a locally inserted message and its server copy share the same pending insertion timestamp
                var pendingTimestamp: Long
                var updatedMessagePendingTimestamp: Long
                for (i in 0 until messages.size) {
                    // optLong returns 0 for a missing key, so 0 on either side means no pending
                    // timestamp and never matches; the key carries the local user's alias.
                    pendingTimestamp = JSONObject(messages[i].attributes).optLong("pending_insertion_${ChatClient.instance.myAlias ?: ""}")
                    updatedMessagePendingTimestamp = JSONObject(chatMessage.attributes).optLong("pending_insertion_${ChatClient.instance.myAlias ?: ""}")

                    if (pendingTimestamp != 0L &&
                            updatedMessagePendingTimestamp != 0L &&
                            pendingTimestamp == updatedMessagePendingTimestamp) {
                        correspondingServerMessage = messages[i]
                        break
                    }
                }

                // A match keeps the existing entry and its position, taking only timestamp and
                // messageIndex from the incoming message.
                if (correspondingServerMessage != null) {
                    val index = messages.indexOf(correspondingServerMessage)
                    correspondingServerMessage.timestamp = chatMessage.timestamp
                    correspondingServerMessage.messageIndex = chatMessage.messageIndex
                    listener?.onMessageUpdated(correspondingServerMessage, index)

                } else {
                    messages.add(0, chatMessage)

                    listener?.onMessageAdded(chatMessage)
                }

                UI { networkDataSource.state.postValue(NetworkState.success()) }

            }
        }
    }

    fun loadInitial(channel: Channel?) {
        IO {
            if (loadingInitial)
                return@IO
            val id = dbChannel.chatDbChannelId ?: return@IO

            loadingInitial = true

            val result = withDateSeparators(databaseDataSource.getMessagesBefore(id, Long.MAX_VALUE, pageSize))

            val pendingMessages = databaseDataSource.getPendingMessages(id, ChatClient.instance.myAlias!!).toMutableList()
            messages.addAll(pendingMessages + result)

            if (result.isEmpty()) {
                networkDataSource.state.postValue(NetworkState.runningLoadBefore())
                networkDataSource.fetchLatest(channel)

                if (pendingMessages.isNotEmpty())
                    listener?.onInitialLoading(messages, false)


            } else {
                networkDataSource.state.postValue(NetworkState.success())
                listener?.onInitialLoading(messages, false)

                // A short first page, e.g. 30 valid messages against pageSize 50, goes straight on
                // to loadPrevious; on this path loadingInitial stays true until networkCallback or
                // reset clears it.
                if (result.count { it.isChatValidMessage } < pageSize)
                    loadPrevious(channel)
            }
        }
    }

    fun loadPrevious(channel: Channel?) {
        // The flag is checked again inside IO, since a second call can pass this check before the
        // first block sets it.
        if (loadingPrevious)
            return

        IO {
            val id = dbChannel.chatDbChannelId ?: return@IO

            if (loadingPrevious) return@IO
            if (reachedStart) return@IO
            if (messages.size == 1 && !messages[0].isChatValidMessage) return@IO

            loadingPrevious = true

            var lastValid: ChatMessage? = null
            // The oldest entries sit at the end, so scanning backwards finds the oldest valid
            // message with a timestamp, the anchor for the older page.
            for (i in messages.size - 1 downTo 0) {
                if (messages[i].isChatValidMessage && messages[i].timestamp != null) {
                    lastValid = messages[i]
                    break
                }
            }

            if (lastValid == null) {
                loadingPrevious = false
                return@IO
            }

            val filtered = withDateSeparators(databaseDataSource.getMessagesBefore(id, messageIndexOf(lastValid), pageSize))

            if (filtered.isEmpty()) {

                // Nothing lies before messageIndex 0; loadingPrevious stays set here, but
                // reachedStart makes later calls return anyway.
                if (lastValid.messageIndex == 0L) {
                    reachedStart = true
                    return@IO
                }

                //we don't have a message to work on
                if (messages.isEmpty()) { loadingPrevious = false; return@IO }

                // The network request is anchored on the list's last entry, not on lastValid, so a
                // non-valid last entry ends the load instead.
                val last = messages[messages.size - 1]
                if (!last.isChatValidMessage) { loadingPrevious = false; return@IO }

                networkDataSource.state.postValue(NetworkState.runningLoadBefore())
                networkDataSource.fetchPrevious(channel, last)
            } else {
                synchronized(messages) { messages.addAll(filtered) }

                listener?.onPreviousLoading(filtered)
                loadingPrevious = false
            }
        }
    }

    fun loadAfter(channel: Channel?) {
        IO {
            val id = dbChannel.chatDbChannelId ?: return@IO
            // Since the list is newest first, the first valid message with a timestamp is the
            // anchor for newer messages.
            val firstValid = messages.firstOrNull { it.isChatValidMessage && it.timestamp != null }

            if (firstValid == null) {
                listener?.onAfterLoading(arrayListOf())
                return@IO
            }

            val filtered = withDateSeparators(databaseDataSource.getMessagesAfter(id, messageIndexOf(firstValid), pageSize))
            if (filtered.isEmpty()) {
                networkDataSource.fetchAfter(channel, firstValid)
            } else {
                synchronized(messages) { messages.addAll(0, filtered) }

                listener?.onAfterLoading(filtered)
            }
        }
    }



}
