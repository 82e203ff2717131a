/*
 * Loads a channel's messages from the Twilio chat SDK in pages of PAGE_SIZE for a paging data
 * source: the latest page, older pages before a message, and newer messages after a message. Each
 * page is converted to ChatMessage, saved through the chat message repository, and handed to the
 * PagingListener, and completion is posted to the state LiveData. Requests made without a channel
 * are parked in callCache and replayed by synchronize once a channel is available. The flags
 * firstLoading, loadingBefore and loadingAfter, together with pendingIndex and requestedIndexes,
 * suppress duplicate requests; pause resets the flags and dispose also drops the repository.
 */
package com.privator.android_chat_sdk.paging

import android.arch.lifecycle.MutableLiveData
import com.privator.android_chat_sdk.ChatClient
import com.privator.android_chat_sdk.ChatCommunicationCenter
import com.privator.android_chat_sdk.commons.IO
import com.privator.android_chat_sdk.commons.UI
import com.privator.android_chat_sdk.networking.NetworkState
import com.privator.android_chat_sdk.persistence.MessageDao
import com.privator.android_chat_sdk.persistence.entities.ChatDbChannel
import com.privator.android_chat_sdk.persistence.entities.ChatMessage
import com.privator.android_chat_sdk.utils.ChatLogger
import com.twilio.chat.CallbackListener
import com.twilio.chat.Channel
import com.twilio.chat.ErrorInfo
import com.twilio.chat.Message

/**
 * @suppress
 * Loads the messages of a channel from the network in pages of [PAGE_SIZE]
 *
 * @property dbChannel channel to load
 * @property repository repository to get the messages from
 */
@Suppress("SpellCheckingInspection", "ConvertSecondaryConstructorToPrimary")
internal class ChatMessagePagedBoundary : MessageDataSource {

    companion object {
        /**
         * Used as the count for every network request and as the threshold that decides whether
         * after-loading fetches another page.
         */
        const val PAGE_SIZE = 50
    }

    var dbChannel: ChatDbChannel
    var repository: MessageDao?

    private val tag = "PRIVATOR BOUNDARY PAGED LIST"
    /**
     * fetchAfter posts runningLoadAfter when it starts, and every completed or failed request
     * posts success.
     */
    override var state = MutableLiveData<NetworkState>()
    /**
     * Keyed by callback name, so it holds at most one pending request per kind; a second request
     * of the same kind overwrites the first one's message. The latest-messages request stores
     * null.
     */
    private var callCache = HashMap<String, ChatMessage?>()
    override var listener: PagingListener? = null

    internal constructor(
            dbChannel: ChatDbChannel,
            repository: MessageDao?) {

        this.dbChannel = dbChannel
        this.repository = repository
    }

    /**
     * Fetch the latest messages
     */
    override fun fetchLatest(channel: Channel?) {
        // With no channel, the request is recorded so that synchronize can replay fetchLatest
        // later.
        if (channel == null) {
            callCache["onZeroItemsLoaded"] = null
            return
        }
        IO {
            // Only one latest-page load may run at a time; the flag is cleared in both callbacks
            // and by pause.
            if (firstLoading) return@IO
            firstLoading = true

           ChatCommunicationCenter.instance?.logger?.debug(ChatLogger.CHAT, message = tag + " | performing first network load for empty chat " + channel.uniqueName)

            channel.messages?.getLastMessages(PAGE_SIZE, object : CallbackListener<List<Message>>() {
                override fun onError(errorInfo: ErrorInfo?) {
                    super.onError(errorInfo)
                    // An error never reaches the listener; it only posts success and clears
                    // firstLoading, so a later call can retry.
                    UI { state.postValue(NetworkState.success()) }
                    firstLoading = false
                }

                override fun onSuccess(messages: List<Message>?) {
                    firstLoading = false
                    // An empty page is still reported as an initial load, with an empty list.
                    if (messages == null || messages.isEmpty())
                        UI {
                            listener?.onInitialLoading(ArrayList(), true)
                            state.postValue(NetworkState.success()) }
                    else IO {
                        val chatMessages: MutableList<ChatMessage> = messages.toChatMessages()
                        UI {
                            listener?.onInitialLoading(chatMessages, true)
                            state.postValue(NetworkState.success())
                        }
                    }

                }
            })
        }
    }

