/*
 * Tests RenleDorFragment under Robolectric. One test plays the user, watching the instruction text
 * and changing the CameraStandIn picture until both sides of an ID card are scanned. One checks
 * that detaching the view cancels the scan's coroutines, and one checks the refusals before
 * initialization and without a camera. Every hosting goes through host, which commits
 * synchronously in a fresh activity.
 */
package ai.renledor.sdk

import ai.renledor.sdk.callbacks.ResultCallback
import ai.renledor.sdk.datamodels.Settings
import ai.renledor.sdk.datamodels.ValidationInfoCodes.DOCUMENT_NOT_PRESENT
import ai.renledor.sdk.datamodels.ValidationInfoCodes.FLIP_DOCUMENT
import ai.renledor.sdk.datamodels.responses.ExtractionResponse
import ai.renledor.sdk.exceptions.CameraNotAvailable
import ai.renledor.stubs.CameraStandIn

import android.Manifest
import android.os.Looper
import android.view.LayoutInflater
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import java.io.File
import java.time.Duration

import kotlinx.coroutines.job

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class RenleDorFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Volatile because the callback may write these on another thread while the test loop reads
     * them.
     */
    @Volatile private var result: ExtractionResponse? = null
    @Volatile private var failure: Throwable? = null

    @Test
    @Config(shadows = [CameraStandIn.Reader::class])
    fun scansBothSidesOfTheIdCard() {
        val callback = object : ResultCallback {
            override fun onResult(result: ExtractionResponse?) { this@RenleDorFragmentTest.result = result }
            override fun onException(throwable: Throwable) { failure = throwable }
        }
        RenleDorSDKConfig.initialize(callback, "stub-user-key-7f3a9c21e4b84d06", "example-client", Settings(false, false, false), true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val shown = mutableListOf<String>()
        // Starting on the blank picture makes the fragment ask for a document first, and the loop
        // below answers that.
        CameraStandIn(app, picture("blank.png")).use { camera ->
            val fragment = host(RenleDorFragment())
            val deadline = System.nanoTime() + Duration.ofSeconds(60).toNanos()
            while (fragment.extractionResult == null && failure == null && System.nanoTime() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                Thread.sleep(10)
                val text = fragment.instructionsText.text.toString()
                // Only changed instructions are recorded and acted on, so each prompt switches the
                // picture once, however long it stays on screen.
                if (text == shown.lastOrNull()) continue
                shown += text
                // The user shows the card's front once asked for a document, then turns it over when asked to.
                when (text) {
                    DOCUMENT_NOT_PRESENT.description -> camera.show(picture("idcard-front.png"))
                    FLIP_DOCUMENT.description -> camera.show(picture("idcard-back.png"))
                }
            }
            assertNull(failure)
            // Both prompts must appear, in order: with DOCUMENT_NOT_PRESENT at 0 and FLIP_DOCUMENT
            // at 2, 0 lies in 0 until 2. A missing flip gives indexOf -1, an empty range and a
            // failure that prints the list.
            assertTrue("$shown", shown.indexOf(DOCUMENT_NOT_PRESENT.description) in 0 until shown.indexOf(FLIP_DOCUMENT.description))
            val data = result!!.data
            assertEquals(listOf("X98765432", "1990-11-05", "2029-01-20"),
                listOf(data.documentNumber, data.birthDate, data.expiryDate).map { it.recommendedValue })
            // The fragment keeps the same object it hands to the callback.
            assertSame(result, fragment.extractionResult)
        }
    }

    @Test
    @Config(shadows = [CameraStandIn.Reader::class])
    fun destroyingTheViewEndsItsScan() {
        RenleDorSDKConfig.initialize(object : ResultCallback {}, "stub-user-key-7f3a9c21e4b84d06", "example-client", Settings(false, false, false), true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        CameraStandIn(app, picture("blank.png")).use {
            val fragment = host(RenleDorFragment())
            val deadline = System.nanoTime() + Duration.ofSeconds(60).toNanos()
            // Waits until the scan is running and asking for a document, so there is a live job to
            // end.
            while (fragment.instructionsText.text.toString() != DOCUMENT_NOT_PRESENT.description && System.nanoTime() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                Thread.sleep(10)
            }
            // detach destroys the view but keeps the fragment, and commitNow runs it at once, so
            // the check below sees the state after onDestroyView.
            fragment.parentFragmentManager.beginTransaction().detach(fragment).commitNow()

            // The view's scan is over; a new view starts its own from onResume.
            assertTrue(fragment.lifecycleScope.coroutineContext.job.children.none { it.isActive })
        }
    }

    // RenleDorSDKConfig is a process-wide object without a reset, and Robolectric shares a sandbox (and so its
    // classes) among tests of the same configuration: the extra instrumented package gives this test a sandbox
    // of its own, where the SDK starts uninitialized whatever ran before.
    @Test
    @Config(instrumentedPackages = ["ai.renledor.sdk"])
    fun refusesWithoutTheSdkOrACamera() {
        // Called directly, outside any activity, so the refusal comes from the fragment itself.
        val refusal = assertThrows(Exception::class.java) { RenleDorFragment().onCreateView(LayoutInflater.from(app), null, null) }
        assertEquals("SDK not initialized", refusal.message)
        RenleDorSDKConfig.initialize(object : ResultCallback {}, "key", "client", Settings(false, false, false), true)
        // No CameraStandIn is in use in this test, so hosting the now-initialized fragment fails
        // on the camera.
        assertThrows(CameraNotAvailable::class.java) { host(RenleDorFragment()) }
    }

    private fun picture(name: String) = File("stubs/api", name)

    /**
     * Uses a fresh activity on each call. commitNow makes the view exist on return and lets
     * exceptions from its creation reach the caller, as the refusal test needs.
     */
    private fun host(fragment: RenleDorFragment) = fragment.also {
        Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
            .supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow()
    }
}
