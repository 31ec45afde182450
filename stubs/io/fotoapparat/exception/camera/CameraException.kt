// Stand-in for the Fotoapparat library (not served): camera error type.
package io.fotoapparat.exception.camera

class CameraException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
