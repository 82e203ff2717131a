package com.privator.android_chat_sdk.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Sent when the user dismisses a chat notification: its row goes.
 */
class DeletePendingIntent : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        ChatNotificationsDataBase.delete(context, intent.getStringExtra("_id"))
    }
}
