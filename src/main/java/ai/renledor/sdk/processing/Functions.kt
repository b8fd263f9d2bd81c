/*
 * Runs a document scan as a loop of server calls. extractData first has doValidation fetch camera
 * frames, shrink each one and post it for validation until the replies accept one or both sides.
 * It then passes the full-resolution PNG Base64 strings to doExtraction, which posts them for data
 * extraction and parses the reply. Guidance codes from validation reach the UI callback on the
 * main dispatcher, while the final result or any exception goes to the config's result callback.
 * The state carried between loop passes lives only in doValidation's locals: saved images, blur
 * values, the first side seen, the timeout start and the unsupported-document count.
 */
package ai.renledor.sdk.processing

import ai.renledor.sdk.RenleDorSDKConfig
import ai.renledor.sdk.datamodels.ValidationInfoCodes
import ai.renledor.sdk.datamodels.responses.ExtractionResponse
import ai.renledor.sdk.datamodels.responses.ValidationResponse
import ai.renledor.sdk.exceptions.ErrorDuringAnalysis
import ai.renledor.sdk.exceptions.RenleDorException
import ai.renledor.sdk.exceptions.TimeoutException
import ai.renledor.sdk.exceptions.UnsupportedTemplate

import android.graphics.Bitmap
import android.os.Build
import android.util.Log

import androidx.camera.core.ImageProxy

import com.google.gson.Gson

import kotlin.math.roundToInt

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns the extraction response and also hands it to resultCallback.onResult. On failure it
 * reports through onException and returns null instead, so errors reach the caller as callbacks
 * rather than throws. The one exception is cancellation caught by the outer block, which is
 * rethrown.
 */
suspend fun extractData(
    imageFetcher: suspend () -> ImageProxy,
    sdk: RenleDorSDKConfig,
    updateInstructionsText: (ValidationInfoCodes) -> Unit
): ExtractionResponse? {
    // validate first, then extract
    try {
        val imageArr = doValidation(imageFetcher, sdk, updateInstructionsText)
        try {
            // doValidation returns one image per accepted frame, but an encode failure ends its
            // loop early, possibly with none saved. Any count other than one or two is reported as
            // an analysis error and never sent for extraction.
            if (imageArr.size != 1 && imageArr.size != 2) {
                throw ErrorDuringAnalysis("Invalid number of images validated")
            }
            val extractionResponse = doExtraction(sdk, imageArr)
            // doExtraction can return null when the reply has no body or fails to parse; that null
            // is still passed to onResult and returned.
            sdk.resultCallback.onResult(extractionResponse)
            return extractionResponse
        } catch (e: RenleDorException) {
            sdk.resultCallback.onException(e)
            return null
        } catch (e: Exception) {
            sdk.resultCallback.onException(e)
            return null
        }
    } catch (e: RenleDorException) {
        sdk.resultCallback.onException(e)
        return null
    } catch (e: Exception) {
        // A cancelled scan is no failure: the cancellation goes on to the caller.
        if (e is CancellationException) throw e
        sdk.resultCallback.onException(e)
        return null
    }
}

/**
 * Loops until a frame is accepted or a scaled frame fails to encode, and returns the
 * full-resolution images saved along the way. Throws TimeoutException, UnsupportedTemplate or
 * ErrorDuringAnalysis, which extractData turns into onException calls.
 */
