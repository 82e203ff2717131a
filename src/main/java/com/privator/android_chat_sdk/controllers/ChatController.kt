package com.privator.android_chat_sdk.controllers

import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.privator.android_chat_sdk.ChatClient
import com.privator.android_chat_sdk.ChatModule
import com.privator.android_chat_sdk.a.a
import com.privator.android_chat_sdk.activities.ChatInterface
import com.privator.android_chat_sdk.b.b
import com.privator.android_chat_sdk.b.c
import com.privator.android_chat_sdk.commons.ioThread
import com.privator.android_chat_sdk.commons.runOnUI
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

class ChatController(
        activity: AppCompatActivity,
        private var channelRoomStructureKey: String?,
        internal var callback: ChatInterface?,
        internal var recyclerView: RecyclerView?,
        private var persistenceStrategyOnChatClosed: PersistenceStrategyOnChatClosed?) {
    internal val TAG = "PRIVATOR CHAT CONTROLLER"
    /**
     * Held weakly so the controller does not keep the activity alive; init assumes the activity is
     * still present at construction.
     */
    internal var activityReference: WeakReference<AppCompatActivity> = WeakReference(activity)

    // Always resolved from the channel repository
    private var twilioChannel: Channel? = null
        get() = ChatClient.getInstance().channelRepository?.d()?.get(channelRoomStructureKey) as Channel?
    private var hasJoined = false
    internal var incomingNewMessage: Boolean = false
    internal var isConnected: Boolean = true
        set(value) {
            if (value != isConnected)
                field = value
        }
    internal var hasLoadedAfter: Boolean = false
    internal var adapter: a? = null
    internal var dataSource: c? = null
    private var lm: LinearLayoutManager? = null
    internal val onScrollListener = ChatOnScrollListener(this)
    internal var currentCount = 0

    private val loadingCallbacks = object : com.privator.android_chat_sdk.b.a {
        override fun onMessageUpdated(chatMessage: ChatMessage, position: Int) {
            runOnUI { adapter?.a(position) }
        }

        override fun onMessageAdded(chatMessage: ChatMessage) {
            runOnUI {
                // The visible position is read before the insert is notified, so it reflects what
                // the user was looking at; only a user already at position 0 is scrolled to the
                // new message.
                val currentPosition = (recyclerView?.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
                adapter?.notifyItemInserted(0)
                adapter?.notifyItemChanged(0)
                if (currentPosition == 0) {
                    recyclerView?.scrollToPosition(0)
                }
                currentCount = adapter!!.itemCount
            }
        }

        override fun onInitialLoading(list: List<ChatMessage>) {
            currentCount = list.size
            runOnUI {
                recyclerView?.addOnScrollListener(onScrollListener)
                adapter?.notifyItemRangeInserted(0, list.size)
                // hasLoadedAfter makes dataSource.f() run at most once, even if initial loading is
                // reported again.
                if (!hasLoadedAfter) {
                    hasLoadedAfter = true
                    dataSource?.f()
                }
                checkUnsetMessages()
            }
        }

        override fun onPreviousLoading(list: List<ChatMessage>) {
            runOnUI {
                adapter?.let { it.notifyItemRangeInserted(it.itemCount, it.itemCount + list.size) }
                currentCount = adapter!!.itemCount
            }
        }

        override fun onAfterLoading(list: List<ChatMessage>) {
            currentCount = adapter!!.itemCount
            runOnUI {
                adapter?.let { adapter?.a(0, list.size) }
                callback?.onAfterMessagesAdded(list)
            }
        }
    }

    private var channelListener: ChannelListener? = object : ChannelListener {
        override fun onMessageUpdated(message: Message?, reason: Message.UpdateReason?) {
            // Null messages are ignored.
            if (message == null) return
            val chatMessage = ChatMessage(message, twilioChannel!!)
            ChatClient.getInstance().chatMessageRepository?.a(chatMessage, null)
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

            // The data source update, the consumption advance and the UI callback all wait until
            // the repository has stored the message.
            ChatClient.getInstance().chatMessageRepository?.a(msg, Runnable {
                dataSource?.a(msg)
                advanceConsumptionHorizon(message.messageIndex)
                runOnUI { callback?.onMessageAdded(msg) }
            })
        }

        override fun onMessageDeleted(message: Message?) {}

        override fun onMemberAdded(member: Member?) {
            updateReadHorizon()
        }

        override fun onTypingStarted(channel: Channel?, member: Member?) {
            callback?.onTyping(true)
        }

        override fun onSynchronizationChanged(channel: Channel?) {
            // Data source setup and read horizon refresh wait until the channel reports full
            // synchronization.
            if (channel?.synchronizationStatus == Channel.SynchronizationStatus.ALL) {
                (dataSource?.h() as b).a(twilioChannel)
                (dataSource?.h() as b).h()
                updateReadHorizon()
            }
        }

        override fun onMemberUpdated(member: Member?, reason: Member.UpdateReason?) {
            updateReadHorizon()
        }
    }

    private var statusListener: StatusListener? = object : StatusListener {
        override fun onError(errorInfo: ErrorInfo?) {
            if (ChatModule.instance != null && ChatModule.instance!!.logger != null)
                ChatModule.instance!!.logger!!.error(2, message = "$TAG | channel join failed for channel: ${twilioChannel?.sid}")
        }

        override fun onSuccess() {
            onChannelJoined()
        }
    }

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
     * Order matters: the controller registers itself as current, binds to the activity lifecycle
     * so destroy triggers dispose, and builds the adapter before joining so channel events have an
     * adapter to notify.
     */
    init {
        (ChatClient.getInstance() as ChatClient).currentChatController = this
        LifecyleBinder.bind(activityReference.get()!!, lifecycleEvents)
        initAdapter()
        joinChannel()
    }

    private fun initAdapter() {
        if (recyclerView != null) {
            // The layout manager must be a LinearLayoutManager, or this cast throws.
            lm = recyclerView!!.layoutManager as LinearLayoutManager
            recyclerView!!.itemAnimator = null


            // Throws if the channel repository has no entry for this key.
            val stringStringHashMap = ChatClient.instance?.channelRepository?.e()!![channelRoomStructureKey]
            val schema = stringStringHashMap!!.a()
            val viewModel = b(twilioChannel, this, PrivatorChatDatabase.a(ChatClient.instance!!.applicationContext.get()!!)?.b()!!)

            dataSource = c(schema, PrivatorChatDatabase.a(ChatClient.instance!!.applicationContext.get()!!)?.b()!!, viewModel)
            dataSource?.a(loadingCallbacks)
            viewModel.a().observe(activityReference.get()!!, MessagesObserver(this))
            adapter = a(recyclerView, dataSource!!)

            recyclerView!!.adapter = adapter
        }
    }

    internal fun joinChannel() {
        // Runs on the UI thread; hasJoined stops a second join, and a channel already joined and
        // fully synchronized skips the network join.
        runOnUI {
            if (twilioChannel == null || hasJoined)
                return@runOnUI

            if (twilioChannel?.status == Channel.ChannelStatus.JOINED &&
                    twilioChannel?.synchronizationStatus == Channel.SynchronizationStatus.ALL)
                onChannelJoined()
            else
                twilioChannel?.join(statusListener)
        }
    }

    /**
     * The channel listener is attached only after a successful join or an already-synchronized
     * channel.
     */
    private fun onChannelJoined() {
        twilioChannel?.addListener(channelListener)
        hasJoined = true
        if (ChatModule.instance != null && ChatModule.instance!!.logger != null)
            ChatModule.instance!!.logger!!.debug(2, message = "$TAG | channel join successful for channel: ${twilioChannel?.sid}")


    }

    internal fun updateReadHorizon() {
        // Without a channel or member list, the read state comes from the stored channel state
        // instead.
        if (twilioChannel == null || twilioChannel?.members == null || twilioChannel?.members?.membersList == null) {
            val channelState = ChatClient.getInstance().channelRepository!!.e()[channelRoomStructureKey]
            channelState?.let {
                adapter?.a(it.c())
            }
            return
        }
        // Members' consumption indexes are only used when the channel has fewer than three members
        if (twilioChannel?.members?.membersList?.size!! >= 3)
            return
        // Only other members with a known consumed index count; each one's index is saved to the
        // stored state and handed to the adapter, so the last member processed wins.
        for (member in twilioChannel?.members?.membersList!!) {
            if (member.identity != ChatClient.getInstance().myAlias) {
                if (member.lastConsumedMessageIndex == null)
                    continue
                val mMessagesStatesFromChannel = ChatClient.getInstance().channelRepository!!.e()[channelRoomStructureKey]
                mMessagesStatesFromChannel?.let { uState ->
                    uState.a(member.lastConsumedMessageIndex!!)
                    ChatClient.getInstance().channelRepository?.a(uState)
                }
                adapter?.a(member.lastConsumedMessageIndex)
            }
        }
    }

    /**
     * Does nothing when the channel or its messages are not available; only success is logged.
     */
    fun advanceConsumptionHorizon(messageIndex: Long) {
        if (twilioChannel == null)
            return
        if (twilioChannel?.messages == null)
            return
        twilioChannel!!.messages.advanceLastConsumedMessageIndexWithResult(messageIndex, object : CallbackListener<Long>() {
            override fun onSuccess(index: Long?) {
                if (ChatModule.instance != null && ChatModule.instance!!.logger != null) {
                    ChatModule.instance!!.logger!!.debug(2, message = "$TAG | consumption message index advanced to index: $index")
                }
            }
        })
    }

    internal fun checkUnsetMessages() {
        // Runs off the UI thread; each stored message is resent with its own saved attributes and
        // marked as a retry.
        ioThread {
            val uState = ChatClient.getInstance().channelRepository!!.e()[channelRoomStructureKey]
            uState?.let { ustate ->
                val id = ustate.a()
                id?.let {
                    val messages = ChatClient.getInstance().chatMessageRepository!!.a(it, ChatClient.getInstance().myAlias!!)
                    for (message in messages) {
                        sendMessageToChannel(message, JSONObject(message.attributes), true)
                    }
                }
            }
        }
    }

    private fun dispose() {
        (ChatClient.getInstance() as ChatClient).currentChatController = null
        (ChatClient.getInstance() as ChatClient).disposeChat(channelRoomStructureKey!!, persistenceStrategyOnChatClosed)
        twilioChannel?.removeAllListeners()
        callback = null
        channelRoomStructureKey = null
        adapter?.e()
        adapter = null
        // Dropping these references lets the view and its adapter be released after the activity
        // is destroyed.
        recyclerView?.removeOnScrollListener(onScrollListener)
        recyclerView?.adapter = null
        lm = null
        recyclerView = null
        persistenceStrategyOnChatClosed = null
        statusListener = null
        channelListener = null
    }

    fun sendTextMessage(text: String) {
        if (twilioChannel == null)
            return

        val message = ChatMessage()
        message.messageBody = text
        message.insertionTimestamp = com.privator.android_chat_sdk.utils.a.a()
        message.timestamp = null
        message.type = "TEXT"
        // A null alias gives an empty author.
        message.author = if (ChatClient.getInstance().myAlias == null) "" else ChatClient.getInstance().myAlias?:""
        message.channelSid = twilioChannel!!.sid
        val attributes = JSONObject()
        // The key embeds the alias through a string template, so a null alias gives
        // "pending_insertion_null".
        attributes.put("pending_insertion_${ChatClient.getInstance().myAlias}", message.insertionTimestamp!!)
        message.attributes = attributes.toString()

        sendMessageToChannel(message, attributes, false)
    }

    /**
     * The message is stored through the repository first, and the network send runs only after
     * that store completes; a failed send is only logged, so the stored copy remains.
     */
    private fun sendMessageToChannel(chatMessage: ChatMessage, attributes: JSONObject, isRetry: Boolean) {
        incomingNewMessage = true
        ChatClient.getInstance().chatMessageRepository?.a(chatMessage, Runnable {
            // Retries skip the data source because the message was already added on its first
            // send.
            if (!isRetry)
                dataSource?.a(chatMessage)
            val options = Message.options().withBody(chatMessage.messageBody).withAttributes(attributes)

            twilioChannel?.messages?.sendMessage(options, object : CallbackListener<Message>() {
                override fun onSuccess(sent: Message?) {
                    if (sent == null) return
                    if (ChatModule.instance != null && ChatModule.instance!!.logger != null)
                        ChatModule.instance!!.logger!!.debug(2, message = "$TAG | message ${sent.messageIndex} sent over network successfully")
                }

                override fun onError(error: ErrorInfo?) {
                    if (ChatModule.instance != null && ChatModule.instance!!.logger != null)
                        ChatModule.instance!!.logger!!.error(2, message = "$TAG | message not sent over network with error: ${error?.message}")
                }
            })
        })
    }

    fun isTyping() {
        twilioChannel?.typing()
    }
}
