/*
 * Drives the identification. startIdentification fetches partner info, starts the session and
 * shows the first step. Each processed photo is stored and moves the flow to the next step. After
 * the last step, or when another screen calls in, finishIdentification fetches the results and
 * publishes them through identificationResult. Screens use its LiveData fields and setters, and
 * three private flags combine into one enabled state for the camera controls. Most setters use
 * setValue and belong on the main thread; postError and onCameraCaptureError serve other threads,
 * and all Rx work sits in one CompositeDisposable cleared with the view model.
 */
package app.sdk.core.main.presentation.viewmodel

import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.api.ApiService
import app.core.data.user.StoreUserDetailsUseCase
import app.core.rx.RxJavaUtils
import app.errors.domain.usecases.ErrorUseCase
import app.flow.auth.AuthTokenRequestFactory
import app.flow.redirect.IdentificationResultsGateway
import app.flow.redirect.RedirectHandler
import app.flow.redirect.RejectionHandler
import app.flow.redirect.SessionStarter
import app.flow.session.data.StoreIdentificationSessionData
import app.flow.settings.IdentificationUserDetailsService
import app.results.domain.repositories.IdentificationCallbacksRepository
import app.results.domain.usecases.CheckingIdentificationResultsUseCase
import app.results.domain.usecases.IdentificationResultsRedirectionUseCase
import app.results.domain.usecases.RedirectModelUseCase
import app.results.domain.usecases.callbacks.CallbacksHandlingUseCase
import app.sdk.core.instructions.ui.viewmodel.InstructionEnum
import app.sdk.core.logging.AnalyticsLogger
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.RetakeSteps
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError
import com.gallaza.gallazaSdk.camerasession.ui.model.CameraButtonStates
import com.gallaza.gallazaSdk.camerasession.ui.model.PhotoToCroppingType
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.PhotoCallback
import com.gallaza.gallazaSdk.identificationresults.data.models.AutoIdentificationResponse
import com.gallaza.gallazaSdk.identificationresults.domain.models.IdentificationResultsState
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentType
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfo
import com.gallaza.idenfysdk.core.ui.uihelpers.CameraViewSize
import com.gallazaSdk.R
import io.fotoapparat.result.BitmapPhoto
import io.reactivex.disposables.CompositeDisposable
import java.util.Collections
import kotlin.math.roundToInt

/** What the camera screen shows for a step: its title string ids, frame ratio and instruction. */
class CurrentStepUI(
    val step: Step,
    val sessionInformationTitle: IntArray,
    val documentCameraFrameRatio: Float,
    val instructionEnum: InstructionEnum?
)

/** The state that the identification's screens share, and the flow from step to step. */
class GallazaMainViewModel : ViewModel() {
    /**
     * Read once at construction, so the settings must be in GallazaController before this view
     * model is made; a null here fails the non-null property at once.
     */
    val gallazaSettings: GallazaSettings = GallazaController.getInstance().settings
    val analyticsLogger: AnalyticsLogger? = AnalyticsLogger(gallazaSettings.sdkLogging)
    /**
     * Null until the partner info arrives in startIdentification; processPhoto and moveToNextStep
     * do nothing while it is null.
     */
    var documentType: DocumentType? = null

    /**
     * The activity swaps the camera fragment whenever the step held here changes.
     */
    val currentStep = MutableLiveData<CurrentStepUI>()
    val isFaceMaskVisible = MutableLiveData<Boolean>()
    val isInstructionDone = MutableLiveData<Boolean>()
    val isInstructionNext = MutableLiveData<Boolean>()
    val isInstructionRetry = MutableLiveData<Boolean>()
    val isTakePhotoViewsEnabled = MutableLiveData<Boolean>()
    /**
     * Set to true by setPhoto; the activity answers each true by asking the liveness module for a
     * check.
     */
    val livenessCheckRequested = MutableLiveData<Boolean>()
    /**
     * The activity reloads the current step's fragment on true; false only records the state.
     */
    val isCameraRetry = MutableLiveData<Boolean>()
    val error = MutableLiveData<GallazaError>()
    /** The identification's results and redirect URL, for the caller of the flow. */
    val identificationResult = MutableLiveData<Pair<AutoIdentificationResponse, String?>>()
    /**
     * Kept private and handed out read-only by getButtonsStates, so only updateButtons writes it.
     */
    private val buttonsStates = MutableLiveData<CameraButtonStates>()

    /** The stored picture of each step taken so far, and the frames of a recorded identification. */
    val photos = mutableMapOf<Step, Bitmap>()
    /**
     * Synchronized so adds from several threads do not corrupt it; iterating it still needs a
     * synchronized block on the list.
     */
    val recordedFrames: MutableList<ByteArray> = Collections.synchronizedList(mutableListOf())

