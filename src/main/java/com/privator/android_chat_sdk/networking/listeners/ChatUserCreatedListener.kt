package com.privator.android_chat_sdk.networking.listeners

/**
 * Callback used to handle user creation service.
 */
interface ChatUserCreatedListener {

    /**
     * Called to handle a successful chat user creation.
     *
     * @param userAlias the user alias for which the chat user is created
     */
    fun onChatUserCreated(userAlias: String)

    /**
     * Called to handle a failed chat user creation.
     * @param throwable the exception describing the failed operation
     */
    fun onChatUserCreatedError(throwable: Throwable)

}
