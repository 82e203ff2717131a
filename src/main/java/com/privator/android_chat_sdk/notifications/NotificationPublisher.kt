/*
 * Broadcast receiver that turns a stored notification row into a posted system notification.
 * onReceive reads the row for the intent's _id extra, drops it when no row matches or shouldShow
 * rejects its room, then builds a notification whose actions, deletion and click are broadcasts to
 * ActionReceiver, DeletePendingIntent and NotificationClickedReceiver. The parsed _id is the
 * notification id and the base of every PendingIntent request code.
 */
package com.privator.android_chat_sdk.notifications

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.PowerManager
import android.support.v4.app.NotificationCompat

import com.privator.android_chat_sdk.ChatClient
import com.privator.android_chat_sdk.model.ContactModel
import com.privator.android_chat_sdk.utils.ForegroundBackgroundOperationsDispatcher

class NotificationPublisher : BroadcastReceiver() {

    /**
     * The same id is used to create the channel on Android O and later and to build the
     * notification, so the notification is posted on that channel.
     */
    val channelId = "com.privator.android_sdk.notification_channel_chat"

    private lateinit var wakeLock: PowerManager.WakeLock

    /**
     * The lock is taken with a 100 ms timeout, which releases it, so no release call follows;
     * ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is taken.
     */
    private fun acquireWakeLock(context: Context) {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "com.privator.android_sdk:notification")
        wakeLock.acquire(100)
    }

    @SuppressLint("WrongConstant")
    override fun onReceive(context: Context, intent: Intent) {
        acquireWakeLock(context)
        val _id = intent.getStringExtra("_id")
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O; creating it again on each broadcast leaves an
        // existing channel's importance as it was.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(channelId, "Chat", importance)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            channel.setShowBadge(true)
            channel.enableVibration(true)
            channel.enableLights(true)
            channel.setBypassDnd(true)
            notificationManager.createNotificationChannel(channel)
        }
        val database = ChatNotificationsDataBase(context)
        val db = database.writableDatabase
        // A missing _id extra is bound as an empty string, since a null selection argument is
        // rejected; moveToFirst then positions on the expected row.
        val c = db.rawQuery("SELECT * FROM notification WHERE _id = ?", arrayOf(_id ?: ""))
        c.moveToFirst()
        if (c.count == 0) {
            c.close()
            db.close()
            return
        }
        //extract data
        val title = c.getString(c.getColumnIndex("title"))
        val content = c.getString(c.getColumnIndex("content"))
        val roomStructureKey = c.getString(c.getColumnIndex("custom_id"))
        val actions = c.getString(c.getColumnIndex("actions"))
        val actions_text = c.getString(c.getColumnIndex("actions_text"))
        val actions_dismiss = c.getString(c.getColumnIndex("actions_dismiss"))
        val actions_collapse = c.getString(c.getColumnIndex("actions_collapse"))
        val led_color: Int = c.getInt(c.getColumnIndex("led_color"))
        val small_icon: Int = c.getInt(c.getColumnIndex("small_icon"))
        val large_icon: Int = c.getInt(c.getColumnIndex("large_icon"))
        val color: Int = c.getInt(c.getColumnIndex("color"))

        // The four arrays are parallel: entry i of each describes action i, and the loop below
        // indexes all of them by the position in actions_list.
        val actions_list: Array<String> = ArraySerializer.convertStringToArray(actions)
        val actions_texts_list: Array<String> = ArraySerializer.convertStringToArray(actions_text)
        val actions_dismiss_list: Array<String> = ArraySerializer.convertStringToArray(actions_dismiss)
        val actions_collapse_list: Array<String> = ArraySerializer.convertStringToArray(actions_collapse)

        //skip notification show if chat room is visible
        if (!shouldShow(roomStructureKey)) {
            c.close()
            db.close()
            return
        }

        val builder = NotificationCompat.Builder(context, channelId)
        // A value of -1 skips that icon; any other value is used as a drawable resource id.
        if (small_icon != -1) builder.setSmallIcon(small_icon)
        if (large_icon != -1) builder.setLargeIcon(BitmapFactory.decodeResource(context.resources, large_icon))

        builder.setContentTitle(title)
        // The full-screen intent opens the app's launch activity; none is set when the app has none.
        builder.setContentText(content)
                .setFullScreenIntent(context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { PendingIntent.getActivity(context, 104, it, PendingIntent.FLAG_IMMUTABLE) }, true)
                .setContentInfo("")

        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE)
        builder.color = color

        for (i in actions_list.indices) {
            // The try covers one action at a time: if a list is shorter than actions_list or _id
            // is not a number, that action is skipped and the rest are still added.
            try {
                val actionIntent = Intent(context, ActionReceiver::class.java)
                actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                actionIntent.action = ActionReceiver::class.java.name
                actionIntent.putExtra("_id", _id)
                actionIntent.putExtra("index", i)
                actionIntent.putExtra("action", actions_list[i])
                // parseBoolean yields true only for "true" in any letter case, so a missing or
                // other entry means false.
                actionIntent.putExtra("collapse", java.lang.Boolean.parseBoolean(actions_collapse_list[i]))
                actionIntent.putExtra("dismiss", java.lang.Boolean.parseBoolean(actions_dismiss_list[i]))
                actionIntent.data = Uri.parse("action:$_id/$i")

                // With FLAG_UPDATE_CURRENT, an equal request code and intent would overwrite the
                // extras of an earlier action. _id 5 gives 15, 16 and 17. From the fourth action
                // on, codes overlap the next _id: 5*3+3 = 18 = 6*3+0; the data, which names the
                // _id and the index, keeps those intents unequal.
                val actionPendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(_id) * 3 + i,
                        actionIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                // Icon 0 adds the action without an icon; its label comes from the text list at
                // the same index.
                builder.addAction(0, actions_texts_list[i], actionPendingIntent)

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        builder.setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)

        //Intent to handle the event of deletion of the notification
        val deleteIntent = Intent(context, DeletePendingIntent::class.java)
        deleteIntent.action = DeletePendingIntent::class.java.name
        deleteIntent.putExtra("_id", _id)

        // Delete and click share request code _id, as does the notification id; they stay distinct
        // PendingIntents because their component and action differ. For _id 5: delete 5, click 5,
        // actions from 15.
        val contentDeleteIntent = PendingIntent.getBroadcast(context, Integer.parseInt(_id), deleteIntent,
                PendingIntent.FLAG_UPDATE_CURRENT)
        builder.setDeleteIntent(contentDeleteIntent)

        //Intent to handle the event of click on notification
        val clickIntent = Intent(context, NotificationClickedReceiver::class.java)
        clickIntent.action = NotificationClickedReceiver::class.java.name
        clickIntent.putExtra("_id", _id)
        clickIntent.putExtra("room_structure_key", roomStructureKey)
        clickIntent.putExtra("contact_model", ContactModel(title, "", "", "", ""))

        val contentClickIntent = PendingIntent.getBroadcast(context, Integer.parseInt(_id), clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT)
        builder.setContentIntent(contentClickIntent)


        // Every column was copied into locals above, so the cursor and database can be closed
        // before the notification is built.
        c.close()
        db.close()


        builder.priority = Notification.PRIORITY_MAX
        builder.setLights(led_color, 300, 1000)
        val notification = builder.build()

        // Posting again with the same _id replaces the earlier notification instead of adding one.
        notificationManager.notify(Integer.parseInt(_id), notification)

    }

    companion object {

        /**
         * True only when the row has a room key and that room is not on screen: key "a" with the
         * app in foreground and current room "a" gives false; in background it gives true.
         */
        fun shouldShow(roomStructureKey: String?) = roomStructureKey != null && !(ForegroundBackgroundOperationsDispatcher.getForeground() && ChatClient.instance.currentChatRoomStructureKey == roomStructureKey)

    }

}
