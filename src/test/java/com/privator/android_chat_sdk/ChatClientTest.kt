/*
 * Robolectric tests of the ChatClient singleton after ChatTestSupport has prepared the
 * communication center. They cover state reporting on connect, connection errors, opening one chat
 * from both sides, a request made before the client is ready, and the state changes from stop,
 * resume and network loss. Each test registers an observer that records every state and error.
 * Teardown disposes the client and removes observers, so the shared instance carries neither into
 * the next test.
 */
package com.privator.android_chat_sdk

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.privator.android_chat_sdk.model.ContactModel
import com.privator.android_chat_sdk.persistence.PrivatorChatDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class ChatClientTest {

    /**
     * One shared instance across all tests, which is why tearDown disposes it and removes its
     * observers.
     */
    private val client = ChatClient.instance
    private val context = RuntimeEnvironment.getApplication()
    private val states = mutableListOf<ChatClientState>()
    private val errors = mutableListOf<Throwable>()
    private val observer = object : ChatClientObserver {
        override fun onStatusChange(status: ChatClientState) {
            states += status
        }

        override fun onChatClientConnectionError(throwable: Throwable) {
            errors += throwable
        }
    }

    /** Records what an OnChatReadyListener hears. */
    private class ReadyListener : OnChatReadyListener {
        var key: String? = null
        var contact: ContactModel? = null

        override fun onChatReady(roomStructureKey: String, contactModel: ContactModel) {
            key = roomStructureKey
            contact = contactModel
        }

        /**
         * Any failure to open a chat throws and fails the test, so only successful openings are
         * recorded.
         */
        override fun onChatReadyError(t: Throwable) = throw AssertionError(t)
    }

    @Before
    fun setUp() {
        ChatTestSupport.initCommunicationCenter()
        client.addChatClientStateObserver(observer)
    }

    @After
    fun tearDown() {
        client.dispose()
        client.removeObservers()
    }

    /**
     * Returns only once the client reports ONLINE, pumping the main looper meanwhile.
     */
    private fun connect(alias: String) {
        client.init(context, alias)
        ChatTestSupport.pumpUntil { client.state == ChatClientState.ONLINE }
    }

    @Test
    fun connectsAndReportsEachState() {
        connect(ChatTestSupport.alias("alice"))
        assertEquals(listOf(ChatClientState.INITIALIZING, ChatClientState.INITIALIZED, ChatClientState.ONLINE), states)
        assertTrue(errors.isEmpty())
    }

    @Test
    fun connectionFailuresReachTheObserver() {
        // An app id the service refuses gives the first error. The second attempt restores the app
        // id but changes the secret, which must give an authentication error. Neither attempt gets
        // past INITIALIZING.
        ChatCommunicationCenter.instance!!.app_id = "refused"
        client.init(context, ChatTestSupport.alias("alice"))
        ChatTestSupport.pumpUntil { errors.size == 1 }

        ChatCommunicationCenter.instance!!.app_id = ChatTestSupport.APP_ID
        System.setProperty("chat.service.secret", "another secret")
        client.connect()
        ChatTestSupport.pumpUntil { errors.size == 2 }
        assertTrue(errors[1] is ChatAuthenticationException)
        assertEquals(listOf(ChatClientState.INITIALIZING), states)
    }

    @Test
    fun openChatGivesTheSameKeyOnEitherSide() {
        val alice = ChatTestSupport.alias("alice")
        val bob = ChatTestSupport.alias("bob")
        connect(alice)
        val fromAlice = ReadyListener()
        client.openChat(bob, fromAlice)
        ChatTestSupport.pumpUntil { fromAlice.key != null }
        assertEquals(bob, fromAlice.contact!!.mAlias)
        // Alice's side stores the channel under the shared key with bob as its name, and links
        // both aliases to it.
        val stored = client.channelRepository!!.chatDbChannels!![fromAlice.key!!]!!
        assertEquals(bob, stored.name)
        val database = PrivatorChatDatabase.getDatabase(context)!!
        val joins = ChatTestSupport.offMainThread { database.getChannelUsersJoinDao().getJoinsByChannelId(stored.chatDbChannelId!!) }
        assertEquals(setOf(alice, bob), joins.map { it.userAlias }.toSet())
        client.dispose()
        // Clearing the cache runs asynchronously, so the test waits until the channel table is
        // empty. Bob then starts from an empty database and has to find the channel on the
        // service.
        client.clearUserCache()
        ChatTestSupport.pumpUntil { ChatTestSupport.offMainThread { database.getChannelDao().getAllChannels().isEmpty() } }

        connect(bob)
        val fromBob = ReadyListener()
        client.openChat(alice, fromBob)
        ChatTestSupport.pumpUntil { fromBob.key != null }
        assertEquals(fromAlice.key, fromBob.key)
        assertEquals(alice, fromBob.contact!!.mAlias)
        // Both users are members of the service channel that bob ends up with.
        assertEquals(setOf(alice, bob), client.channelRepository!!.channels!![fromBob.key!!]!!.members.membersList.map { it.identity }.toSet())
    }

    @Test
    fun aRequestMadeBeforeTheClientIsReadyIsServedOnceReady() {
        client.init(context, ChatTestSupport.alias("alice"))
        val dropped = ReadyListener()
        // Both requests are made before the client is online. The first is cancelled, so only the
        // second is served once the client connects.
        client.openChat(ChatTestSupport.alias("carl"), dropped)
        client.disposeCurrentChatOpeningRequest()
        val kept = ReadyListener()
        val bob = ChatTestSupport.alias("bob")
        client.openChat(bob, kept)
        ChatTestSupport.pumpUntil { kept.key != null }
        assertEquals(bob, kept.contact!!.mAlias)
        assertEquals(null, dropped.key)
    }

    @Test
    fun stopResumeAndConnectivityMoveTheState() {
        connect(ChatTestSupport.alias("alice"))
        // stop and resume change the state synchronously, as the assertions run without pumping.
        // The network changes, though, arrive through a broadcast and are waited for.
        client.stop()
        assertEquals(ChatClientState.STOPPED, client.state)
        client.resume()
        assertEquals(ChatClientState.ONLINE, client.state)
        val connectivity = shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        ChatTestSupport.pumpUntil { client.state == ChatClientState.OFFLINE }

        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        ChatTestSupport.pumpUntil { client.state == ChatClientState.ONLINE }
    }
}
