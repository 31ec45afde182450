/*
 * Adds a one-shot observe to LiveData that unregisters itself after its first delivery.
 */
package com.gallaza.idenfysdk.core.extensions.livedataextensions

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/** Observes until the first value arrives, then stops observing. */
fun <T> LiveData<T>.observeOnce(owner: LifecycleOwner, observer: Observer<T>) {
    // If the LiveData already holds a value, that value is delivered once the owner is active and
    // counts as the first.
    observe(owner, object : Observer<T> {
        override fun onChanged(value: T) {
            // Removes itself before forwarding, so a value set inside the callback does not reach
            // it again.
            removeObserver(this)
            observer.onChanged(value)
        }
    })
}
