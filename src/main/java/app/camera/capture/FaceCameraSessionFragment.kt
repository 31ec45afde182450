/*
 * Runs a face photo capture screen: it shows a live camera preview, takes one photo and hands it
 * to the shared main view model, either to process it or to run a liveness check. onCreate gets
 * the view models. onCreateView inflates the V2 layout or the older one and binds its views.
 * onActivityCreated wires click listeners and LiveData observers for step, instruction, button and
 * mask state. onStart starts either Fotoapparat or a CameraX session deferred until the preview is
 * laid out, and bindCameraProvider falls back from CameraX to Fotoapparat. The isCameraXEnabled
 * flag picks the path takePhoto uses, and every photo ends in handleCapturedPhoto on the UI
 * thread.
 */
package app.camera.capture

import app.sdk.core.camera.face.engine.FotoapparatFactory
import app.camera.helpers.FotoapparatFrameProcessor
import app.camera.helpers.CustomFaceImageAnalyser
import app.sdk.core.camera.face.engine.CameraSelectorFactory
import app.sdk.core.main.presentation.viewmodel.GallazaMainViewModel
import app.sdk.core.session.presentation.viewmodel.CameraSessionViewModel
import app.sdk.core.instructions.ui.view.InstructionView
import app.sdk.core.instructions.ui.viewmodel.InstructionViewModel
import app.sdk.core.liveness.LivenessesViewModel
import app.sdk.core.logging.AnalyticsLogger
import app.sdk.core.common.extensions.ImageViewClicks
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.PhotoCallback
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.PhotoSourceHelper
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.util.Log
import android.util.Pair
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.camera.core.Camera
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.appbar.AppBarLayout
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.gallazaSdk.camerasession.ui.model.PhotoToCroppingType
import com.gallaza.gallazaSdk.camerasession.ui.model.CameraButtonStates
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.gallazaSdk.logging.utils.GallazaLoggingTypeEnum
import com.gallaza.gallazaSdk.sharedcamerasession.ui.model.CameraXPhotoTakingType
import com.gallaza.idenfyliveness.Result
import com.gallaza.idenfysdk.core.domain.networkrepo.ErrorsHelper
import com.gallaza.idenfysdk.core.extensions.livedataextensions.observeOnce
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallaza.idenfysdk.core.ui.uihelpers.CameraViewSize
import com.gallazaSdk.R
import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.preview.FrameProcessor
import io.fotoapparat.result.BitmapPhoto
import io.fotoapparat.selector.*
import io.fotoapparat.view.CameraView
import java.io.File
import java.util.concurrent.Executors

/**
 * The host is cast to GallazaMainActivity in handleBackPress, stopCamera, onDestroyView and the V2
 * upload click. LivenessesViewModel, InstructionViewModel and GallazaMainViewModel are taken from
 * the activity, so their state is shared with it. CameraSessionViewModel is scoped to this
 * fragment.
 */
class FaceCameraSessionFragment : Fragment() {

    // Root view
    private var rootView: View? = null

    // Camera views
    var cameraView: CameraView? = null
    /**
     * Null until startFotoapparat builds it, and set back to null in onDestroyView. Every start
     * and stop call checks it for null first.
     */
    var fotoapparat: Fotoapparat? = null
    /**
     * Chosen in observeCurrentStep by layout and instruction state, so it is null until the first
     * non-null step arrives. All writes to it go through safe calls.
     */
    private var sessionInformationTextView: TextView? = null

    // Buttons
    private lateinit var takePhotoFabV2: ImageView
    private lateinit var takePhotoFabIconV2: ImageView
    /**
     * Bound only in the older layout and null in V2, so every use is a safe call. onDestroyView
     * clears it.
     */
    var takePictureButton: AppCompatImageButton? = null

    // Image views
    private lateinit var imageView: ImageView
    private lateinit var uploadImageButtonV2: AppCompatImageView

    // Text views
    private lateinit var backTextViewDefault: TextView
    private lateinit var documentTitleV2: TextView

    // Toolbar/AppBar
    private lateinit var gallazaMainRootAppBarV2: AppBarLayout

    // CameraX
    var preview: Preview? = null
    /**
     * Set in bindViews only on API 21 and above when CameraX is available, and cleared by
     * releaseCameraX. When it is null, startCameraXIfEnabled falls back to Fotoapparat at once.
     */
    var viewFinder: PreviewView? = null
    var imageAnalysis: ImageAnalysis? = null
    /**
     * Created in startCameraXIfEnabled only when CameraX is enabled. It is read only on the
     * CameraX IMAGE_ANALYSIS capture path.
     */
    lateinit var customFaceImageAnalyser: CustomFaceImageAnalyser
    /**
     * Read through a safe call in takePhotoByType. While it is null, a USE_CASE capture calls
     * startCapture but takes no picture.
     */
    var imageCapture: ImageCapture? = null
    /**
     * Receives the ImageCapture save callback. It is separate from cameraSessionViewModel.executor
     * and is shut down only in onDestroy.
     */
    private var executor = Executors.newSingleThreadExecutor()
    var camera: Camera? = null
    /**
     * Assigned in startCameraXSession from the view finder's width and height in pixels, and
     * passed on with each photo in handleCapturedPhoto.
     */
    lateinit var cameraPreviewSize: CameraViewSize
    var sessionLogger: AnalyticsLogger? = null

    // Handlers
    val mainHandler = Handler()
    val delayHandler = Handler()

    // Face overlay views
    private lateinit var backImageDefault: ImageView
    private lateinit var livenessPreviewMask: View
    private lateinit var instructionLivenessPreviewMask: View

    // Frame processors
    lateinit var frameProcessor: FotoapparatFrameProcessor

    // State
    private var withInstructions = false

