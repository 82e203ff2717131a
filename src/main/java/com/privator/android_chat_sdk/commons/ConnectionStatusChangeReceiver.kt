/*
 * Turns system connectivity broadcasts into the SDK's own connection-change broadcast and a call
 * to ChatClient.onConnected. Each system event is reduced to a connected flag. Repeated states are
 * dropped, and a connected state in the initial sticky broadcast is recorded but not reported.
 * Every other change sends an internal intent with the flag as an extra, logs it and notifies the
 * client, in that order.
 */
package com.privator.android_chat_sdk.commons

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import com.privator.android_chat_sdk.ChatClient
import com.privator.android_chat_sdk.ChatCommunicationCenter
import com.privator.android_chat_sdk.utils.ChatLogger

/**
 * Receiver implementation for broadcast messages related to the internet connection status changes.
 *
 */
class ConnectionStatusChangeReceiver : BroadcastReceiver() {

    companion object {
        @JvmStatic
        val LOG_TAG = "CHAT CLIENT Connection status changeg"
        @JvmStatic
        val HAS_INTERNET_CONNECTION_EXTRA = "has_internet_connection"
        @JvmStatic
        val INTERNET_CONNECTION_CHANGE_ACTION = "internet_connection_change"
    }

    /**
     * Last reported state of this receiver instance; null until the first connectivity event
     * arrives.
     */
    private var lastConnectionState: Boolean? = null

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetworkInfo
            val isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting

            // The first event always passes because the state is null. After that, true followed
            // by true is dropped, and true followed by false goes on.
            if (lastConnectionState != null && lastConnectionState == isConnected) return
            lastConnectionState = isConnected
            // The state is stored before this check, so a later connected event after a sticky
            // connected one counts as a duplicate. A sticky disconnected state is still reported.
            if(isInitialStickyBroadcast && isConnected) return

            val connectionIntent = Intent(INTERNET_CONNECTION_CHANGE_ACTION)
            connectionIntent.putExtra(HAS_INTERNET_CONNECTION_EXTRA, isConnected)
            context.sendBroadcast(connectionIntent)
            ChatCommunicationCenter.instance?.logger?.info(ChatLogger.CHAT, message = "$LOG_TAG | connected:  $isConnected")
            ChatClient.instance.onConnected(isConnected)
        }
    }
}
