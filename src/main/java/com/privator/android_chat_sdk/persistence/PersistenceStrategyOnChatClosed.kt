package com.privator.android_chat_sdk.persistence

/**
 * Persistence options when chat is closed.
 */
enum class PersistenceStrategyOnChatClosed {
    /**
     * User decides to save all chat messages to local database.
     */
    SAVE_ALL_MESSAGES_TO_DB,
    /**
     * User decides to delete all the chat messages.
     */
    DELETE_ALL_MESSAGES
}
