/*
 * Defines the Room database for channels, messages, channel-user joins and users at schema version
 * 2, and hands out one process-wide instance through getDatabase. The instance is built on the
 * first call. Since no migrations are added, a version change drops and recreates the tables,
 * losing stored messages.
 */
package com.privator.android_chat_sdk.persistence

import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.content.Context

import com.privator.android_chat_sdk.persistence.entities.ChannelUserJoin
import com.privator.android_chat_sdk.persistence.entities.ChatDbChannel
import com.privator.android_chat_sdk.persistence.entities.ChatMessage
import com.privator.android_chat_sdk.persistence.entities.User

/**
 * Privator Chat database
 */
@Database(entities = [ChatDbChannel::class, ChatMessage::class, ChannelUserJoin::class, User::class], version = 2, exportSchema = false)
abstract class PrivatorChatDatabase : RoomDatabase() {

    abstract fun getChannelDao(): ChannelDao

    abstract fun getMessageDao(): MessageDao

    abstract fun getChannelUsersJoinDao(): ChannelUsersJoinDao

    companion object {

        /**
         * Volatile so that a thread reading a non-null value also sees the fully built database.
         */
        @Volatile
        private var instance: PrivatorChatDatabase? = null

        /**
         * Returns an instance of the Privator Chat database
         */
        fun getDatabase(context: Context): PrivatorChatDatabase? {
            if (instance == null) {
                synchronized(PrivatorChatDatabase::class) {
                    // Checked again inside the lock because another thread may have built the
                    // database while this one waited. The application context is used so that no
                    // activity is held.
                    if (instance == null) instance = Room.databaseBuilder(context.applicationContext,
                            PrivatorChatDatabase::class.java, "privator_chat_db.db")
                            .fallbackToDestructiveMigration()
                            .build()
                }
            }

            return instance!!
        }
    }
}
