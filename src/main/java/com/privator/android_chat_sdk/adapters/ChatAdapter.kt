/*
 * Shows a chat's messages in a RecyclerView, choosing a view holder for each item from the message
 * type and its "extension" attribute. The items come from the list in the bound MessagePager, so
 * bind must be called before anything reads the list. updateNetworkState appends a placeholder
 * loader message to that list, or removes it, under a lock on the list, and notifies the attached
 * RecyclerView. The recyclerView field is set on attach and cleared by dispose, and while it is
 * null the notify calls are skipped.
 */
package com.privator.android_chat_sdk.adapters

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.privator.android_chat_sdk.ChatCommunicationCenter
import com.privator.android_chat_sdk.commons.UI
import com.privator.android_chat_sdk.messageholders.BaseMessageViewHolder
import com.privator.android_chat_sdk.messageholders.PlaceholderViewHolder
import com.privator.android_chat_sdk.messageholders.TextMessageViewHolder
import com.privator.android_chat_sdk.messageholders.TimestampMessageViewHolder
import com.privator.android_chat_sdk.networking.NetworkState
import com.privator.android_chat_sdk.paging.MessagePager
import com.privator.android_chat_sdk.persistence.entities.ChatMessage
import com.privator.android_chat_sdk.utils.ChatLogger
import com.privator.android_chat_sdk.utils.getStringOrNull
import com.privator.sdk_design.chat.layout.PrivatorChatEmptyLoaderLayout
import com.privator.sdk_design.chat.layout.PrivatorChatNetworkLoaderLayout
import com.privator.sdk_design.chat.layout.PrivatorChatTextMessageLayout
import com.privator.sdk_design.chat.layout.PrivatorChatTimestampMessageLayout
import com.privator.sdk_design.extensions.dp2px

/**
 * Chat adapter
 *
 * Adapter of messages used to show all messages and insert new message in recycler view.
 *
 */
