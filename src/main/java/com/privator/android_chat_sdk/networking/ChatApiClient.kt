/*
 * Builds a single Retrofit ChatApi for the SDK and keeps it for later use. getOrCreateApi returns
 * the stored api or calls createApi. createApi makes an OkHttp client with 60-second timeouts and
 * an apiKey header interceptor. It then reads the environment and Gson from
 * ChatCommunicationCenter.instance. That instance must have an environment before the first call,
 * or createApi throws.
 */
package com.privator.android_chat_sdk.networking

import com.privator.android_chat_sdk.ChatCommunicationCenter
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

internal class ChatApiClient private constructor() {

    private var httpClient: OkHttpClient? = null
    var api: ChatApi? = null

    /**
     * The holder creates the single ChatApiClient the first time it is accessed.
     */
    private object SingletonHolder {
        val instance: ChatApiClient = ChatApiClient()
    }

    private fun createApi(): ChatApi {

        httpClient = OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .addInterceptor { chain ->
                    // adds the app id as "apiKey" header to every request; without an app id the
                    // request is sent without it
                    val key = ChatCommunicationCenter.instance?.app_id
                    if (key != null) chain.proceed(chain.request().newBuilder().addHeader("apiKey", key).build()) else chain.proceed(chain.request())
                }
                .build()

        // With no environment, this throws a plain Throwable rather than an Exception, and api
        // stays null, so the next call tries again.
        return if (ChatCommunicationCenter.instance?.environment == null) throw Throwable("Before connecting to Chatterly servers you must initialize ChatCommunicationCenter class with a valid environment.")
        else {
            // Any Environment that is not an EnvironmentImpl fails this cast with a
            // ClassCastException. The base URL is url followed by path, and Retrofit requires it
            // to end with a slash.
            val env = ChatCommunicationCenter.instance!!.environment as EnvironmentImpl
            api = Retrofit.Builder()
                    .baseUrl(env.url + env.path)
                    .client(httpClient!!)
                    .addConverterFactory(GsonConverterFactory.create(ChatCommunicationCenter.instance!!.gson))
                    .build().create(ChatApi::class.java)
            return api!!
        }
    }

    fun getOrCreateApi(): ChatApi {
        return api ?: createApi()
    }

    companion object {

        var instance: ChatApiClient = SingletonHolder.instance
    }
}
