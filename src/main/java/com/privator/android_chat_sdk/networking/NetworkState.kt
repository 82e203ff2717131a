/*
 * Pairs a ConnectionState with an optional message. The private constructor means instances come
 * only from the companion factories. Success and both running states return shared instances,
 * while failed builds a new one carrying its message.
 */
package com.privator.android_chat_sdk.networking

data class NetworkState private constructor(val status: ConnectionState, val msg: String? = null) {

    companion object {

        private val SUCCESS = NetworkState(ConnectionState.SUCCESS)
        private val LOAD_BEFORE = NetworkState(ConnectionState.RUNNING_LOAD_BEFORE)
        private val LOAD_AFTER = NetworkState(ConnectionState.RUNNING_LOAD_AFTER)

        fun success(): NetworkState {
            return SUCCESS
        }

        fun runningLoadAfter(): NetworkState {
            return LOAD_AFTER
        }

        fun runningLoadBefore(): NetworkState {
            return LOAD_BEFORE
        }


        /**
         * msg may be null. Because this is a data class, two failures with the same message
         * compare equal.
         */
        fun failed(msg: String?): NetworkState {
            return NetworkState(ConnectionState.FAILED, msg)
        }

    }
}
