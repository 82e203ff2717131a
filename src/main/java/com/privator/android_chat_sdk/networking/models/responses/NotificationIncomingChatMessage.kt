/*
 * Holds one incoming chat message from a notification, with its channel, participants, sender and
 * body; its type defaults to TEXT.
 */
package com.privator.android_chat_sdk.networking.models.responses

class NotificationIncomingChatMessage(
        var id: String,
        var channel_id: String,
        var participants: List<String>,
        var index: String,
        var sender: String,
        var body: String,
        var type: NotificationIncomingChatMessageType = NotificationIncomingChatMessageType.TEXT,
        var creation_date: String,
        var attributes: String?
)
