/* Stand-in (see README): the hosted chat service's client SDK is not served; this is a small in-process replacement. */
package com.twilio.chat;

/** Outcome of a call that returns nothing; called on the main looper. */
public interface StatusListener {
    void onSuccess();

    default void onError(ErrorInfo errorInfo) {
    }
}
