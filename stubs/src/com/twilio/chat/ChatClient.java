/* Stand-in (see README): the hosted chat service's client SDK is not served; this is a small in-process replacement. */
package com.twilio.chat;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** One identity's connection to the chat service. */
public final class ChatClient {
    private final String identity;
    private final Channels channels = new Channels(this);
    private final Map<String, Channel> views = new HashMap<>();

    private ChatClient(String identity) {
        this.identity = identity;
    }

    /** Connects with an access token from the chat server; a token the service refuses fails with an ErrorInfo. */
    public static void create(Context context, String token, final CallbackListener<ChatClient> listener) {
        final String identity = ChatService.INSTANCE.identityOf(token);
        ChatService.post(() -> {
            if (identity == null) {
                listener.onError(new ErrorInfo(20101, "Invalid access token"));
                return;
            }
            ChatClient client = new ChatClient(identity);
            ChatService.INSTANCE.connect(client);
            listener.onSuccess(client);
        });
    }

    public String getMyIdentity() {
        return identity;
    }

    public Channels getChannels() {
        return channels;
    }

    /** Disconnects: this client's channels hear nothing more. */
    public void shutdown() {
        ChatService.INSTANCE.disconnect(this);
        synchronized (views) {
            for (Channel view : views.values()) view.removeAllListeners();
            views.clear();
        }
    }

    /** This client's copy of a channel; a new copy synchronizes on the main looper. */
    Channel view(ChatService.ChannelData data) {
        synchronized (views) {
            Channel view = views.get(data.sid);
            if (view == null) {
                view = new Channel(this, data);
                views.put(data.sid, view);
                view.synchronize();
            }
            return view;
        }
    }

    Channel existingView(String sid) {
        synchronized (views) {
            return views.get(sid);
        }
    }
}
