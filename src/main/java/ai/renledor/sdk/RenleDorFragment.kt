/*
 * Shows a back-camera preview and feeds camera frames to extractData, keeping its result in
 * extractionResult. onViewCreated checks for a camera and asks for camera permission the first
 * time the view starts. startCamera runs after the permission is granted, or on a later resume if
 * it was already granted. It binds a preview and an analyzer that keeps only the newest frame
 * under frameLock. A coroutine then pulls frames through waitForFreshFrame and reports progress
 * through updateInstructionsText. onDestroyView shuts the executor, closes any held frame and
 * clears cameraStarted so the camera can start again.
 */
package ai.renledor.sdk

import ai.renledor.sdk.datamodels.ValidationInfoCodes
import ai.renledor.sdk.datamodels.responses.ExtractionResponse
import ai.renledor.sdk.exceptions.CameraNotAvailable
import ai.renledor.sdk.processing.extractData

import android.os.Bundle
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import kotlinx.coroutines.launch

open class RenleDorFragment: Fragment() {
    private lateinit var previewView: PreviewView
    lateinit var instructionsText: TextView
    private lateinit var imageAnalysis: ImageAnalysis
    private lateinit var executor: java.util.concurrent.ExecutorService
    val sdk = RenleDorSDKConfig
    var extractionResult: ExtractionResponse? = null
    /**
     * Holds at most one frame that has not yet been handed out; it is read and replaced only
     * inside frameLock.
     */
    @Volatile
    private var latestImageProxy: ImageProxy? = null
    private val frameLock = Any()
    /**
     * Nothing here sets this back to false, so the permission dialog is launched at most once per
     * fragment instance.
     */
    var permissionRequested = false
    private var permissionGranted = false
    /**
     * Keeps the camera from being bound twice when both a permission grant and onResume want to
     * start it.
     */
    private var cameraStarted = false
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            permissionGranted = isGranted
            if (isGranted && !cameraStarted) {
                startCamera()
            } else if (!isGranted) {
                Toast.makeText(requireContext(), "Camera permission is required", Toast.LENGTH_LONG).show()
            }
        }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View{
        // Fails before any view is inflated when RenleDorSDKConfig has not been initialized.
        if (!sdk.isInitialized()){
            throw Exception("SDK not initialized")
        } else {
            return inflater.inflate(R.layout.fragment_scan_doc, container, false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        previewView = view.findViewById(R.id.previewView)
        instructionsText = view.findViewById(R.id.instructionsText)
        // A single thread means analyzer callbacks run one after another, never at the same time.
        executor = java.util.concurrent.Executors.newSingleThreadExecutor()

        val context = requireContext()
        val cameraAvailable = isCameraAvailable(context)
        if (!cameraAvailable) {
            throw CameraNotAvailable("Camera not available on this device")
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // This block reruns every time the view reaches STARTED; the permissionRequested flag
            // keeps the request to one launch.
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                if (!permissionRequested) {
                    permissionRequested = true
                    requestPermissionLauncher.launch(android.Manifest.permission.CAMERA)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Clears any result from an earlier scan so a new extraction can fill it in.
        extractionResult = null
        Log.d("Resuming", "$permissionRequested, $cameraStarted")
        // setAnalyzer needs a live executor, so one that was shut down is replaced before
        // startCamera can use it.
        if (::executor.isInitialized && executor.isShutdown) {
            executor = java.util.concurrent.Executors.newSingleThreadExecutor()
        }
        if (permissionGranted && !cameraStarted) {
            startCamera()
        }
    }

    private fun isCameraAvailable(context: android.content.Context): Boolean {
        return context.packageManager.hasSystemFeature("android.hardware.camera.any")
    }

    private fun startCamera() {
        // This is set before the provider future completes, so a second call that arrives while
        // binding is still pending does nothing.
        cameraStarted = true
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())

        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()
            val preview = Preview.Builder()
                .setTargetRotation(previewView.display.rotation)
                .build().apply {
                    setSurfaceProvider(previewView.surfaceProvider)
                }
            val resolutionSelector = ResolutionSelector.Builder()
                .setResolutionStrategy(
                    ResolutionStrategy(
                        Size(1920, 1080),
                        ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER
                    )
                ).build()
            imageAnalysis = ImageAnalysis.Builder()
                .setResolutionSelector(resolutionSelector)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            imageAnalysis.setAnalyzer(executor) { image ->
                synchronized(frameLock) {
                    // An earlier frame that nobody took is closed to release its buffer; with
                    // KEEP_ONLY_LATEST, frames that stay open stop new frames from arriving.
                    latestImageProxy?.close()
                    latestImageProxy = image
                }
            }

            // Clears use cases bound on an earlier start before binding again.
            cameraProvider.unbindAll()

            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            cameraProvider.bindToLifecycle(
                viewLifecycleOwner,
                cameraSelector,
                preview,
                imageAnalysis,
            )

            // Start extraction in background coroutine, tied to the view so that it ends with it
            viewLifecycleOwner.lifecycleScope.launch(kotlinx.coroutines.Dispatchers.IO) {
                try {
                    // Only the code is passed to the callback, so the text shown is always
                    // code.description.
                    extractionResult = extractData(::waitForFreshFrame, sdk, { code -> updateInstructionsText(code) })
                } catch (e: Exception) {
                    e.printStackTrace()
                    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                        Toast.makeText(requireContext(), "Extraction failed: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                }
            }

        }, ContextCompat.getMainExecutor(requireContext()))
    }

    /**
     * Checks every 10 ms and clears the slot when it takes a frame, so each frame goes to one
     * caller, and the fragment no longer closes it. If no frames arrive it waits forever, but it
     * can still be cancelled at delay.
     */
    suspend fun waitForFreshFrame(): ImageProxy {
        while (true) {
            val image = synchronized(frameLock) {
                latestImageProxy?.also { latestImageProxy = null }
            }
            if (image != null) return image
            kotlinx.coroutines.delay(10)
        }
    }

    /**
     * Callers may run on an IO coroutine, so the text is set on the UI thread; a non-null
     * description replaces code.description.
     */
    open fun updateInstructionsText(code: ValidationInfoCodes, description: String? = null) {
        if (::instructionsText.isInitialized) {
            requireActivity().runOnUiThread {
                instructionsText.text = description ?: code.description
            }
        }
    }

    fun hideDefaultInstructionText() {
        if (::instructionsText.isInitialized) {
            instructionsText.visibility = View.GONE
        }
    }

    fun showDefaultInstructionText() {
        if (::instructionsText.isInitialized) {
            instructionsText.visibility = View.VISIBLE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // No new analyzer callbacks run after this; a frame still held is closed below under the
        // same lock the analyzer uses.
        executor.shutdown()
        synchronized(frameLock) {
            latestImageProxy?.close()
            latestImageProxy = null
        }
        // Lets onResume start the camera again after the view is recreated.
        cameraStarted = false
    }



}
