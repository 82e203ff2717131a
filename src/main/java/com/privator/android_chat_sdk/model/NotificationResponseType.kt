package com.privator.android_chat_sdk.model

import com.google.gson.annotations.SerializedName

/**
 * The annotated lowercase strings are the namespace values used in JSON.
 */
internal enum class NotificationResponseType {
    @SerializedName("chat") CHAT,
    @SerializedName("call") CALL
}
