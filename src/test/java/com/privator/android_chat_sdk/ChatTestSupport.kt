package com.privator.android_chat_sdk

import com.privator.android_chat_sdk.networking.EnvironmentImpl
import com.privator.android_chat_sdk.persistence.PersistenceStrategyOnChatClosed
import com.privator.example.ExampleChatActivity
import com.privator.example.ExampleHost
import com.privator.example.OtherPhone
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * What the tests share: one chat server stand-in per JVM (stubs/chat-server), the chat service
 * stand-in's secret, ChatCommunicationCenter pointed at that server, the example app's chat screen
 * and the other user's phone.
 */
object ChatTestSupport {
    const val APP_ID = "test-app-id"
    private const val SECRET = "test-secret"
    private val aliasCounter = AtomicInteger()

    /** The server's address, started on first use. */
    val serverUrl: String
        get() = System.getProperty("test.chat.server.url") ?: synchronized(System.getProperties()) {
            System.getProperty("test.chat.server.url") ?: startServer().also { System.setProperty("test.chat.server.url", it) }
        }

    private fun startServer(): String {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/chat-server/ChatServer.java", "0", APP_ID, SECRET).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val line = BufferedReader(InputStreamReader(process.inputStream)).readLine() ?: error("chat server did not start")
        return "http://" + line.substringAfter("listening on ")
    }

    /** ChatCommunicationCenter set up as an app would, once per JVM; the app id is reset for each test. */
    fun initCommunicationCenter(): ChatCommunicationCenter {
        System.setProperty("chat.service.secret", SECRET)
        val builder = ChatCommunicationCenter.Builder(RuntimeEnvironment.getApplication(), APP_ID)
                .setEnvironment(EnvironmentImpl(serverUrl, "/rest/widget/", ""))
        return ChatCommunicationCenter.init(builder).also { it.app_id = APP_ID }
    }

    /** An alias no other test uses. */
    fun alias(name: String) = "$name${aliasCounter.incrementAndGet()}-${System.nanoTime() % 100000}"

    /** Runs the block on another thread (Room refuses the main thread) and returns its result. */
    fun <T> offMainThread(block: () -> T): T {
        val executor = Executors.newSingleThreadExecutor()
        try {
            return executor.submit(block).get()
        } finally {
            executor.shutdown()
        }
    }

    /** Runs the main looper (and lets the IO thread and the server work) until the condition holds. */
    fun pumpUntil(timeoutMillis: Long = 10000, condition: () -> Boolean) = ExampleHost.pumpUntil(timeoutMillis, condition)

    /** The example app's chat screen of [alias] with [contact], once its first messages are shown. */
    fun openScreen(alias: String, contact: String, strategy: PersistenceStrategyOnChatClosed): ActivityController<ExampleChatActivity> =
            ExampleHost.openScreen(serverUrl, APP_ID, alias, contact, strategy)

    /** The other user's phone, in the chat that the key names. */
    fun phone(alias: String, roomStructureKey: String): OtherPhone = ExampleHost.phone(serverUrl, APP_ID, alias, roomStructureKey)
}
