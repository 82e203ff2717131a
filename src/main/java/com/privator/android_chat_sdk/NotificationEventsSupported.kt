package com.privator.android_chat_sdk

import com.privator.android_chat_sdk.networking.models.responses.NotificationIncomingChatMessage
import java.util.HashMap

object NotificationEventsSupported {

    /**
     * Chat new message.
     * Found by reflection through its CHAT_ prefix in [getEventNames].
     */
    val CHAT_NEW_MESSAGE: Pair<String, Class<*>> = Pair(first = "on_message_sent", second = NotificationIncomingChatMessage::class.java)

    /**
     * Rebuilt by reflection on every call. Fields that start with CHAT_ but fail to read or cast
     * are skipped, and a repeated event name keeps the later field's class.
     */
    fun getEventNames(): HashMap<String, Class<*>> {
        val fields = NotificationEventsSupported::class.java.declaredFields
        val map: HashMap<String, Class<*>> = HashMap(fields.size)

        // enumerating declared fields
        fields.forEach {
            try {
                if (it.name.startsWith("CHAT_")) {
                    val pair: Pair<String, Class<*>> = it[it.name] as Pair<String, Class<*>>
                    map[pair.first] = pair.second
                }
            } catch (ig: Throwable) {}
        }

        return map
    }

    /**
     * Gets the class of the notification type.
     * @param event the event name
     * @return the class of the notification type, null if not supported
     */
    fun getSupportedType(event: String): Class<*>? {
        // No caching here, so each lookup repeats the full reflection scan.
        val eventNames = getEventNames()
        return eventNames[event]
    }
}
