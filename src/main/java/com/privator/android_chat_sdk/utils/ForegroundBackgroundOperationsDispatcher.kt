package com.privator.android_chat_sdk.utils

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent

/**
 * A lifecycle observer that keeps track of whether the app is in foreground or in background.
 *
 */
class ForegroundBackgroundOperationsDispatcher : LifecycleObserver {

    companion object {

        /**
         * Shared by every instance and by the static accessors, so all observers update one flag.
         * It stays false until an ON_START is received.
         */
        private var foreground = false

        fun getForeground(): Boolean {
            return foreground
        }

        fun setForeground(value: Boolean) {
            foreground = value
        }
    }

    /**
     * Marks the app as being in foreground
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onEnterForeground() {
        // Writes the same companion flag that getForeground() reads.
        foreground = true
    }

    /**
     * Marks the app as being in background
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onEnterBackground() {
        foreground = false
    }
}
