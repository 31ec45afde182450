/*
 * On Lollipop and later, clears the fragment's cache while a viewFinder exists; otherwise running
 * it does nothing.
 */
package app.gallaza.camera.document.session

import android.os.Build

internal class PreviewResetTask(private val fragment: DocumentCameraFragment) : Runnable {

    override fun run() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (fragment.viewFinder == null) return

            fragment.clearCache()
        }
    }

}
