/* Stand-in (see README): the hosted chat service's client SDK is not served; this is a small in-process replacement. */
package com.twilio.chat;

import java.util.List;

/** The messages of one channel, indexed from 0; pages come oldest first. */
public final class Messages {
    private final Channel channel;

    Messages(Channel channel) {
        this.channel = channel;
    }

    public void sendMessage(Message.Options options, final CallbackListener<Message> listener) {
        final Message message = ChatService.INSTANCE.send(channel.data, channel.client.getMyIdentity(), options);
        if (listener != null) ChatService.post(() -> listener.onSuccess(message));
    }

    /** The last count messages. */
    public void getLastMessages(int count, CallbackListener<List<Message>> listener) {
        long size = ChatService.INSTANCE.count(channel.data);
        answer(ChatService.INSTANCE.slice(channel.data, size - count, size), listener);
    }

    /** At most count messages at and before index. */
    public void getMessagesBefore(long index, int count, CallbackListener<List<Message>> listener) {
        answer(ChatService.INSTANCE.slice(channel.data, index - count + 1, index + 1), listener);
    }

    /** At most count messages at and after index. */
    public void getMessagesAfter(long index, int count, CallbackListener<List<Message>> listener) {
        answer(ChatService.INSTANCE.slice(channel.data, index, index + count), listener);
    }

    /** Moves this member's consumed index forward; the other members hear onMemberUpdated. */
    public void advanceLastConsumedMessageIndexWithResult(long index, final CallbackListener<Long> listener) {
        final long result = ChatService.INSTANCE.consume(channel.data, channel.client.getMyIdentity(), index);
        if (listener != null) ChatService.post(() -> listener.onSuccess(result));
    }

    private static void answer(final List<Message> page, final CallbackListener<List<Message>> listener) {
        ChatService.post(() -> listener.onSuccess(page));
    }
}
