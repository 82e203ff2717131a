/* Stand-in (see README): the hosted chat service's client SDK is not served; this is a small in-process replacement. */
package com.twilio.chat;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The chat service itself, one per process: it keeps the channels with their members and messages,
 * and hands every change to the other clients' copies of the channel, on the main looper.
 * Access tokens are "base64url(identity).hex(HMAC-SHA256(secret, identity))", signed by the chat
 * server with the secret that the system property {@value #SECRET_PROPERTY} gives this service.
 */
final class ChatService {
    static final String SECRET_PROPERTY = "chat.service.secret";
    static final long TYPING_TIMEOUT_MS = 5000;
    static final ChatService INSTANCE = new ChatService();

    /** A channel as the service keeps it; guarded by the service's lock. */
    static final class ChannelData {
        final String sid;
        final String uniqueName;
        final String friendlyName;
        /** identity to last consumed message index (null: none yet) */
        final Map<String, Long> members = new LinkedHashMap<>();
        final List<Message> messages = new ArrayList<>();
        /** identity to the number of its latest typing() call, so that only the latest one ends */
        final Map<String, Integer> typing = new HashMap<>();

        ChannelData(String sid, String uniqueName, String friendlyName) {
            this.sid = sid;
            this.uniqueName = uniqueName;
            this.friendlyName = friendlyName;
        }
    }

    /** What a client's copy of a channel hears. */
    interface Event {
        void deliver(Channel view);
    }

    private final Map<String, ChannelData> channels = new LinkedHashMap<>();
    private final List<ChatClient> clients = new ArrayList<>();
    private int sidCounter;

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static void postDelayed(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    /** @return the identity the token was signed for, or null for a token this service refuses */
    String identityOf(String token) {
        String secret = System.getProperty(SECRET_PROPERTY);
        int dot = token == null ? -1 : token.indexOf('.');
        if (secret == null || dot < 1) return null;
        try {
            String identity = new String(Base64.decode(token.substring(0, dot), Base64.URL_SAFE), StandardCharsets.UTF_8);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder expected = new StringBuilder();
            for (byte b : mac.doFinal(identity.getBytes(StandardCharsets.UTF_8))) expected.append(String.format("%02x", b));
            boolean valid = MessageDigest.isEqual(expected.toString().getBytes(StandardCharsets.UTF_8),
                    token.substring(dot + 1).getBytes(StandardCharsets.UTF_8));
            return valid ? identity : null;
        } catch (Exception e) {
            return null;
        }
    }

    synchronized void connect(ChatClient client) {
        clients.add(client);
    }

    synchronized void disconnect(ChatClient client) {
        clients.remove(client);
    }

    synchronized List<ChannelData> channelsOf(String identity) {
        List<ChannelData> result = new ArrayList<>();
        for (ChannelData data : channels.values()) if (data.members.containsKey(identity)) result.add(data);
        return result;
    }

    synchronized ChannelData find(String sidOrUniqueName) {
        for (ChannelData data : channels.values())
            if (data.sid.equals(sidOrUniqueName) || sidOrUniqueName.equals(data.uniqueName)) return data;
        return null;
    }

    /** @return the new channel, or null when the unique name is taken */
    synchronized ChannelData create(String friendlyName, String uniqueName) {
        if (uniqueName != null && find(uniqueName) != null) return null;
        ChannelData data = new ChannelData(String.format(Locale.ROOT, "CH%032d", ++sidCounter), uniqueName, friendlyName);
        channels.put(data.sid, data);
        return data;
    }

    synchronized void addMember(ChannelData data, String identity) {
        if (data.members.containsKey(identity)) return;
        data.members.put(identity, null);
        final Member member = member(data, identity);
        broadcast(data, identity, view -> {
            for (ChannelListener l : view.listeners) l.onMemberAdded(member);
        });
    }

    synchronized Message send(ChannelData data, String author, Message.Options options) {
        SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));
        long index = data.messages.size();
        final Message message = new Message(data.sid.replace("CH", "IM") + "_" + index, index, author,
                options.body, options.attributes == null ? "{}" : options.attributes.toString(), iso8601.format(new Date()));
        data.messages.add(message);
        // every copy of the channel hears it, the sender's too: that is how a sender sees its message stored
        broadcast(data, null, view -> {
            for (ChannelListener l : view.listeners) l.onMessageAdded(message);
        });
        return message;
    }

    /** Messages with from <= index < to, oldest first. */
    synchronized List<Message> slice(ChannelData data, long from, long to) {
        int size = data.messages.size();
        int start = (int) Math.max(0, Math.min(from, size));
        int end = (int) Math.max(start, Math.min(to, size));
        return new ArrayList<>(data.messages.subList(start, end));
    }

    synchronized int count(ChannelData data) {
        return data.messages.size();
    }

    /** @return the member's consumed index after the call: it only moves forward */
    synchronized long consume(ChannelData data, String identity, long index) {
        Long current = data.members.get(identity);
        if (current != null && current >= index) return current;
        data.members.put(identity, index);
        final Member member = member(data, identity);
        broadcast(data, identity, view -> {
            for (ChannelListener l : view.listeners) l.onMemberUpdated(member, Member.UpdateReason.LAST_CONSUMED_MESSAGE_INDEX);
        });
        return index;
    }

    synchronized void typing(ChannelData data, String identity) {
        final Integer call = data.typing.containsKey(identity) ? data.typing.get(identity) + 1 : 1;
        boolean started = call == 1;
        data.typing.put(identity, call);
        final Member member = member(data, identity);
        if (started) broadcast(data, identity, view -> {
            for (ChannelListener l : view.listeners) l.onTypingStarted(view, member);
        });
        postDelayed(() -> {
            synchronized (ChatService.this) {
                if (!call.equals(data.typing.get(identity))) return; // a later typing() goes on
                data.typing.remove(identity);
                broadcast(data, identity, view -> {
                    for (ChannelListener l : view.listeners) l.onTypingEnded(view, member);
                });
            }
        }, TYPING_TIMEOUT_MS);
    }

    synchronized List<Member> members(ChannelData data) {
        List<Member> result = new ArrayList<>();
        for (String identity : data.members.keySet()) result.add(member(data, identity));
        return result;
    }

    private Member member(ChannelData data, String identity) {
        return new Member(identity, data.members.get(identity));
    }

    /** Hands the event to the copies of the channel held by clients other than the excluded identity. */
    private void broadcast(ChannelData data, String excludedIdentity, Event event) {
        for (ChatClient client : clients) {
            if (client.getMyIdentity().equals(excludedIdentity)) continue;
            final Channel view = client.existingView(data.sid);
            if (view != null) post(() -> event.deliver(view));
        }
    }
}
