/*
 * Tests ChatSessionManager against the local chat server that ChatTestSupport starts: one test
 * creates a user and fetches its token, and the other checks that failed token requests reach the
 * listener as ChatAuthenticationException. Both listeners add to the shared results list. Each
 * test pumps the main looper until the expected entry arrives, then asserts. setUp initialises
 * ChatCommunicationCenter again, which also restores the app id that the second test clears.
 */
package com.privator.android_chat_sdk

import com.privator.android_chat_sdk.networking.listeners.ChatAuthTokenListener
import com.privator.android_chat_sdk.networking.listeners.ChatUserCreatedListener
import com.privator.android_chat_sdk.networking.session.ChatSessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatSessionManagerTest {

    // Off a device, the HTTP client answers on its own threads.
    private val results = java.util.Collections.synchronizedList(mutableListOf<Any>())

    /**
     * Tokens and errors go into the same list in arrival order, so the assertions tell them apart
     * by type: a String is a token and a Throwable is an error.
     */
    private val tokenListener = object : ChatAuthTokenListener {
        override fun onChatAuthToken(token: String) {
            results += token
        }

        override fun onChatAuthTokenError(throwable: Throwable) {
            results += throwable
        }
    }

    @Before
    fun setUp() {
        ChatTestSupport.initCommunicationCenter()
    }

    @Test
    fun createsTheUserAndFetchesItsToken() {
        val alias = ChatTestSupport.alias("ann")
        // each request is made twice: the second replaces the pending first without an error; a
        // first that was answered before it was replaced may still bring its token
        val userListener = object : ChatUserCreatedListener {
            override fun onChatUserCreated(userAlias: String) = repeat(2) { ChatSessionManager.requestAuthToken(userAlias, tokenListener) }

            override fun onChatUserCreatedError(throwable: Throwable) {
                results += throwable
            }
        }
        // Creating the same alias twice must not raise an error. The server keeps its users in a
        // set, so the second create adds nothing new.
        repeat(2) { ChatSessionManager.createChatUser(alias, userListener) }
        // Waits only for the first token. Later tokens may still arrive, so the assertions filter
        // by type instead of counting entries.
        ChatTestSupport.pumpUntil { results.any { it is String } }
        // An error from either listener fails here, and the failure message shows the list of
        // errors.
        assertEquals(listOf<Any>(), results.filterIsInstance<Throwable>())
        val token = results.first { it is String } as String
        // The server's token is base64url(alias), a dot, then the hex HMAC. A non-empty part
        // before the dot shows that a token of that form arrived. The token itself is the failure
        // message.
        assertTrue(token, token.substringBefore('.').isNotEmpty())
    }

    @Test
    fun aResponseWithoutATokenIsAnAuthenticationError() {
        // This alias was never created, so the server answers 404 with no chat_auth token.
        ChatSessionManager.requestAuthToken(ChatTestSupport.alias("nobody"), tokenListener)
        ChatTestSupport.pumpUntil { results.isNotEmpty() }
        // single() also checks that exactly one callback came back.
        assertTrue(results.single() is ChatAuthenticationException)
        ChatCommunicationCenter.instance!!.app_id = null // sent without the apiKey header, and refused
        ChatSessionManager.requestAuthToken(ChatTestSupport.alias("ann"), tokenListener)
        // Waits for the second callback to arrive.
        ChatTestSupport.pumpUntil { results.size == 2 }
        assertTrue(results[1].toString(), results[1] is ChatAuthenticationException)
    }
}
