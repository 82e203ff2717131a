/*
 * Callbacks for paging results and single-message changes, used by MessageDataSource toward
 * MessagePager and by MessagePager toward its own listener.
 */
package com.privator.android_chat_sdk.paging

import com.privator.android_chat_sdk.persistence.entities.ChatMessage

interface PagingListener {

    fun onInitialLoading(list: MutableList<ChatMessage>, isAfterRefresh: Boolean)

    fun onPreviousLoading(list: MutableList<ChatMessage>)

    fun onAfterLoading(list: MutableList<ChatMessage>)

    fun onMessageAdded(chatMessage: ChatMessage)

    fun onMessageUpdated(chatMessage: ChatMessage, index: Int)

}
