/* Stand-in (see README): the WeakHandler library is not served; this is a small replacement. */
package com.badoo.mobile.util

import android.os.Handler
import android.os.Looper

/**
 * Runs posted work on the given looper.
 */
class WeakHandler(looper: Looper) {
    private val handler = Handler(looper)

    fun post(runnable: Runnable): Boolean = handler.post(runnable)
}
