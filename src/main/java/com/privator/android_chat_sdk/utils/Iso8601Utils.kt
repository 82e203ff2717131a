package com.privator.android_chat_sdk.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * No time zone is set, so the literal Z is read in the device's default zone. Malformed input
 * throws.
 */
fun String.parseIso8601(): Date? {
    val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
    return parser.parse(this)
}

/**
 * Uses the default zone, yet still appends a literal Z.
 */
fun Date.formatIso8601(): String {
    val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
    return parser.format(this)
}
