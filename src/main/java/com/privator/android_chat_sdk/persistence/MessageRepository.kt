package com.privator.android_chat_sdk.persistence

import com.privator.android_chat_sdk.ChatClient
import com.privator.android_chat_sdk.ChatCommunicationCenter
import com.privator.android_chat_sdk.commons.IO
import com.privator.android_chat_sdk.persistence.entities.ChatMessage
import com.privator.android_chat_sdk.utils.ChatLogger

import org.json.JSONObject

/**
 * This class is used to access messages from the view model layer with an asynchronous api.
 */
class MessageRepository(private val dao: MessageDao) {

    val tag = "PRIVATOR MESSAGE REPOSITORY"

    /**
     * Upsert a [ChatMessage].
     * This method insert the [message] in the db if it does not exists in the db, otherwise update it.
     * @param message the message
     * @param callback code to execute after message storing
     */
    private fun upsertMessage(message: ChatMessage, callback: (() -> Unit)?) {
        val attributes = JSONObject(message.attributes)
        val alias = ChatClient.getInstance().myAlias ?: ""

        // The pending marker is stored per alias. optLong returns 0 when the key is absent, so a
        // message without it is looked up at insertion timestamp 0.
        val tstamp = attributes.optLong("pending_insertion_" + alias)
        // Finds the optimistic local copy saved earlier in this channel with the same insertion
        // timestamp.
        val alreadyPersistedMessage = dao.getMessageByTimestamp(tstamp, message.channelRef)
        // if the message is already persisted, replace it with the twilio message
        if (alreadyPersistedMessage != null) {
            // a correct update of a message must have a previous index set to -1
            if (alreadyPersistedMessage.messageIndex != -1L) {
                ChatCommunicationCenter.instance?.logger?.warn(ChatLogger.CHAT, message = "$tag | trying to update message incorrectly")
                return
            }
            alreadyPersistedMessage.messageSid = message.messageSid
            alreadyPersistedMessage.timestamp = message.timestamp
            alreadyPersistedMessage.messageIndex = message.messageIndex
            // The row id is copied to the incoming message so it refers to the updated row.
            val localId = alreadyPersistedMessage.id!!
            dao.updateMessage(alreadyPersistedMessage)
            message.id = localId
            callback?.invoke()
            ChatCommunicationCenter.instance?.logger?.debug(ChatLogger.CHAT, message = "$tag | updated message with index ${message.messageIndex} into the database")
        } else {
            // if the message is not already present we insert it into the database,
            // unless a message with the same index is already stored
            val localId: Long
            try {
                // Index -1 marks a pending message. These are always inserted, since there is no
                // index to collide on.
                if (message.messageIndex == -1L) {
                    localId = dao.insertMessage(message)
                } else {
                    val messageAtIndex = dao.getMessageByIndex(message.messageIndex, message.channelRef)
                    if (messageAtIndex == null) {
                        localId = dao.insertMessage(message)
                    } else {
                        // A message is already stored at this index, so nothing is written. An id
                        // of -1 reports that, and the callback still runs.
                        localId = -1
                    }
                }
                message.id = localId
                callback?.invoke()
                ChatCommunicationCenter.instance?.logger?.debug(ChatLogger.CHAT, message = "$tag | inserted message with index ${message.messageIndex} into the database")
            } catch (e: Throwable) {
                ChatCommunicationCenter.instance?.logger?.error(ChatLogger.CHAT, message = "$tag | insert message into the database failed with index= ${message.messageIndex}, attributes= ${message.attributes}, channelRef =${message.channelRef} ")
            }

        }
    }

    /**
     * Upserts a [ChatMessage] in an asynchronous manner, in the IO thread without transactions
     * @param message
     * @param callback code to execute after message storing
     * @see upsertMessage
     */
    fun saveMessage(message: ChatMessage, callback: (() -> Unit)?) = IO {
        upsertMessage(message, callback)
    }

    /**
     * Upsert a list of [ChatMessage] inside a database transaction
     * @param messages
     * @param runnable code to execute at the end of the bulk operation
     * @see upsertMessage
     */
    fun saveMessages(messages: List<ChatMessage>, runnable: Runnable) {
        // An empty list stores nothing and runs the runnable at once.
        if (messages.isEmpty()) { runnable.run(); return }
        val db = PrivatorChatDatabase.getDatabase(ChatClient.instance.applicationContext.get()!!)
        // Runs on the calling thread, not IO. All upserts commit together, and the runnable runs
        // once inside the transaction. If the database is null, nothing runs.
        db?.runInTransaction(Runnable {
            messages.forEach { upsertMessage(it, null) }
            ChatCommunicationCenter.instance?.logger?.debug(ChatLogger.CHAT, message = "$tag | inserted ${messages.size} messages into the database")
            runnable.run()
        })
    }

    /**
     * Gets the messages of [author] in the channel that were stored but never reached the server,
     * newest first, on the calling thread
     * @param channelRef the id of the channel
     * @param author the author of the messages
     */
    fun getPendingMessages(channelRef: Long, author: String): Array<ChatMessage> = dao.getPendingMessages(channelRef, author)

    /**
     * Delete the channel's messages by [channelRef] in an asynchronous manner, in the IO thread without transactions
     * @param channelRef the id of the channel which contains the messages to delete
     */
    fun deleteMessagesByChannelRef(channelRef: Long) = IO {
        dao.deleteMessagesByChannelRef(channelRef)
    }

    /**
     * Gets the last message in an asynchronous manner, in the IO thread without transactions
     * @param channelRef the id of the channel
     * @param callback returns the last message or null
     */
    fun getLastMessage(channelRef: Long, callback: (ChatMessage?) -> Unit) = IO {
        // Long.MAX_VALUE as the upper bound, with descending order and limit 1, yields the
        // highest-index message. Pending rows at -1 are excluded by the query.
        val list = dao.getMessagesBefore(channelRef, Long.MAX_VALUE, 1)
        val lastMessage: ChatMessage? = if (list.size > 0) list[0] else null
        callback(lastMessage)
    }
}
