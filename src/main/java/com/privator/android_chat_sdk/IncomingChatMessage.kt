package com.privator.android_chat_sdk

/**
 * IncomingChatMessage contains all information about an incoming message.
 */
data class IncomingChatMessage(
val id: Long,
val channelId: String,
val channelName: String,
val participantsAlias: List<String>,
val receiver: String,
val author: String,
val messageBody: String)
