/*
 * Tests RenleDorNFCFragment against the chip set on ShadowChipIsoDep. readChip attaches the
 * fragment without a view, hands it a tag intent and polls the Received callback. The tests check
 * the fields and face read with a matching key and the JPEG 2000 face path. They also check the
 * errors for missing or wrong key data, the refusal without NFC, and parseDate's century rule.
 */
package ai.renledor.sdk.nfc

import ai.renledor.sdk.callbacks.NFCResultCallback
import ai.renledor.sdk.datamodels.responses.ExtractedData
import ai.renledor.sdk.datamodels.responses.ExtractedField
import ai.renledor.sdk.datamodels.responses.ExtractionResponse
import ai.renledor.sdk.datamodels.responses.NFCExtractionResponse
import ai.renledor.sdk.exceptions.BadNFCKeyDataException
import ai.renledor.sdk.exceptions.NFCNotAvailable
import ai.renledor.stubs.PassportChip
import ai.renledor.stubs.ShadowChipIsoDep

import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.util.Base64

import androidx.fragment.app.FragmentActivity

import java.io.ByteArrayInputStream
import java.time.Duration
import java.time.Year
import javax.imageio.ImageIO

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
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
@Config(shadows = [ShadowChipIsoDep::class])
class RenleDorNFCFragmentTest {

    /**
     * These three values feed the chip access; changing one, as the wrong-key test does, makes the
     * read fail.
     */
    private val passport = ExtractionResponse(ExtractedData(
        ExtractedField("PX4218093"), ExtractedField("1985-03-12"), ExtractedField("2031-07-30")))

    private class Received : NFCResultCallback {
        var fields: Map<String, String>? = null
        var faceImage: String? = null
        var exception: Throwable? = null
        // Written last and volatile, so once the polling thread sees it set, the fields written
        // before it on the callback thread are visible too.
        @Volatile var thread: Thread? = null
        override fun onResult(result: NFCExtractionResponse?, faceImage: String?) {
            fields = result?.fields
            this.faceImage = faceImage
            thread = Thread.currentThread()
        }
        override fun onException(throwable: Throwable) {
            exception = throwable
            thread = Thread.currentThread()
        }
    }

    /** Shows the fragment in an activity and hands it the NFC intent of a tag that reaches the chip. */
    private fun readChip(extraction: ExtractionResponse?, chip: PassportChip = PassportChip.load()): Received {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        ShadowChipIsoDep.chip = chip
        val received = Received()
        val fragment = RenleDorNFCFragment(extraction, received)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Added without a container, as a fragment with no view of its own in the layout.
        activity.supportFragmentManager.beginTransaction().add(fragment, "nfc").commitNow()
        val tag = Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(3), arrayOf(Bundle()), 0L)
        fragment.handleIntent(Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag))
        val deadline = System.nanoTime() + Duration.ofSeconds(30).toNanos()
        // There is no looper idling here, because the callback is expected on the reading thread
        // rather than posted to the main one. A read that is never answered returns a Received
        // whose fields are all null after 30 s.
        while (received.thread == null && System.nanoTime() < deadline) Thread.sleep(10)
        return received
    }

    private fun faceSize(faceImage: String?): Pair<Int, Int> {
        val png = ImageIO.read(ByteArrayInputStream(Base64.decode(faceImage, Base64.DEFAULT)))
        return Pair(png.width, png.height)
    }

    @Test
    fun readsThePassportChipWithTheScannedData() {
        val received = readChip(passport)

        assertNull(received.exception)
        // handleIntent is called on the main thread, and the chip is read away from it.
        assertNotSame(Thread.currentThread(), received.thread)
        val fields = received.fields!!
        assertEquals("PX4218093", fields["DocumentNumber"])
        assertEquals("ELENA SOFIA", fields["Name"])
        assertEquals("MORENO", fields["Surname"])
        // Dates come back from the chip as yyyyMMdd, although the extraction gave them with
        // dashes.
        assertEquals("19850312", fields["BirthDate"])
        assertEquals("20310730", fields["ExpiryDate"])
        assertEquals("UTO", fields["Nationality"])
        assertEquals("12 ORCHARD LANE, VILLA SERENA 4021", fields["PermanentAddress"])
        assertEquals("PASSPORT OFFICE VILLA SERENA", fields["IssuingAuthority"])
        // 48 by 64 is the face picture's size as decoded through faceSize.
        assertEquals(Pair(48, 64), faceSize(received.faceImage))
    }

    @Test
    fun jpeg2000FaceComesBackDecodedAsPng() {
        val received = readChip(passport, PassportChip.load(jpeg2000 = true))

        // The same size as the plain chip's face means the JPEG 2000 picture arrives in a form
        // that faceSize's ImageIO decodes.
        assertEquals(Pair(48, 64), faceSize(received.faceImage))
    }

    @Test
    fun missingOrWrongKeyDataEndsInOnException() {
        // With no extraction at all, or one without a birth date, onException gets
        // BadNFCKeyDataException.
        assertTrue(readChip(null).exception is BadNFCKeyDataException)
        val noBirthDate = ExtractionResponse(ExtractedData(
            ExtractedField("PX4218093"), ExtractedField(null), ExtractedField("2031-07-30")))
        assertTrue(readChip(noBirthDate).exception is BadNFCKeyDataException)

        val wrongNumber = ExtractionResponse(ExtractedData(
            ExtractedField("PX4218094"), ExtractedField("1985-03-12"), ExtractedField("2031-07-30")))
        // The number differs only in its last digit; the read fails with some exception and no
        // fields, whatever the exception's type.
        val received = readChip(wrongNumber)
        assertNull(received.fields)
        assertTrue(received.exception != null)
    }

    @Test
    fun attachingWithoutNfcThrows() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // This test never turns on the NFC feature, so attaching throws from commitNow.
        val fragment = RenleDorNFCFragment(passport, Received())
        assertThrows(NFCNotAvailable::class.java) {
            activity.supportFragmentManager.beginTransaction().add(fragment, "nfc").commitNow()
        }
    }

    @Test
    fun parseDateTakesYearsAfterThisOneAsLastCentury() {
        // Built straight on IsoDep.get of a mock tag only to call parseDate; nothing is read from
        // the tag.
        val reader = NFCBACBiometricReader(android.nfc.tech.IsoDep.get(
            Tag.createMockTag(byteArrayOf(1), intArrayOf(3), arrayOf(Bundle()), 0L)))
        val thisYear = Year.now().value % 100
        assertEquals("20%02d0101".format(thisYear), reader.parseDate("%02d0101".format(thisYear)))
        // For thisYear 24, "240101" becomes "20240101" while "250101" becomes "19250101", so the
        // current year still counts as this century.
        assertEquals("19%02d0101".format(thisYear + 1), reader.parseDate("%02d0101".format(thisYear + 1)))
    }
}
