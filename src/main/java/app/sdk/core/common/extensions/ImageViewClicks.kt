/*
 * Replaces any click listener the view already had; any View is accepted, not only ImageView.
 */
package app.sdk.core.common.extensions

import android.view.View

object ImageViewClicks {
    fun bind(view: View, onClick: () -> Unit) {
        view.setOnClickListener { onClick() }
    }
}
