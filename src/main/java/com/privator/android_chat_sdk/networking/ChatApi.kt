/*
 * Declares the Retrofit chat endpoints: fetching auth data for an alias and creating a chat user.
 * ChatApiClient builds the implementation against the configured base URL.
 */
package com.privator.android_chat_sdk.networking

import com.privator.android_chat_sdk.networking.models.posts.CreateNewChatUserPost
import com.privator.android_chat_sdk.networking.models.responses.ChatAuthResponse
import com.privator.android_chat_sdk.networking.models.responses.ChatUserCreatedResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface ChatApi {
    /**
     * The alias fills the path segment, which is resolved relative to the base URL.
     */
    @GET("chat/auth/{alias}")
    fun fetchChatAuth(@Path("alias") alias: String): Call<ChatAuthResponse>

    /**
     * The Gson converter serializes the post object into the JSON request body.
     */
    @POST("chat/user/create")
    fun createChatUser(@Body post: CreateNewChatUserPost): Call<ChatUserCreatedResponse>
}
