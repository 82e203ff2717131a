/* Stand-in (see README): the maker's common library is not served; this is a small replacement. */
package com.privator.android_common

import android.arch.lifecycle.GenericLifecycleObserver
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleOwner

/**
 * Hands the lifecycle events of an activity (or any LifecycleOwner) to a LifecycleEvents,
 * until the owner is destroyed.
 */
object LifecyleBinder {

    fun bind(owner: LifecycleOwner, events: LifecycleEvents) {
        owner.lifecycle.addObserver(object : GenericLifecycleObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                when (event) {
                    Lifecycle.Event.ON_CREATE -> events.create()
                    Lifecycle.Event.ON_START -> events.start()
                    Lifecycle.Event.ON_RESUME -> events.resume()
                    Lifecycle.Event.ON_PAUSE -> events.pause()
                    Lifecycle.Event.ON_STOP -> events.stop()
                    Lifecycle.Event.ON_DESTROY -> {
                        source.lifecycle.removeObserver(this)
                        events.destroy()
                    }
                    else -> {}
                }
            }
        })
    }
}
