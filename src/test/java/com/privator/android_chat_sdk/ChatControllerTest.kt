/*
 * Robolectric tests of ExampleChatActivity between alice and bob, with bob's side played by
 * ChatTestSupport.phone on the same service channel. They check which rows the screen shows and in
 * what order, how the pager loads stored and service messages, sent messages turning from Sent to
 * Seen, resending of unsent messages, typing notices, and what each persistence strategy leaves in
 * the message table after closing. Helpers open and close the screen, read the alice-bob channel's
 * stored messages newest first, and wait for queued IO work.
 */
package com.privator.android_chat_sdk

import android.os.Looper
import android.support.v7.widget.RecyclerView
import com.privator.android_chat_sdk.commons.IO
import com.privator.android_chat_sdk.persistence.ChannelSyncListener
import com.privator.android_chat_sdk.persistence.PersistenceStrategyOnChatClosed
import com.privator.android_chat_sdk.persistence.PersistenceStrategyOnChatClosed.DELETE_ALL_MESSAGES
import com.privator.android_chat_sdk.persistence.PersistenceStrategyOnChatClosed.SAVE_ALL_MESSAGES_TO_DB
import com.privator.android_chat_sdk.persistence.PrivatorChatDatabase
import com.privator.android_chat_sdk.persistence.entities.ChatMessage
import com.privator.example.ExampleChatActivity
import com.privator.example.ExampleHost
import com.twilio.chat.Channel
import com.twilio.chat.Member
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.Calendar

