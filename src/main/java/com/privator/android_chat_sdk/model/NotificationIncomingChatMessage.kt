package com.privator.android_chat_sdk.model

/**
 * Field names stay in snake case because, with no SerializedName annotations, Gson uses them as
 * the payload keys; renaming one breaks parsing.
 */
internal class NotificationIncomingChatMessage(var id: String,
                                               var channel_id: String,
                                               var participants: List<String>,
                                               var index: String,
                                               var sender: String,
                                               var body: String,
                                               var type: NotificationIncomingChatMessageType = NotificationIncomingChatMessageType.TEXT,
                                               var creation_date: String,
                                               var attributes: String?)
