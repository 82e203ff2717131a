package com.privator.android_chat_sdk.networking

/**
 * Loading state of a network request.
 */
enum class ConnectionState {
    /**
     * Two separate running states, each backed by its own shared NetworkState.
     */
    RUNNING_LOAD_BEFORE,
    RUNNING_LOAD_AFTER,
    SUCCESS,
    FAILED
}
