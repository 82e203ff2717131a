package com.privator.android_chat_sdk.notifications

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.privator.android_chat_sdk.NotificationClickedListener
import com.privator.android_chat_sdk.model.ContactModel

/**
 * Sent when the user taps a chat notification: the app's listener hears the chat and the contact,
 * and the notification and its row go.
 */
class NotificationClickedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra("_id")
        val roomStructureKey = intent.getStringExtra("room_structure_key")
        val contactModel = intent.getSerializableExtra("contact_model") as? ContactModel
        if (roomStructureKey != null && contactModel != null)
            notificationClickedListener?.onNewMessageNotificationClicked(roomStructureKey, contactModel)
        id?.toIntOrNull()?.let { (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(it) }
        ChatNotificationsDataBase.delete(context, id)
    }

    companion object {
        /**
         * The app's listener for taps on chat notifications.
         */
        @JvmStatic
        var notificationClickedListener: NotificationClickedListener? = null
    }
}