    // ViewModels
    lateinit var gallazaMainViewModel: GallazaMainViewModel
    private lateinit var instructionViewModel: InstructionViewModel
    lateinit var livenessesViewModel: LivenessesViewModel
    lateinit var cameraSessionViewModel: CameraSessionViewModel
    /**
     * Built in onViewCreated. The capture observers show and hide it, onResume resumes it and
     * onDestroyView releases it.
     */
    private lateinit var instructionView: InstructionView

    // Exception handler
    private val cameraExceptionHandler: (CameraException) -> Unit = {
        if (gallazaMainViewModel.canRetryCamera()) {
            gallazaMainViewModel.setCameraRetry(true)
        } else {
            (activity as? GallazaMainActivity)?.showCameraError()
        }
    }

    /**
     * configures fotoapparat
     * @param frameProcessor processes frames for the camera
     */
    private fun configureCamera(frameProcessor: FrameProcessor) {
        val cameraConfig = CameraConfiguration.builder()
                .previewFpsRange(highestFps())
                .sensorSensitivity(highestSensorSensitivity())
                .frameProcessor(frameProcessor)
                .antiBandingMode(firstAvailable(auto(), hz60(), hz50(), none()))
                .focusMode(firstAvailable(continuousFocusPicture(), continuousFocusVideo(), autoFocus(), fixed()))
                .build()
    }

    /**
     * Each layout has its own view ids, and both branches must assign every lateinit used outside
     * an isV2() check (backImageDefault, backTextViewDefault, imageView and both liveness masks).
     * Otherwise access throws UninitializedPropertyAccessException. takePhotoFabV2,
     * takePhotoFabIconV2, uploadImageButtonV2, documentTitleV2 and gallazaMainRootAppBarV2 are set
     * only for V2. They must only be touched behind isV2().
     */
    private fun bindViews(rootView: View) {

        if (gallazaMainViewModel.isV2()) {
            backImageDefault = rootView.findViewById(R.id.gallaza_imageview_common_back_button)
            val ovalFaceImageView: ImageView = rootView.findViewById(R.id.gallaza_imageview_face_camera_preview_session_oval_face)
            takePhotoFabV2 = rootView.findViewById(R.id.gallaza_fab_camera_preview_session_take_photo)
            takePhotoFabIconV2 = rootView.findViewById(R.id.gallaza_imageview_camera_preview_session_take_photo_icon)
            val takePhotoIconView: AppCompatImageView = rootView.findViewById(R.id.gallaza_imageview_camera_preview_session_take_photo_icon)
            uploadImageButtonV2 = rootView.findViewById(R.id.gallaza_imageview_camera_preview_session_upload_photo)
            documentTitleV2 = rootView.findViewById(R.id.gallaza_textview_camera_session_instructions_information_title)
            rootView.findViewById<View>(R.id.gallaza_view_camera_preview_session_bottom_action_buttons)
            gallazaMainRootAppBarV2 = rootView.findViewById(R.id.gallaza_appbarlayout_common)
            // Moves the app bar to the top of its parent's drawing order, so it draws over the
            // camera preview in the V2 layout.
            gallazaMainRootAppBarV2.bringToFront()
            backTextViewDefault = rootView.findViewById(R.id.gallaza_textview_camera_session_back_title)

            imageView = rootView.findViewById(R.id.gallaza_imageview_camera_preview_session_placeholder_for_cropping)
            instructionLivenessPreviewMask = rootView.findViewById(R.id.gallaza_view_instructions_camera_session_liveness_mask_preview)
            cameraView = rootView.findViewById(R.id.gallaza_cameraview_face_camera_preview_session)
            livenessPreviewMask = rootView.findViewById(R.id.gallaza_view_face_camera_preview_session_liveness_mask_preview)
        } else {

            backTextViewDefault = rootView.findViewById(R.id.back_text_view)
            backImageDefault = rootView.findViewById(R.id.backImage)
            takePictureButton = rootView.findViewById(R.id.takePictureButton)
            val documentTitleTextView = rootView.findViewById<TextView>(R.id.document_overlay_title)
            val faceShoulderOverlay = rootView.findViewById<ImageView>(R.id.face_shoulder_overlay)
            imageView = rootView.findViewById(R.id.imageView)
            instructionLivenessPreviewMask = rootView.findViewById(R.id.gallaza_view_instructions_liveness_mask_preview)
            cameraView = rootView.findViewById(R.id.gallaza_camera_view_face_camera_preview_session)
            livenessPreviewMask = rootView.findViewById(R.id.gallaza_view_liveness_mask_preview)
        }
        // CameraX is tried only on API 21 and above and only when the session view model reports
        // it available. Setting isCameraXEnabled here is what sends onStart down the CameraX path
        // instead of Fotoapparat.
        if (Build.VERSION.SDK_INT >= 21) {
            if (cameraSessionViewModel.isCameraXAvailable()) {
                cameraSessionViewModel.isCameraXEnabled = true
                viewFinder = rootView.findViewById(R.id.camerax_view_finder)
                viewFinder?.visibility = View.VISIBLE
                sessionLogger?.log(
                    GallazaLoggingTypeEnum.CAMERALOG.tag,
                    "camerax_face_enabled",
                    gallazaMainViewModel.gallazaSettings.token
                )
            }
        }
        // With CameraX chosen, the Fotoapparat view is hidden so only the view finder shows. The
        // !! needs both layouts to contain the bound camera view id.
        if (cameraSessionViewModel.isCameraXEnabled) {
            cameraView!!.visibility = View.GONE
        }
    }