    var photo: BitmapPhoto? = null
        private set
    var photoCallback: PhotoCallback? = null
        private set
    var cameraPreviewSize: CameraViewSize? = null
        private set
    var isPickingImage = false
        private set
    var isPhotoTaken = false
        private set

    /**
     * Read only by updateButtons, together with the two flags below; each of their setters calls
     * it.
     */
    private var previewActive = false
    private var captureActive = false
    private var instructionsActive = false
    private var cameraRetries = 0
    /**
     * Lets onCameraCaptureError move its LiveData writes onto the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private val disposables = CompositeDisposable()
    private val rxJavaUtils = RxJavaUtils()
    /**
     * Receives postError, so errors it reports may come from any thread.
     */
    private val errorUseCase = ErrorUseCase(::postError)
    val storeSessionData = StoreIdentificationSessionData()
    private val storeUserDetails = StoreUserDetailsUseCase()
    val callbacksRepository = IdentificationCallbacksRepository()
    private val authTokenSource = AuthTokenRequestFactory(gallazaSettings)
    /**
     * Built on first use with the baseUrl as it is at that moment; Kotlin's default lazy locks, so
     * only one instance is made.
     */
    private val apiService by lazy { ApiService.create(gallazaSettings.baseUrl) }
    /**
     * Set when the partner info arrives; until then partnerInfo is null and liveness counts as
     * off.
     */
    var userDetailsService: IdentificationUserDetailsService? = null
        private set
    /**
     * Asked of the service on every read, not cached here.
     */
    val partnerInfo: PartnerInfo?
        get() = userDetailsService?.getPartnerInfo()

    /** Whether the flow has begun to end: it ends once. */
    var isIdentificationEnding = false
        /**
         * Only finishIdentification sets it and nothing resets it; the activity reads it on a
         * fatal error to choose between ending the flow and just closing.
         */
        private set

    fun isV2(): Boolean = gallazaSettings.isDesignV2FlowEnabled

    /**
     * Of the steps showStep builds, only the face step carries an instruction, so this is true
     * there and false for the document front.
     */
    fun hasInstructions(): Boolean = currentStep.value?.instructionEnum != null

    /** Liveness runs when the partner asks for it and the app has the liveness module. */
    fun isLivenessEnabled(): Boolean = partnerInfo?.zoomLiveliness == true && gallazaSettings.isLivenessEnabled

    /**
     * With MAX_CAMERA_RETRIES at 1: before any retry 0 < 1 is true; after one
     * setCameraRetry(true), 1 < 1 is false.
     */
    fun canRetryCamera(): Boolean = cameraRetries < MAX_CAMERA_RETRIES

    fun setCameraRetry(retry: Boolean) {
        // Only a retry is counted; false leaves the count as it is.
        if (retry) cameraRetries++
        isCameraRetry.value = retry
    }

    fun getButtonsStates(): LiveData<CameraButtonStates> = buttonsStates

    /**
     * Shows or hides the face mask and sets the preview flag the same way, which works out the
     * buttons again.
     */
    fun setCameraVisible(isVisible: Boolean) {
        isFaceMaskVisible.value = isVisible
        setPreviewActive(isVisible)
    }

    fun setPreviewActive(isActive: Boolean) {
        previewActive = isActive
        updateButtons()
    }

    fun setCaptureActive(isActive: Boolean) {
        captureActive = isActive
        updateButtons()
    }

    fun setInstructionsActive(isActive: Boolean) {
        instructionsActive = isActive
        updateButtons()
    }

    /**
     * Disables the controls until processPhoto or onCameraCaptureError turns capture off again.
     */
    fun startCapture() = setCaptureActive(true)

    private fun updateButtons() {
        // Enabled only with the preview on and neither a capture nor instructions running; for
        // example, preview on with instructions showing gives false.
        val enabled = previewActive && !captureActive && !instructionsActive
        // Both holders always get the same value, for observers of either form.
        buttonsStates.value = CameraButtonStates(enabled)
        isTakePhotoViewsEnabled.value = enabled
    }

    /** A photo that waits for the liveness check requests it. */
    fun setPhoto(photo: BitmapPhoto?) {
        this.photo = photo
        // A null photo only clears the stored one. setValue notifies even for an equal value, so
        // each non-null photo triggers a new check request.
        if (photo != null && isLivenessEnabled()) livenessCheckRequested.value = true
    }

