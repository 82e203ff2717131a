package com.privator.android_chat_sdk.networking

/**
 * ChatApiClient casts the environment to this type and joins url and path into the Retrofit base
 * URL.
 */
data class EnvironmentImpl(val url: String, val path: String, val query: String) : Environment
