// Stand-in for the maker's separate liveness module (not to be had): it runs no face check and
// reports the outcome that the run sets in [GallazaLiveness.outcome] (passed by default).
package com.gallaza.idenfyliveness

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Pair

sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()
    data class Error(val exception: Exception) : Result<Nothing>()
}

object GallazaLiveness {
    enum class Outcome { PASSED, FAILED, RETRY, REFUSED }

    var outcome = Outcome.PASSED

    /** Whether a liveness check can start for the token: the pair's first is false when refused. */
    fun requestCheck(token: String): Result<Pair<Boolean, String?>> =
        if (token.isEmpty()) Result.Error(IllegalArgumentException("no token"))
        else Result.Success(Pair(outcome != Outcome.REFUSED, token))

    /** Runs the check over [activity] and reports its outcome on the main thread. */
    fun start(activity: Activity, callback: (Outcome) -> Unit) {
        Handler(Looper.getMainLooper()).post { callback(outcome) }
    }
}
