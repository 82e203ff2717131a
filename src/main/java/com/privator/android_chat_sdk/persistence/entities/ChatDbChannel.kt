/*
 * Room and Gson model for a chat channel, stored in the channel table and Serializable so it can
 * be passed whole. The database assigns its local key on insert, while the server id stays null
 * until it is set separately.
 */
package com.privator.android_chat_sdk.persistence.entities

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Entity(tableName = "channel")
class ChatDbChannel(@SerializedName("local_id") @ColumnInfo(name = "local_id") var localId: String,
                             group: Boolean,
                             name: String) : Serializable {

    /**
     * Null until Room inserts the row and generates the key; join rows and messages reference this
     * value.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "chat_db_channel_id")
    var chatDbChannelId: Long? = null

    @SerializedName("server_id")
    @ColumnInfo(name = "server_id")
    var serverId: String? = null

    @SerializedName("group")
    @ColumnInfo(name = "group")
    var group: Boolean? = group

    @SerializedName("name")
    @ColumnInfo(name = "name")
    var name: String? = name

    @SerializedName("last_consumption_message_index")
    @ColumnInfo(name = "last_consumption_message_index")
    var lastConsumptionMessageIndex = 0L

    override fun toString(): String {
        return "ChatDbChannel(server_id='$serverId', local_id='$localId', group='$group', name='$name' last_consumption_message_index=$lastConsumptionMessageIndex )"
    }

}
