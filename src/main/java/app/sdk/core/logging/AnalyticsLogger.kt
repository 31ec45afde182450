/*
 * Writes analytics lines at info level whenever the configured level is anything but NONE, marking
 * each message with the tail of the session token.
 */
package app.sdk.core.logging

import android.util.Log
import com.gallaza.gallazaSdk.api.logging.GallazaSDKLoggingSettings.GallazaSDKLoggingEnum

/** Writes the screens' analytics events to the log unless logging is off. */
class AnalyticsLogger(private val level: GallazaSDKLoggingEnum) {
    fun log(tag: String, message: String, token: String) {
        if (level != GallazaSDKLoggingEnum.NONE) {
            // Only the token's last four characters are appended, or the whole token if it is
            // shorter.
            Log.i(tag, "$message (${token.takeLast(4)})")
        }
    }
}