private suspend fun doValidation(
    imageFetcher: suspend () -> ImageProxy,
    sdk: RenleDorSDKConfig,
    updateUI: (ValidationInfoCodes) -> Unit
): List<String> {
    val authorizer = sdk.authorizer
    var shouldValidate = true
    val b64ImList = mutableListOf<String>()
    // Blur readings from codes 1009 and 1010 build up across passes and go out with every later
    // request. Codes 1001 to 1006 and 1008 empty the list, while 1000 and 1007 leave it as it is.
    val blurValues: MutableList<Double> = mutableListOf()
    var side = -1 // -1 if no side has been captured yet, 0 if the front was captured first, 1 if the back was
    // Null when no timeout is configured, which turns the timeout check off. Every 1007 reply
    // restarts the clock, so the flip gets a fresh time window.
    var validationStartTime = if (sdk.settings.validationTimeout != null) System.currentTimeMillis() else null
    // Counts 1006 replies; the limit is exceeded only when the count passes it. With a limit of 2,
    // the third unsupported frame makes the next pass throw before fetching another frame.
    var unsupportedTemplateCount = 0
    var stepTime: Long? = null
    // loop until we're done validating
    while (shouldValidate) {
        // Debug timing of one full pass, measured from the start of the previous pass to the start
        // of this one.
        if (stepTime != null) {
            val currentTime = System.currentTimeMillis()
            Log.println(Log.DEBUG, "VAL TIME", (currentTime - stepTime).toString())
        }
        stepTime = System.currentTimeMillis()

        // sanity checks
        // check if we've timed out
        if (validationStartTime != null && (System.currentTimeMillis() - validationStartTime) > sdk.settings.validationTimeout!!) {
            // Checked only at the top of each pass, so a request already in flight completes
            // before the elapsed time is compared with the limit.
            throw TimeoutException("Validation took too long")
        }
        // throw an error when we've encountered too many unsupported documents
        if(sdk.settings.unsupportedTemplateCount != null && unsupportedTemplateCount > sdk.settings.unsupportedTemplateCount!!){
            throw UnsupportedTemplate("Template not supported")
        }

        // get image from camera/cameraX
        val image = imageFetcher()

        // convert to bitmap
        val bitmap = imageProxyToBitmap(image)

        // scale down the image
        fun scaleBitmapDimensions(width: Double, height: Double): Pair<Double, Double> {
            // Scales so the longer side becomes 384 and keeps the aspect ratio. For example,
            // 1920x1080 gives a factor of 5.0 and 384x216, and a 640-pixel-wide frame is scaled up
            // by the same rule.
            val maxDimension = maxOf(width, height)
            val scaleFactor = maxDimension / 384.0
            return Pair(width / scaleFactor, height / scaleFactor)
        }
        val (scaledWidth, scaledHeight) = scaleBitmapDimensions(bitmap.width.toDouble(), bitmap.height.toDouble())
        // Only this reduced copy is sent for validation; the original bitmap stays available for
        // the full-resolution image saved when a side is accepted.
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth.roundToInt(), scaledHeight.roundToInt(), true)

        // convert to b64
        val b64Image = bitmapToBase64Png(scaledBitmap)

        // If the reduced frame cannot be encoded, the loop ends with whatever images were already
        // saved, and extractData decides whether that count is usable.
        if (b64Image != null) {
            // append blurvalue to body
            val body = mapOf(
                "AcceptTermsAndConditions" to sdk.acceptTermsAndConditions,
                "Browser" to "RenleDorSDKAndroid",
                "DataFields" to mapOf(
                    "Images" to listOf(b64Image),
                    "BlurValues" to blurValues
                ),
                "Device" to "Android",
                "OS" to "Android ${Build.VERSION.RELEASE}",
                "Settings" to mapOf(
                    "SkipBlurCheck" to true
                )
            )

            // validate image
            val gson = Gson()
            val jsonBody = gson.toJson(body)
            val response = authorizer.sendRequest(
                "https://api.renledor.ai/ss/validation/",
                jsonBody,
                mutableMapOf()
            )
            var validationResponse : ValidationResponse? = null;
            try {
                // A missing body or a parse error leaves validationResponse null, which matches no
                // branch below, so the loop just fetches another frame.
                val textResponse = response.body?.string()
                Log.println(Log.DEBUG, "ValidationResponse", textResponse.toString())
                validationResponse = textResponse?.let { gson.fromJson(it, ValidationResponse::class.java) }
            } catch (e : Exception) {
                e.printStackTrace()
            }
            // case on info code
            Log.println(Log.DEBUG, "InfoCode", validationResponse?.InfoCode.toString())
            // Each branch maps a reply code to a UI hint. Codes not listed here change nothing and
            // lead to another pass.
            when (validationResponse?.InfoCode) {
                "1000" -> {
                    // validated, extract

                    // convert high quality image to b64
                    val b64ImFullRes = bitmapToBase64Png(bitmap) ?: throw ErrorDuringAnalysis("Failed to package image into b64");
                    // The full-resolution bitmap, not the scaled one, is what gets saved for
                    // extraction.
                    b64ImList.add(b64ImFullRes)

                    // Ends the loop after this pass. If a side was already saved through 1007, the
                    // list now holds two images.
                    shouldValidate = false
                    // The callback is switched to the main dispatcher so it can update views
                    // whatever dispatcher the loop runs on.
                    withContext(Dispatchers.Main) {
                        updateUI(ValidationInfoCodes.EXTRACTING)
                    }
                }
                "1001" -> {
                    // deprecated
                    withContext(Dispatchers.Main) {
                        updateUI(ValidationInfoCodes.DEPRECATED)
                    }
                    if (blurValues.isNotEmpty()) {
                        // Clear on error
                        blurValues.clear()
                    }
                }
                "1002" -> {
                    // show document not visible error
                    withContext(Dispatchers.Main) {
                        updateUI(ValidationInfoCodes.DOCUMENT_NOT_VISIBLE)
                    }
                    if (blurValues.isNotEmpty()) {
                        // Clear on error
                        blurValues.clear()
                    }
                }
                "1003" -> {
                    // show no document present error
                    withContext(Dispatchers.Main) {
                        updateUI(ValidationInfoCodes.DOCUMENT_NOT_PRESENT)
                    }
                    if (blurValues.isNotEmpty()) {
                        // Clear on error
                        blurValues.clear()
                    }
                }
                "1004" -> {
                    // show document incorrect angle
                    withContext(Dispatchers.Main) {
                        updateUI(ValidationInfoCodes.ANGLED_DOCUMENT)
                    }
                    if (blurValues.isNotEmpty()) {
                        // Clear on error
                        blurValues.clear()
                    }
                }
                "1005" -> {
                    // document too small
                    withContext(Dispatchers.Main) {
                        updateUI(ValidationInfoCodes.DOCUMENT_TOO_SMALL)
                    }
                    if (blurValues.isNotEmpty()) {
                        // Clear on error
                        blurValues.clear()
                    }
                }
                "1006" -> {
                    // document unsupported
                    unsupportedTemplateCount++
                    withContext(Dispatchers.Main) {
                        updateUI(ValidationInfoCodes.DOCUMENT_UNSUPPORTED)
                    }
                    if (blurValues.isNotEmpty()) {
                        // Clear on error
                        blurValues.clear()
                    }
                }
                "1007" -> {
                    // flip document
                    // reset timer
                    validationStartTime = if (sdk.settings.validationTimeout != null) System.currentTimeMillis() else null
                    // we'll know what side the user should be on after we've identified the front of their doc
                    if (side == -1) {
                        // we haven't identified the front of the document yet
                        // identify the front of the document
                        side = if (validationResponse.Side == "FRONT") 0 else 1

                        // convert high quality image to b64
                        val b64ImFullRes = bitmapToBase64Png(bitmap) ?: throw ErrorDuringAnalysis("Failed to package image into b64")
                        // save it
                        b64ImList.add(b64ImFullRes)

                        // update ui
                        withContext(Dispatchers.Main) {
                            // The first 1007 saves this frame and records side 0 for FRONT or 1
                            // for any other value. From then on, only a 1007 naming the opposite
                            // side finishes the loop.
                            updateUI(ValidationInfoCodes.FLIP_DOCUMENT)
                        }
                    } else if (side == 0 && validationResponse.Side == "BACK") {
                        // they've flipped it
                        shouldValidate = false

                        // convert high quality image to b64
                        val b64ImFullRes = bitmapToBase64Png(bitmap) ?: throw ErrorDuringAnalysis("Failed to package image into b64")
                        // save it
                        b64ImList.add(b64ImFullRes)

                        // update ui
                        // done with validation, callback will come from extract function
                        withContext(Dispatchers.Main) {
                            // The opposite side has arrived, so the second image is saved and the
                            // loop stops. For example, FRONT then BACK gives side 0 and a
                            // two-image list.
                            updateUI(ValidationInfoCodes.EXTRACTING)
                        }
                    } else if (side == 1 && validationResponse.Side == "FRONT") {
                        // they've flipped it
                        shouldValidate = false

                        // convert high quality image to b64
                        val b64ImFullRes = bitmapToBase64Png(bitmap) ?: throw ErrorDuringAnalysis("Failed to package image into b64")
                        // save it
                        b64ImList.add(b64ImFullRes)

                        // update ui
                        // done with validation, callback will come from extract function
                        withContext(Dispatchers.Main) {
                            updateUI(ValidationInfoCodes.EXTRACTING)
                        }
                    } else {
                        // they haven't flipped it
                        // update ui
                        withContext(Dispatchers.Main) {
                            // The same side was reported again: the user is still asked to flip,
                            // and nothing new is saved.
                            updateUI(ValidationInfoCodes.FLIP_DOCUMENT)
                        }
                    }
                }
                "1008" -> {
                    // background and document too similar
                    withContext(Dispatchers.Main) {
                        updateUI(ValidationInfoCodes.BACKGROUND_TOO_SIMILAR)
                    }
                    if (blurValues.isNotEmpty()) {
                        // Clear on error
                        blurValues.clear()
                    }
                }
                "1009" -> {
                    // camera still focusing
                    blurValues.add(validationResponse.DetectedBlurValue)
                    // Unlike the error codes above, focusing keeps the blur history, so the next
                    // request carries the readings from all consecutive focusing and low-quality
                    // frames.
                    withContext(Dispatchers.Main) {
                        updateUI(ValidationInfoCodes.CAMERA_FOCUSING)
                    }
                }
                "1010" -> {
                    // image low quality
                    blurValues.add(validationResponse.DetectedBlurValue)
                    withContext(Dispatchers.Main) {
                        // Low quality is handled like focusing: its blur reading is kept and sent
                        // with the next frame.
                        updateUI(ValidationInfoCodes.LOW_IMAGE_QUALITY)
                    }
                }
                "0001" -> {
                    // general fail
                    throw ErrorDuringAnalysis("Validation returned 0001")
                }
            }
        } else {
            // image couldn't be encoded, stop validating
            shouldValidate = false
        }
    }

    // Images are listed in capture order, and doExtraction reads that order as front then back.
    return b64ImList
}

