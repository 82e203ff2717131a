/*
 * Wraps a payload of type T with its event name, an optional version and a namespace that defaults
 * to CHAT.
 */
package com.privator.android_chat_sdk.networking.models.responses

class NotificationResponse<T>(
        var event: String,
        var event_version: String? = null,
        var data: T? = null,
        var namespace: NotificationResponseType = NotificationResponseType.CHAT
)
