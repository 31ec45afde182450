/*
 * Fragment lifecycle drives the camera. onCreate gets the fragment-scoped and activity-scoped view
 * models and the frame processor. onCreateView picks the engine and shows one preview, and onStart
 * starts that engine. onResume restarts Fotoapparat and may post PreviewFrameTask, and onPause
 * stops Fotoapparat and drops the frame tasks. takePhoto picks a capture route by engine and
 * taking type; onPhotoCaptured is the way back into the main view model.
 */
package app.gallaza.camera.document.session

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import app.camera.helpers.CustomFaceImageAnalyser
import app.camera.helpers.FotoapparatFrameProcessor
import app.sdk.core.camera.face.engine.FotoapparatFactory
import app.sdk.core.logging.AnalyticsLogger
import app.sdk.core.main.presentation.viewmodel.GallazaMainViewModel
import app.sdk.core.session.presentation.viewmodel.CameraSessionViewModel
import com.gallaza.gallazaSdk.camerasession.ui.model.PhotoToCroppingType
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.PhotoCallback
import com.gallaza.gallazaSdk.logging.utils.GallazaLoggingTypeEnum
import com.gallaza.gallazaSdk.sharedcamerasession.ui.model.CameraXPhotoTakingType
import com.gallaza.idenfysdk.core.ui.uihelpers.CameraViewSize
import com.gallazaSdk.R
import io.fotoapparat.Fotoapparat
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.result.BitmapPhoto
import io.fotoapparat.view.CameraView
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The document step's camera: CameraX (back camera) when the device reports one, Fotoapparat
 * otherwise or when CameraX fails. The members that are not private are read and written by the
 * helpers in this package.
 */
class DocumentCameraFragment : Fragment() {

    // Fotoapparat
    var fotoapparat: Fotoapparat? = null
    /**
     * Nulled in onDestroyView, after which startFotoapparat returns without doing anything.
     */
    var cameraView: CameraView? = null
    /**
     * Created in onCreate, so it exists before startFotoapparat hands it to the factory and before
     * takePhoto sets its callback.
     */
    lateinit var frameProcessor: FotoapparatFrameProcessor
    // Set by AutoFocusTask once continuous focus is on; FocusClickListener acts on a tap only then.
    val isTapFocusArmed = AtomicBoolean(false)
    // Run once Fotoapparat is up, and by FocusClickListener 3 s after a tap switched to auto focus.
    val timeoutRunnable: Runnable? = AutoFocusTask(this)

    // CameraX
    var viewFinder: PreviewView? = null
    var preview: Preview? = null
    /**
     * takePhoto uses this only while CameraX is enabled and the taking type is not IMAGE_ANALYSIS.
     * If it or the executor is null, the capture is reported as failed.
     */
    var imageCapture: ImageCapture? = null
    var imageAnalysis: ImageAnalysis? = null
    var camera: Camera? = null
    /**
     * Assigned only in startCameraX; reaching the IMAGE_ANALYSIS route before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var documentImageAnalyser: CustomFaceImageAnalyser

    // Read by the main view model's processing; PhotoTakenCallback and startCameraX set it.
    var cameraPreviewSize = CameraViewSize(0, 0)

    // ViewModels
    lateinit var cameraSessionViewModel: CameraSessionViewModel
    /**
     * Scoped to the activity, so the same instance is shared with the activity and its other
     * fragments; cameraSessionViewModel is scoped to this fragment.
     */
    lateinit var gallazaMainViewModel: GallazaMainViewModel
    /**
     * When null, log does nothing.
     */
    var logger: AnalyticsLogger? = null