internal class ChatAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Prefix for this adapter's debug log messages.
     */
    val TAG = "PRIVATOR CHAT ADAPTER"

    /**
     * Read only by hasExtraRow; starting at success means no extra loader row is reported.
     */
    private var networkState: NetworkState? = NetworkState.success()

    private var lastConsumptionIndex: Long? = null

    /**
     * Set from 16dp on attach; zero until then.
     */
    private var bigPadding: Int = 0

    private var smallPadding: Int = 0

    /**
     * Non-null while a "before" loader placeholder sits in the list; it blocks a second loader
     * from being added.
     */
    private var beforeLoaderItem: ChatMessage? = null

    private var emptyloaderItem: ChatMessage? = null

    /**
     * Null before attach and after dispose; notify calls are skipped while it is null.
     */
    private var recyclerView: RecyclerView? = null

    /**
     * Paged list of messages
     */
    lateinit var dataSource: MessagePager

    init {
        // Stable ids come from getItemId, which uses messageIndex or a timestamp fallback.
        setHasStableIds(true)
    }

    /**
     * Whether the network state needs a loader on top
     * @return true if the network state needs a loader on top. False otherwise.
     */
    private fun hasExtraRow(): Boolean {
        // Compared by equality with a freshly built runningLoadBefore state.
        return networkState != null && networkState == NetworkState.runningLoadBefore()
    }

    /**
     * Retrieves the message type given its file extension
     * @param fileExtension file extension
     * @return string message type
     */
    private fun getMessageType(fileExtension: String): String {
        // The match is exact and case-sensitive, so "JPG" or "gif" maps to the text key.
        return when (fileExtension) {
            "jpg", "png" -> IMAGE_MESSAGES_KEY
            else -> TEXT_MESSAGES_KEY
        }
    }

    /**
     * Binds the datasource
     * @param dataSource datasource to bind
     */
    fun bind(dataSource: MessagePager) {
        // Must run before any call that reads dataSource, or the lateinit property throws
        // UninitializedPropertyAccessException.
        this.dataSource = dataSource
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        bigPadding = recyclerView.context.dp2px(16f)
        smallPadding = recyclerView.context.dp2px(4f)
        super.onAttachedToRecyclerView(recyclerView)
    }

    /**
     * Called by RecyclerView to display the data at the specified position.
     * @param holder viewholder
     * @param position adapter position
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // getItemForPosition returns null for a position outside the list, so the holders can
        // receive null.
        if (holder is TextMessageViewHolder) holder.bindMessage(getItemForPosition(position))
        else if (holder is PlaceholderViewHolder) { /* loaders have nothing to bind */ }
        else if (holder is TimestampMessageViewHolder) holder.bindMessage(getItemForPosition(position))
    }

    /**
     * Called when RecyclerView needs a new RecyclerView.ViewHolder of the given type to represent an
     * item.
     * @param parent view group parent
     * @param viewType view type is one of {@link #TIMESTAMP_TYPE}, {@link #TEXT_TYPE}, {@link #NETWORK_LOAD_TYPE}, {@link #EMPTY_LOAD_TYPE}
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            // Each view type maps to one layout, and any other value throws.
            TIMESTAMP_TYPE -> TimestampMessageViewHolder(PrivatorChatTimestampMessageLayout(parent.context))
            TEXT_TYPE -> TextMessageViewHolder(PrivatorChatTextMessageLayout(parent.context))
            NETWORK_LOAD_TYPE -> PlaceholderViewHolder(PrivatorChatNetworkLoaderLayout(parent.context))
            EMPTY_LOAD_TYPE -> PlaceholderViewHolder(PrivatorChatEmptyLoaderLayout(parent.context))
            else -> throw IllegalArgumentException("unknown view type $viewType")
        }

    /**
     * Update network state
     * @param networkState network state
     */
    fun updateNetworkState(networkState: NetworkState?) {
        // All list changes and notify calls happen inside this block, holding the list's lock.
        UI {
            // the pager changes the same list on the IO thread, under the same lock
            synchronized(dataSource.messages) {
            when (networkState) {

                NetworkState.runningLoadBefore() -> {
                    // Only one loader may be in the list at a time, so a repeated running state is
                    // ignored.
                    if (emptyloaderItem != null || beforeLoaderItem != null) return@UI
                    // An empty chat gets the empty loader instead of the top loader.
                    if (dataSource.messages.size == 0){
                        emptyloaderItem = ChatMessage()
                        emptyloaderItem!!.type = EMPTY_LOADER_MESSAGE_KEY
                        dataSource.messages.add(emptyloaderItem!!)
                        // itemCount - 1 is the appended item's index: an empty list becomes size
                        // 1, so position 0 is inserted.
                        if(recyclerView != null) notifyItemInserted(itemCount - 1)
                        return@UI
                    }
                    beforeLoaderItem = ChatMessage()
                    beforeLoaderItem!!.type = BEFORE_MESSAGES_LOADER_KEY
                    dataSource.messages.add(beforeLoaderItem!!)
                    if(recyclerView == null) return@UI
                    notifyItemInserted(itemCount - 1)
                    // Any scroll in progress is stopped, and the list then jumps to the loader
                    // just appended at the end.
                    recyclerView?.stopScroll()
                    recyclerView?.layoutManager?.scrollToPosition(itemCount - 1)
                    ChatCommunicationCenter.instance?.logger?.debug(ChatLogger.CHAT, message = TAG + " | adding loader from recyclerview's adapter")
                }
                NetworkState.success() -> {
                    var indexToDelete = -1
                    // Scanning from the end finds the most recently appended loader first; if no
                    // loader is present, indexToDelete stays -1 and nothing is removed.
                    for (i in itemCount - 1 downTo 0)
                        if (dataSource.messages[i].type == BEFORE_MESSAGES_LOADER_KEY || dataSource.messages[i].type == EMPTY_LOADER_MESSAGE_KEY) {
                            indexToDelete = i
                            break
                        }
                    ChatCommunicationCenter.instance?.logger?.debug(ChatLogger.CHAT, message = TAG + " | removing loader from recyclerview's adapter from index " + indexToDelete)
                    if(indexToDelete != -1 && indexToDelete < itemCount){
                        dataSource.messages.removeAt(indexToDelete)
                        if(recyclerView == null) return@UI
                        notifyItemRemoved(indexToDelete)
                        // The row that came before the removed loader is also notified as changed.
                        if(itemCount > 0) notifyItemChanged(indexToDelete - 1)}
                    // Clearing both markers lets the next running state add a loader again.
                    emptyloaderItem = null
                    beforeLoaderItem = null
                }
            }
            }
        }
    }


    fun getItemForPosition(position: Int): ChatMessage? {
        // Any position below 0 or at or past the list size gives null.
        if(position > -1 && position < dataSource.messages.size)
            return dataSource.messages[position]
        return null
    }

    override fun getItemId(position: Int): Long {
        // Positions with no message keep -1.
        var id = -1L
        // Positions with no message get the id -1.
        if (position < itemCount) {
            val message = getItemForPosition(position)
            if (message != null) {
                id = message.messageIndex
                // A messageIndex of -1 falls back to the timestamp, so such messages still get an
                // id.
                if(id == -1L) id = message.timestampOrInsertionTimestamp
            }
        }
        return id
    }

    override fun getItemCount() = dataSource.messages.size

    /**
     * True if the adapter has no messages, false otherwise
     */
    val isEmpty: Boolean
        get() = itemCount == 0 || dataSource.messages.find { it.isChatValidMessage } == null

    override fun getItemViewType(position : Int): Int {
        // When hasExtraRow is true, the last position always shows the network loader.
        if (hasExtraRow() && position == itemCount - 1)
            return NETWORK_LOAD_TYPE

        // A position with no message falls back to the text type.
        val message = getItemForPosition(position) ?: return TEXT_TYPE
        val type = message.type
        when (type) {
            BEFORE_MESSAGES_LOADER_KEY -> return NETWORK_LOAD_TYPE
            EMPTY_LOADER_MESSAGE_KEY -> return EMPTY_LOAD_TYPE
            TIMESTAMP_MESSAGES_KEY -> return TIMESTAMP_TYPE
            else -> {
                // A message with no "extension" attribute is shown as text.
                val extension = message.attributesAsJSONObject.getStringOrNull("extension")
                        ?: return TEXT_TYPE

                val messageType = getMessageType(extension)
                // Only the text key is matched here; an image key reaches the final return and
                // also becomes TEXT_TYPE.
                when (messageType) {
                    TEXT_MESSAGES_KEY -> return TEXT_TYPE
                }
            }
        }
        return TEXT_TYPE
    }

    fun updateLastConsumptionIndex(lastConsumedMessageIndex: Long?){
        // Null and 0 are ignored, so the previous index stays in place.
        if(lastConsumedMessageIndex == null || lastConsumedMessageIndex == 0L) return
        lastConsumptionIndex = lastConsumedMessageIndex
        // The index is stored in a companion field that all message holders share, and the full
        // refresh rebinds every visible row.
        BaseMessageViewHolder.seenMessageIndex = lastConsumptionIndex
        if(recyclerView != null) notifyDataSetChanged()
    }

    /**
     * After this, the adapter sends no notifications until it is attached again.
     */
    fun dispose(){ recyclerView = null }

    companion object {
        /**
         * These values are what getItemViewType returns and what onCreateViewHolder accepts.
         */
        const val TIMESTAMP_TYPE = 0
        const val TEXT_TYPE = 1
        const val NETWORK_LOAD_TYPE = 2
        const val EMPTY_LOAD_TYPE = 3
    }
}
