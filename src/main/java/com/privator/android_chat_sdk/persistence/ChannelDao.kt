package com.privator.android_chat_sdk.persistence

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update

import com.privator.android_chat_sdk.persistence.entities.ChatDbChannel

/**
 * Channel Dao
 */
@Dao
interface ChannelDao {

    /**
     * Retrieve all the persisting chat db channels
     * @return the list of [ChatDbChannel]
     */
    @Query("SELECT * FROM channel")
    fun getAllChannels(): List<ChatDbChannel>

    /**
     * Retrieve a chat db channel by local id
     * @param localId The [ChatDbChannel] local id
     * @return The [ChatDbChannel] associated to the local id, otherwise null
     */
    @Query("SELECT * FROM channel WHERE local_id = :localId")
    fun getChannelByLocalId(localId: String): ChatDbChannel?

    /**
     * Insert a [ChatDbChannel] into the database, aborting if it already exists
     * @param channel The [ChatDbChannel] to insert
     * @return The row id of the inserted channel
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insertChannel(channel: ChatDbChannel): Long

    /**
     * Update the passed [channel] entity
     * @param channel The [ChatDbChannel] to update
     */
    @Update
    fun updateChannel(channel: ChatDbChannel)

    /**
     * Delete the passed [channel] entity
     * @param channel The [ChatDbChannel] to remove
     */
    @Delete
    fun deleteChannel(channel: ChatDbChannel)
}
