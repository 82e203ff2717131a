package com.privator.android_chat_sdk

import android.os.Looper
import com.privator.android_chat_sdk.networking.EnvironmentImpl
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.concurrent.atomic.AtomicInteger

/**
 * What the tests share: one chat server stand-in per JVM (stubs/chat-server), the chat service
 * stand-in's secret, ChatCommunicationCenter pointed at that server, and a main looper pump.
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

    /** Runs the main looper (and lets the IO thread and the server work) until the condition holds. */
    fun pumpUntil(timeoutMillis: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