    private fun observeCurrentStep() {
        // Handles each non-null step. It sizes the crop frame from the step's ratio, sets the
        // instruction, and picks the text view for session information: a different id per layout
        // and, in the older layout, per instruction state. The text view must be picked before
        // updateDescription and applyViewStyles, which both write to it. In the older layout the
        // back controls are hidden when instructions exist and shown otherwise.
        gallazaMainViewModel.currentStep.observe(viewLifecycleOwner, Observer { currentStepUIViewModel ->
            if (currentStepUIViewModel != null) {
                setOverlayMarginRatio(currentStepUIViewModel.documentCameraFrameRatio)
                instructionViewModel.setInstruction(currentStepUIViewModel.instructionEnum)
                if (gallazaMainViewModel.hasInstructions()) {
                    withInstructions = true
                    if (!gallazaMainViewModel.isV2()) {
                        sessionInformationTextView = rootView!!.findViewById(R.id.camera_session_information_text_view_with_instructions)
                        backImageDefault.visibility = View.GONE
                        backTextViewDefault.visibility = View.GONE
                    } else {
                        sessionInformationTextView = rootView!!.findViewById(R.id.gallaza_textview_camera_session_instructions_information_description)
                    }
                } else {
                    if (!gallazaMainViewModel.isV2()) {
                        sessionInformationTextView = rootView!!.findViewById(R.id.camera_session_information_text_view)
                        backImageDefault.visibility = View.VISIBLE
                        backTextViewDefault.visibility = View.VISIBLE
                    } else {
                        sessionInformationTextView = rootView!!.findViewById(R.id.gallaza_textview_camera_session_instructions_information_description)
                    }
                }
                updateDescription(currentStepUIViewModel.sessionInformationTitle)
                applyViewStyles()
                instructionView.setInstructionText(withInstructions)
                instructionView.setSessionInfo(sessionInformationTextView)
            }
        })
    }

    /**
     * resIdArray must hold at least two string resource ids, or indexing throws. In the older
     * layout, a 0 at index 1 shows the string at index 0 as plain text, and any other value wraps
     * the string at index 1 with buildInformationText. For example, [a, 0] shows string a, and [a,
     * b] shows the three-part message around string b. V2 ignores the array and shows fixed V2
     * title and description strings.
     */
    private fun updateDescription(resIdArray: IntArray) {
        if (!gallazaMainViewModel.isV2()) {
            if (resIdArray[1] == 0) {
                sessionInformationTextView?.text = resources
                        .getString(resIdArray[0])
            } else {
                sessionInformationTextView?.let {
                    val finalInformationText = resources.getString(resIdArray[1])
                    it.text = buildInformationText(finalInformationText)
                }
            }
        } else {
            sessionInformationTextView?.text = getString(R.string.gallaza_face_camera_preview_session_description_v2)
            if (gallazaMainViewModel.isV2()) {
                documentTitleV2.text = getString(R.string.gallaza_face_camera_preview_title_v2)
            }
        }

    }

    /**
     * Posts FrameCaptureRunnable only when the partner has recordIdentification set. partnerInfo
     * must be non-null here, because of the !!. takePhoto, the upload click and onDestroyView
     * remove the posted runnable.
     */
    private fun startRecordingIfEnabled() {
        if (gallazaMainViewModel.partnerInfo!!.recordIdentification) {
            mainHandler.post(FrameCaptureRunnable(this))
        }
    }

    /**
     * Shows or hides the crop placeholder. false sets INVISIBLE rather than GONE, so the view
     * keeps its layout space and the margins from applyOverlayMargins still apply.
     */
    private fun observeFaceMaskVisibility() {
        gallazaMainViewModel.isFaceMaskVisible.observe(viewLifecycleOwner, Observer { isVisible ->
            if (isVisible != null) {
                val maskVisibility = if (isVisible) View.VISIBLE else View.INVISIBLE
                imageView.visibility = maskVisibility
            }
        })
    }

    /**
     * sets up the CameraX session if it is enabled, otherwise switches to [Fotoapparat]
     */
    private fun startCameraXIfEnabled() {
        // The executor and analyser are created before CameraStartRunnable is posted, so they
        // exist when binding runs. Posting to the view defers startCameraXSession until the view is
        // attached and laid out, which it needs for display, width and height. With no viewFinder
        // (below API 21 or CameraX unavailable), the code goes straight to Fotoapparat with no
        // provider to unbind.
        if (cameraSessionViewModel.isCameraXEnabled) {
            // A new executor is made on each start, because releaseCameraX shuts down the previous
            // one and a shut-down executor rejects new tasks.
            cameraSessionViewModel.executor = Executors.newSingleThreadExecutor()
            customFaceImageAnalyser = CustomFaceImageAnalyser(activity?.applicationContext)
            if (viewFinder == null) {
                bindCameraProvider(null)
            } else {
                viewFinder!!.post(CameraStartRunnable(this))
            }
        }
    }

    /**
     * Hands the bound views to InstructionView. takePictureButton is null in V2, and imageView and
     * backImageDefault must already be bound by bindViews, which onCreateView runs before this.
     */
    private fun initInstructionView(view: View) {
        instructionView = InstructionView(
            childFragmentManager,
            gallazaMainViewModel,
            view,
            viewLifecycleOwner,
            requireContext(),
            imageView,
            takePictureButton,
            null,
            backImageDefault,
            instructionViewModel
        )
    }

    /**
     * Done and next both schedule recording when it is enabled. Done hides the instruction view,
     * while next and retry show it again. Null and false values are ignored.
     */
    private fun observeCaptureState() {

        gallazaMainViewModel.isInstructionDone.observe(viewLifecycleOwner, Observer { isDone ->
            if (isDone != null && isDone) {
                startRecordingIfEnabled()
                instructionView.hide()
            }
        })

        gallazaMainViewModel.isInstructionNext.observe(viewLifecycleOwner, Observer { isNext ->
            if (isNext != null && isNext) {
                startRecordingIfEnabled()
                instructionView.show()
            }
        })

        gallazaMainViewModel.isInstructionRetry.observe(viewLifecycleOwner, Observer { isRetry ->
            if (isRetry != null && isRetry) {
                instructionView.show()
            }
        })
    }

