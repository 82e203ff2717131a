/*
 * Turns message lists into listing form by inserting timestamp separator messages, and exposes the
 * private day-comparison, separator-building and index helpers through public wrappers.
 * insertDateSeparators changes and returns the very list it is given.
 */
package com.privator.android_chat_sdk.paging

import com.privator.android_chat_sdk.adapters.TIMESTAMP_MESSAGES_KEY
import com.privator.android_chat_sdk.persistence.entities.ChatMessage
import java.util.Calendar
import java.util.Date

// inserts a timestamp message at every change of calendar day and one after the channel's first message
private fun insertDateSeparators(list: MutableList<ChatMessage>): MutableList<ChatMessage> {

    if (list.isEmpty())
        return list

    val dates = hashMapOf<Int, Long>()

    for ((i, m1) in list.withIndex()) {
        if (i < list.size - 1) {
            if (!isSameCalendarDay(m1, list[i + 1])) dates[i + 2] = m1.timestampForMessageListing
        }
    }

    // HashMap keys are unordered, so they are sorted, and each earlier insertion shifts later
    // positions by one, which offset adds back: breaks after elements 0 and 3 give keys 2 and 5,
    // so separators go in at 1 and then 5.
    for ((offset, index) in dates.keys.sorted().withIndex()) list.add(index + offset - 1, buildTimestampMessage(dates[index]!!, list[0].channelRef))

    // The final separator takes the message's own timestamp rather than
    // timestampForMessageListing, and it goes at the very end of the list.
    for (i in list.size - 1 downTo 0) {
        val message = list[i]
        if (message.isChatValidMessage && message.messageIndex == 0L) {
            list.add(buildTimestampMessage(message.timestamp!!, message.channelRef))
            break
        }
    }
    return list
}

private fun buildTimestampMessage(timestamp: Long, channelRef: Long): ChatMessage {
    val m = ChatMessage()
    m.timestamp = timestamp
    m.type = TIMESTAMP_MESSAGES_KEY
    m.channelRef = channelRef

    return m
}

/**
 * Both calendars use the device's default time zone, so the same two timestamps can fall on
 * different days on another device.
 */
private fun isSameCalendarDay(message1: ChatMessage, message2: ChatMessage): Boolean {
    val c1 = Calendar.getInstance()
    val c2 = Calendar.getInstance()

    c1.time = Date(message1.timestampForMessageListing)
    c2.time = Date(message2.timestampForMessageListing)

    return c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR) && c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
}

private fun readMessageIndex(message: ChatMessage) = message.messageIndex

fun isSameDay(message1: ChatMessage, message2: ChatMessage): Boolean =
        isSameCalendarDay(message1, message2)


fun createTimestampMessage(timestamp: Long, channelId: Long): ChatMessage =
        buildTimestampMessage(timestamp, channelId)

fun withDateSeparators(list: MutableList<ChatMessage>): MutableList<ChatMessage> = insertDateSeparators(list)

fun messageIndexOf(message: ChatMessage): Long = readMessageIndex(message)
