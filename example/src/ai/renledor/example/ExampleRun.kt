/*
 * Drives ExampleActivity end to end on the JVM. The test grants the camera, turns on the NFC
 * feature and sets the chip for ShadowChipIsoDep, then builds the activity while CameraStandIn
 * serves the passport picture. waitUntil alternates main-looper idling with real sleeps until the
 * scan result lands. A mock tag intent then starts the chip read, and the run waits again for its
 * fields. A missing result ends in IllegalStateException from checkNotNull.
 */
package ai.renledor.example

import ai.renledor.stubs.CameraStandIn
import ai.renledor.stubs.PassportChip
import ai.renledor.stubs.ShadowChipIsoDep

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.Looper
import android.util.Base64

import java.io.ByteArrayInputStream
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Runs ExampleActivity on this machine under Robolectric, with the stand-ins: the camera shows the
 * passport page, then the passport's chip is held to the phone. Prints what the callbacks got.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraStandIn.Reader::class, ShadowChipIsoDep::class])
class ExampleRun {

    @Test
    fun scanThenReadTheChip() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // RenleDorNFCFragment throws NFCNotAvailable when it is attached without this feature.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        ShadowChipIsoDep.chip = PassportChip.load()
        CameraStandIn(app, File("stubs/api/passport.png")).use {
            val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
            val activity = controller.get()
            waitUntil(60) { activity.scanned != null }
            val scanned = checkNotNull(activity.scanned) { "no scan result within 60 s" }.data
            println("Scanned: document ${scanned.documentNumber.recommendedValue}, born ${scanned.birthDate.recommendedValue}, expires ${scanned.expiryDate.recommendedValue}")

            // The scan callback posts the swap to the NFC fragment with commit(), which runs
            // later; idling here attaches it, so onNewIntent finds nfcFragment set.
            shadowOf(Looper.getMainLooper()).idle()
            val tag = Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(3), arrayOf(Bundle()), 0L)
            controller.newIntent(Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag))
            waitUntil(30) { activity.chipFields != null }
            val fields = checkNotNull(activity.chipFields) { "no chip read within 30 s" }
            println("Chip: ${fields.entries.joinToString(", ") { "${it.key}=${it.value}" }}")
            // The face arrives as Base64 PNG text, and ImageIO decodes it only to read its size.
            val face = ImageIO.read(ByteArrayInputStream(Base64.decode(activity.faceImage, Base64.DEFAULT)))
            println("Face picture: ${face.width}x${face.height}")
        }
    }

    /** Lets the main looper and the SDK's background work run until done() holds or the seconds pass. */
    private fun waitUntil(seconds: Long, done: () -> Boolean) {
        val deadline = System.nanoTime() + Duration.ofSeconds(seconds).toNanos()
        while (!done() && System.nanoTime() < deadline) {
            // idleFor advances Robolectric's clock and runs due main-thread tasks, such as the
            // callbacks' runOnUiThread blocks, while the real sleep gives the SDK's background
            // threads time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }
}