    // handler runs the focus tasks; mainHandler the frame task and the CameraX view reset.
    val handler = Handler(Looper.getMainLooper())
    /**
     * Kept apart from handler so that onPause can clear frame tasks without dropping pending focus
     * tasks.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    private var titleTextView: TextView? = null
    private var takePhotoButton: Button? = null

    /**
     * Fotoapparat reports camera failures here. The main view model either allows a retry and is
     * flagged for it, or the activity shows the camera error. If the activity is not a
     * GallazaMainActivity, nothing happens.
     */
    private val cameraErrorCallback: (CameraException) -> Unit = {
        if (gallazaMainViewModel.canRetryCamera()) {
            gallazaMainViewModel.setCameraRetry(true)
        } else {
            (activity as? GallazaMainActivity)?.showCameraError()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cameraSessionViewModel = ViewModelProvider(this).get(CameraSessionViewModel::class.java)
        // Reset on each creation, because the view model can outlive the fragment; onCreateView,
        // which runs later, turns it on only when CameraX is available.
        cameraSessionViewModel.isCameraXEnabled = false
        gallazaMainViewModel = ViewModelProviders.of(requireActivity()).get(GallazaMainViewModel::class.java)
        logger = gallazaMainViewModel.analyticsLogger
        // The processor must exist before any view is made, because startFotoapparat and takePhoto
        // use it.
        frameProcessor = FotoapparatFrameProcessor(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.gallaza_fragment_document_camera, container, false)
        cameraView = rootView.findViewById(R.id.gallaza_cameraview_document_camera)
        viewFinder = rootView.findViewById(R.id.camerax_view_finder)
        titleTextView = rootView.findViewById(R.id.gallaza_textview_document_camera_title)
        takePhotoButton = rootView.findViewById(R.id.gallaza_button_document_camera_take_photo)
        // Only one preview is shown; startFotoapparat shows cameraView when it takes over.
        if (cameraSessionViewModel.isCameraXAvailable()) {
            cameraSessionViewModel.isCameraXEnabled = true
            viewFinder?.visibility = View.VISIBLE
            cameraView?.visibility = View.GONE
            log("camerax_doc_enabled")
        } else {
            // cameraView's visibility is left as inflated here; startFotoapparat sets it visible.
            viewFinder?.visibility = View.GONE
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        gallazaMainViewModel.setCameraVisible(true)
        takePhotoButton?.setOnClickListener { takePhoto() }
        // Each preview gets its own focus listener, and only the visible preview receives touches.
        cameraView?.setOnClickListener(FocusClickListener(this))
        viewFinder?.setOnTouchListener(TouchFocusListener(this))
        // Bound to viewLifecycleOwner, so these observers stop when the view is destroyed. The
        // title is the first entry of sessionInformationTitle.
        gallazaMainViewModel.currentStep.observe(viewLifecycleOwner, Observer { currentStep ->
            currentStep?.let { titleTextView?.text = getString(it.sessionInformationTitle[0]) }
        })
        // A null states value leaves the button disabled.
        gallazaMainViewModel.getButtonsStates().observe(viewLifecycleOwner, Observer { states ->
            takePhotoButton?.isEnabled = states?.isEnabled() == true
        })
    }

    override fun onStart() {
        super.onStart()
        // The engine is the one chosen in onCreateView, unless handleCameraXError has since
        // switched to Fotoapparat.
        if (cameraSessionViewModel.isCameraXEnabled) startCameraX() else startFotoapparat()
    }

    override fun onResume() {
        super.onResume()
        // onPause stopped the camera; starting a running one does nothing.
        fotoapparat?.start()
        // A null partnerInfo counts as false, so no frame task is posted.
        if (gallazaMainViewModel.partnerInfo?.recordIdentification == true) {
            mainHandler.post(PreviewFrameTask(this))
        }
    }

    override fun onPause() {
        super.onPause()
        fotoapparat?.stop()
        // Removes every task on mainHandler, including PreviewFrameTask; focus tasks on handler
        // are kept.
        mainHandler.removeCallbacksAndMessages(null)
    }

    /** Pending tasks are dropped first, so that the CameraX view reset posted last still runs. */
    override fun onDestroyView() {
        super.onDestroyView()
        // Nulling the Fotoapparat instance makes the next startFotoapparat build a new one for the
        // new view.
        fotoapparat = null
        cameraView = null
        handler.removeCallbacksAndMessages(null)
        mainHandler.removeCallbacksAndMessages(null)
        mainHandler.post(PreviewResetTask(this))
        // startCameraX replaces the executor, so the shut-down one is not reused.
        cameraSessionViewModel.executor?.shutdown()
    }

    /**
     * The executor and analyser exist before anything is posted. The rest is posted to the view
     * finder, which has a display and a size only once it is attached and laid out. CameraBindTask
     * binds the use cases when the provider is ready.
     */
    private fun startCameraX() {
        // Any executor from an earlier start is shut down before it is replaced, so only one stays
        // live.
        cameraSessionViewModel.executor?.shutdown()
        cameraSessionViewModel.executor = Executors.newSingleThreadExecutor()
        // A new analyser is created on each start; a callback set on the previous one is not
        // carried over.
        documentImageAnalyser = CustomFaceImageAnalyser(activity?.applicationContext)
        viewFinder?.post {
            // The fragment or view may be gone by the time this runs, and then nothing is bound.
            val finder = viewFinder ?: return@post
            val context = context ?: return@post
            // With no display attached, rotation falls back to ROTATION_0.
            val rotation = finder.display?.rotation ?: Surface.ROTATION_0
            cameraPreviewSize = CameraViewSize(finder.width, finder.height)
            val future = ProcessCameraProvider.getInstance(context)
            // The listener runs on the main executor once the provider future completes, with a
            // 1080x1920 target resolution and the back camera.
            future.addListener(CameraBindTask(this, future, Size(1080, 1920), rotation,
                CameraSelector.LENS_FACING_BACK, CameraSelector.DEFAULT_BACK_CAMERA),
                ContextCompat.getMainExecutor(context))
        }
    }

    /** Builds Fotoapparat once per view, starts it and arms tap focus once it is up. */
    private fun startFotoapparat() {
        // Returns without starting when the fragment is detached or its view was destroyed.
        val activity = activity ?: return
        val cameraView = cameraView ?: return
        cameraView.visibility = View.VISIBLE
        if (fotoapparat == null) {
            fotoapparat = FotoapparatFactory.create(activity, cameraView, frameProcessor, cameraErrorCallback).build()
            log("fotoapparat_doc_enabled")
        }
        fotoapparat?.start()
        // Each start posts another AutoFocusTask 500 ms later on handler.
        timeoutRunnable?.let { handler.postDelayed(it, 500) }
    }

    /** Falls back to Fotoapparat when CameraX cannot bind. */
    fun handleCameraXError(provider: ProcessCameraProvider?) {
        log("camerax_doc_error")
        // The flag is cleared first, so that later onStart calls pick Fotoapparat. The use cases
        // are then unbound and the view reset is posted before Fotoapparat starts.
        cameraSessionViewModel.isCameraXEnabled = false
        provider?.unbindAll()
        mainHandler.post(PreviewResetTask(this))
        startFotoapparat()
    }

    /** Releases the CameraX view finder and its use cases and deletes a leftover capture file. */
    fun clearCache() {
        // With viewFinder null, a pending startCameraX post returns early; deleting a file that is
        // not there just returns false.
        viewFinder?.visibility = View.GONE
        viewFinder?.removeAllViews()
        viewFinder = null
        preview = null
        imageAnalysis = null
        context?.let { File(it.cacheDir, CAPTURE_FILE_NAME).delete() }
    }

    /** The capture callbacks may call this off the main thread. */
    fun onPhotoCaptured(photo: BitmapPhoto, source: PhotoCallback) {
        // Processing runs on the UI thread; when the fragment has no activity, the photo is not
        // processed.
        activity?.runOnUiThread {
            gallazaMainViewModel.processPhoto(photo, cameraPreviewSize, PhotoToCroppingType.DOCUMENT, false,
                photoCallback = source)
        }
    }

    /** A capture that cannot start frees the controls again, as a failed one does. */
    private fun takePhoto() {
        // startCapture runs before a route is chosen, so every route that cannot start must report
        // onCameraCaptureError.
        gallazaMainViewModel.startCapture()
        val capture = imageCapture
        val executor = cameraSessionViewModel.executor
        if (!cameraSessionViewModel.isCameraXEnabled) {
            if (fotoapparat != null) {
                // The photo is the next preview frame, delivered through the processor's one-shot
                // callback.
                frameProcessor.setPhotoCallback(PhotoTakenCallback(this))
            } else {
                gallazaMainViewModel.onCameraCaptureError()
            }
        } else if (cameraSessionViewModel.cameraXPhotoTakingType == CameraXPhotoTakingType.IMAGE_ANALYSIS) {
            // The photo is the next analysed frame, delivered as a bitmap.
            documentImageAnalyser.setCallback(FrameBitmapCallback(this))
        } else if (capture != null && executor != null) {
            // Every capture writes to the same cache file, replacing the previous one.
            // PictureSavedCallback runs on the executor's thread, which is why onPhotoCaptured
            // hops to the UI thread.
            val file = File(requireContext().cacheDir, CAPTURE_FILE_NAME)
            capture.takePicture(ImageCapture.OutputFileOptions.Builder(file).build(), executor,
                PictureSavedCallback(this, file))
        } else {
            gallazaMainViewModel.onCameraCaptureError()
        }
    }

    private fun log(event: String) {
        // Each event is sent under the CAMERALOG tag together with the settings token.
        logger?.log(GallazaLoggingTypeEnum.CAMERALOG.tag, event, gallazaMainViewModel.gallazaSettings.token)
    }

    companion object {
        /**
         * takePhoto and clearCache share this name, so clearCache deletes the file that takePhoto
         * wrote.
         */
        private const val CAPTURE_FILE_NAME = "document.jpg"
    }
}
