package com.privator.android_chat_sdk.utils

import com.privator.android_common.logging.PriorityLogger

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.MustBeDocumented
import kotlin.annotation.Retention

/**
 * Base class for a chat's logger chat_log.
 *
 */
abstract class ChatLogger(priority: Int = 0) : PriorityLogger(priority) {

    /**
     * CHAT is bit 1 (value 2), so it can be ORed with other target bits without overlap.
     */
    companion object {
        /**
         * Logger's chat_log target used to enable the chat's logs
         */
        const val CHAT = 1 shl 1

        /**
         * SOURCE retention: the marker exists only in source and is dropped from compiled classes.
         */
        @Retention(AnnotationRetention.SOURCE)
        @MustBeDocumented
        annotation class LogTarget()
    }

    /**
     * Callback to receive debug messages
     *
     * @param tag
     * @param message
     */
    abstract override fun debug(tag: String, message: String)

    /**
     * Callback to receive info messages
     *
     * @param tag
     * @param message
     */
    abstract override fun info(tag: String, message: String)

    /**
     * Callback to receive verbose messages
     *
     * @param tag
     * @param message
     */
    abstract fun verbose(tag: String, message: String)

    /**
     * Callback to receive warning messages
     *
     * @param tag
     * @param message
     */
    abstract override fun warn(tag: String, message: String)

    /**
     * Callback to receive error messages
     *
     * @param tag
     * @param message
     */
    abstract override fun error(tag: String, message: String)

    /**
     * Computed once at construction: the parent's target with the CHAT bit added, so chat logs are
     * enabled alongside whatever the parent already reports.
     */
    @LogTarget
    private val target: Int = super.getTarget() or CHAT

    /**
     * Returns the logging target
     */
    override fun getTarget(): Int {
        return target
    }
}
