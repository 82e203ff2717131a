/*
 * Throwable subclass carrying an optional message; it does not extend Exception, so catch (e:
 * Exception) misses it.
 */
package com.privator.android_chat_sdk

class ChatAuthenticationException(message: String?): Throwable(message)
