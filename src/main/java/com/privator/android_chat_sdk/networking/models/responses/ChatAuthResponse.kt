package com.privator.android_chat_sdk.networking.models.responses

import com.google.gson.annotations.SerializedName

/**
 * Class used to handle the api response with chat user auth token
 */
class ChatAuthResponse {

    /**
     * Null when the response has no "chat_auth" key.
     */
    @SerializedName("chat_auth")
    var chat_auth: ChatToken? = null

    class ChatToken {
        @SerializedName("token")
        var token: String? = null
    }
}
