package com.privator.android_chat_sdk.utils

import com.privator.android_chat_sdk.commons.UI

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * Class used in order to register/notify/unregister observers
 *
 *
 */
open class ObserverRegistry<T> {

    /**
     * A fair lock hands access out roughly in arrival order. It is created lazily on first use.
     */
    val lock : ReentrantReadWriteLock by lazy { ReentrantReadWriteLock(true) }
    /**
     * Weak references don't keep observers alive. Entries whose observer was collected stay in the
     * list until it is cleared.
     */
    private var observersList: MutableList<WeakReference<T>> = ArrayList()

    /**
     * Gets or sets the observers list
     *
     * @return *List<WeakReference<T>>*
     * returns the list of observers
     */
    var observers: MutableList<WeakReference<T>>
        get() {
            lock.read {
                // Returns the live list, not a copy. The lock covers only reading the reference.
                return this.observersList
            }
        }
        set(obs) {
            lock.write {
                observersList = obs
            }
        }

    /**
     * Adds an observer to the observer registry
     *
     * @param observer *T*
     */
    fun addObserver(observer: T) {
        lock.write {
            observersList.add(WeakReference(observer))
        }
    }

    /**
     * Removes an observer from the observer registry
     *
     * @param observer *T*
     */
    fun removeObserver(observer: T) {
        lock.write {
            // Matches by equals. Cleared references yield null, so they are kept.
            observersList.removeAll { item ->
                item.get()?.equals(observer) ?: false
            }
        }
    }

    /**
     * Removes all observers from the observer registry
     */
    internal open fun removeAllObservers() {
        lock.write {
            observersList.clear()
        }
    }

    /**
     * The block runs on the UI thread under the read lock, so add or remove waits until it
     * finishes. Concurrent notifications don't block each other.
     */
    protected fun notifyUI(block: () -> Unit) {
        UI {
            lock.readLock().let { readLock ->
                readLock.lock()
                try {
                    block()
                } finally {
                    readLock.unlock()
                }
            }
        }
    }
}
