/*
 * Room join-table entity linking users to chat channels many-to-many. Each row pairs a user alias
 * with a channel's generated id, and the composite primary key keeps each pair unique.
 */
package com.privator.android_chat_sdk.persistence.entities

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.ForeignKey
import android.arch.persistence.room.ForeignKey.CASCADE
import android.arch.persistence.room.Index

/**
 * Deleting a user or channel row also deletes its links, and each foreign-key column has its own
 * index for lookups from either side.
 */
@Entity(tableName = "channels_users_join",
    primaryKeys = ["user_alias", "chat_db_channel_id"],
    foreignKeys = [
        ForeignKey(entity = User::class,
            parentColumns = ["user_alias"],
            childColumns = ["user_alias"],
            onDelete = CASCADE),
        ForeignKey(entity = ChatDbChannel::class,
            parentColumns = ["chat_db_channel_id"],
            childColumns = ["chat_db_channel_id"],
            onDelete = CASCADE)],
    indices = [Index(value = ["user_alias"]), Index(value = ["chat_db_channel_id"])])
class ChannelUserJoin(@ColumnInfo(name = "user_alias") val userAlias: String,
                               @ColumnInfo(name = "chat_db_channel_id") val chatDbChannelId: Long)
