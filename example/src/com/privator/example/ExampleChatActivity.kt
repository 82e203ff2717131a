/*
 * Builds a chat screen in code, sets the chat SDK up from the launch intent, and hands the message
 * list to a ChatController once the SDK reports that the chat is ready. onCreate lays out the
 * status line, the list and the input bar. It then initialises ChatCommunicationCenter, signs the
 * client in only while it is UNINITIALIZED, and calls openChat with this activity as the ready
 * listener. Until onChatReady runs, controller is null, so typing and sending do nothing. Every
 * SDK callback goes through tell, so heard keeps the ordered log while the screen shows only the
 * latest event.
 */
package com.privator.example

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.privator.android_chat_sdk.ChatClient
import com.privator.android_chat_sdk.ChatClientState
import com.privator.android_chat_sdk.ChatCommunicationCenter
import com.privator.android_chat_sdk.OnChatReadyListener
import com.privator.android_chat_sdk.activities.ChatInterface
import com.privator.android_chat_sdk.controllers.ChatController
import com.privator.android_chat_sdk.model.ContactModel
import com.privator.android_chat_sdk.networking.EnvironmentImpl
import com.privator.android_chat_sdk.persistence.PersistenceStrategyOnChatClosed
import com.privator.android_chat_sdk.persistence.entities.ChatMessage

/**
 * The host app's part of a chat, and no more: sets the SDK up with the chat server named in the
 * launch intent, signs [EXTRA_ALIAS] in, opens the chat with [EXTRA_CONTACT] and shows it with a
 * ChatController; the button sends, typing tells the other side.
 */
class ExampleChatActivity : AppCompatActivity(), OnChatReadyListener, ChatInterface {

    /**
     * Set in onCreate before any SDK call. ExampleHost reads these fields to drive the screen, and
     * touching them before onCreate throws.
     */
    lateinit var recyclerView: RecyclerView
    lateinit var input: EditText
    lateinit var send: Button
    lateinit var status: TextView
    /**
     * Null until onChatReady. The text listener and the send button reach it with ?., so before
     * then they send nothing, though the button still clears the field.
     */
    var controller: ChatController? = null

    /** What the chat screen has told this app, in order. */
    val heard = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the widgets created below pick up the AppCompat styling.
        setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar)
        super.onCreate(savedInstanceState)
        // Required: !! throws if the extra is missing. It is also the screen title, which
        // ExampleHost.rows prints for the contact's rows.
        val contact = intent.getStringExtra(EXTRA_CONTACT)!!
        title = contact
        recyclerView = RecyclerView(this)
        // reverseLayout is true, so adapter position 0 is drawn at the bottom and higher positions
        // stack upward, with the newest row just above the input bar.
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true)
        status = TextView(this)
        input = EditText(this)
        input.hint = "Message"
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Only non-empty text counts as typing, so clearing the field after a send does
                // not report typing.
                if (s.isNotEmpty()) controller?.isTyping()
            }
            override fun afterTextChanged(s: Editable) {}
        })
        send = Button(this)
        send.text = "Send"
        send.setOnClickListener {
            val text = input.text.toString()
            // Blank text is not sent, but the field is cleared either way.
            if (text.isNotBlank()) controller?.sendTextMessage(text)
            input.text.clear()
        }
        val bar = LinearLayout(this)
        bar.addView(input, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        bar.addView(send)
        val screen = LinearLayout(this)
        screen.orientation = LinearLayout.VERTICAL
        screen.addView(status)
        screen.addView(recyclerView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        screen.addView(bar)
        setContentView(screen)

        // The SDK must know the app id and the server before the client connects. The environment
        // joins the server URL with /rest/widget/, the same prefix OtherPhone uses.
        ChatCommunicationCenter.init(ChatCommunicationCenter.Builder(this, intent.getStringExtra(EXTRA_APP_ID)!!)
                .setEnvironment(EnvironmentImpl(intent.getStringExtra(EXTRA_SERVER_URL)!!, "/rest/widget/", "")))
        val client = ChatClient.getInstance()
        // Only an UNINITIALIZED client is signed in, so a later screen in the same process reuses
        // the running sign-in and its alias.
        if (client.state == ChatClientState.UNINITIALIZED) client.init(this, intent.getStringExtra(EXTRA_ALIAS)!!)
        // If the client is not ready yet, the request is kept and onChatReady comes later.
        client.openChat(contact, this)
    }

    override fun onChatReady(roomStructureKey: String, contactModel: ContactModel) {
        // The callback can arrive after the activity is gone; no controller is built then.
        if (isDestroyed) return
        // The extra must match a strategy name exactly, or valueOf throws. Without the extra,
        // SAVE_ALL_MESSAGES_TO_DB is used.
        val strategy = PersistenceStrategyOnChatClosed.valueOf(intent.getStringExtra(EXTRA_STRATEGY)
                ?: PersistenceStrategyOnChatClosed.SAVE_ALL_MESSAGES_TO_DB.name)
        controller = ChatController(this, roomStructureKey, this, recyclerView, strategy)
    }

    override fun onChatReadyError(t: Throwable) = tell("chat not available: ${t.message}")

    override fun onMessageAdded(message: ChatMessage) = tell("new message from ${message.author}")

    override fun onAfterMessagesAdded(messages: List<ChatMessage>) = tell("${messages.size} newer messages")

    /**
     * The end of typing tells an empty string, which blanks the status line and adds an empty
     * entry to heard.
     */
    override fun onTyping(started: Boolean) = tell(if (started) "${intent.getStringExtra(EXTRA_CONTACT)} is typing" else "")

    override fun onMessagesLoaded() = tell("messages loaded")

    override fun onFirstMessagesLoadingStarted() = tell("loading messages")

    override fun onConnected() = tell("online")

    override fun onDisconnected() = tell("offline")

    /**
     * Appends before showing, so heard keeps every event even after the status line is
     * overwritten. ExampleHost waits on this list.
     */
    private fun tell(event: String) {
        heard += event
        status.text = event
    }

    companion object {
        /**
         * Keys of the launch intent. ExampleHost.openScreen fills all five, and only the strategy
         * may be absent.
         */
        const val EXTRA_SERVER_URL = "chat_server_url"
        const val EXTRA_APP_ID = "app_id"
        const val EXTRA_ALIAS = "alias"
        const val EXTRA_CONTACT = "contact"
        const val EXTRA_STRATEGY = "persistence_strategy"
    }
}
