/*
 * Connects one chat screen's RecyclerView to one Twilio chat channel through a MessagePager that
 * reads from the local message database and a network boundary. Construction registers the
 * controller with ChatClient, binds it to the activity lifecycle, starts the initial page load and
 * joins the channel. Channel events save messages through the repository and then feed the pager,
 * and the pager's callbacks post adapter notifications on the UI thread. Outgoing text is saved
 * locally before it is sent, and pending messages are sent again after the initial load. The
 * activity's destroy event runs dispose, which detaches everything.
 */
package com.privator.android_chat_sdk.controllers

import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.privator.android_chat_sdk.ChatClient
import com.privator.android_chat_sdk.ChatCommunicationCenter
import com.privator.android_chat_sdk.activities.ChatInterface
import com.privator.android_chat_sdk.adapters.ChatAdapter
import com.privator.android_chat_sdk.commons.IO
import com.privator.android_chat_sdk.commons.UI
import com.privator.android_chat_sdk.paging.ChatMessagePagedBoundary
import com.privator.android_chat_sdk.paging.MessagePager
import com.privator.android_chat_sdk.paging.PagingListener
import com.privator.android_chat_sdk.utils.ChatLogger
import com.privator.android_chat_sdk.utils.TimestampFormatter
import com.privator.android_chat_sdk.persistence.PrivatorChatDatabase
import com.privator.android_chat_sdk.persistence.PersistenceStrategyOnChatClosed
import com.privator.android_chat_sdk.persistence.entities.ChatMessage
import com.privator.android_common.LifecycleEvents
import com.privator.android_common.LifecyleBinder
import com.twilio.chat.CallbackListener
import com.twilio.chat.Channel
import com.twilio.chat.ChannelListener
import com.twilio.chat.ErrorInfo
import com.twilio.chat.Member
import com.twilio.chat.Message
import com.twilio.chat.StatusListener
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * The nullable constructor properties are set to null in dispose, so code that runs later must
 * handle null.
 */
