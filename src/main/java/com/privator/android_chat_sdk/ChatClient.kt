/*
 * Holds the SDK's single chat client. It signs the user in through the chat server, connects to
 * the chat service, and opens one-to-one chats whose channels live in the channel repository. init
 * stores the context, alias and repositories, registers for connectivity changes and starts
 * connect. connect chains user creation, the token request and service client creation before
 * asking the repository for channels. Repository callbacks then move state to INITIALIZED or
 * ONLINE, and reaching ONLINE also serves an openChat request that came too early. Each opened or
 * synced channel gets one listener that turns other users' messages into incoming message
 * notifications.
 */
package com.privator.android_chat_sdk

import android.arch.lifecycle.ProcessLifecycleOwner
import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.privator.android_chat_sdk.commons.ConnectionStatusChangeReceiver
import com.privator.android_chat_sdk.commons.IO
import com.privator.android_chat_sdk.commons.UI
import com.privator.android_chat_sdk.controllers.ChatController
import com.privator.android_chat_sdk.model.ChatOpeningRequest
import com.privator.android_chat_sdk.model.ContactModel
import com.privator.android_chat_sdk.networking.listeners.ChatAuthTokenListener
import com.privator.android_chat_sdk.networking.listeners.ChatUserCreatedListener
import com.privator.android_chat_sdk.networking.models.responses.NotificationIncomingChatMessage
import com.privator.android_chat_sdk.networking.models.responses.NotificationResponse
import com.privator.android_chat_sdk.networking.session.ChatSessionManager
import com.privator.android_chat_sdk.persistence.ChannelRepository
import com.privator.android_chat_sdk.persistence.ChannelRepositoryInstance
import com.privator.android_chat_sdk.persistence.ChannelRepositoryListener
import com.privator.android_chat_sdk.persistence.MessageRepository
import com.privator.android_chat_sdk.persistence.PersistenceStrategyOnChatClosed
import com.privator.android_chat_sdk.persistence.PrivatorChatDatabase
import com.privator.android_chat_sdk.persistence.entities.ChatDbChannel
import com.privator.android_chat_sdk.utils.ChatLogger
import com.privator.android_chat_sdk.utils.ForegroundBackgroundOperationsDispatcher
import com.privator.android_chat_sdk.utils.ObserverRegistry
import com.twilio.chat.CallbackListener
import com.twilio.chat.Channel
import com.twilio.chat.ChannelListener
import com.twilio.chat.ErrorInfo
import com.twilio.chat.Member
import com.twilio.chat.Message
import java.lang.ref.WeakReference
import kotlin.concurrent.read

/**
 * The chat client of the SDK, one per process: connects the user to the chat service, follows the
 * connection and opens one-to-one chats.
 */
class ChatClient private constructor() : ChatClientInstance {

    private val tag = "PRIVATOR CHAT CLIENT"

    /**
     * Set by init. connect does nothing while it is null, and openChat stores requests until it is
     * set.
     */
    override var myAlias: String? = null

    /**
     * Every observer hears each change.
     */
    override var state: ChatClientState = ChatClientState.UNINITIALIZED
        set(value) {
            field = value
            notifyObservers { it.onStatusChange(value) }
        }

    override var chatMessageRepository: MessageRepository? = null

    override var channelRepository: ChannelRepositoryInstance? = null

    /**
     * Weak, so the client does not keep the context alive. connectToService and clearUserCache
     * return early once it is cleared.
     */
    var applicationContext: WeakReference<Context> = WeakReference<Context>(null)

    /**
     * The chat on screen; set and cleared by its ChatController.
     */
    var currentChatController: ChatController? = null

    val currentChatRoomStructureKey: String?
        get() = currentChatController?.channelRoomStructureKey

    /**
     * Set only when the service client is created. resume and openChat use its presence to tell a
     * connected client from one that still needs connect.
     */
    private var serviceClient: com.twilio.chat.ChatClient? = null

    private val stateObservers = ObserverRegistry<ChatClientObserver>()

    private val incomingChatMessageNotifier = IncomingChatMessageNotifier()

    /**
     * One listener per service channel, that hands other users' messages to the incoming message
     * observers.
     */
    private val incomingMessageListeners = HashMap<String, ChannelListener>()

    /**
     * Holds at most one request: a second early openChat replaces the first and its listener.
     */
    private var chatOpeningRequest: ChatOpeningRequest? = null

