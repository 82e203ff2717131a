package com.privator.android_chat_sdk.notifications

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Sent when the user taps an action of a chat notification: the stored action goes on to the app as
 * a broadcast with the notification's _id and the action's index; the notification is dismissed and
 * the notification shade collapsed when the action says so.
 */
class ActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra("_id")
        intent.getStringExtra("action")?.let {
            context.sendBroadcast(Intent(it).setPackage(context.packageName)
                    .putExtra("_id", id)
                    .putExtra("index", intent.getIntExtra("index", -1)))
        }
        if (intent.getBooleanExtra("dismiss", false))
            id?.toIntOrNull()?.let { (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(it) }
        if (intent.getBooleanExtra("collapse", false)) {
            try {
                @Suppress("DEPRECATION")
                context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
            } catch (e: SecurityException) {
                // since Android 12 only the system may close the shade this way
            }
        }
    }
}
