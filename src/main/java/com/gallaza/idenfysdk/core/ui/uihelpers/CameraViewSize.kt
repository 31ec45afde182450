/*
 * Pairs a camera view's width and height as whole numbers.
 */
package com.gallaza.idenfysdk.core.ui.uihelpers

data class CameraViewSize(val width: Int, val height: Int)
