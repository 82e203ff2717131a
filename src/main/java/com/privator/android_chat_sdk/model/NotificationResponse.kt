package com.privator.android_chat_sdk.model

/**
 * The payload type comes from T. Namespace defaults to CHAT when the constructor is given none.
 */
internal class NotificationResponse<T>(var event: String, var event_version: String? = null, var data: T? = null, var namespace: NotificationResponseType = NotificationResponseType.CHAT)