class ChatController(
        activity: AppCompatActivity,
        internal var channelRoomStructureKey: String?,
        internal var callback: ChatInterface?,
        internal var recyclerView: RecyclerView?,
        private var persistenceStrategyOnChatClosed: PersistenceStrategyOnChatClosed?) {
    internal val TAG = "PRIVATOR CHAT CONTROLLER"
    /**
     * Holding the activity weakly means this reference alone does not keep it from being garbage
     * collected; construction requires it to still be present.
     */
    internal var activityReference: WeakReference<AppCompatActivity> = WeakReference(activity)

    // Always resolved from the channel repository
    internal var twilioChannel: Channel? = null
        get() = ChatClient.getInstance().channelRepository?.channels?.get(channelRoomStructureKey)
    /**
     * Set only in onChannelJoined; joinChannel returns early once it is true.
     */
    private var hasJoined = false
    internal var incomingNewMessage: Boolean = false
    internal var isConnected: Boolean = true
    internal var hasLoadedAfter: Boolean = false
    internal var adapter: ChatAdapter? = null
    internal var dataSource: MessagePager? = null
    private var lm: LinearLayoutManager? = null
    internal val onScrollListener = ChatOnScrollListener(this)
    /**
     * Reassigned by the paging callbacks to track the adapter's item count.
     */
    internal var currentCount = 0

    /**
     * Receives the pager's results; each adapter notification is posted to the UI thread.
     */
    private val loadingCallbacks = object : PagingListener {
        override fun onMessageUpdated(chatMessage: ChatMessage, index: Int) {
            UI { adapter?.notifyItemChanged(index) }
        }

        override fun onMessageAdded(chatMessage: ChatMessage) {
            UI {
                // The cast requires a LinearLayoutManager. The list follows the new item at
                // position 0 only when position 0 was already fully visible, so a reader of older
                // messages is not moved.
                val currentPosition = (recyclerView?.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
                adapter?.notifyItemInserted(0)
                adapter?.notifyItemChanged(0)
                if (currentPosition == 0) {
                    recyclerView?.scrollToPosition(0)
                }
                currentCount = adapter!!.itemCount
            }
        }

        override fun onInitialLoading(list: MutableList<ChatMessage>, isAfterRefresh: Boolean) {
            // Set before the UI block, from the size of the first page.
            currentCount = list.size
            UI {
                recyclerView?.addOnScrollListener(onScrollListener)
                adapter?.notifyItemRangeInserted(0, list.size)
                // hasLoadedAfter makes dataSource.loadAfter() run at most once, even if initial loading is
                // reported again.
                if (!hasLoadedAfter) {
                    hasLoadedAfter = true
                    callback?.onMessagesLoaded()
                    dataSource?.loadAfter(twilioChannel)
                }
                // Pending messages are sent again only after the first page is shown.
                checkUnsentMessages()
            }
        }

        override fun onPreviousLoading(list: MutableList<ChatMessage>) {
            UI {
                // Older pages go to the end, and itemCount already includes them: with 50 items
                // after a 20-message page, positions 30 to 49 are announced.
                adapter?.let { it.notifyItemRangeInserted(it.itemCount - list.size, list.size) }
                currentCount = adapter!!.itemCount
            }
        }

        override fun onAfterLoading(list: MutableList<ChatMessage>) {
            // Read before the UI block runs, so it already counts the newer messages the pager
            // holds.
            currentCount = adapter!!.itemCount
            UI {
                adapter?.notifyItemRangeInserted(0, list.size)
                callback?.onAfterMessagesAdded(list)
            }
        }
    }

    /**
     * Attached to the channel only in onChannelJoined and removed in dispose.
     */
    private var channelListener: ChannelListener? = object : ChannelListener {
        override fun onMessageUpdated(message: Message?, reason: Message.UpdateReason?) {
            if (message == null) return
            // The non-null assertion throws if the repository no longer holds the channel.
            val chatMessage = ChatMessage(message, twilioChannel!!)
            ChatClient.getInstance().chatMessageRepository?.saveMessage(chatMessage, null)
        }

        override fun onMemberDeleted(member: Member?) {}

        override fun onTypingEnded(channel: Channel?, member: Member?) {
            callback?.onTyping(false)
        }

        override fun onMessageAdded(message: Message?) {
            if (message == null)
                return
            incomingNewMessage = true
            val msg = ChatMessage(message, twilioChannel!!)

            // Pager, consumption index and callback are updated only after the save completes, so
            // the pager shows messages that are already stored.
            ChatClient.getInstance().chatMessageRepository?.saveMessage(msg) {
                dataSource?.addMessage(msg)
                advanceConsumptionHorizon(message.messageIndex)
                UI { callback?.onMessageAdded(msg) }
            }
        }

        override fun onMessageDeleted(message: Message?) {}

        override fun onMemberAdded(member: Member?) {
            updateReadHorizon()
        }

        override fun onTypingStarted(channel: Channel?, member: Member?) {
            callback?.onTyping(true)
        }

        override fun onSynchronizationChanged(channel: Channel?) {
            // Only full synchronization triggers a network resync and a read horizon refresh.
            if (channel?.synchronizationStatus == Channel.SynchronizationStatus.ALL) {
                dataSource?.networkDataSource?.synchronize(channel)
                updateReadHorizon()
            }
        }

        override fun onMemberUpdated(member: Member?, reason: Member.UpdateReason?) {
            updateReadHorizon()
        }
    }

    /**
     * Reports the result of join; a failed join is only logged, and hasJoined stays false.
     */
    private var statusListener: StatusListener? = object : StatusListener {
        override fun onError(errorInfo: ErrorInfo?) {
            ChatCommunicationCenter.instance?.logger?.error(ChatLogger.CHAT, message = "$TAG | channel join failed for channel: ${twilioChannel?.sid}")
        }

        override fun onSuccess() {
            onChannelJoined()
        }
    }

    /**
     * Of all the lifecycle events, only destroy does anything.
     */
    private var lifecycleEvents = object : LifecycleEvents {
        override fun create() {}

        override fun destroy() {
            dispose()
        }

        override fun pause() {}

        override fun resume() {

        }

        override fun start() {

        }

        override fun stop() {

        }

    }

    /**
     * Registration and lifecycle binding come before the adapter and the join, so a destroy event
     * can dispose any partial setup.
     */
    init {
        ChatClient.instance.currentChatController = this
        LifecyleBinder.bind(activityReference.get()!!, lifecycleEvents)
        initAdapter()
        joinChannel()
    }

    /**
     * With no RecyclerView, no pager or adapter is created, and the paging callbacks never run.
     */
    private fun initAdapter() {
        if (recyclerView != null) {
            lm = recyclerView!!.layoutManager as LinearLayoutManager
            recyclerView!!.itemAnimator = null


            // Requires a stored channel for the key; the non-null assertions throw otherwise.
            val chatDbChannel = ChatClient.instance.channelRepository?.chatDbChannels!![channelRoomStructureKey]!!
            val networkDataSource = ChatMessagePagedBoundary(chatDbChannel, PrivatorChatDatabase.getDatabase(ChatClient.instance.applicationContext.get()!!)?.getMessageDao()!!)

            dataSource = MessagePager(chatDbChannel, PrivatorChatDatabase.getDatabase(ChatClient.instance.applicationContext.get()!!)?.getMessageDao()!!, networkDataSource)
            dataSource?.listener = loadingCallbacks
            // The activity is the lifecycle owner, so the observer stops when the activity is
            // destroyed.
            networkDataSource.state.observe(activityReference.get()!!, MessagesObserver(this))
            adapter = ChatAdapter().also { it.bind(dataSource!!) }

            recyclerView!!.adapter = adapter
            callback?.onFirstMessagesLoadingStarted()
            // Leads to onInitialLoading, which starts the single loadAfter call.
            dataSource?.loadInitial(twilioChannel)
        }
    }

    /**
     * Runs on the UI thread. It does nothing if the channel is unknown or already joined. A
     * channel that is joined and fully synchronized only gets the listener; otherwise join reports
     * to statusListener, whose success path is onChannelJoined.
     */
    internal fun joinChannel() {
        UI {
            if (twilioChannel == null || hasJoined)
                return@UI

            if (twilioChannel?.status == Channel.ChannelStatus.JOINED &&
                    twilioChannel?.synchronizationStatus == Channel.SynchronizationStatus.ALL)
                onChannelJoined()
            else
                twilioChannel?.join(statusListener)
        }
    }

    private fun onChannelJoined() {
        twilioChannel?.addListener(channelListener)
        hasJoined = true
        ChatCommunicationCenter.instance?.logger?.debug(ChatLogger.CHAT, message = "$TAG | channel join successful for channel: ${twilioChannel?.sid}")


    }

    /**
     * Pushes the other member's read position to the adapter. When the channel or its member list
     * is unavailable, it falls back to the stored lastConsumptionMessageIndex.
     */
    internal fun updateReadHorizon() {
        if (twilioChannel == null || twilioChannel?.members == null || twilioChannel?.members?.membersList == null) {
            val channelState = ChatClient.getInstance().channelRepository!!.chatDbChannels!![channelRoomStructureKey]
            channelState?.let {
                adapter?.updateLastConsumptionIndex(it.lastConsumptionMessageIndex)
            }
            return
        }
        // Members' consumption indexes are only used when the channel has fewer than three members
        if (twilioChannel?.members?.membersList?.size!! >= 3)
            return
        for (member in twilioChannel?.members?.membersList!!) {
            if (member.identity != ChatClient.getInstance().myAlias) {
                if (member.lastConsumedMessageIndex == null)
                    continue
                val chatDbChannel = ChatClient.getInstance().channelRepository!!.chatDbChannels!![channelRoomStructureKey]
                chatDbChannel?.let {
                    // The index is stored on the channel before the adapter is told, so the
                    // fallback path above later finds the same value.
                    it.lastConsumptionMessageIndex = member.lastConsumedMessageIndex!!
                    ChatClient.getInstance().channelRepository?.updateDbChannel(it)
                }
                adapter?.updateLastConsumptionIndex(member.lastConsumedMessageIndex)
            }
        }
    }

    /**
     * Returns silently when the channel or its message list is missing; the only result handled is
     * success, which is logged.
     */
    fun advanceConsumptionHorizon(messageIndex: Long) {
        if (twilioChannel == null)
            return
        if (twilioChannel?.messages == null)
            return
        twilioChannel!!.messages.advanceLastConsumedMessageIndexWithResult(messageIndex, object : CallbackListener<Long>() {
            override fun onSuccess(index: Long?) {
                ChatCommunicationCenter.instance?.logger?.debug(ChatLogger.CHAT, message = "$TAG | consumption message index advanced to index: $index")
            }
        })
    }

    /**
     * Runs on the IO thread. Each pending message by the current alias is resent as a retry, so it
     * is not added to the pager again.
     */
    internal fun checkUnsentMessages() {
        IO {
            val chatDbChannel = ChatClient.getInstance().channelRepository!!.chatDbChannels!![channelRoomStructureKey]
            chatDbChannel?.let { dbChannel ->
                val id = dbChannel.chatDbChannelId
                id?.let {
                    val messages = ChatClient.getInstance().chatMessageRepository!!.getPendingMessages(it, ChatClient.getInstance().myAlias!!)
                    for (message in messages) {
                        // Restores the attributes from their stored JSON string, including the
                        // pending insertion key.
                        sendMessageToChannel(message, JSONObject(message.attributes), true)
                    }
                }
            }
        }
    }

    /**
     * The key is passed to disposeChat before it is set to null; after that the channel getter
     * returns null.
     */
    private fun dispose() {
        ChatClient.instance.currentChatController = null
        ChatClient.instance.disposeChat(channelRoomStructureKey!!, persistenceStrategyOnChatClosed)
        twilioChannel?.removeAllListeners()
        callback = null
        channelRoomStructureKey = null
        adapter?.dispose()
        adapter = null
        // pages still loading find no listener
        dataSource?.listener = null
        recyclerView?.removeOnScrollListener(onScrollListener)
        recyclerView?.adapter = null
        lm = null
        recyclerView = null
        persistenceStrategyOnChatClosed = null
        statusListener = null
        channelListener = null
    }

    /**
     * Does nothing when the channel cannot be resolved.
     */
    fun sendTextMessage(text: String) {
        if (twilioChannel == null)
            return

        val message = ChatMessage()
        message.messageBody = text
        message.insertionTimestamp = TimestampFormatter.currentTimeMillisUtc()
        // The timestamp stays null for a message that is not yet sent; insertionTimestamp holds
        // the local UTC time in milliseconds.
        message.timestamp = null
        message.type = "TEXT"
        // Uses an empty author when no alias is set.
        message.author = ChatClient.getInstance().myAlias ?: ""
        message.channelRef = ChatClient.getInstance().channelRepository!!.chatDbChannels!![channelRoomStructureKey]!!.chatDbChannelId!!
        val attributes = JSONObject()
        // The key includes the alias: for alias "u1" it is "pending_insertion_u1", mapped to the
        // insertion timestamp.
        attributes.put("pending_insertion_${ChatClient.getInstance().myAlias}", message.insertionTimestamp!!)
        message.attributes = attributes.toString()

        sendMessageToChannel(message, attributes, false)
    }

    /**
     * Marks new activity, saves the message, and only then sends it with its body and attributes.
     * First sends are added to the pager; retries are not, because they are already listed.
     */
    private fun sendMessageToChannel(chatMessage: ChatMessage, attributes: JSONObject, isRetry: Boolean) {
        incomingNewMessage = true
        ChatClient.getInstance().chatMessageRepository?.saveMessage(chatMessage) {
            if (!isRetry)
                dataSource?.addMessage(chatMessage)
            val options = Message.options().withBody(chatMessage.messageBody).withAttributes(attributes)

            twilioChannel?.messages?.sendMessage(options, object : CallbackListener<Message>() {
                override fun onSuccess(sent: Message?) {
                    if (sent == null) return
                    ChatCommunicationCenter.instance?.logger?.debug(ChatLogger.CHAT, message = "$TAG | message ${sent.messageIndex} sent over network successfully")
                }

                // A send failure is only logged; nothing here changes the saved message.
                override fun onError(error: ErrorInfo?) {
                    ChatCommunicationCenter.instance?.logger?.error(ChatLogger.CHAT, message = "$TAG | message not sent over network with error: ${error?.message}")
                }
            })
        }
    }

    /**
     * Sends a typing signal; it does nothing when the channel cannot be resolved.
     */
    fun isTyping() {
        twilioChannel?.typing()
    }
}
