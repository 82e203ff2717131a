/* Stand-in (see README): the hosted chat service's client SDK is not served; this is a small in-process replacement. */
package com.twilio.chat;

/** A snapshot of one member of a channel. */
public final class Member {
    public enum UpdateReason { LAST_CONSUMED_MESSAGE_INDEX }

    private final String identity;
    private final Long lastConsumedMessageIndex;

    Member(String identity, Long lastConsumedMessageIndex) {
        this.identity = identity;
        this.lastConsumedMessageIndex = lastConsumedMessageIndex;
    }

    public String getIdentity() {
        return identity;
    }

    /** Null until the member has consumed a message. */
    public Long getLastConsumedMessageIndex() {
        return lastConsumedMessageIndex;
    }
}
