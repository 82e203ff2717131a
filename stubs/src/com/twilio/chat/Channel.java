/* Stand-in (see README): the hosted chat service's client SDK is not served; this is a small in-process replacement. */
package com.twilio.chat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** One client's copy of a channel. */
public final class Channel {
    public enum ChannelStatus { JOINED, NOT_PARTICIPATING }

    public enum SynchronizationStatus {
        NONE, IDENTIFIER, METADATA, ALL;

        public boolean isAtLeast(SynchronizationStatus other) {
            return compareTo(other) >= 0;
        }
    }

    final ChatClient client;
    final ChatService.ChannelData data;
    final List<ChannelListener> listeners = new CopyOnWriteArrayList<>();
    private final Messages messages = new Messages(this);
    private final Members members = new Members(this);
    private volatile SynchronizationStatus synchronizationStatus = SynchronizationStatus.NONE;

    Channel(ChatClient client, ChatService.ChannelData data) {
        this.client = client;
        this.data = data;
    }

    public String getSid() {
        return data.sid;
    }

    public String getUniqueName() {
        return data.uniqueName;
    }

    public String getFriendlyName() {
        return data.friendlyName;
    }

    public ChannelStatus getStatus() {
        for (Member member : ChatService.INSTANCE.members(data))
            if (member.getIdentity().equals(client.getMyIdentity())) return ChannelStatus.JOINED;
        return ChannelStatus.NOT_PARTICIPATING;
    }

    public SynchronizationStatus getSynchronizationStatus() {
        return synchronizationStatus;
    }

    public Messages getMessages() {
        return messages;
    }

    public Members getMembers() {
        return members;
    }

    public void join(final StatusListener listener) {
        ChatService.INSTANCE.addMember(data, client.getMyIdentity());
        if (listener != null) ChatService.post(listener::onSuccess);
    }

    /** The other members hear onTypingStarted now and onTypingEnded a few seconds after the last call. */
    public void typing() {
        ChatService.INSTANCE.typing(data, client.getMyIdentity());
    }

    public void addListener(ChannelListener listener) {
        if (listener != null) listeners.add(listener);
    }

    public void removeListener(ChannelListener listener) {
        listeners.remove(listener);
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    void synchronize() {
        ChatService.post(() -> {
            // This stub moves straight from NONE to ALL and tells the listeners once, on the main
            // looper; the hosted SDK can report the steps between as the channel synchronizes, so
            // code here never sees IDENTIFIER or METADATA.
            synchronizationStatus = SynchronizationStatus.ALL;
            for (ChannelListener listener : listeners) listener.onSynchronizationChanged(this);
        });
    }
}
