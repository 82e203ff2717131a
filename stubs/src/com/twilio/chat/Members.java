/* Stand-in (see README): the hosted chat service's client SDK is not served; this is a small in-process replacement. */
package com.twilio.chat;

import java.util.List;

/** The members of one channel. */
public final class Members {
    private final Channel channel;

    Members(Channel channel) {
        this.channel = channel;
    }

    public List<Member> getMembersList() {
        return ChatService.INSTANCE.members(channel.data);
    }

    public void addByIdentity(String identity, final StatusListener listener) {
        ChatService.INSTANCE.addMember(channel.data, identity);
        if (listener != null) ChatService.post(listener::onSuccess);
    }
}
