package com.privator.example

import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

/**
 * Starts the example: `ExampleMain <alias> <contact> [text ...]`, with the environment variables
 * CHAT_SERVER_URL, CHAT_APP_ID and CHAT_SERVICE_SECRET naming the chat server stand-in (run-example.sh
 * sets them).
 */
object ExampleMain {
    @JvmStatic
    fun main(args: Array<String>) {
        if (args.size < 2) {
            System.err.println("usage: ExampleMain <alias> <contact> [text ...]")
            exitProcess(2)
        }
        System.setProperty("example.args", args.joinToString("\n"))
        val result = JUnitCore().run(ExampleHost::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
