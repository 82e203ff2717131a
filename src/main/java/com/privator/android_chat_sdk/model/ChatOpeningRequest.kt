/*
 * Pairs a chat alias with a listener that may be null and can be replaced later.
 */
package com.privator.android_chat_sdk.model

import com.privator.android_chat_sdk.OnChatReadyListener

data class ChatOpeningRequest(val alias: String, var onChatReadyListener: OnChatReadyListener?)