/**
 * Builds the extraction request with index 0 as the front image and index 1, if present, as the
 * back. Returns null for an empty list or more than two images, and also when the reply has no
 * body or cannot be parsed.
 */
private fun doExtraction(sdk: RenleDorSDKConfig, base64Images: List<String>): ExtractionResponse? {
    // return our data in the normal format
    val authorizer = sdk.authorizer
    val settings = sdk.settings

    if (base64Images.isEmpty() || base64Images.size > 2) {
        return null
    }

    val dataFields: MutableMap<String, Any> = mutableMapOf(
        "FrontImage" to base64Images[0],
        "FrontImageCropped" to false,
        "FrontImageType" to "base64"
    )
    if (base64Images.size > 1) {
        dataFields["BackImage"] = base64Images[1]
        dataFields["BackImageCropped"] = false
        dataFields["BackImageType"] = "base64"
    } else {
        // A single-image request still carries all three back fields, with no image data in
        // BackImage.
        dataFields["BackImage"] = ""
        dataFields["BackImageCropped"] = false
        dataFields["BackImageType"] = "base64"
    }
    // SkipDocumentSizeCheck and DontUseValidation are always sent as true and CanStoreImages as
    // false. Only the three return flags come from the SDK settings.
    val body = mapOf(
        "AcceptTermsAndConditions" to sdk.acceptTermsAndConditions,
        "DataFields" to dataFields,
        "Settings" to mapOf(
            "ShouldReturnDocumentImage" to settings.shouldReturnDocumentImage,
            "ShouldReturnFaceIfDetected" to settings.shouldReturnFaceIfDetected,
            "ShouldReturnSignatureIfDetected" to settings.shouldReturnSignatureIfDetected,
            "SkipDocumentSizeCheck" to true,
            "CanStoreImages" to false,
            "DontUseValidation" to true
        ),
        "OS" to "Android ${Build.VERSION.RELEASE}",
        "Device" to "Android",
        "Browser" to "RenleDorSDKAndroid"
    )
    // send images for extraction
    val gson = Gson()
    val jsonBody = gson.toJson(body)
    val response = authorizer.sendRequest(
        "https://api.renledor.ai/ss/extraction/",
        jsonBody,
        mutableMapOf()
    )
    // parse the json response
    try {
        val textResponse = response.body?.string()
        // Only the HTTP status code is logged here, not the response text.
        Log.println(Log.DEBUG, "ExtractionResponse", response.code.toString())
        // A parse failure is caught below, printed, and falls through to the null return.
        return textResponse?.let { gson.fromJson(it, ExtractionResponse::class.java) }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return null
}
