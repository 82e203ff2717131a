package com.privator.android_chat_sdk.networking.listeners

/**
 * Callback used to handle auth token service.
 */
interface ChatAuthTokenListener {

    /**
     * Called to handle a successful request to obtain an auth token.
     *
     * @param token The token to be used by the chat client
     */
    fun onChatAuthToken(token: String)

    /**
     * Called to handle a failed request to obtain an auth token.
     * @param throwable the exception describing the failed operation
     */
    fun onChatAuthTokenError(throwable: Throwable)
}
