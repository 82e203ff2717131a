package com.privator.android_chat_sdk.networking.models.responses

import com.google.gson.annotations.SerializedName

/**
 * Class used to handle the api response with user alias of the created chat user
 */
class ChatUserCreatedResponse {

    /**
     * Null when absent; ChatSessionManager treats that as a failed creation.
     */
    @SerializedName("userAlias")
    var userAlias: String? = null
}
