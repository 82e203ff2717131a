/*
 * Room entity for one chat message, kept under its channel's row and deleted with it. Messages are
 * built from a Twilio Message, optionally with the Twilio Channel so the local channel key can be
 * resolved through the ChatClient repository. Equality and the two derived timestamps let
 * server-confirmed and still-pending copies of a message be matched and ordered. Entries typed
 * with the adapters' timestamp or loader keys are not treated as real chat messages.
 */
package com.privator.android_chat_sdk.persistence.entities

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.ForeignKey
import android.arch.persistence.room.ForeignKey.CASCADE
import android.arch.persistence.room.Index
import android.arch.persistence.room.PrimaryKey
import com.privator.android_chat_sdk.ChatClient
import com.privator.android_chat_sdk.adapters.BEFORE_MESSAGES_LOADER_KEY
import com.privator.android_chat_sdk.adapters.EMPTY_LOADER_MESSAGE_KEY
import com.privator.android_chat_sdk.adapters.TIMESTAMP_MESSAGES_KEY
import com.privator.android_chat_sdk.utils.getStringOrDefault
import com.privator.android_chat_sdk.utils.TimestampFormatter
import com.twilio.chat.Channel
import com.twilio.chat.Message
import org.json.JSONObject
import java.io.Serializable

@Entity(tableName = "message", indices = [Index(value = ["channel_ref"], unique = false)],
    foreignKeys = [ForeignKey(entity = ChatDbChannel::class,
        parentColumns = ["chat_db_channel_id"],
        childColumns = ["channel_ref"],
        onDelete = CASCADE)])
class ChatMessage() : Serializable {
    @PrimaryKey(autoGenerate = true)
    var id: Long? = null

    @ColumnInfo(name = "message_server_id")
    var messageSid: String = ""

    @ColumnInfo(name = "type")
    var type: String = ""

    @ColumnInfo(name = "message_body")
    var messageBody: String = ""

    @ColumnInfo(name = "has_media")
    var hasMedia: Boolean = false

    @ColumnInfo(name = "timestamp")
    var timestamp: Long? = null

    /**
     * Stays -1 when no message index is known.
     */
    @ColumnInfo(name = "message_index")
    var messageIndex: Long = -1

    @ColumnInfo(name = "author")
    var author: String = ""

    @ColumnInfo(name = "attributes")
    var attributes: String = "{}"

    /**
     * Stays -1 when no ChatDbChannel key could be resolved.
     */
    @ColumnInfo(name = "channel_ref")
    var channelRef: Long = -1

    @ColumnInfo(name = "insertion_timestamp")
    var insertionTimestamp: Long? = null

    /**
     * Parses attributes again on every read, so a string that is not JSON throws JSONException
     * here.
     */
    val attributesAsJSONObject: JSONObject get() = JSONObject(attributes)

    constructor(twilioMessage: Message) : this() {
        messageSid = "${twilioMessage.sid}"
        type = "${twilioMessage.type}"
        // A null date, like any null value in these string templates, becomes the text "null"
        // before parsing.
        timestamp = TimestampFormatter.parseTimestamp("${twilioMessage.dateCreated}")
        messageIndex = twilioMessage.messageIndex
        author = "${twilioMessage.author}"
        // media messages have no body, fall back to the attached file name
        messageBody = "${twilioMessage.messageBody ?: twilioMessage.attributes?.getStringOrDefault("file_name", "")}"
        hasMedia = twilioMessage.hasMedia()
        attributes = twilioMessage.attributes?.toString() ?: "{}"
    }

    /**
     * A message of a service channel, kept under that channel's ChatDbChannel.
     */
    constructor(twilioMessage: Message, channel: Channel) : this(twilioMessage) {
        val repository = ChatClient.instance.channelRepository
        // Looks up the channel's room key, then the cached ChatDbChannel under that key. If the
        // repository, key, cached entry or its id is missing, channelRef is set to -1.
        channelRef = repository?.getRoomStructureKeyForChannel(channel)?.let { repository.chatDbChannels?.get(it)?.chatDbChannelId } ?: -1
    }

    // messages without a server id are compared by their (pending) insertion time
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        val otherChatMessage = other as? ChatMessage ?: return false
        // Server ids decide only when both are non-empty; a pending copy with sid "" is matched
        // against the other copy by timestampOrInsertionTimestamp instead.
        return if (otherChatMessage.messageSid != "" && this.messageSid != "")
            otherChatMessage.messageSid.equals(this.messageSid)
        else
            otherChatMessage.timestampOrInsertionTimestamp.equals(this.timestampOrInsertionTimestamp)
    }

    override fun hashCode(): Int {
        // Copies of one message share their server id, and equals looks no further.
        return messageSid.hashCode()
    }

    /**
     * The order is: the pending_insertion_<myAlias> attribute, then insertionTimestamp, then
     * timestamp, then -1. optLong returns 0 for a missing key, so 0 falls through. For example,
     * attributes {} with a null insertionTimestamp and a timestamp of 500 gives 500.
     */
    val timestampOrInsertionTimestamp: Long
        get() = with(JSONObject(this.attributes).optLong("pending_insertion_${ChatClient.instance.myAlias}")) {
                if (this == 0L) insertionTimestamp else this
            } ?: timestamp ?: -1L

    /**
     * This reverses the priority, so the server timestamp wins when present. For example, a
     * timestamp of 500 and a pending attribute of 700 give 500 here, but 700 from
     * timestampOrInsertionTimestamp.
     */
    val timestampForMessageListing: Long
        get() {
            val pendingInsertionOrInsertionTimestamp: Long? = with(JSONObject(this.attributes).optLong("pending_insertion_${ChatClient.instance.myAlias}")) {
                if (this == 0L) insertionTimestamp else this
            }
            return timestamp ?: pendingInsertionOrInsertionTimestamp ?: -1L
        }

    val isChatValidMessage: Boolean get() = type != TIMESTAMP_MESSAGES_KEY && type != EMPTY_LOADER_MESSAGE_KEY && type != BEFORE_MESSAGES_LOADER_KEY
}
