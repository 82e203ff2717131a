package com.privator.android_chat_sdk

import com.twilio.chat.Channel

/**
 * Notified when a channel is ready or could not be obtained.
 */
interface OnChannelReadyListener {
    /**
     * Either the obtained Channel or the Throwable that prevented getting it.
     */
    fun onChannelReady(channel: Channel)
    fun onChannelError(t:Throwable)
}
