// Stand-in for the Fotoapparat library (not served): preview view showing what the camera sees.
package io.fotoapparat.view

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView

class CameraView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    /**
     * Shows a still bitmap; Fotoapparat's view hosts a live TextureView preview.
     */
    private val preview = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }

    init {
        addView(preview, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    internal fun showPicture(bitmap: Bitmap?) {
        preview.setImageBitmap(bitmap)
    }
}
