package com.privator.android_chat_sdk.notifications

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The chat notifications waiting to be shown, one row each in the `notification` table, read by
 * [NotificationPublisher]. The four action columns hold lists written as [ArraySerializer] reads them.
 */
class ChatNotificationsDataBase(context: Context) : SQLiteOpenHelper(context, "privator_chat_notifications.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE notification (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, content TEXT, custom_id TEXT, " +
                "actions TEXT, actions_text TEXT, actions_dismiss TEXT, actions_collapse TEXT, " +
                "led_color INTEGER, small_icon INTEGER, large_icon INTEGER, color INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS notification")
        onCreate(db)
    }

    companion object {
        /**
         * Removes the notification's row.
         */
        fun delete(context: Context, id: String?) {
            val db = ChatNotificationsDataBase(context).writableDatabase
            db.delete("notification", "_id = ?", arrayOf(id ?: ""))
            db.close()
        }
    }
}
