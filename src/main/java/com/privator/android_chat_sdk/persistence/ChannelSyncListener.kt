package com.privator.android_chat_sdk.persistence

import com.twilio.chat.Channel
import com.twilio.chat.ChannelListener
import com.twilio.chat.Member
import com.twilio.chat.Message

/**
 *
 *
 * A convenience abstract class for ChannelListener that implements empty method bodies for all listener methods except
 * [onSynchronizationChanged] method.
 *
 * Users can extend this class and override listener methods that the consumer is interested in.
 *
 *
 * The onSyncronizationFinished method is called once the channel synchronization status reaches
 * the chosen [Channel.SynchronizationStatus]; the listener then removes itself from the channel.
 *
 * @see ChannelListener
 *
 * @property syncAt The status at which the listener will be notified
 */
abstract class ChannelSyncListener(val syncAt: Channel.SynchronizationStatus = Channel.SynchronizationStatus.ALL) : ChannelListener {

    /**
     * Empty bodies let subclasses override only the events they need.
     */
    override fun onMemberAdded(member: Member?) {

    }

    override fun onTypingStarted(channel: Channel?, member: Member?) {

    }

    override fun onMemberDeleted(member: Member?) {

    }

    override fun onSynchronizationChanged(channel: Channel?) {
        // isAtLeast rather than equality, so a status that jumps past syncAt still triggers.
        // channel!! throws if a null channel is delivered.
        if (channel!!.synchronizationStatus.isAtLeast(syncAt)) {
            onSyncronizationFinished(channel)
            // Removing itself makes the listener one-shot. Without this, every later change above
            // syncAt would call onSyncronizationFinished again.
            channel.removeListener(this)
        }
    }

    override fun onMessageAdded(message: Message?) {

    }

    override fun onMessageUpdated(message: Message?, reason: Message.UpdateReason?) {

    }

    override fun onTypingEnded(channel: Channel?, member: Member?) {

    }

    override fun onMemberUpdated(member: Member?, reason: Member.UpdateReason?) {

    }

    override fun onMessageDeleted(message: Message?) {

    }

    /**
     * Called once a channel synchronization status has reached the chosen [syncAt] status.
     * @param channel The channel for which the listener has been notified
     */
    abstract fun onSyncronizationFinished(channel: Channel)
}
