package ai.renledor.sdk.nfc

import android.nfc.tech.IsoDep

import java.io.IOException

import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CommandAPDU
import net.sf.scuba.smartcards.ResponseAPDU

/**
 * Custom CardService for using JMRTD with Android NFC.
 *
 * This implementation uses an IsoDep object to perform NFC communication
 * with the passport.
 *
 * @param isoDep The IsoDep object representing the passport's NFC chip.
 */
class AndroidCardService(private val isoDep: IsoDep) : CardService() {

    // --- Connection Management ---

    /**
     * Opens a connection to the card.
     */
    override fun open() {
        // Connecting an IsoDep that is already connected would fail, so this checks first; the
        // caller may have connected before the passport service opens it.
        if (!isoDep.isConnected) {
            isoDep.connect()
        }
    }

    /**
     * Closes the connection to the card.
     */
    override fun close() {
        if (isoDep.isConnected) {
            isoDep.close()
        }
    }

    /**
     * Checks whether the connection to the card is open.
     *
     * @return True if the connection is open, false otherwise.
     */
    override fun isOpen(): Boolean {
        return isoDep.isConnected
    }

    /**
     * Treats an I/O failure as a lost connection.
     */
    override fun isConnectionLost(e: Exception?): Boolean {
        // Any IOException from the tag, such as the card leaving the field, counts as a lost
        // connection; other exceptions do not.
        return e is IOException
    }

    // --- Communication ---

    /**
     * Sends a command APDU to the NFC-enabled passport and returns the response.
     *
     * Converts Java’s `CommandAPDU` and `ResponseAPDU` to bytes for NFC communication.
     *
     * @param commandAPDU The APDU to be sent.
     * @return The response APDU received from the passport.
     */
    override fun transmit(commandAPDU: CommandAPDU?): ResponseAPDU {
        // The null check gives a clear error before anything is sent over NFC.
        if (commandAPDU == null) {
            throw IllegalArgumentException("CommandAPDU cannot be null")
        }

        // Send APDU command over NFC
        val responseBytes = isoDep.transceive(commandAPDU.bytes)

        // Convert response bytes to ResponseAPDU
        return ResponseAPDU(responseBytes)
    }

    // --- Attributes ---

    /**
     * Returns the card's historical bytes as its Answer-To-Reset (ATR).
     *
     * @return The historical bytes as a byte array.
     */
    override fun getATR(): ByteArray {
        // IsoDep reports historical bytes in place of a true ATR and may return null; callers
        // always get a non-null array, empty when none are available.
        return isoDep.historicalBytes
            ?: ByteArray(0) // Return empty array if no historical bytes are available
    }
}
