package com.privator.android_chat_sdk.utils

import org.json.JSONObject

/**
 * Obtains a string for this json
 *
 * @param key {@code String} key to get the string for
 * @return {@code String} obtained value or null if doesn't exist
 */
fun JSONObject.getStringOrNull(key: String): String? {
    // A missing key, a JSON null and an empty string all come back as null.
    val value = getStringOrDefault(key, "")
    return if (value == "") null else value
}

/**
 * Obtains a string for this json
 *
 * @param key {@code String} key to get the string for
 * @param def {@code String} default value to return if not found
 * @return {@code String} obtained value or the default value if doesn't exist
 */
fun JSONObject.getStringOrDefault(key: String, def: String): String {
    var value = def
    try {
        // A JSON null keeps def. optString turns non-string values into text.
        if (!isNull(key)) value = optString(key, def)
    } catch (ex: Throwable) {
        // On error this returns an empty string, not def.
        value = ""
    }

    return value
}