    fun setCameraPreviewSize(size: CameraViewSize) {
        cameraPreviewSize = size
    }

    fun setPhotoCallback(photoCallback: PhotoCallback) {
        this.photoCallback = photoCallback
    }

    fun setPickingImage(isPicking: Boolean) {
        isPickingImage = isPicking
    }

    fun setPhotoTaken(isTaken: Boolean) {
        isPhotoTaken = isTaken
    }

    fun setInstructionDone() {
        isInstructionDone.value = true
    }

    fun showError(error: GallazaError) {
        // setValue, so this must be called on the main thread.
        this.error.value = error
    }

    fun postError(error: GallazaError) {
        // postValue, so any thread may call it; if several errors are posted before the main
        // thread runs, only the last is delivered.
        this.error.postValue(error)
    }

    /** A capture that failed (on any thread) frees the controls; a step with instructions shows them again. */
    fun onCameraCaptureError() {
        // The capture failure may be reported from any thread, so the LiveData writes are posted
        // to the main looper.
        mainHandler.post {
            setCaptureActive(false)
            // Asks for the instructions again so the user can retry the step.
            if (hasInstructions()) isInstructionRetry.value = true
        }
    }

    /** Keeps the frames of a recorded identification, in the order they come. */
    fun processFrame(bytes: ByteArray) {
        recordedFrames.add(bytes)
    }

    /**
     * Stores the photo, upright, for the current step (a face photo cropped to what the preview
     * showed unless [keepOriginal]) and moves the flow on.
     */
    fun processPhoto(
        photo: BitmapPhoto,
        previewSize: CameraViewSize,
        croppingType: PhotoToCroppingType,
        keepOriginal: Boolean,
        photoCallback: PhotoCallback
    ) {
        // Without a current step the photo is dropped and the flow stays where it is.
        val step = documentType?.currentStep ?: return
        // Turned by the photo's rotation so the stored bitmap is upright.
        val upright = rotate(photo.bitmap, photo.rotationDegrees)
        // Only face photos without keepOriginal are cropped; document photos are kept whole.
        // Storing under the step replaces an earlier photo of the same step.
        photos[step] = if (croppingType == PhotoToCroppingType.FACE && !keepOriginal) cropTo(upright, previewSize) else upright
        // Replaces any callback set before, so the stored source is always the latest photo's.
        this.photoCallback = photoCallback
        // Capture is cleared before moving on, so the controls come back if the preview is still
        // on.
        setCaptureActive(false)
        moveToNextStep()
    }

