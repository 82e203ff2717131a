package com.privator.android_chat_sdk.adapters

/**
 * Empty loader message key
 */
const val EMPTY_LOADER_MESSAGE_KEY: String = "empty_loader"

/**
 * Before loader message key
 */
const val BEFORE_MESSAGES_LOADER_KEY: String = "before_loader"

/**
 * Text messages key
 */
const val TEXT_MESSAGES_KEY: String = "text"

/**
 * Image messages key
 */
const val IMAGE_MESSAGES_KEY: String = "image"

/**
 * Timestamp messages key
 */
const val TIMESTAMP_MESSAGES_KEY: String = "timestamp"
