/*
 * Six client states, reported to observers through ChatClientObserver.onStatusChange.
 */
package com.privator.android_chat_sdk

enum class ChatClientState {
    UNINITIALIZED, INITIALIZING, INITIALIZED, STOPPED, OFFLINE, ONLINE
}