    private fun observeButtonStates() {
        // The enabled state maps to the unfocused colors and the disabled state to the focused
        // ones. In V2 this covers the button background on API 21 and above, the icon tint and the
        // button's color filter. Both layouts then copy the enabled flag onto their capture
        // button. Null states are skipped.
        gallazaMainViewModel.getButtonsStates().observe(viewLifecycleOwner, Observer<CameraButtonStates?> { cameraButtonStates ->
            if (cameraButtonStates == null) {
                return@Observer
            }
            Log.d("buttonsStatesession", cameraButtonStates.toString())
            if (gallazaMainViewModel.isV2()) {

                if (cameraButtonStates.isEnabled()) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        takePhotoFabV2.setBackgroundTintList(
                            ColorStateList.valueOf(
                                ContextCompat.getColor(
                                    getContext()!!,
                                    R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonUnFocusedBackgroundColor
                                )
                            )
                        )
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= 21) {
                        takePhotoFabV2.setBackgroundTintList(
                            ColorStateList.valueOf(
                                ContextCompat.getColor(
                                    getContext()!!,
                                    R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonFocusedBackgroundColor
                                )
                            )
                        )
                    }
                }
                val tintColor: Int = if (cameraButtonStates.isEnabled()) {
                    R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonUnFocusedTintColor
                } else {
                    R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonFocusedTintColor
                }
                takePhotoFabIconV2.setTint(tintColor)
                takePhotoFabV2.setColorFilter(ContextCompat.getColor(requireContext(), tintColor))
                takePhotoFabV2.isEnabled = cameraButtonStates.isEnabled()
            }
            takePictureButton?.isEnabled = cameraButtonStates.isEnabled()
        })

        // Registered only for V2, because uploadImageButtonV2 is bound only in that layout.
        if (gallazaMainViewModel.isV2()) {
            gallazaMainViewModel.isTakePhotoViewsEnabled.observe(viewLifecycleOwner, Observer { isVisible ->
                if (isVisible != null) {
                    uploadImageButtonV2.isEnabled = isVisible
                }
            })
        }
    }

    /**
     * sets the overlay margins so that they leave the largest centred frame of the given
     * width-to-height ratio in the parent
     */
    private fun applyOverlayMargins(ratio: Float) {
        // For example, a 1080x1920 parent and ratio 1 give left and right 0 and top and bottom 420.
        // Before the first layout pass, width and height are 0, so the margins are 0.
        val params = imageView.layoutParams as ConstraintLayout.LayoutParams
        val parent = imageView.parent as ConstraintLayout
        val parentWidth = parent.width
        val parentHeight = parent.height
        val frameWidth = minOf(parentWidth.toFloat(), parentHeight * ratio)
        val sideMargin = ((parentWidth - frameWidth) / 2).toInt()
        // frameWidth / ratio is the frame height, so top and bottom split the vertical space left
        // over. For example, a 1080x1920 parent and ratio 0.5 give frameWidth min(1080, 960) =
        // 960, side margins 60 and top margins 0.
        val topMargin = ((parentHeight - frameWidth / ratio) / 2).toInt()
        params.setMargins(sideMargin, topMargin, sideMargin, topMargin)
        imageView.layoutParams = params
    }


    /**
     * Both capture buttons lead to onTakePhotoClick. The V2 upload click clears any held photo and
     * pending recording posts, hides the camera, marks image picking and turns off the host's
     * preview. It then starts a gallery pick, whose result goes to the activity under
     * REQUEST_GALLERY_V2.
     */
    private fun setupClickListeners() {
        takePictureButton?.let { button ->
            ImageViewClicks.bind(button) {
                onTakePhotoClick()
            }
        }

        if (gallazaMainViewModel.isV2()) {
            ImageViewClicks.bind(takePhotoFabV2) {
                onTakePhotoClick()
            }

            ImageViewClicks.bind(uploadImageButtonV2) {
                gallazaMainViewModel.setPhoto(null)
                mainHandler.removeCallbacksAndMessages(null)
                if (activity != null) {
                    gallazaMainViewModel.setCameraVisible(false)
                    gallazaMainViewModel.setPickingImage(true)
                    val uploadIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    if (gallazaMainViewModel.isV2()) {
                        (activity as GallazaMainActivity).setCameraPreviewEnabled(false)
                        activity?.startActivityForResult(uploadIntent, GallazaMainActivity.REQUEST_GALLERY_V2)
                    } else {
                        activity?.startActivityForResult(uploadIntent, GallazaMainActivity.REQUEST_GALLERY)
                    }
                }
            }
        }
    }

    /**
     * Pending recording starts are cancelled first. When isCameraXEnabled is true, capture goes
     * through cameraXPhotoTakingType; otherwise it goes through the Fotoapparat frame processor.
     */
    private fun takePhoto() {
        mainHandler.removeCallbacksAndMessages(null)
        if (cameraSessionViewModel.isCameraXEnabled) {
            takePhotoByType(cameraSessionViewModel.cameraXPhotoTakingType)
        } else {
            processFrames()
        }
    }

    /**
     * IMAGE_ANALYSIS only installs FrameCaptureCallback on the analyser, so the capture happens
     * when the analyser calls it. USE_CASE marks the capture started and asks ImageCapture to save
     * into face.jpg in the cache directory, with PhotoSavedCallback run on the fragment's
     * executor. Every capture uses the same file name.
     */
    private fun takePhotoByType(photoTakingType: CameraXPhotoTakingType) {
        when (photoTakingType) {
            CameraXPhotoTakingType.IMAGE_ANALYSIS -> {
                takePhotoFromImageAnalyser()
            }
            CameraXPhotoTakingType.USE_CASE -> {
                gallazaMainViewModel.startCapture()
                val photoFile = File(requireContext().cacheDir, "face.jpg")
                val outputFileOptions = ImageCapture.OutputFileOptions.Builder(
                    photoFile).build()
                imageCapture?.takePicture(outputFileOptions, executor, PhotoSavedCallback(this, photoFile))
            }
        }
    }

    private fun takePhotoFromImageAnalyser() {
        customFaceImageAnalyser.setCallback(FrameCaptureCallback(this))
    }

    /**
     * processes taken photo
     */
    private fun processFrames() {
        // When Fotoapparat has not been built, a click does nothing here. Otherwise the photo
        // arrives when the frame processor calls FotoPhotoCallback.
        if (fotoapparat != null) {
            frameProcessor.setPhotoCallback(FotoPhotoCallback(this))
        }
    }

    /**
     * observes liveness result once - if the first value is true the camera is stopped, if not - show error
     */
    private fun observeLivenessResult() {
        // Only Result.Success values are handled, and their data is cast to a Pair. A true first
        // element leads to stopCamera and then the liveness flow. A false one shows the face
        // liveness error, as long as an activity is attached. Null values and other result types
        // are skipped.
        livenessesViewModel.livenessResult.observeOnce(viewLifecycleOwner, Observer { response ->

            if (response == null) {
                return@Observer
            }
            if (response is Result.Success<*>) {
                val intermediateResult = response.data as Pair<Boolean, String?>
                if (intermediateResult.first) {
                    stopCamera()
                } else {
                    if (activity != null) {
                        gallazaMainViewModel.showError(GallazaError(GallazaErrorResponse(ErrorsHelper.FACE_LIVENESS_ERROR_IDENTIFIER,
                            ErrorsHelper.getErrorMessageFromIdentifier(activity!!, ErrorsHelper.FACE_LIVENESS_ERROR_IDENTIFIER)), true, 1200
                        ))
                    }
                }
            }

        })
    }

    private fun observeCameraReady() {
        // Any non-null value, true or false, starts another liveness result observation, so every
        // emission adds one.
        gallazaMainViewModel.livenessCheckRequested.observe(viewLifecycleOwner, Observer { isRequested ->
            if (isRequested != null) {
                observeLivenessResult()
            }
        })
    }

    /**
     * Receives photos from the capture callbacks and from the gallery, and moves the work to the
     * UI thread. Nothing happens when the fragment is detached, the camera view is cleared or no
     * document type is set. The photo, preview size and callback are stored first. With liveness
     * enabled, the stored photo waits for the liveness flow. Otherwise, a partner with
     * zoomLiveliness gets an error and nothing is processed. Any other case processes the photo as
     * FACE and marks it taken.
     */
    fun handleCapturedPhoto(photo: BitmapPhoto, photoCallback: PhotoCallback) {
        activity?.runOnUiThread {
            if (activity != null && cameraView != null && gallazaMainViewModel.documentType != null) {
                gallazaMainViewModel.setPhoto(photo)
                gallazaMainViewModel.setCameraPreviewSize(cameraPreviewSize)
                gallazaMainViewModel.setPhotoCallback(photoCallback)
                if (gallazaMainViewModel.isLivenessEnabled()) {
                    observeLivenessResult()
                } else {
                    if (gallazaMainViewModel.partnerInfo != null) {
                        if (gallazaMainViewModel.partnerInfo!!.zoomLiveliness) {
                            gallazaMainViewModel.showError(GallazaError(GallazaErrorResponse(ErrorsHelper.LIVENESS_SDK_NOT_INTEGRATED,
                                "Liveness SDK module not integrated in the app module. Check documentation for integrating liveness SDK"),
                                true, 1200))
                            return@runOnUiThread
                        }
                    }
                    gallazaMainViewModel.processPhoto(photo, cameraPreviewSize, PhotoToCroppingType.FACE, false,
                        photoCallback = photoCallback)
                    gallazaMainViewModel.setPhotoTaken(true)
                }
            }
        }
    }

    /**
     * Called from onResume. Fotoapparat is started after 100 ms and again after 200 ms, and
     * recording is scheduled only with the first. Both posts use new Handlers rather than
     * mainHandler or delayHandler, so onDestroyView does not cancel them. They read the field when
     * they run and skip the start if it is null.
     */
    private fun startFotoapparatDelayed() {
        Handler().postDelayed({
            if (fotoapparat != null) {
                fotoapparat!!.start()
            }
            startRecordingIfEnabled()
        }, 100)
        Handler().postDelayed({
            if (fotoapparat != null) {
                fotoapparat!!.start()
            }
        }, 200)
    }

    /**
     * stops the camera
     */
    private fun stopCamera() {
        takePictureButton?.isEnabled = false
        fotoapparat?.stop()
        Handler().postDelayed({
            if (fotoapparat != null) {
                fotoapparat!!.stop()
            }
        }, 200)
        delayHandler.postDelayed({
            if (fotoapparat != null) {
                fotoapparat!!.stop()
            }

            applyLivenessMaskVisible(true)
            livenessesViewModel.startLiveness(activity as GallazaMainActivity)
        }, 400)
    }

    /**
     * The span covers the whole string. SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended later by the
     * builder outside it.
     */
    private fun createStyledSpan(foregroundColorSpan: ForegroundColorSpan, stringToStyle: String): SpannableString {
        val spannableString = SpannableString(stringToStyle)
        spannableString.setSpan(foregroundColorSpan, 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannableString
    }

    /**
     * builds information text
     *
     * @param description - description text
     * @return SpannableStringBuilder
     */
    private fun buildInformationText(description: String): SpannableStringBuilder {
        // The result is message part 0, then the description padded with one space on each side,
        // then part 2, each in its own span. With instructions, and in V2, all three use one
        // color. The older layout without instructions shows parts 0 and 2 in black and the
        // description in white. With no activity, an empty builder is returned.
        val informationText = SpannableStringBuilder()
        if (activity == null) {
            informationText.append("")
            return informationText
        }
        if (withInstructions) {
            val messageStartSpan = ForegroundColorSpan(ContextCompat.getColor(
                activity!!, R.color.gallazaInstructionFaceCameraSessionInformationTextViewColor))
            informationText.append(createStyledSpan(messageStartSpan, resources.getString(R.string.gallaza_document_camera_preview_session_message_part_0_document_type_default)))
            val descriptionSpan = ForegroundColorSpan(ContextCompat.getColor(
                activity!!, R.color.gallazaInstructionFaceCameraSessionInformationTextViewColor))
            informationText.append(createStyledSpan(descriptionSpan, " $description "))
            val messageEndSpan = ForegroundColorSpan(ContextCompat.getColor(
                activity!!, R.color.gallazaInstructionFaceCameraSessionInformationTextViewColor))
            informationText.append(createStyledSpan(messageEndSpan, resources.getString(R.string.gallaza_document_camera_preview_session_message_part_2_document_type_default)))
        } else {
            if (gallazaMainViewModel.isV2()) {
                val messageStartSpan = ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.gallazaInstructionFaceCameraSessionInformationTextViewColor))
                informationText.append(createStyledSpan(messageStartSpan, resources.getString(R.string.gallaza_document_camera_preview_session_message_part_0_document_type_default)))
                val descriptionSpan = ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.gallazaInstructionFaceCameraSessionInformationTextViewColor))
                informationText.append(createStyledSpan(descriptionSpan, " $description "))
                val messageEndSpan = ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.gallazaInstructionFaceCameraSessionInformationTextViewColor))
                informationText.append(createStyledSpan(messageEndSpan, resources.getString(R.string.gallaza_document_camera_preview_session_message_part_2_document_type_default)))

            } else {
                val messageStartSpan = ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.gallazaBlack))
                informationText.append(createStyledSpan(messageStartSpan, resources.getString(R.string.gallaza_document_camera_preview_session_message_part_0_document_type_default)))
                val descriptionSpan = ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.gallazaWhite))
                informationText.append(createStyledSpan(descriptionSpan, " $description "))
                val messageEndSpan = ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.gallazaBlack))
                informationText.append(createStyledSpan(messageEndSpan, resources.getString(R.string.gallaza_document_camera_preview_session_message_part_2_document_type_default)))
            }
        }
        return informationText
    }

    /**
     * Every step tolerates a null viewFinder, and shutdown on an already shut-down executor has no
     * effect. Calling this again in onDestroyView after bindCameraProvider only repeats no-ops.
     */
    private fun releaseCameraX() {

        viewFinder?.visibility = View.GONE
        preview = null
        viewFinder?.removeAllViews()
        viewFinder?.removeAllViewsInLayout()
        viewFinder = null
        imageAnalysis = null
        cameraSessionViewModel.executor?.shutdown()
    }

    /**
     * Must run after the view finder is attached, because display, width and height are read
     * through !!. The screen metrics give the aspect ratio, the view finder size becomes
     * cameraPreviewSize, and analysis asks for a fixed 1080x1920. CameraBinder does the binding
     * once the provider future completes, and its listener runs on the main executor.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    fun startCameraXSession() {
        // Get screen metrics used to setup camera for full screen resolution
        val metrics = DisplayMetrics().also { viewFinder!!.display.getMetrics(it) }
        val screenAspectRatio = cameraSessionViewModel.computeAspectRatio(metrics.widthPixels, metrics.heightPixels)
        val rotation = viewFinder!!.display.rotation
        cameraPreviewSize = CameraViewSize(viewFinder!!.width, viewFinder!!.height)

        val imageAnalysisSize = Size(1080, 1920)
        val cameraSelector = CameraSelectorFactory.create()

        val cameraProviderFuture = ProcessCameraProvider.getInstance(
            requireContext())

        cameraProviderFuture.addListener(CameraBinder(
            this, cameraProviderFuture, imageAnalysisSize, screenAspectRatio, rotation, cameraSelector,
        ), ContextCompat.getMainExecutor(requireContext()))
    }

    /**
     * Switch to [Fotoapparat] from CameraX session - if needed
     *
     * @param cameraProvider Provider used to bind camera use cases to lifecycle owner
     */
    fun bindCameraProvider(cameraProvider: ProcessCameraProvider?) {
        // Logs a CameraX face error and clears isCameraXEnabled before anything else, so
        // startFotoapparat does not return early. It then unbinds all use cases when a provider is
        // given, releases the CameraX views and executor, and builds Fotoapparat with a forced
        // start. startCameraXIfEnabled passes null here when there is no view finder.
        sessionLogger?.log(
            GallazaLoggingTypeEnum.CAMERALOG.tag,
            "camerax_face_error",
            gallazaMainViewModel.gallazaSettings.token
        )
        cameraSessionViewModel.isCameraXEnabled = false
        cameraProvider?.unbindAll()
        releaseCameraX()
        startFotoapparat(true)
    }

    /**
     * Start [Fotoapparat]
     *
     * @param forceRestartCamera Used for forcing camera instance recreation/restart
     */
    fun startFotoapparat(forceRestartCamera: Boolean = false) {
        // Returns early while CameraX is enabled. It also returns without error when the fragment
        // is not added, has no activity or has no camera view, and the log line is written before
        // those checks. Each call builds a new Fotoapparat over the same view and frame processor
        // and replaces the field. With forceRestartCamera it is started at 100 ms and again at 200
        // ms. Without it, the start comes from startFotoapparatDelayed in onResume.
        if (cameraSessionViewModel.isCameraXEnabled) {
            return
        }
        sessionLogger?.log(
            GallazaLoggingTypeEnum.CAMERALOG.tag,
            "fotoapparat_face_enabled",
            gallazaMainViewModel.gallazaSettings.token
        )
        val activity = activity
        if (!isAdded || activity == null || cameraView == null) {
            return
        }
        cameraView!!.visibility = View.VISIBLE
        fotoapparat = FotoapparatFactory.create(
            activity, cameraView!!, frameProcessor, cameraExceptionHandler)
            .build()
        if (forceRestartCamera) {
            Handler().postDelayed({ fotoapparat?.start() }, 100)
            Handler().postDelayed({ fotoapparat?.start() }, 200)
        }
    }

    /**
     * Logs the current document step, then forwards to the host's onBackPressed. The cast needs
     * the host to be GallazaMainActivity.
     */
    private fun handleBackPress() {
        gallazaMainViewModel.analyticsLogger?.log(
            GallazaLoggingTypeEnum.CAMERASESSION.tag,
            "onBackPressed - ${gallazaMainViewModel.documentType?.currentStep}",
            gallazaMainViewModel.gallazaSettings.token
        )
        (activity as GallazaMainActivity).onBackPressed()
    }

    /**
     * Only the bold face is applied: to the back label and, when one has been picked, to the
     * information text. A null bold face changes nothing.
     */
    private fun applyTypeface(regularTypeface: Typeface?, boldTypeface: Typeface?) {
        if (boldTypeface == null) {
            return
        }
        backTextViewDefault.typeface = boldTypeface
        sessionInformationTextView?.typeface = boldTypeface
    }

    /**
     * shows the upload button if uploading is allowed and sets the text colors
     */
    private fun applyViewStyles() {
        if (activity == null) {
            return
        }
        if (gallazaMainViewModel.isV2()) {
            if (gallazaMainViewModel.partnerInfo != null && gallazaMainViewModel.partnerInfo!!.canUpload) {
                uploadImageButtonV2.visibility = View.VISIBLE
            } else {
                uploadImageButtonV2.visibility = View.GONE
            }
        }
        if (withInstructions) {
            sessionInformationTextView?.setTextColor(ContextCompat.getColor(activity!!,
                R.color.gallazaInstructionFaceCameraSessionInformationTextViewColor))
        } else {
            backTextViewDefault.setTextColor(resources.getColor(R.color.gallazaFaceSessionBackTextViewColor))
            sessionInformationTextView?.setTextColor(ContextCompat.getColor(activity!!,
                R.color.gallazaFaceCameraSessionInformationTextViewColor))
        }
    }

    /**
     * Both masks change together, and hiding uses GONE so they take no layout space. stopCamera
     * shows them just before liveness starts.
     */
    fun applyLivenessMaskVisible(isVisible: Boolean) {
        if (isVisible) {
            livenessPreviewMask.visibility = View.VISIBLE
            instructionLivenessPreviewMask.visibility = View.VISIBLE
        } else {
            livenessPreviewMask.visibility = View.GONE
            instructionLivenessPreviewMask.visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // setCompatVectorFromResourcesEnabled runs before super.onCreate. CameraSessionViewModel
        // is scoped to this fragment, and its CameraX flag is reset to false on every create. The
        // other three view models come from the activity, and activity!! needs the fragment to be
        // attached. All must exist before onCreateView, which reads isV2.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        super.onCreate(savedInstanceState)
        cameraSessionViewModel = ViewModelProvider(this).get(
            CameraSessionViewModel::class.java)
        cameraSessionViewModel.isCameraXEnabled = false
        livenessesViewModel = ViewModelProviders.of(activity!!).get(
            LivenessesViewModel::class.java)
        instructionViewModel = ViewModelProviders.of(activity!!).get(
            InstructionViewModel::class.java)
        gallazaMainViewModel = ViewModelProviders.of(activity!!).get(
            GallazaMainViewModel::class.java)
        sessionLogger = gallazaMainViewModel.analyticsLogger
        LoggingHelper.LogLifecycleInfo("onFaceSessionOnCreate")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout chosen here decides which view ids bindViews finds. rootView is kept for the
        // later lookups in observeCurrentStep and cleared in onDestroyView.
        if (gallazaMainViewModel.isV2()) {
            rootView = inflater.inflate(R.layout.gallaza_fragment_face_camera_preview_session_v2, container, false)
        } else {
            rootView = inflater.inflate(R.layout.gallaza_face_camera_preview_session_fragment_with_instructions, container, false)
        }
        bindViews(rootView!!)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Marks the camera visible and builds InstructionView, which the observers from
        // onActivityCreated and onResume use later.
        gallazaMainViewModel.setCameraVisible(true)
        initInstructionView(view)
    }

    /**
     * Public entry to applyOverlayMargins. observeCurrentStep also calls it for each step.
     */
    fun setOverlayMarginRatio(ratio: Float) {
        applyOverlayMargins(ratio)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // frameProcessor is created here, before onStart calls startFotoapparat, which passes it
        // to the builder. setupClickListeners and the back click handlers need the views bound by
        // bindViews. Fonts are applied only when the controller has settings.
        super.onActivityCreated(savedInstanceState)
        observeCameraReady()
        frameProcessor = FotoapparatFrameProcessor(activity)
        configureCamera(frameProcessor)
        setupClickListeners()
        if (GallazaController.getInstance().settings != null) {
            val gallazaSettings: GallazaSettings = GallazaController.getInstance().settings
            applyTypeface(gallazaSettings.customRegularFont, gallazaSettings.customBoldTypeFace)
        }

        livenessesViewModel.uiState().observe(viewLifecycleOwner, LivenessStateObserver(this))

        backImageDefault.setOnClickListener { handleBackPress() }
        backTextViewDefault.setOnClickListener { handleBackPress() }

        observeFaceMaskVisibility()
        observeButtonStates()
        observeCurrentStep()
        observeCaptureState()

        LoggingHelper.LogLifecycleInfo("onFaceSessionActivityCreated")
    }


    /**
     * A member extension, usable only where this fragment is in scope. It resolves a color
     * resource and applies it as the image tint list through ImageViewCompat.
     */
    fun ImageView.setTint(@ColorRes colorResId: Int) {
        val color = ColorStateList.valueOf(ContextCompat.getColor(this.context, colorResId))
        ImageViewCompat.setImageTintList(this, color)
    }


    fun onTakePhotoClick() {
        // In V2 on API 21 and above, the button switches to its focused colors at once.
        // observeButtonStates and onResume later set the unfocused colors again. takePhoto runs
        // only while an activity is attached.
        if (gallazaMainViewModel.isV2() && Build.VERSION.SDK_INT >= 21) {
            takePhotoFabIconV2.setTint(R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonFocusedTintColor)
            takePhotoFabV2.setBackgroundTintList(
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        getContext()!!,
                        R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonFocusedBackgroundColor
                    )
                )
            )
        }
        if (activity != null) {
            takePhoto()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Shuts down only the fragment's own executor. The session view model's executor is shut
        // down in releaseCameraX.
        executor.shutdown()
        LoggingHelper.LogLifecycleInfo("onDestroyFaceCameraSessionFragment")
        sessionLogger?.log(
            GallazaLoggingTypeEnum.CAMERASESSION.tag,
            "onDestroy - ${gallazaMainViewModel.documentType?.currentStep}",
            gallazaMainViewModel.gallazaSettings.token
        )
    }

    override fun onPause() {
        super.onPause()
        // Stops Fotoapparat and clears the preview, instruction and capture flags in the main view
        // model. startFotoapparatDelayed in onResume starts the camera again.
        if (fotoapparat != null) {
            fotoapparat!!.stop()
        }
        gallazaMainViewModel.setPreviewActive(false)
        gallazaMainViewModel.setInstructionsActive(false)
        gallazaMainViewModel.setCaptureActive(false)
        LoggingHelper.LogLifecycleInfo("onPauseFaceCameraSessionFragment")
    }

    override fun onStop() {
        super.onStop()
        LoggingHelper.LogLifecycleInfo("onStopFaceCameraSessionFragment")
    }

    override fun onStart() {
        super.onStart()
        // startFotoapparat returns at once when bindViews turned CameraX on, so at most one camera
        // path starts here. On the Fotoapparat path the instance is built here but first started
        // from onResume.
        startFotoapparat()
        startCameraXIfEnabled()
        LoggingHelper.LogLifecycleInfo("onStartFaceCameraSessionFragment")
    }

    override fun onResume() {
        super.onResume()
        instructionView.resume()
        startFotoapparatDelayed()
        sessionLogger?.log(
            GallazaLoggingTypeEnum.CAMERASESSION.tag,
            "onResume - ${Step.FACE.name}",
            gallazaMainViewModel.gallazaSettings.token
        )
        LoggingHelper.LogLifecycleInfo("onResumeFaceCameraSessionFragment")
        // Sets the V2 capture button back to its unfocused colors, undoing the focused colors set
        // by a click before the pause.
        if (gallazaMainViewModel.isV2()) {
            if (Build.VERSION.SDK_INT >= 21) {
                takePhotoFabV2.setBackgroundTintList(
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            getContext()!!,
                            R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonUnFocusedBackgroundColor
                        )
                    )
                )
            }
            takePhotoFabIconV2.setTint(R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonUnFocusedTintColor)
        }
    }

    /**
     * The view references are cleared, and pending posts on mainHandler and delayHandler are
     * dropped so they cannot run against the destroyed view. The cast requires the host to be
     * GallazaMainActivity.
     */
    override fun onDestroyView() {
        LoggingHelper.onDestroyView(FaceCameraSessionFragment::class.java.simpleName)
        super.onDestroyView()
        instructionView.release()
        cameraView = null
        fotoapparat = null
        releaseCameraX()
        takePictureButton = null

        (activity as GallazaMainActivity).setSupportActionBar(null)
        rootView = null
        mainHandler.removeCallbacksAndMessages(null)
        delayHandler.removeCallbacksAndMessages(null)
    }

    /**
     * gets images from gallery
     *
     * @param requestCode - request code
     * @param resultCode  - result code
     * @param data        - returned data with the picked image
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the older layout is handled here. In V2 the gallery pick is started through the
        // activity, so the result goes to the activity. The picked URI is decoded to a bitmap,
        // wrapped with rotation 0 and passed on as a gallery photo. A missing URI, a missing
        // activity or a decode exception ends with nothing done.
        if (!gallazaMainViewModel.isV2()) {

            var imageUri: Uri? = null
            if (data != null) {
                imageUri = data.data
            }

            if (activity == null || imageUri == null) {
                return
            }
            try {
                val imageBitmap = MediaStore.Images.Media.getBitmap(activity!!.contentResolver, imageUri)
                handleCapturedPhoto(BitmapPhoto(imageBitmap, 0), PhotoSourceHelper.GALLERY_SOURCE)
            } catch (e: Exception) {
                return
            }
        }
    }
}
