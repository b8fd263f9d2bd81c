// A Robolectric shadow of IsoDep that stands in for the NFC radio: each command goes to the passport
// chip stand-in that the test or the example sets in `chip`.
package ai.renledor.stubs

import android.nfc.tech.IsoDep
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep

@Implements(IsoDep::class)
class ShadowChipIsoDep : ShadowIsoDep() {

    /**
     * Skips IsoDep's connect() check, which throws IllegalStateException when not connected.
     */
    @Implementation
    override fun transceive(data: ByteArray): ByteArray = chip!!.transceive(data)

    companion object {
        var chip: PassportChip? = null
    }
}
