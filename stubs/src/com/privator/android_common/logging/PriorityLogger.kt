/* Stand-in (see README): the maker's common library is not served; this is a small replacement. */
package com.privator.android_common.logging

import android.util.Log

/**
 * A logger that hands a message on when its target bit is in [getTarget] and its level
 * (android.util.Log's VERBOSE to ERROR) is at least [priority].
 */
abstract class PriorityLogger(private val priority: Int) {

    open fun getTarget(): Int = 0

    abstract fun debug(tag: String, message: String)

    abstract fun info(tag: String, message: String)

    abstract fun warn(tag: String, message: String)

    abstract fun error(tag: String, message: String)

    fun debug(target: Int, tag: String = TAG, message: String) {
        if (allows(target, Log.DEBUG)) debug(tag, message)
    }

    fun info(target: Int, tag: String = TAG, message: String) {
        if (allows(target, Log.INFO)) info(tag, message)
    }

    fun warn(target: Int, tag: String = TAG, message: String) {
        if (allows(target, Log.WARN)) warn(tag, message)
    }

    fun error(target: Int, tag: String = TAG, message: String) {
        if (allows(target, Log.ERROR)) error(tag, message)
    }

    private fun allows(target: Int, level: Int) = target and getTarget() != 0 && level >= priority

    companion object {
        const val TAG = "PRIVATOR"
    }
}