/**
 * A fixed screen size keeps the number of laid-out rows the same on every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class ChatControllerTest {

    private val alice = ChatTestSupport.alias("alice")
    private val bob = ChatTestSupport.alias("bob")
    private var screen: ActivityController<ExampleChatActivity>? = null
    private val dao = PrivatorChatDatabase.getDatabase(RuntimeEnvironment.getApplication())!!.getMessageDao()

    @Before
    fun setUp() {
        ChatTestSupport.initCommunicationCenter()
    }

    @After
    fun tearDown() {
        close()
        ChatClient.instance.dispose()
    }

    private fun open(strategy: PersistenceStrategyOnChatClosed = SAVE_ALL_MESSAGES_TO_DB): ExampleChatActivity {
        screen = ChatTestSupport.openScreen(alice, bob, strategy)
        return screen!!.get()
    }

    private fun close() {
        // After pause, stop and destroy, the test waits until the client drops its current
        // controller, so the next open starts without one.
        screen?.pause()?.stop()?.destroy()
        screen = null
        ChatTestSupport.pumpUntil { ChatClient.instance.currentChatController == null }
    }

    /**
     * Built by the repository, so it is the same key alice and bob's side both use.
     */
    private val key get() = ChatClient.instance.channelRepository!!.generateRoomStructureKey(alice, bob)

    /**
     * Throws until the channel has a stored row, so it is only used after a first open.
     */
    private val channelId get() = ChatClient.instance.channelRepository!!.chatDbChannels!![key]!!.chatDbChannelId!!

    private fun rows() = ExampleHost.rows(screen!!.get())

    /**
     * Newest first: indices 0 and 1 come back as [1, 0].
     */
    private fun stored() = ChatTestSupport.offMainThread { dao.getMessagesBefore(channelId, Long.MAX_VALUE, 1000) }

    private fun ioDone() {
        // Queues a marker on IO and pumps the main looper until it runs, giving IO work queued
        // before it and that work's main-thread follow-ups time to land.
        var done = false
        IO { done = true }
        ChatTestSupport.pumpUntil { done }
    }

    private fun store(index: Long, author: String, body: String, timestamp: Long) = ChatTestSupport.offMainThread {
        dao.insertMessage(ChatMessage().also {
            it.messageIndex = index
            it.author = author
            it.messageBody = body
            it.timestamp = timestamp
            it.type = "TEXT"
            it.channelRef = channelId
        })
    }

    /**
     * The first open and close only create the stored channel that the three messages below are
     * written to.
     */
    @Test
    fun storedMessagesShowFirstWithADaySeparatorAtEachNewDay() {
        open()
        close()
        // MILLISECOND is left as it is, at most 999, so today - 1000 still falls before midnight
        // and lands under Yesterday.
        val today = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
        }.timeInMillis
        // 3 * 86_400_000 ms is three days before midnight, so that message sits under a dated
        // separator without the word day.
        store(0, bob, "three days ago", today - 3 * 86_400_000L)
        store(1, alice, "last night", today - 1000)
        store(2, bob, "this morning", System.currentTimeMillis())
        // Paging after index 0 with a limit of one returns only index 1, so paging is by index,
        // exclusive of the start.
        assertEquals(listOf(1L), ChatTestSupport.offMainThread { dao.getMessagesAfter(channelId, 0, 1) }.map { it.messageIndex })
        open()
        // Six rows: three separators, each before one message.
        ChatTestSupport.pumpUntil { rows().size == 6 }
        val rows = rows()
        assertTrue(rows[0], rows[0].startsWith("              ---- ") && "day" !in rows[0])
        assertTrue(rows[1], rows[1].startsWith("($bob, left)  three days ago"))
        assertEquals("              ---- Yesterday ----", rows[2])
        assertTrue(rows[3], rows[3].trim().startsWith("last night") && rows[3].endsWith("Sent  (me, right)"))
        assertEquals("              ---- Today ----", rows[4])
        assertTrue(rows[5], rows[5].startsWith("($bob, left)  this morning"))
    }

    @Test
    fun withNothingStoredTheServicesPagesLoadUpToTheFirstMessage() {
        // Opening with DELETE_ALL_MESSAGES and closing clears any stored messages, so the 120
        // messages exist only on the service when the screen opens again.
        open(DELETE_ALL_MESSAGES)
        val phone = ChatTestSupport.phone(bob, key)
        close()
        repeat(120) { phone.send("m$it") }
        val activity = open()
        val pager = activity.controller!!.dataSource!!
        // The first page holds 50 of the 120 messages.
        assertEquals(50, pager.messages.count { it.isChatValidMessage })
        val overruns = mutableListOf<String>()
        val adapter = activity.recyclerView.adapter!!
        // Records any insert notice that reaches past the adapter's item count; the test expects
        // none.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                if (positionStart + itemCount > adapter.itemCount) overruns += "$positionStart+$itemCount of ${adapter.itemCount}"
            }
        })
        assertTrue(rows().last(), rows().last().startsWith("($bob, left)  m119"))
        // Scrolling to the last position keeps asking for older pages until the pager reports it
        // has reached the first message.
        ChatTestSupport.pumpUntil(30000) {
            activity.recyclerView.scrollToPosition(activity.recyclerView.adapter!!.itemCount - 1)
            pager.reachedStart
        }
        assertEquals((0..119).map { "m$it" }.reversed(), pager.messages.filter { it.isChatValidMessage }.map { it.messageBody })
        assertTrue(rows().any { it.startsWith("($bob, left)  m0 ") })
        // The last entry after m0 is a separator whose type is timestamp.
        assertEquals("timestamp", pager.messages.last().type)
        assertEquals(120, stored().size)
        assertEquals(listOf<String>(), overruns)
    }

    @Test
    fun aSentMessageIsOneRowThatTurnsFromSentToSeen() {
        val activity = open()
        val pager = activity.controller!!.dataSource!!
        // Nothing is stored and nothing has been sent yet, so loading older messages must end
        // without leaving the pager busy.
        ChatTestSupport.pumpUntil { pager.messages.isEmpty() }
        pager.loadPrevious(null)
        ioDone()
        assertFalse(pager.loadingPrevious)
        val phone = ChatTestSupport.phone(bob, key)
        phone.send("hi")
        ChatTestSupport.pumpUntil { rows().any { "hi" in it } }
        activity.input.setText("hello")
        activity.send.performClick()
        ChatTestSupport.pumpUntil { rows().any { "hello" in it && "Sent" in it } }
        assertEquals(1, rows().count { "hello" in it })
        // Bob's hi took index 0 and alice's hello index 1.
        assertEquals(listOf(1L, 0L), stored().map { it.messageIndex })

        // Bob's side consuming index 1 turns hello to Seen, and the row is updated in place rather
        // than added.
        phone.channel!!.messages.advanceLastConsumedMessageIndexWithResult(1, null)
        ChatTestSupport.pumpUntil { rows().any { "hello" in it && "Seen" in it } }
        assertEquals(1, rows().count { "hello" in it })
    }

    @Test
    fun aMessageLeftUnsentIsSentWhenTheChatOpensAgain() {
        open()
        val phone = ChatTestSupport.phone(bob, key)
        close()
        // No message index and a pending_insertion attribute keyed by alice's alias mark the row
        // as written locally but never sent.
        val pending = ChatMessage().also {
            it.insertionTimestamp = System.currentTimeMillis()
            it.author = alice
            it.messageBody = "unsent"
            it.type = "TEXT"
            it.channelRef = channelId
            it.attributes = JSONObject().put("pending_insertion_$alice", it.insertionTimestamp!!).toString()
        }
        ChatTestSupport.offMainThread { dao.insertMessage(pending) }
        open()
        ChatTestSupport.pumpUntil { rows().any { "unsent" in it && "Sent" in it } }
        assertEquals(1, rows().count { "unsent" in it })
        // Once sent, the stored row has index 0, the first message on the service channel.
        assertEquals(listOf(0L), stored().map { it.messageIndex })
        var onService: String? = null
        phone.channel!!.messages.getLastMessages(1, object : com.twilio.chat.CallbackListener<List<com.twilio.chat.Message>>() {
            override fun onSuccess(result: List<com.twilio.chat.Message>) {
                onService = result.single().messageBody
            }
        })
        ChatTestSupport.pumpUntil { onService == "unsent" }
    }

    @Test
    fun messagesAndTypingOfTheOtherUserArrive() {
        val activity = open()
        val phone = ChatTestSupport.phone(bob, key)
        phone.send("yo")
        ChatTestSupport.pumpUntil { rows().any { it.startsWith("($bob, left)  yo ") } && "new message from $bob" in activity.heard }
        assertEquals(listOf("yo"), stored().map { it.messageBody })
        val pager = activity.controller!!.dataSource!!
        // Handing the pager the stored list again must not duplicate yo.
        pager.networkDataSource.listener!!.onInitialLoading(stored(), true)
        ioDone()
        assertEquals(listOf("yo"), pager.messages.filter { it.isChatValidMessage }.map { it.messageBody })
        // Reading yo moves alice's consumed index on the service to 0.
        ChatTestSupport.pumpUntil { phone.channel!!.members.membersList.single { it.identity == alice }.lastConsumedMessageIndex == 0L }

        phone.channel!!.typing()
        ChatTestSupport.pumpUntil { activity.heard.last() == "$bob is typing" }
        // Six idle seconds on the main looper clear the typing notice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals("", activity.heard.last())

        var typing = false
        phone.channel!!.addListener(object : ChannelSyncListener() {
            override fun onTypingStarted(channel: Channel?, member: Member?) {
                // Typing into the input must reach bob's side as typing by alice.
                typing = member!!.identity == alice
            }

            override fun onSyncronizationFinished(channel: Channel) {}
        })
        activity.input.setText("h")
        ChatTestSupport.pumpUntil { typing }
    }

    @Test
    fun closingTheChatKeepsOrDeletesItsStoredMessages() {
        open(SAVE_ALL_MESSAGES_TO_DB)
        val phone = ChatTestSupport.phone(bob, key)
        phone.send("kept")
        ChatTestSupport.pumpUntil { rows().any { "kept" in it } }
        close()
        assertEquals(listOf("kept"), stored().map { it.messageBody })
        phone.send("late")
        // 51 messages arrive while the screen is closed.
        repeat(50) { phone.send("later$it") }

        val activity = open(DELETE_ALL_MESSAGES)
        val newer = (49 downTo 0).map { "later$it" } + listOf("late", "kept")
        // The trailing space in "late " keeps rows with later0 to later49 from matching. 53
        // messages are expected: the 51 new ones and kept, newest first.
        ChatTestSupport.pumpUntil { rows().any { "kept" in it } && rows().any { "late " in it } && activity.controller!!.dataSource!!.messages.count { it.isChatValidMessage } >= newer.size }
        assertEquals(newer, activity.controller!!.dataSource!!.messages.filter { it.isChatValidMessage }.map { it.messageBody })
        assertEquals(newer, stored().map { it.messageBody })
        close()
        // Closing with DELETE_ALL_MESSAGES empties the channel's stored messages.
        ChatTestSupport.pumpUntil { stored().isEmpty() }
    }

    @Test
    fun copiesOfOneMessageAreEqualAndHashAlike() {
        val message = ChatMessage().also { it.messageSid = "IM1"; it.messageBody = "hi" }
        val edited = ChatMessage().also { it.messageSid = "IM1"; it.messageBody = "hi!"; it.timestamp = 5 }
        // Two copies with the same messageSid but a different body and timestamp make one entry in
        // a hash set, so equality and hashing go by the sid alone.
        assertEquals(1, hashSetOf(message, edited).size)
        assertFalse(message.equals(null))
        // Comparing with null or with a bare String that equals the sid is false.
        assertFalse(message.equals("IM1"))
    }
}
