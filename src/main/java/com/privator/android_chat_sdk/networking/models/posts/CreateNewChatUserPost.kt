package com.privator.android_chat_sdk.networking.models.posts

import com.google.gson.annotations.SerializedName

/**
 * Request body used to create a new chat user.
 */
class CreateNewChatUserPost(userAlias: String) {

    /**
     * Chat user alias
     */
    @SerializedName("userAlias")
    var userAlias: String? = userAlias
}