    private fun rotate(bitmap: Bitmap, degrees: Int): Bitmap {
        // Multiples of 360, including 0 and negative ones, return the same bitmap without making a
        // new one.
        if (degrees % 360 == 0) return bitmap
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        // For 90 or 270 degrees the result swaps width and height; filtering smooths the turned
        // pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /** The centre part of [bitmap] that a preview of [size], filled edge to edge, shows. */
    private fun cropTo(bitmap: Bitmap, size: CameraViewSize): Bitmap {
        // An unset or zero preview size leaves the photo uncropped.
        if (size.width <= 0 || size.height <= 0) return bitmap
        // The scale at which the bitmap fills the preview on both sides; for example, bitmap
        // 1000x2000 and preview 500x500 give max(0.5, 0.25) = 0.5.
        val scale = maxOf(size.width.toFloat() / bitmap.width, size.height.toFloat() / bitmap.height)
        // The preview's size in bitmap pixels, 500 / 0.5 = 1000 in the example; minOf keeps
        // rounding from going past the bitmap's size.
        val width = minOf(bitmap.width, (size.width / scale).roundToInt())
        val height = minOf(bitmap.height, (size.height / scale).roundToInt())
        // The offsets centre the crop: in the example (1000 - 1000) / 2 = 0 across and (2000 -
        // 1000) / 2 = 500 down, giving a 1000x1000 square.
        return Bitmap.createBitmap(bitmap, (bitmap.width - width) / 2, (bitmap.height - height) / 2, width, height)
    }

    private fun moveToNextStep() {
        val type = documentType ?: return
        // indexOf gives -1 for a step not in the list, which makes the first step next. With steps
        // FRONT, FACE: FRONT at 0 leads to FACE; FACE at 1 finds nothing at 2, so the flow
        // finishes.
        val next = type.steps.getOrNull(type.steps.indexOf(type.currentStep) + 1)
        if (next == null) {
            // Getting past the last step counts as a successful end.
            finishIdentification(true)
            return
        }
        // The type's step moves before the UI does, so the next processPhoto stores under the new
        // step.
        type.currentStep = next
        showStep(next)
    }

    private fun showStep(step: Step) {
        // Clears the done flag left from the previous step.
        isInstructionDone.value = false
        // There is no else branch, so every Step value needs its own branch; a new value will not
        // compile until it gets one.
        currentStep.value = when (step) {
            Step.FRONT -> CurrentStepUI(
                step,
                intArrayOf(R.string.gallaza_document_camera_preview_session_title, R.string.gallaza_document_camera_preview_session_front),
                DOCUMENT_FRAME_RATIO,
                null
            )
            // A square frame, with the face instruction that makes hasInstructions true.
            Step.FACE -> CurrentStepUI(
                step,
                intArrayOf(R.string.gallaza_face_camera_preview_session_title, R.string.gallaza_face_camera_preview_session_face),
                1f,
                InstructionEnum.FACE
            )
        }
        // Runs after currentStep is set, because hasInstructions reads the new step from it.
        if (hasInstructions()) isInstructionNext.value = true
    }

    /** Fetches the partner info, starts the session and shows the first step. */
    fun startIdentification() {
        // Fetched on the IO scheduler and handled on the main one, so the LiveData writes in the
        // handler are allowed.
        disposables.add(apiService.getPartnerInfo(authTokenSource.createAuthTokenRequest())
            .subscribeOn(rxJavaUtils.ioScheduler())
            .observeOn(rxJavaUtils.mainScheduler())
            .subscribe({ info ->
                val service = IdentificationUserDetailsService(info, gallazaSettings, storeUserDetails)
                // Set first so partnerInfo and isLivenessEnabled give answers for the session and
                // for the first step shown.
                userDetailsService = service
                // Shares the disposables, so clearing the view model also stops the session work.
                SessionStarter(apiService, service, errorUseCase, storeSessionData, rxJavaUtils)
                    .startSession(gallazaSettings.token, disposables)
                // On an error the handler goes to errorUseCase instead, documentType stays null,
                // no step shows and photos are dropped.
                documentType = DocumentType(gallazaSettings.steps).also { showStep(it.currentStep) }
            }, errorUseCase::handleError))
    }

    /**
     * Fetches the results (saving the steps to retake), marks them failed unless the flow was
     * [successful] or approved, then redirects when the partner asks for it and hands them on.
     */
    fun finishIdentification(successful: Boolean) {
        // The last step and the liveness screen can both call this; every call after the first
        // returns here.
        if (isIdentificationEnding) return
        isIdentificationEnding = true
        // Receives the results and redirect URL and publishes them; the activity turns them into
        // its result.
        val callbacks = CallbacksHandlingUseCase(callbacksRepository) { results, url ->
            identificationResult.value = Pair(results, url)
        }
        val checking = CheckingIdentificationResultsUseCase(apiService, authTokenSource, rxJavaUtils)
        val gateway = IdentificationResultsGateway(checking, storeSessionData)
        // take(1) handles only the first state. The listener is subscribed before the check is
        // started at the end.
        disposables.add(gateway.getResultsSubject().take(1).subscribe { state ->
            when (state) {
                is IdentificationResultsState.Failed -> errorUseCase.handleError(state.throwable)
                is IdentificationResultsState.Received -> {
                    // Saved before the rejection and redirect steps, which are given the same
                    // repository.
                    callbacksRepository.saveIdentificationResults(state.results)
                    // Saves the steps the server asks to retake, wrapped as RetakeSteps.
                    gateway.saveRetakeSteps(RetakeSteps(state.results.retakeSteps))
                    if (!successful) RejectionHandler(callbacksRepository).setFailedIfNotApproved()
                    // A missing user details service counts as no immediate redirect.
                    if (userDetailsService?.isImmediateRedirect() == true) {
                        RedirectHandler(
                            RedirectModelUseCase(apiService, authTokenSource), disposables, rxJavaUtils, errorUseCase,
                            IdentificationResultsRedirectionUseCase(callbacksRepository), callbacks
                        ).executeRedirect()
                    } else {
                        // Without an immediate redirect the results go straight to the callbacks.
                        callbacks.handleCallbacks()
                    }
                }
            }
        })
        // Starts the check last, with its work in the shared disposables.
        checking.checkIdentificationResults(disposables)
    }

    override fun onCleared() {
        // clear disposes everything added so far, which stops running network and session work,
        // and leaves the container usable.
        disposables.clear()
    }

    companion object {
        /**
         * How many camera retries canRetryCamera allows.
         */
        private const val MAX_CAMERA_RETRIES = 1
        /** An ID card's width to its height. */
        private const val DOCUMENT_FRAME_RATIO = 1.58f
    }
}
