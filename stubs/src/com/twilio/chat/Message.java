/* Stand-in (see README): the hosted chat service's client SDK is not served; this is a small in-process replacement. */
package com.twilio.chat;

import org.json.JSONException;
import org.json.JSONObject;

/** A message as the service stores it; immutable, shared by every client. */
public final class Message {
    public enum Type { TEXT, MEDIA }

    public enum UpdateReason { BODY, ATTRIBUTES }

    /** What a client hands to {@link Messages#sendMessage}. */
    public static final class Options {
        String body;
        JSONObject attributes;

        public Options withBody(String body) {
            this.body = body;
            return this;
        }

        public Options withAttributes(JSONObject attributes) {
            this.attributes = attributes;
            return this;
        }
    }

    public static Options options() {
        return new Options();
    }

    private final String sid;
    private final long messageIndex;
    private final String author;
    private final String body;
    private final String attributes;
    private final String dateCreated;

    Message(String sid, long messageIndex, String author, String body, String attributes, String dateCreated) {
        this.sid = sid;
        this.messageIndex = messageIndex;
        this.author = author;
        this.body = body;
        this.attributes = attributes;
        this.dateCreated = dateCreated;
    }

    public String getSid() {
        return sid;
    }

    public long getMessageIndex() {
        return messageIndex;
    }

    public String getAuthor() {
        return author;
    }

    public String getMessageBody() {
        return body;
    }

    /** A fresh copy each call, so a client cannot change the stored message. */
    public JSONObject getAttributes() {
        try {
            return new JSONObject(attributes);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** ISO 8601, UTC, with milliseconds. */
    public String getDateCreated() {
        return dateCreated;
    }

    public Type getType() {
        return Type.TEXT;
    }

    public boolean hasMedia() {
        return false;
    }
}
