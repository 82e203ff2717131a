/* Stand-in (see README): the hosted chat service's client SDK is not served; this is a small in-process replacement. */
package com.twilio.chat;

/** Outcome of a call that returns a result; called on the main looper. */
public abstract class CallbackListener<T> {
    public abstract void onSuccess(T result);

    public void onError(ErrorInfo errorInfo) {
    }
}
