/*
 * Lists incoming chat message kinds; Gson maps the JSON values text and media to them.
 */
package com.privator.android_chat_sdk.networking.models.responses

import com.google.gson.annotations.SerializedName

enum class NotificationIncomingChatMessageType {
    @SerializedName("text")
    TEXT,
    @SerializedName("media")
    MEDIA
}
