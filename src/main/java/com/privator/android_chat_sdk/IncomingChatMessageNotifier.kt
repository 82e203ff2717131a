/*
 * Passes each incoming chat message to every registered observer, wrapping each call in UI and
 * making it under the registry's read lock.
 */
package com.privator.android_chat_sdk

import com.privator.android_chat_sdk.commons.UI
import com.privator.android_chat_sdk.utils.ObserverRegistry
import kotlin.concurrent.read

/**
 * IncomingChatMessageNotifier notifies that a new chat message has arrived.
 */
class IncomingChatMessageNotifier : ObserverRegistry<OnIncomingChatMessageObserver>(), OnIncomingChatMessageObserver {
    override fun onIncomingChatMessage(incomingChatMessage: IncomingChatMessage) {
        observers.forEach { reference ->
            UI {
                lock.read {
                    // When get() returns null, that observer is skipped here but not removed from
                    // the registry.
                    reference.get()?.onIncomingChatMessage(incomingChatMessage)
                }
            }
        }
    }
}
