package com.privator.android_chat_sdk.networking.session

import com.privator.android_chat_sdk.ChatAuthenticationException
import com.privator.android_chat_sdk.networking.ChatApi
import com.privator.android_chat_sdk.networking.ChatApiClient
import com.privator.android_chat_sdk.networking.listeners.ChatAuthTokenListener
import com.privator.android_chat_sdk.networking.listeners.ChatUserCreatedListener
import com.privator.android_chat_sdk.networking.models.posts.CreateNewChatUserPost
import com.privator.android_chat_sdk.networking.models.responses.ChatAuthResponse
import com.privator.android_chat_sdk.networking.models.responses.ChatUserCreatedResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * This singleton class is responsible for creating chat users and fetching their auth tokens
 */
internal object ChatSessionManager {

    /**
     * Chat api service
     */
    var apiService: ChatApi = ChatApiClient.instance.getOrCreateApi()

    /**
     * Current chat user creation callback
     */
    private var userListener: ChatUserCreatedListener? = null

    /**
     * Current chat user creation call
     */
    private var pendingUserCall: Call<ChatUserCreatedResponse>? = null

    /**
     * Current auth token retrieval callback
     */
    private var authListener: ChatAuthTokenListener? = null

    /**
     * Current auth token retrieval call
     */
    private var pendingAuthCall: Call<ChatAuthResponse>? = null


    /**
     * Creates a chat user with the input user alias
     * @param alias the user alias to be used in the chat client.
     * @param listener the callback to handle successful or failed operations
     */
    fun createChatUser(alias: String, listener: ChatUserCreatedListener) {
        // Only one user creation is tracked; a new request cancels the previous pending call
        // before replacing it, and a cancelled call reports nothing.
        pendingUserCall?.cancel()
        // Callbacks read this field when they fire rather than capturing the argument, so reset()
        // can silence a call already in flight.
        userListener = listener
        pendingUserCall = apiService.createChatUser(CreateNewChatUserPost(alias))
        pendingUserCall!!.enqueue(object : Callback<ChatUserCreatedResponse> {
            override fun onFailure(call: Call<ChatUserCreatedResponse>?, throwable: Throwable?) {
                // A null throwable is replaced so the listener always receives a non-null error.
                if (call?.isCanceled != true) userListener?.onChatUserCreatedError(throwable ?: Throwable())
            }

            override fun onResponse(call: Call<ChatUserCreatedResponse>?, response: Response<ChatUserCreatedResponse>?) {
                // A missing body, for example from a non-2xx response, or a missing alias both
                // count as failure.
                val userAlias = response?.body()?.userAlias
                if (userAlias == null) {
                    // Routed through onFailure so every failure path reaches
                    // onChatUserCreatedError.
                    onFailure(call, Throwable())
                    return
                }
                userListener?.onChatUserCreated(userAlias)
            }
        })
    }

    /**
     * Fetches the auth token for user alias
     * @param alias the user alias for which to get token
     * @param listener the callback to handle successful or failed operations
     */
    fun requestAuthToken(alias: String, listener: ChatAuthTokenListener) {
        // Only one token request is tracked; a new one cancels the previous pending call, and a
        // cancelled call reports nothing.
        pendingAuthCall?.cancel()
        authListener = listener
        pendingAuthCall = apiService.fetchChatAuth(alias)
        pendingAuthCall!!.enqueue(object : Callback<ChatAuthResponse> {
            override fun onFailure(call: Call<ChatAuthResponse>?, throwable: Throwable?) {
                if (call?.isCanceled != true) authListener?.onChatAuthTokenError(throwable ?: Throwable())
            }

            override fun onResponse(call: Call<ChatAuthResponse>?, response: Response<ChatAuthResponse>?) {

                // A missing body, chat_auth object or token each reports a
                // ChatAuthenticationException.
                response?.body()?.let {
                    it.chat_auth?.token?.let { token ->
                        authListener?.onChatAuthToken(token)
                        // Leaves onResponse; without it a null authListener makes this let yield
                        // null and fall into the failure branch.
                        return
                    } ?: onFailure(call, ChatAuthenticationException("Unable to get auth token"))
                } ?: onFailure(call, ChatAuthenticationException("Unable to get auth token"))
            }
        })
    }

    /**
     * Reset callbacks and current api calls.
     */
    fun reset() {
        // Listeners are cleared before cancelling, so callbacks triggered by the cancellation
        // reach no listener.
        authListener = null
        userListener = null
        pendingUserCall?.cancel()
        pendingAuthCall?.cancel()
    }
}
