/*
 * Drives the example chat end to end under Robolectric. It opens ExampleChatActivity for one user
 * and sends the given texts through its widgets. It then acts as the contact from a second client
 * and waits for that reply to reach the screen. Arguments arrive as a newline-joined system
 * property, and the server details as environment variables. Every asynchronous step is awaited
 * with pumpUntil, which runs the main looper until a condition holds or the timeout passes. rows
 * turns the list's laid-out children into printable lines.
 */
package com.privator.example

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import com.privator.android_chat_sdk.ChatClient
import com.privator.android_chat_sdk.persistence.PersistenceStrategyOnChatClosed
import com.privator.sdk_design.chat.layout.PrivatorChatLoaderLayout
import com.privator.sdk_design.chat.layout.PrivatorChatTextMessageLayout
import com.privator.sdk_design.chat.layout.PrivatorChatTimestampMessageLayout
import android.support.constraint.ConstraintLayout
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * Runs the example app under Robolectric, this project's Android host (started by ExampleMain):
 * types and sends each given text, lets the other user's phone read and answer once, then prints
 * what the chat screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class ExampleHost {

    /**
     * The whole run is one JUnit test, so a timed-out wait or a missing variable ends it as a
     * failure.
     */
    @Test
    fun run() {
        val args = System.getProperty("example.args")!!.split("\n")
        // Destructuring throws if fewer than two lines are given; lines after the alias and the
        // contact are the texts to send.
        val (alias, contact) = args
        val texts = args.drop(2)
        val serverUrl = System.getenv("CHAT_SERVER_URL")!!
        val appId = System.getenv("CHAT_APP_ID")!!
        // Set before the screen opens; !! fails the run when the variable is missing.
        System.setProperty("chat.service.secret", System.getenv("CHAT_SERVICE_SECRET")!!)
        val activity = openScreen(serverUrl, appId, alias, contact).get()
        if (texts.isEmpty()) println("No text was given: the chat as it loaded.")
        for (text in texts) {
            // Goes through the real widgets: setText fires the typing listener, then the click
            // sends the text and clears the field.
            activity.input.setText(text)
            activity.send.performClick()
        }
        // Waits until each sent text shows in some row together with Sent. With no texts, all() on
        // the empty list holds at once.
        pumpUntil { texts.all { text -> rows(activity).any { text in it && "Sent" in it } } }

        // The contact's client joins the channel of the chat now on screen; !! fails if no
        // controller is current.
        val phone = phone(serverUrl, appId, contact, ChatClient.instance.currentChatRoomStructureKey!!)
        // The contact first marks the newest message, the single one fetched, as consumed, and
        // sends its reply only inside that callback.
        phone.channel!!.messages.getLastMessages(1, object : com.twilio.chat.CallbackListener<List<com.twilio.chat.Message>>() {
            override fun onSuccess(result: List<com.twilio.chat.Message>) {
                result.lastOrNull()?.let { phone.channel!!.messages.advanceLastConsumedMessageIndexWithResult(it.messageIndex, null) }
                phone.send(if (texts.isEmpty()) "Hello $alias" else "Hi $alias, I read ${texts.size} message(s)")
            }
        })
        // The phone signed in as the contact, so onMessageAdded tells new message from that alias.
        pumpUntil { "new message from $contact" in activity.heard }

        println("The chat of $alias with $contact, top (oldest) to bottom:")
        rows(activity).forEach { println(it) }
    }

    companion object {
        /** The example app's chat screen of [alias] with [contact], once its first messages are shown. */
        fun openScreen(serverUrl: String, appId: String, alias: String, contact: String,
                       strategy: PersistenceStrategyOnChatClosed = PersistenceStrategyOnChatClosed.SAVE_ALL_MESSAGES_TO_DB): ActivityController<ExampleChatActivity> {
            // The strategy goes in by name, and the activity turns it back with valueOf.
            val intent = Intent(RuntimeEnvironment.getApplication(), ExampleChatActivity::class.java)
                    .putExtra(ExampleChatActivity.EXTRA_SERVER_URL, serverUrl)
                    .putExtra(ExampleChatActivity.EXTRA_APP_ID, appId)
                    .putExtra(ExampleChatActivity.EXTRA_ALIAS, alias)
                    .putExtra(ExampleChatActivity.EXTRA_CONTACT, contact)
                    .putExtra(ExampleChatActivity.EXTRA_STRATEGY, strategy.name)
            SystemClock.setCurrentTimeMillis(System.currentTimeMillis()) // the device's clock, for the day labels
            // setup() takes the activity through creation to resumed and visible, so openChat has
            // been called when it returns.
            val screen = Robolectric.buildActivity(ExampleChatActivity::class.java, intent).setup()
            // Told by onMessagesLoaded, so the first page of messages is on screen when this
            // returns.
            pumpUntil { "messages loaded" in screen.get().heard }
            return screen
        }

        /** [alias]'s phone, a second client of the chat service stand-in, in the chat that the key names. */
        fun phone(serverUrl: String, appId: String, alias: String, roomStructureKey: String): OtherPhone {
            val phone = OtherPhone(serverUrl, appId, alias)
            phone.signIn(RuntimeEnvironment.getApplication())
            // Each step waits for the previous callback: openChat needs client, and channel is set
            // only once the join succeeds.
            pumpUntil { phone.client != null }
            phone.openChat(roomStructureKey)
            pumpUntil { phone.channel != null }
            return phone
        }

        /** The rows on screen, top to bottom. */
        fun rows(activity: ExampleChatActivity): List<String> {
            val list = activity.recyclerView
            // Only laid-out rows are children. Sorting by top gives screen order, which is the
            // reverse of adapter order in this reversed list.
            return (0 until list.childCount).map { list.getChildAt(it) }.sortedBy { it.top }.map { row ->
                when (row) {
                    is PrivatorChatTimestampMessageLayout -> "              ---- ${row.text} ----"
                    is PrivatorChatLoaderLayout -> "              (loading)"
                    is PrivatorChatTextMessageLayout -> {
                        // A bubble whose data container is tied to the parent's end is one's own
                        // message on the right; any other row is the contact's.
                        val own = (row.dataViewContainer!!.layoutParams as ConstraintLayout.LayoutParams).endToEnd != ConstraintLayout.LayoutParams.UNSET
                        // A hidden status prints as empty.
                        val status = if (row.statusView!!.visibility == View.VISIBLE) row.statusView.text else ""
                        // Own text is right-aligned to 40 characters, so "hi" follows 38 spaces.
                        if (own) String.format("%40s  %s  %s  (me, right)", row.messageTextView!!.text, row.timestampTextView!!.text, status)
                        else String.format("(%s, left)  %s  %s", activity.title, row.messageTextView!!.text, row.timestampTextView!!.text)
                    }
                    else -> row.toString()
                }
            }
        }

        /** Runs the main looper, and lets the other threads and the chat server work, until the condition holds. */
        fun pumpUntil(timeoutMillis: Long = 10000, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMillis
            while (!condition()) {
                if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
                // Runs every task posted to the main looper, where SDK and OtherPhone callbacks
                // land. The sleep gives background threads and the server time to post more.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            // One more idle after the condition holds lets tasks queued in that same round finish
            // before the caller reads the screen.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
