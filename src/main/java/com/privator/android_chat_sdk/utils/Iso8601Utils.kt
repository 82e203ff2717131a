package com.privator.android_chat_sdk.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * A new ISO8601 format, "2016-03-04T11:56:55.334Z", whose literal Z stands for UTC.
 */
internal fun newIso8601Format() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }

/**
 * The literal Z is read as UTC. Malformed input throws.
 */
fun String.parseIso8601(): Date? {
    return newIso8601Format().parse(this)
}

/**
 * Writes the UTC time with a literal Z.
 */
fun Date.formatIso8601(): String {
    return newIso8601Format().format(this)
}
