/*
 * Logs screen lifecycle events at debug level under one fixed tag.
 */
package com.gallaza.idenfysdk.core.logging

import android.util.Log

object LoggingHelper {
    private const val TAG = "GallazaLifecycle"

    fun LogLifecycleInfo(message: String) {
        Log.d(TAG, message)
    }

    /**
     * Puts the callback's name before the screen name.
     */
    fun onDestroyView(screenName: String) {
        Log.d(TAG, "onDestroyView $screenName")
    }
}
