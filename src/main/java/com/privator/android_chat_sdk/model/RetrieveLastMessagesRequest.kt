package com.privator.android_chat_sdk.model

import com.privator.android_chat_sdk.OnLastUnreadMessageListener

/**
 * The listener can be set to null or swapped after the request exists.
 */
internal data class RetrieveLastMessagesRequest(val alias: String, var onLastUnreadMessage: OnLastUnreadMessageListener?)
