/*
 * Runs ChatClient's notification paths under Robolectric. These cover turning push JSON into an
 * IncomingChatMessage or an error string, delivering another user's messages to registered
 * observers, posting stored notifications through NotificationPublisher and handling their action,
 * content and delete intents, and posting nothing while the notification's chat is open in the
 * foreground. A stored notification is a row inserted directly into ChatNotificationsDataBase, and
 * publish broadcasts that row's _id to NotificationPublisher. tearDown disposes ChatClient and
 * removes its observers, so neither carries over into the next test.
 */
package com.privator.android_chat_sdk

import android.app.NotificationManager
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleRegistry
import android.arch.lifecycle.ProcessLifecycleOwner
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.privator.android_chat_sdk.model.ContactModel
import com.privator.android_chat_sdk.notifications.ChatNotificationsDataBase
import com.privator.android_chat_sdk.notifications.NotificationClickedReceiver
import com.privator.android_chat_sdk.notifications.NotificationPublisher
import com.privator.android_chat_sdk.persistence.PersistenceStrategyOnChatClosed
import com.privator.android_chat_sdk.utils.ForegroundBackgroundOperationsDispatcher
import com.privator.example.ExampleChatActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    private val context = RuntimeEnvironment.getApplication()
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Before
    fun setUp() {
        ChatTestSupport.initCommunicationCenter()
    }

    @After
    fun tearDown() {
        ChatClient.instance.dispose()
        ChatClient.instance.removeObservers()
    }

    /**
     * Returns either the parsed message or the error string. The `!!` throws if handleNotification
     * has not called one of the observer's methods by the time it returns.
     */
    private fun handle(data: String): Any {
        var outcome: Any? = null
        ChatClient.instance.handleNotification(data, object : OnNotificationObserver {
            override fun onSuccess(chatMessage: IncomingChatMessage) {
                outcome = chatMessage
            }

            override fun onError(error: String) {
                outcome = error
            }
        })
        return outcome!!
    }

    @Test
    fun pushDataBecomesAnIncomingMessageOrAnError() {
        // The message below is checked with ann in the field after the participants and bob, the
        // sender, in the field after that.
        ChatClient.instance.myAlias = "ann"
        val message = handle("""{"event":"on_message_sent","namespace":"chat","data":{"id":"IM1","channel_id":"CH7",
            "participants":["bob","ann"],"index":"4","sender":"bob","body":"hi","type":"text","creation_date":"2026-01-02T03:04:05.000Z"}}""")
        // The index "4" arrives as a string and is expected as the number 4. The expected channel
        // name ann_bob lists the participants in alphabetical order, while the input lists bob
        // first.
        assertEquals(IncomingChatMessage(4, "CH7", "ann_bob", listOf("bob", "ann"), "ann", "bob", "hi"), message)

        // Three failure kinds are covered. An unknown event gives an error starting "unsupported".
        // A known event with no data gives one ending "without data". Malformed JSON gives one
        // starting "unreadable".
        assertTrue(handle("""{"event":"on_call_started","data":{}}""").toString().startsWith("unsupported"))
        assertTrue(handle("""{"event":"on_message_sent"}""").toString().endsWith("without data"))
        assertTrue(handle("not json at all {").toString().startsWith("unreadable"))
    }

    @Test
    fun otherUsersMessagesReachTheRegisteredObserversOnce() {
        // Fresh aliases keep this chat's users and room apart from those of other tests on the
        // same server.
        val alice = ChatTestSupport.alias("alice")
        val bob = ChatTestSupport.alias("bob")
        val heard = mutableListOf<String>()
        val removed = mutableListOf<String>()
        val observer = object : OnIncomingChatMessageObserver {
            override fun onIncomingChatMessage(incomingChatMessage: IncomingChatMessage) {
                heard += incomingChatMessage.author + ":" + incomingChatMessage.messageBody + ":" + incomingChatMessage.channelName
            }
        }
        val removedObserver = object : OnIncomingChatMessageObserver {
            override fun onIncomingChatMessage(incomingChatMessage: IncomingChatMessage) {
                removed += incomingChatMessage.messageBody
            }
        }
        ChatClient.instance.addIncomingChatMessageObserver(observer)
        ChatClient.instance.addIncomingChatMessageObserver(removedObserver)
        // This observer is added and then removed, so it must hear nothing; the check after the
        // send relies on that.
        ChatClient.instance.removeIncomingChatMessageObserver(removedObserver)
        var key: String? = null
        ChatClient.instance.init(context, alice)
        // key is set once the room is ready. A setup error fails the test through the
        // AssertionError.
        ChatClient.instance.openChat(bob, object : OnChatReadyListener {
            override fun onChatReady(roomStructureKey: String, contactModel: ContactModel) {
                key = roomStructureKey
            }

            override fun onChatReadyError(t: Throwable) = throw AssertionError(t)
        })
        ChatTestSupport.pumpUntil { key != null }
        // Bob's phone joins the room that the key names and sends a message in it.
        ChatTestSupport.phone(bob, key!!).send("ping")
        ChatTestSupport.pumpUntil { heard.isNotEmpty() }
        // A single entry shows the message was delivered once. It is formatted as
        // author:body:channel, so the expected channel name is the room structure key.
        assertEquals(listOf("$bob:ping:$key"), heard)
        assertTrue(removed.isEmpty())
    }

    /**
     * actions, actions_text, actions_dismiss and actions_collapse are parallel lists joined by
     * "__,__". Entry 1 is MUTE, labelled Mute, with dismiss and collapse both true. The returned
     * row id is also the id the notification is posted under.
     */
    private fun storeNotification(roomStructureKey: String): String {
        val db = ChatNotificationsDataBase(context).writableDatabase
        val id = db.insert("notification", null, ContentValues().apply {
            put("title", "bob")
            put("content", "hi there")
            put("custom_id", roomStructureKey)
            put("actions", "com.example.REPLY__,__com.example.MUTE")
            put("actions_text", "Reply__,__Mute")
            put("actions_dismiss", "false__,__true")
            put("actions_collapse", "false__,__true")
            put("led_color", 0)
            put("small_icon", android.R.drawable.ic_dialog_info)
            put("large_icon", -1)
            put("color", 0)
        })
        db.close()
        return id.toString()
    }

    /**
     * Counts the stored notification rows. The test expects 0 once a notification has been clicked
     * or deleted.
     */
    private fun rows() = ChatNotificationsDataBase(context).readableDatabase.use { db -> db.rawQuery("SELECT _id FROM notification", null).use { it.count } }

    /**
     * The row id is sent to NotificationPublisher as the string extra "_id".
     */
    private fun publish(id: String) {
        context.sendBroadcast(Intent(context, NotificationPublisher::class.java).putExtra("_id", id))
        ChatTestSupport.pumpUntil { true }
    }

    @Test
    fun aStoredNotificationIsPostedWithItsActionsAndItsIntentsWork() {
        // No row has id 999, so nothing is posted.
        publish("999")
        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())

        // The test registers ExampleChatActivity as the app's launcher activity. The full-screen
        // intent is then expected to target it and be immutable.
        val launcher = ComponentName(context, ExampleChatActivity::class.java)
        shadowOf(context.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(context.packageManager).addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val id = storeNotification("ann_bob")
        publish(id)
        val notification = shadowOf(notificationManager).getNotification(id.toInt())
        assertEquals(launcher to true, shadowOf(notification.fullScreenIntent).let { it.savedIntent.component to it.isImmutable })
        assertEquals("bob", shadowOf(notification).contentTitle)
        assertEquals("hi there", shadowOf(notification).contentText)
        assertEquals(listOf("Reply", "Mute"), notification.actions.map { it.title.toString() })

        // Taps Mute, entry 1. Afterwards the test expects a com.example.MUTE broadcast carrying
        // _id and index 1, an ACTION_CLOSE_SYSTEM_DIALOGS broadcast, and the notification
        // cancelled. This matches the true dismiss and collapse flags stored for that action.
        notification.actions[1].actionIntent.send()
        ChatTestSupport.pumpUntil { true }
        val sent = shadowOf(context).broadcastIntents
        val action = sent.single { it.action == "com.example.MUTE" }
        assertEquals(id to 1, action.getStringExtra("_id") to action.getIntExtra("index", -1))
        assertTrue(sent.any { it.action == Intent.ACTION_CLOSE_SYSTEM_DIALOGS })
        assertEquals(null, shadowOf(notificationManager).getNotification(id.toInt()))

        // The row is not expected to be deleted by the action tap, so the same id can be posted
        // again.
        publish(id)
        var clicked: Pair<String, ContactModel>? = null
        NotificationClickedReceiver.notificationClickedListener = object : NotificationClickedListener {
            override fun onNewMessageNotificationClicked(roomStructureKey: String, contactModel: ContactModel) {
                clicked = roomStructureKey to contactModel
            }
        }
        // Clicking the content is expected to pass the stored custom_id and a contact with alias
        // bob to the listener, delete the row and clear the notification.
        shadowOf(notificationManager).getNotification(id.toInt()).contentIntent.send()
        ChatTestSupport.pumpUntil { clicked != null }
        assertEquals("ann_bob", clicked!!.first)
        assertEquals("bob", clicked!!.second.mAlias)
        assertEquals(0, rows())
        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())

        val deleted = storeNotification("ann_bob")
        publish(deleted)
        // A delete intent on its own is expected to remove the stored row.
        shadowOf(notificationManager).getNotification(deleted.toInt()).deleteIntent.send()
        ChatTestSupport.pumpUntil { rows() == 0 }
    }

    @Test
    fun noNotificationWhileItsChatIsOpenInTheForeground() {
        val alice = ChatTestSupport.alias("alice")
        val bob = ChatTestSupport.alias("bob")
        // Opens the chat screen, which returns once its first messages are shown and sets
        // currentChatRoomStructureKey.
        val screen = ChatTestSupport.openScreen(alice, bob, PersistenceStrategyOnChatClosed.SAVE_ALL_MESSAGES_TO_DB)
        // what the process's first started activity does on a device
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        assertTrue(ForegroundBackgroundOperationsDispatcher.getForeground())
        // The row carries the open chat's key, so no notification may be posted while the process
        // is in the foreground.
        publish(storeNotification(ChatClient.instance.currentChatRoomStructureKey!!))
        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
        // Moving the process back to the background and destroying the screen keeps foreground
        // state from reaching other tests.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        screen.pause().stop().destroy()
    }
}
