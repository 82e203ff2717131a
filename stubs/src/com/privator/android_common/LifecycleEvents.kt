/* Stand-in (see README): the maker's common library is not served; this is a small replacement. */
package com.privator.android_common

/**
 * The lifecycle events of an activity, as LifecyleBinder hands them on.
 */
interface LifecycleEvents {
    fun create()
    fun start()
    fun resume()
    fun pause()
    fun stop()
    fun destroy()
}
