/*
 * Plays the contact as a second client. signIn creates the user over HTTP, pulls the token from
 * the auth reply with a regex, and sets client in a callback. openChat needs that client and sets
 * channel only after joining. Callers poll both fields, since they stay null until their callbacks
 * run.
 */
package com.privator.example

import android.content.Context
import com.twilio.chat.CallbackListener
import com.twilio.chat.Channel
import com.twilio.chat.ChatClient
import com.twilio.chat.Message
import java.net.HttpURLConnection
import java.net.URL

/**
 * The other user's phone: a second client of the chat service, signed in through the chat server.
 * Its calls answer on the main looper.
 */
class OtherPhone(private val serverUrl: String, private val appId: String, val alias: String) {

    var client: ChatClient? = null
    var channel: Channel? = null

    fun signIn(context: Context) {
        request("POST", "chat/user/create", "{\"userAlias\":\"$alias\"}")
        // Takes the first "token" string value in the reply; !! throws if none matches.
        val token = Regex("\"token\":\"([^\"]+)\"").find(request("GET", "chat/auth/$alias", null))!!.groupValues[1]
        ChatClient.create(context, token, object : CallbackListener<ChatClient>() {
            override fun onSuccess(result: ChatClient) {
                client = result
            }
        })
    }

    /** Joins the chat that the room structure key names. */
    fun openChat(roomStructureKey: String) {
        client!!.channels.getChannel(roomStructureKey, object : CallbackListener<Channel>() {
            override fun onSuccess(result: Channel) {
                result.join { channel = result }
            }
        })
    }

    fun send(text: String) = channel!!.messages.sendMessage(Message.options().withBody(text), null)

    private fun request(method: String, path: String, body: String?): String {
        val connection = URL("$serverUrl/rest/widget/$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("apiKey", appId)
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        // Reading the input stream performs the request; an error status throws here.
        return connection.inputStream.use { String(it.readBytes()) }
    }
}