    private var connectionStatusChangeReceiver: ConnectionStatusChangeReceiver? = null

    private val channelRepositoryListener = object : ChannelRepositoryListener {
        // This case leaves the client INITIALIZED, not ONLINE, and leaves a pending chat request
        // waiting.
        override fun onChannelRepositoryReadyOffline() {
            state = ChatClientState.INITIALIZED
        }

        override fun onChannelRepositoryReady() {
            state = ChatClientState.ONLINE
            chatOpeningRequest?.let {
                // Cleared before openChat runs again, so a still-unready client stores the request
                // afresh instead of serving it twice.
                chatOpeningRequest = null
                openChat(it.alias, it.onChatReadyListener)
            }
        }

        override fun onChannelRepositorySynced(roomStructureKey: String) {
            // Watched only if the repository holds a channel under that key.
            channelRepository?.channels?.get(roomStructureKey)?.let { watchIncomingMessages(it) }
        }
    }

    override fun init(context: Context, alias: String) {
        applicationContext = WeakReference(context.applicationContext)
        myAlias = alias
        // !! throws if no database is returned; both repositories are rebuilt on every init.
        chatMessageRepository = MessageRepository(PrivatorChatDatabase.getDatabase(context)!!.getMessageDao())
        channelRepository = ChannelRepository(context.applicationContext, channelRepositoryListener)
        // Registered once until dispose unregisters it, so a repeated init adds no second
        // receiver.
        if (connectionStatusChangeReceiver == null) {
            connectionStatusChangeReceiver = ConnectionStatusChangeReceiver()
            context.applicationContext.registerReceiver(connectionStatusChangeReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }
        ProcessLifecycleOwner.get().lifecycle.addObserver(foregroundDispatcher)
        // Set before connect, so observers see INITIALIZING before any connection error.
        state = ChatClientState.INITIALIZING
        connect()
    }

    override fun addChatClientStateObserver(chatClientObserver: ChatClientObserver) = stateObservers.addObserver(chatClientObserver)

    override fun removeChatClientStateObserver(chatClientObserver: ChatClientObserver) = stateObservers.removeObserver(chatClientObserver)

    override fun addIncomingChatMessageObserver(observer: OnIncomingChatMessageObserver) = incomingChatMessageNotifier.addObserver(observer)

    override fun removeIncomingChatMessageObserver(observer: OnIncomingChatMessageObserver) = incomingChatMessageNotifier.removeObserver(observer)

    override fun stop() {
        channelRepository?.pause()
        state = ChatClientState.STOPPED
    }

    override fun resume() {
        // With no service client there is nothing to resume, so a full connect runs and state
        // stays as it is until the repository reports back.
        if (serviceClient == null) {
            connect()
            return
        }
        channelRepository?.resume()
        state = ChatClientState.ONLINE
    }

    /**
     * Creates the chat user, fetches its token, connects to the chat service with it and retrieves
     * the user's channels; a failure reaches the observers' onChatClientConnectionError.
     */
    override fun connect() {
        val alias = myAlias ?: return
        try {
            ChatSessionManager.createChatUser(alias, object : ChatUserCreatedListener {
                override fun onChatUserCreated(userAlias: String) {
                    // The token is requested only for the alias the server confirmed, and the
                    // service client is created only with that token.
                    ChatSessionManager.requestAuthToken(userAlias, object : ChatAuthTokenListener {
                        override fun onChatAuthToken(token: String) = connectToService(token)

                        override fun onChatAuthTokenError(throwable: Throwable) = onConnectionError(throwable)
                    })
                }

                override fun onChatUserCreatedError(throwable: Throwable) = onConnectionError(throwable)
            })
        } catch (t: Throwable) {
            onConnectionError(t)
        }
    }

    private fun connectToService(token: String) {
        // Returns without connecting once the context is gone.
        val context = applicationContext.get() ?: return
        com.twilio.chat.ChatClient.create(context, token, object : CallbackListener<com.twilio.chat.ChatClient>() {
            override fun onSuccess(client: com.twilio.chat.ChatClient) {
                serviceClient = client
                // The repository's callbacks move the state on from here.
                channelRepository?.retrieveChannels(client)
            }

            override fun onError(errorInfo: ErrorInfo?) = onConnectionError(ChatAuthenticationException(errorInfo?.message))
        })
    }

    private fun onConnectionError(throwable: Throwable) {
        ChatCommunicationCenter.instance?.logger?.error(ChatLogger.CHAT, message = "$tag | connection failed: ${throwable.message}")
        notifyObservers { it.onChatClientConnectionError(throwable) }
    }

    /**
     * The list is copied under the read lock and the callbacks run outside it, so an observer may
     * add or remove observers while being notified. Entries whose get() is null are skipped.
     */
    private fun notifyObservers(action: (ChatClientObserver) -> Unit) =
            stateObservers.lock.read { stateObservers.observers.toList() }.forEach { it.get()?.let(action) }

    override fun removeObservers() {
        stateObservers.removeAllObservers()
        incomingChatMessageNotifier.removeAllObservers()
    }

    override fun dispose() {
        // The repository is disposed with the service client while that client is still set.
        // Clearing the listener map makes a later connection build new listeners.
        serviceClient?.let { channelRepository?.dispose(it) }
        serviceClient = null
        incomingMessageListeners.clear()
        chatOpeningRequest = null
        ChatSessionManager.reset()
        // Unregistered through the stored context; if that context is gone, the field is still
        // cleared.
        connectionStatusChangeReceiver?.let { applicationContext.get()?.unregisterReceiver(it) }
        connectionStatusChangeReceiver = null
        state = ChatClientState.UNINITIALIZED
    }

    override fun disposeCurrentChatOpeningRequest() {
        chatOpeningRequest = null
    }

    /**
     * Reads a push payload; the outcome reaches the observer, never as an exception.
     */
    override fun handleNotification(data: String, onNotificationObserver: OnNotificationObserver) {
        // Each failing step returns through onError, and anything thrown while parsing lands in
        // the catch, so onSuccess gets only a complete message.
        val incomingChatMessage = try {
            val gson = ChatCommunicationCenter.instance?.gson ?: Gson()
            val response: NotificationResponse<JsonElement>? = gson.fromJson(data, object : TypeToken<NotificationResponse<JsonElement>>() {}.type)
            val event: String? = response?.event
            event ?: return onNotificationObserver.onError("notification without an event")
            // Events are looked up by name, and each supported event names the type its data is
            // parsed into.
            val type = NotificationEventsSupported.getSupportedType(event)
                    ?: return onNotificationObserver.onError("unsupported notification event: $event")
            // Data parsed into any other type fails the as? cast and is reported as missing.
            val payload = response.data?.let { gson.fromJson<Any>(it, type) } as? NotificationIncomingChatMessage
                    ?: return onNotificationObserver.onError("notification $event without data")
            // The room key is rebuilt from the participants plus the own alias: user a with
            // participants [b] gets the key for [b, a]. The index is widened to Long.
            IncomingChatMessage(payload.index.toLong(), payload.channel_id, ChannelRepository.roomStructureKey(payload.participants + listOfNotNull(myAlias)),
                    payload.participants, myAlias ?: "", payload.sender, payload.body)
        } catch (t: Throwable) {
            return onNotificationObserver.onError("unreadable notification: ${t.message}")
        }
        onNotificationObserver.onSuccess(incomingChatMessage)
    }

    /**
     * Deletes everything the user has stored, and the repository's maps.
     */
    override fun clearUserCache() {
        val context = applicationContext.get() ?: return
        // The maps are cleared at once on the calling thread; the tables are wiped later through
        // IO.
        channelRepository?.chatDbChannels?.clear()
        channelRepository?.channels?.clear()
        IO { PrivatorChatDatabase.getDatabase(context)?.clearAllTables() }
    }

    /**
     * Opens the one-to-one chat with [alias]; before the client is ready the request is kept and
     * served once it is.
     */
    override fun openChat(alias: String, onChatReadyListener: OnChatReadyListener?) {
        val repository = channelRepository
        val client = serviceClient
        val me = myAlias
        // PAUSED and OFFLINE count as ready, so a chat can open from known channels while paused
        // or without a network.
        val ready = repository?.state in listOf(ChannelRepository.PrivatorChannelRepositoryState.READY,
                ChannelRepository.PrivatorChannelRepositoryState.PAUSED, ChannelRepository.PrivatorChannelRepositoryState.OFFLINE)
        // An early request is stored and served when onChannelRepositoryReady fires.
        if (repository == null || client == null || me == null || !ready) {
            chatOpeningRequest = ChatOpeningRequest(alias, onChatReadyListener)
            return
        }
        // The repository derives the key from both aliases, so both users meet in the same
        // channel.
        val roomStructureKey = repository.generateRoomStructureKey(me, alias)
        val retrieve = {
            repository.retrieveChannel(client, roomStructureKey, object : OnChannelReadyListener {
                override fun onChannelReady(channel: Channel) {
                    watchIncomingMessages(channel)
                    // The contact model carries only the alias; its other fields are empty
                    // strings.
                    onChatReadyListener?.onChatReady(roomStructureKey, ContactModel(alias, "", "", "", ""))
                }

                override fun onChannelError(t: Throwable) {
                    onChatReadyListener?.onChatReadyError(t)
                }
            })
        }
        // A known channel is fetched at once. A new one is first stored locally and both users are
        // added to it, and only then is it retrieved.
        if (repository.hasDbChannel(roomStructureKey)) retrieve()
        else repository.storeDbChannel(ChatDbChannel(roomStructureKey, false, alias)) {
            repository.addUserToChannel(me, roomStructureKey)
            repository.addUserToChannel(alias, roomStructureKey)
            retrieve()
        }
    }

    /**
     * Applies the persistence strategy of a closed chat (none: its messages stay stored).
     */
    fun disposeChat(roomStructureKey: String, persistenceStrategyOnChatClosed: PersistenceStrategyOnChatClosed?) {
        val repository = channelRepository ?: return
        // A missing strategy keeps all messages.
        val strategy = persistenceStrategyOnChatClosed ?: PersistenceStrategyOnChatClosed.SAVE_ALL_MESSAGES_TO_DB
        repository.applyPersistenceStrategy(myAlias ?: "", roomStructureKey, strategy, Runnable {
            // the closed chat's controller drops every listener of its channel: watch it again
            UI { repository.channels?.get(roomStructureKey)?.let { watchIncomingMessages(it) } }
        })
    }

    /**
     * Called by ConnectionStatusChangeReceiver when the device goes offline or online again.
     */
    fun onConnected(isConnected: Boolean) {
        if (isConnected) {
            channelRepository?.resume()
            // ONLINE is set only once a service client exists; before that, a returning network
            // leaves the state unchanged.
            if (serviceClient != null) state = ChatClientState.ONLINE
        } else {
            channelRepository?.offline()
            // Going offline sets OFFLINE in every state, even before init has finished.
            state = ChatClientState.OFFLINE
        }
        // The chat on screen also gets its isConnected flag and a connected or disconnected
        // callback.
        currentChatController?.let {
            it.isConnected = isConnected
            if (isConnected) it.callback?.onConnected() else it.callback?.onDisconnected()
        }
    }

    private fun watchIncomingMessages(channel: Channel) {
        // One listener is kept per channel sid. Removing it before adding keeps a channel from
        // holding it twice, and lets the same listener be re-added after a controller drops all
        // listeners.
        val listener = incomingMessageListeners.getOrPut(channel.sid) {
            object : ChannelListener {
                override fun onMessageAdded(message: Message?) {
                    // Own messages are skipped, so observers hear only other users' messages.
                    if (message == null || message.author == myAlias) return
                    // An unknown room key becomes an empty string; the participants are the
                    // channel's current members.
                    incomingChatMessageNotifier.onIncomingChatMessage(IncomingChatMessage(message.messageIndex, channel.sid,
                            channelRepository?.getRoomStructureKeyForChannel(channel) ?: "",
                            channel.members.membersList.map { it.identity }, myAlias ?: "", message.author, message.messageBody ?: ""))
                }

                override fun onMessageUpdated(message: Message?, reason: Message.UpdateReason?) {}
                override fun onMessageDeleted(message: Message?) {}
                override fun onMemberAdded(member: Member?) {}
                override fun onMemberUpdated(member: Member?, reason: Member.UpdateReason?) {}
                override fun onMemberDeleted(member: Member?) {}
                override fun onTypingStarted(channel: Channel?, member: Member?) {}
                override fun onTypingEnded(channel: Channel?, member: Member?) {}
                override fun onSynchronizationChanged(channel: Channel?) {}
            }
        }
        channel.removeListener(listener)
        channel.addListener(listener)
    }

    companion object {
        /**
         * An eager singleton; getInstance returns this same object typed as the interface.
         */
        @JvmField
        val instance = ChatClient()

        /**
         * A single dispatcher, added to the process lifecycle on each init call.
         */
        private val foregroundDispatcher = ForegroundBackgroundOperationsDispatcher()

        @JvmStatic
        fun getInstance(): ChatClientInstance = instance
    }
}
