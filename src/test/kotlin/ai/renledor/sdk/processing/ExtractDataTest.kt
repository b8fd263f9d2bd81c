/*
 * Runs extractData directly on PictureFrame frames from a scripted fetcher on Dispatchers.IO. It
 * checks what reaches the callback and which info codes are reported. A blank frame then a
 * passport ends in a result, and only blank frames hit the validation timeout. Repeated
 * unsupported documents end in UnsupportedTemplate, cancellation stays silent, and dates are
 * converted for the BAC key.
 */
package ai.renledor.sdk.processing

import ai.renledor.sdk.RenleDorSDKConfig
import ai.renledor.sdk.callbacks.ResultCallback
import ai.renledor.sdk.datamodels.Settings
import ai.renledor.sdk.datamodels.ValidationInfoCodes
import ai.renledor.sdk.datamodels.responses.ExtractionResponse
import ai.renledor.sdk.exceptions.TimeoutException
import ai.renledor.sdk.exceptions.UnsupportedTemplate

import android.os.Looper

import java.io.File
import java.time.Duration

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ExtractDataTest {

    private class Received : ResultCallback {
        var result: ExtractionResponse? = null
        var exception: Throwable? = null
        override fun onResult(result: ExtractionResponse?) { this.result = result }
        override fun onException(throwable: Throwable) { exception = throwable }
    }

    /** Runs extractData on frames of these pictures, the last one repeated, as the camera would. */
    private fun extract(settings: Settings, vararg pictures: String): Pair<Received, List<ValidationInfoCodes>> {
        val received = Received()
        RenleDorSDKConfig.initialize(received, "stub-user-key-7f3a9c21e4b84d06", "example-client", settings, true)
        val shown = mutableListOf<ValidationInfoCodes>()
        var next = 0
        // next++ advances on every call and minOf clamps it, so for blank.png, passport.png the
        // frames are blank, passport, passport, and so on.
        val fetcher: suspend () -> PictureFrame = { PictureFrame(File("stubs/api/" + pictures[minOf(next++, pictures.size - 1)])) }
        @Suppress("OPT_IN_USAGE")
        val run = GlobalScope.async(Dispatchers.IO) { extractData(fetcher, RenleDorSDKConfig) { shown.add(it) } }
        val end = System.currentTimeMillis() + 60_000
        while (!run.isCompleted && System.currentTimeMillis() < end) {
            // Idling the main looper lets any work extractData posts there run, while the real
            // sleep yields to the IO thread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        // Fails here if extractData didn't finish within 60 s, before the caller reads partial
        // results.
        assertTrue(run.isCompleted)
        return Pair(received, shown)
    }

    @Test
    fun blankFrameThenPassportEndsInOnResult() {
        val (received, shown) = extract(Settings(false, false, false), "blank.png", "passport.png")

        assertNull(received.exception)
        assertEquals("PX4218093", received.result!!.data.documentNumber.recommendedValue)
        // The blank frame brings DOCUMENT_NOT_PRESENT and the passport EXTRACTING, and nothing
        // else is reported.
        assertEquals(listOf(ValidationInfoCodes.DOCUMENT_NOT_PRESENT, ValidationInfoCodes.EXTRACTING), shown)
        // The document number must not appear in any logged message.
        assertTrue(ShadowLog.getLogs().none { "PX4218093" in it.msg })
    }

    @Test
    fun cancellingTheScanReportsNoException() {
        val received = Received()
        RenleDorSDKConfig.initialize(received, "stub-user-key-7f3a9c21e4b84d06", "example-client", Settings(false, false, false), true)
        val waiting = CompletableDeferred<Unit>()
        @Suppress("OPT_IN_USAGE")
        val run = GlobalScope.async(Dispatchers.IO) {
            // The fetcher signals that it was reached, then suspends until cancelled, so the
            // cancel lands inside extractData.
            extractData({ waiting.complete(Unit); awaitCancellation() }, RenleDorSDKConfig) {}
        }
        runBlocking { waiting.await(); run.cancel(); run.join() }

        assertNull(received.exception)
    }

    @Test
    fun onlyBlankFramesTimeOut() {
        val (received, _) = extract(Settings(false, false, false, validationTimeout = 1500.0), "blank.png")

        assertTrue(received.exception is TimeoutException)
        assertNull(received.result)
    }

    @Test
    fun tooManyUnsupportedDocumentsEndInUnsupportedTemplate() {
        // With the count set to 2, the scan ends on the third DOCUMENT_UNSUPPORTED, as the
        // assertion below counts.
        val (received, shown) = extract(Settings(false, false, false, unsupportedTemplateCount = 2), "other.png")

        assertTrue(received.exception is UnsupportedTemplate)
        assertEquals(3, shown.count { it == ValidationInfoCodes.DOCUMENT_UNSUPPORTED })
    }

    @Test
    fun convertsExtractedDatesForTheBacKey() {
        assertEquals("850312", convertDateToYYMMDD("1985-03-12"))
        // Only ISO yyyy-MM-dd input parses, and other forms throw.
        assertThrows(Exception::class.java) { convertDateToYYMMDD("12.03.1985") }
    }
}
