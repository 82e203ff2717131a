/*
 * Binds chat messages into recyclable rows. The subclass hook fills the content first. Then the
 * base sets the timestamp and a delivery status, shown only for the user's own messages, and pins
 * the content container to the end side for own messages or the start side for others.
 */
package com.privator.android_chat_sdk.messageholders

import android.support.constraint.ConstraintSet
import android.support.v7.widget.RecyclerView
import com.privator.android_chat_sdk.ChatClient
import com.privator.android_chat_sdk.persistence.entities.ChatMessage
import com.privator.android_chat_sdk.utils.TimestampFormatter
import com.privator.sdk_design.chat.layout.PrivatorBaseChatMessageLayout
import com.privator.sdk_design.extensions.dp2px

open class BaseMessageViewHolder(private val layout: PrivatorBaseChatMessageLayout) : RecyclerView.ViewHolder(layout) {

    companion object {
        /**
         * Own messages with an index up to this one are shown as seen.
         */
        @JvmStatic
        var seenMessageIndex : Long? = null
    }

    fun getLayout() = layout

    fun bindMessage(message: ChatMessage?) {
        if (message == null) return
        onBindMessage(message)
        // Own messages are anchored to the end side, and all others to the start side.
        val side = if (message.author == ChatClient.getInstance().myAlias) ConstraintSet.END else ConstraintSet.START
        // Uses the local insertion time when present, and otherwise the server timestamp; if both
        // are null, the !! throws.
        layout.timestampTextView?.text = TimestampFormatter.formatTime(message.insertionTimestamp ?: message.timestamp!!, message.insertionTimestamp == null)

        if (message.author == ChatClient.getInstance().myAlias) {
            // Pending takes priority over seen. With seenMessageIndex 10, a sent message with
            // index 7 shows as seen, and one with index 12 shows as sent.
            when {
                message.insertionTimestamp != null && message.timestamp == null -> layout.statusView?.setAsPending()
                seenMessageIndex != null && message.messageIndex <= seenMessageIndex!! -> layout.statusView?.setAsSeen()
                message.timestamp != null -> layout.statusView?.setAsSent()
            }
            layout.showStatus(true)
        } else {
            layout.showStatus(false)
        }

        val padding16 = layout.context.dp2px(16f)

        // Both horizontal anchors are cleared first because holders are recycled; a left-over
        // opposite constraint would otherwise stay in place.
        val set = ConstraintSet()
        set.clone(layout)
        set.clear(layout.dataViewContainer!!.id, ConstraintSet.START)
        set.clear(layout.dataViewContainer!!.id, ConstraintSet.END)
        set.connect(layout.dataViewContainer!!.id, side, layout.id, side, padding16)
        set.applyTo(layout)
    }

    /**
     * Called before the timestamp, status and anchoring are applied.
     */
    open fun onBindMessage(message: ChatMessage?) {
    }
}
