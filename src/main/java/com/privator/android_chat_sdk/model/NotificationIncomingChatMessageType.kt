package com.privator.android_chat_sdk.model

import com.google.gson.annotations.SerializedName

/**
 * Gson reads and writes these lowercase strings, not the constant names.
 */
internal enum class NotificationIncomingChatMessageType {
    @SerializedName("text") TEXT,
    @SerializedName("media") MEDIA
}