    /**
     * Fetch the previous messages starting from a specific message index
     *
     * @param message to start pagination from
     */
    override fun fetchPrevious(channel: Channel?, message: ChatMessage) {
        if (channel == null) {
            callCache["onItemAtEndLoaded"] = message
            return
        }
        IO {
            // The request is skipped for a negative index, a message that is not
            // isChatValidMessage, an older-page load already running, or an index that already
            // loaded successfully.
            if (!(message.messageIndex < 0 || !message.isChatValidMessage || loadingBefore
                            || requestedIndexes.contains(message.messageIndex))) {
                loadingBefore = true
              
               ChatCommunicationCenter.instance?.logger?.debug(ChatLogger.CHAT, message = tag + " | performing network load for messages before index: " + message.messageIndex)

                // The request starts one below the message's index, so for message 120 it asks
                // from index 119 downward.
                channel.messages?.getMessagesBefore(message.messageIndex - 1, PAGE_SIZE, object : CallbackListener<List<Message>>() {
                    override fun onError(errorInfo: ErrorInfo?) {
                        super.onError(errorInfo)
                        requestedIndexes.remove(message.messageIndex)
                        state.postValue(NetworkState.success())
                        // On error the listener still receives an empty list, and loadingBefore is
                        // cleared so the same message can be tried again.
                        listener?.onPreviousLoading(ArrayList())
                        loadingBefore = false
                    }

                    override fun onSuccess(messages: List<Message>?) {
                        IO {
                            // An index is recorded only after success, so a failed index can be
                            // requested again while a loaded one is never fetched twice.
                            requestedIndexes.add(message.messageIndex)
                            val updateMessages = messages.toChatMessages()
                            UI {
                                state.postValue(NetworkState.success())
                                listener?.onPreviousLoading(updateMessages)
                                // loadingBefore is cleared on UI only after delivery, so the next
                                // older-page request cannot start before the listener has this
                                // page.
                                loadingBefore = false
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Fetch the new messages after a specific message index
     *
     * @param message to start pagination from
     */
    override fun fetchAfter(channel: Channel?, message: ChatMessage) {
        IO {
            // Unlike the other fetch methods, the null check runs inside the IO block, so caching
            // for synchronize happens asynchronously.
            if (channel == null) {
                callCache["onItemAtFrontLoaded"] = message
                return@IO
            }
            // pendingIndex is reset only on error, pause or dispose, so after a successful load
            // another call for the same message is ignored.
            if (loadingAfter || pendingIndex == message.messageIndex) return@IO

            loadingAfter = true
            pendingIndex = message.messageIndex
            state.postValue(NetworkState.runningLoadAfter())

          ChatCommunicationCenter.instance?.logger?.debug(ChatLogger.CHAT, message = tag + " | performing network load for new messages after index: " + message.messageIndex)

            loadMessagesAfter(channel, message, null)
        }
    }

    private var firstLoading = false
    var loadingAfter = false
    var loadingBefore = false
    /**
     * Grows for the life of the object; neither pause nor dispose clears it.
     */
    var requestedIndexes: MutableList<Long> = ArrayList()
    /**
     * -1 means no after-load is pending.
     */
    var pendingIndex: Long = -1

    /**
     * Load messages after a specific [ChatMessage]
     *
     * @param channel channel to load messages from
     * @param message starting from
     * @param element existing messages (util to recursion)
     */
    private fun loadMessagesAfter(channel: Channel?, message: ChatMessage, element: MutableList<ChatMessage>?) {
        // element is null on the first call, and recursive calls pass the accumulated list.
        val loaded = element ?: ArrayList()
        // Fetching starts one past the message, so from message 200 the first page begins at 201.
        channel?.messages?.getMessagesAfter(message.messageIndex + 1, PAGE_SIZE, object : CallbackListener<List<Message>>() {
            override fun onError(errorInfo: ErrorInfo?) {
                super.onError(errorInfo)
                state.postValue(NetworkState.success())
                // On error the listener gets an empty list even when earlier pages were
                // accumulated, although those pages were already saved during conversion.
                listener?.onAfterLoading(ArrayList())
                loadingAfter = false
                pendingIndex = -1
            }

            override fun onSuccess(messages: List<Message>?) = IO {
                state.postValue(NetworkState.success())
                val collection = messages.toChatMessages()
                loaded.addAll(0, collection)
                // A full page means more may follow, so paging continues from the newest loaded
                // message and accumulates into the same list, newest first. Loading ends on an
                // empty or short page; with 120 new messages that is pages of 50, 50 and 20, then
                // one callback with all 120. The check uses the raw page size, so messages dropped for a null
                // sid don't end paging early.
                if (collection.isEmpty() || messages != null && messages.size < PAGE_SIZE) {
                    listener?.onAfterLoading(loaded)
                    loadingAfter = false
                } else loadMessagesAfter(channel, loaded[0], loaded)
            }
        })
    }

    // ----------------------------- UTILS -----------------------------

    /**
     * Converts the twilio messages into [ChatMessage]s of [dbChannel] and saves them
     *
     * @return the [ChatMessage] list, in reverse order
     */
    private fun List<Message>?.toChatMessages(): MutableList<ChatMessage> {
        val localMessages = ArrayList<ChatMessage>()

        // For an empty or null page nothing is saved, and success is posted here as well as by the
        // caller.
        if (this == null || this.isEmpty()) {
            state.postValue(NetworkState.success())
            return localMessages
        }

        for (message in this) {
            // Messages without a sid are dropped, so the result can be shorter than the page.
            if (message.sid == null) continue

            val msg = ChatMessage(message)
            // Throws if the channel has no database id.
            msg.channelRef = dbChannel.chatDbChannelId!!
            // Inserting at index 0 reverses the page, so messages with indexes 1, 2, 3 come out as
            // 3, 2, 1.
            localMessages.add(0, msg)
        }

        // Messages are saved through ChatClient's repository rather than the repository field,
        // with a completion callback that does nothing.
        ChatClient.instance.chatMessageRepository?.saveMessages(localMessages, Runnable { })

        return localMessages
    }

    override fun synchronize(channel: Channel) {
        // Each cached request is replayed with the now-available channel, at most one per kind.
        for (next in callCache.entries) {
            when (next.key) {
                "onItemAtFrontLoaded" -> fetchAfter(channel, callCache["onItemAtFrontLoaded"]!!)
                "onZeroItemsLoaded" -> fetchLatest(channel)
                "onItemAtEndLoaded" -> fetchPrevious(channel, callCache["onItemAtEndLoaded"]!!)
            }
        }
        // Entries are cleared only after the loop; replayed calls receive a non-null channel, so
        // they never write to callCache during iteration.
        callCache.clear()
    }

    /**
     * Only the in-flight flags and pendingIndex are reset; requestedIndexes and callCache are
     * kept, and callbacks already in flight can still deliver afterwards.
     */
    override fun pause() {
        loadingAfter = false
        loadingBefore = false
        firstLoading = false
        pendingIndex = -1
    }

    override fun dispose() {
        pause()
        // The listener and callCache are left in place; only the repository reference is dropped.
        repository = null
    }

}
