/*
 * Shows a day label row. Its text is formatted from the message's listing timestamp, and null
 * messages are ignored.
 */
package com.privator.android_chat_sdk.messageholders

import android.support.v7.widget.RecyclerView
import com.privator.android_chat_sdk.persistence.entities.ChatMessage
import com.privator.android_chat_sdk.utils.TimestampFormatter
import com.privator.sdk_design.chat.layout.PrivatorChatTimestampMessageLayout

class TimestampMessageViewHolder(private val layout: PrivatorChatTimestampMessageLayout) : RecyclerView.ViewHolder(layout) {

    fun bindMessage(message: ChatMessage?) {
        message ?: return
        // Only the day label is set here; no status or side alignment is applied.
        layout.text = TimestampFormatter.formatDayLabel(layout.context, message.timestampForMessageListing)
    }

    fun getLayout() = layout
}
