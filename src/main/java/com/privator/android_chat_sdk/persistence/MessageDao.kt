package com.privator.android_chat_sdk.persistence

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update

import com.privator.android_chat_sdk.persistence.entities.ChatMessage

/**
 * Message Dao
 */
@Dao
interface MessageDao {

    /**
     * Return a list of messages preceding a message having [messageIndex]
     * @param channelRef The [ChatDbChannel] local id that contains the message
     * @param messageIndex The index of the message before which we want the messages
     * @param limit The maximum number of messages
     * @return The first [limit] number of messages before the message at index [messageIndex]
     */
    @Query("SELECT * FROM message WHERE channel_ref = :channelRef AND message_index > -1 AND message_index < :messageIndex ORDER BY message_index DESC LIMIT :limit")
    fun getMessagesBefore(channelRef: Long, messageIndex: Long, limit: Int): MutableList<ChatMessage>

    /**
     * Return a list of messages following a message having [messageIndex]
     * @param channelRef The [ChatDbChannel] local id that contains the message
     * @param messageIndex The index of the message after which we want the messages
     * @param limit The maximum number of messages
     * @return The first [limit] messages after the message at index [messageIndex], in descending index order
     */
    @Query("SELECT * FROM (SELECT * FROM message WHERE channel_ref = :channelRef AND message_index > -1 AND message_index > :messageIndex ORDER BY message_index ASC LIMIT :limit) ORDER BY message_index DESC")
    fun getMessagesAfter(channelRef: Long, messageIndex: Long, limit: Int): MutableList<ChatMessage>

    /**
     * Return a [ChatMessage] having same [tstamp] as the passed one
     * @param tstamp The message optimistic timestamp
     * @param channelRef The [ChatDbChannel] local id that contains the message
     * @return The message optimistically inserted at this timestamp in the local database, or null
     */
    @Query("SELECT * FROM message WHERE channel_ref = :channelRef AND insertion_timestamp = :tstamp LIMIT 1")
    fun getMessageByTimestamp(tstamp: Long, channelRef: Long): ChatMessage?

    /**
     * Return a [ChatMessage] having same [messageIndex] as the passed one
     * @param messageIndex The index of the message
     * @param channelRef The [ChatDbChannel] local id that contains the message
     * @return The message at the passed index, or null
     */
    @Query("SELECT * FROM message WHERE channel_ref = :channelRef AND message_index = :messageIndex LIMIT 1")
    fun getMessageByIndex(messageIndex: Long, channelRef: Long): ChatMessage?

    /**
     * Retrieves the persisted pending messages, those without index and timestamp.
     * @param channelRef The [ChatDbChannel] local id that contains the messages
     * @param author The author of pending messages
     * @return The array of pending messages
     */
    @Query("SELECT * FROM message WHERE channel_ref = :channelRef AND message_index == -1 AND timestamp IS NULL AND author == :author ORDER BY insertion_timestamp DESC")
    fun getPendingMessages(channelRef: Long, author: String): Array<ChatMessage>


    /**
     * Insert a [ChatMessage] into the database replacing it if it exists
     * @param message The [ChatMessage] to insert
     * @return The row id of the inserted message
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertMessage(message: ChatMessage): Long

    /**
     * Update the passed [message] entity
     * @param message The [ChatMessage] to update
     */
    @Update
    fun updateMessage(message: ChatMessage)

    /**
     * Delete the passed [message] entity
     * @param message The [ChatMessage] to remove
     */
    @Delete
    fun deleteMessage(message: ChatMessage)

    /**
     * Delete all the messages under a specific [ChatDbChannel]
     * @param channelRef The [ChatDbChannel] local id that contains the messages
     */
    @Query("DELETE FROM message WHERE channel_ref = :channelRef")
    fun deleteMessagesByChannelRef(channelRef: Long)

    /**
     * Delete message from a specific [ChatDbChannel] having an index more than [index]
     * @param channelRef The [ChatDbChannel] local id that contains the message
     * @param index The starting index for deletion
     */
    @Query("DELETE FROM message WHERE channel_ref = :channelRef AND message_index > :index")
    fun deleteMessagesAfterIndex(channelRef: Long, index: Long)

    /**
     * Get the index of the next message that will be inserted in the database
     */
    @Query("SELECT MAX(message_index) + 1 FROM message")
    fun getNextMessageIndex(): Long
}
