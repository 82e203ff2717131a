/*
 * Gson request body: each nullable field is written under the JSON key in its SerializedName, and
 * each receiver is written as an object holding one identity string.
 */
package com.privator.android_chat_sdk.networking.models.posts

import com.google.gson.annotations.SerializedName

class SendNotificationPayloadPost {

    @SerializedName("setAliasReceiver")
    var setAliasReceiver: List<AliasReceiver>? = null

    @SerializedName("aliasSender")
    var aliasSender: String? = null

    @SerializedName("data")
    var data: String? = null

    @SerializedName("sid")
    var sid: String? = null

    @SerializedName("message")
    var message: String? = null

    class AliasReceiver (var identity:String)

}
