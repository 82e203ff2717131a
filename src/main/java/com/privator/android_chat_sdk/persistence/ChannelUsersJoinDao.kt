package com.privator.android_chat_sdk.persistence

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query

import com.privator.android_chat_sdk.persistence.entities.ChannelUserJoin
import com.privator.android_chat_sdk.persistence.entities.User

/**
 * Both inserts use REPLACE, so re-adding an existing join or user overwrites the row instead of
 * failing. ChannelDao.insertChannel uses ABORT instead.
 */
@Dao
interface ChannelUsersJoinDao {
    /**
     * Returns a list of [ChannelUserJoin] with the matching [chatDbChannelId]
     */
    @Query("SELECT * FROM channels_users_join WHERE chat_db_channel_id = :chatDbChannelId")
    fun getJoinsByChannelId(chatDbChannelId: Long): List<ChannelUserJoin>

    /**
     * Returns a list of [ChannelUserJoin] with the matching [userAlias]
     */
    @Query("SELECT * FROM channels_users_join WHERE user_alias = :userAlias")
    fun getJoinsByUserAlias(userAlias: String): List<ChannelUserJoin>

    /**
     * Insert a [ChannelUserJoin] into the database replacing it if it exists
     * @param channelUserJoin The [ChannelUserJoin] to insert
     * @return The row id of the inserted channelUserJoin
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertChannelUserJoin(channelUserJoin: ChannelUserJoin): Long

    /**
     * Insert a [User] into the database replacing it if it exists
     * @param user The [User] to insert
     * @return The row id of the inserted user
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertUser(user: User): Long

}
