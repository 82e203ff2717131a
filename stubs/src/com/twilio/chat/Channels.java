/* Stand-in (see README): the hosted chat service's client SDK is not served; this is a small in-process replacement. */
package com.twilio.chat;

import java.util.ArrayList;
import java.util.List;

/** The channels that one client can reach. */
public final class Channels {
    private final ChatClient client;

    Channels(ChatClient client) {
        this.client = client;
    }

    /** The channels this client's identity is a member of. */
    public List<Channel> getSubscribedChannels() {
        List<Channel> result = new ArrayList<>();
        for (ChatService.ChannelData data : ChatService.INSTANCE.channelsOf(client.getMyIdentity())) result.add(client.view(data));
        return result;
    }

    public void getChannel(String sidOrUniqueName, final CallbackListener<Channel> listener) {
        final ChatService.ChannelData data = ChatService.INSTANCE.find(sidOrUniqueName);
        ChatService.post(() -> {
            if (data == null) listener.onError(new ErrorInfo(50300, "Channel not found"));
            else listener.onSuccess(client.view(data));
        });
    }

    public void createChannel(String friendlyName, String uniqueName, final CallbackListener<Channel> listener) {
        final ChatService.ChannelData data = ChatService.INSTANCE.create(friendlyName, uniqueName);
        ChatService.post(() -> {
            if (data == null) listener.onError(new ErrorInfo(50307, "Channel with provided unique name already exists"));
            else listener.onSuccess(client.view(data));
        });
    }
}
