package com.privator.android_chat_sdk.commons

import android.os.HandlerThread
import android.os.Looper
import com.badoo.mobile.util.WeakHandler

/**
 * One background thread, created on first use and never quit; posted tasks run one at a time in
 * order.
 */
val ioThread: WeakHandler by lazy {
    val thread = HandlerThread("ioThread")
    thread.start()
    WeakHandler(thread.looper)
}

val uiThread: WeakHandler by lazy {
    WeakHandler(Looper.getMainLooper())
}

fun IO(func: () -> Unit) = run(ioThread, func)

fun UI(func: () -> Unit) = run(uiThread, func)

/**
 * Posts the functions to the handler, or invokes them directly when there is no handler.
 */
fun run(handler: WeakHandler?, vararg functions: () -> Unit) {
    // With a handler, each function is posted separately, in argument order.
    if (handler == null) for (func in functions) func.invoke() else for (func in functions) handler.post { func() }
}
