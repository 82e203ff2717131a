package com.privator.android_chat_sdk

/**
 * Interface used to listen for last unread message in a chat.
 */
interface OnLastUnreadMessageListener {

    /**
     * callback invoked with the last unread chat message.
     *
     * @param lastMessage the last chat message
     */
    fun onLastUnreadMessage(lastMessage: IncomingChatMessage?)

}
