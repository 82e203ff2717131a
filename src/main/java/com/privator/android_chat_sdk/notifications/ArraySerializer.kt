package com.privator.android_chat_sdk.notifications

/**
 * Lists of strings stored as one text, their items joined by [SEPARATOR].
 */
object ArraySerializer {

    const val SEPARATOR = "__,__"

    /**
     * An empty or missing text gives no item.
     */
    fun convertStringToArray(text: String?): Array<String> =
            if (text.isNullOrEmpty()) emptyArray() else text.split(SEPARATOR).toTypedArray()
}
