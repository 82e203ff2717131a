/*
 * Lists notification namespaces; Gson maps the JSON values chat and call to CHAT and CALL.
 */
package com.privator.android_chat_sdk.networking.models.responses

import com.google.gson.annotations.SerializedName

enum class NotificationResponseType {
    @SerializedName("chat")
    CHAT,
    @SerializedName("call")
    CALL
}
