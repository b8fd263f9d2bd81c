/*
 * Reads an identity document's chip over NFC, using the document number, birth date and expiry
 * date from an earlier extraction as the BAC key, and reports the chip data and face image through
 * the callback. onAttach gets the NFC adapter and builds a PendingIntent that brings the hosting
 * activity back as single top. onResume and onPause then turn foreground dispatch on and off, so
 * tags reach that activity only while the fragment is resumed. handleIntent takes such an intent
 * and pulls out the Tag. handleNfcTag then connects, authenticates and reads on an IO coroutine,
 * and any failure goes to onException.
 */
package ai.renledor.sdk.nfc

import ai.renledor.sdk.callbacks.NFCResultCallback
import ai.renledor.sdk.datamodels.responses.ExtractionResponse
import ai.renledor.sdk.exceptions.BadNFCKeyDataException
import ai.renledor.sdk.exceptions.NFCNotAvailable
import ai.renledor.sdk.processing.convertDateToYYMMDD

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * RenleDorNFCFragment is a fragment that handles NFC scanning for RenleDor SDK.
 * @param extractionResponse Result of extraction to get valid data for NFC access.
 * @param resultCallback Callback to be notified of the NFC scanning result.
 **/
class RenleDorNFCFragment(
    private val extractionResponse: ExtractionResponse?,
    private val resultCallback: NFCResultCallback
) : Fragment() {

    /**
     * Set in onAttach; onResume and onPause reach it through safe calls.
     */
    private var nfcAdapter: NfcAdapter? = null
    private var pendingIntent: PendingIntent? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The exception leaves onAttach, so a device without NFC fails when the fragment is
        // attached, not when a tag is tapped.
        nfcAdapter = NfcAdapter.getDefaultAdapter(context)
        if (nfcAdapter == null) {
            throw NFCNotAvailable("NFC not supported on this device")
        }

        // SINGLE_TOP makes the intent go to the running activity instance instead of starting a
        // new one; FLAG_MUTABLE lets the system add the tag extras to it.
        pendingIntent = PendingIntent.getActivity(
            context, 0,
            Intent(context, requireActivity().javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_MUTABLE
        )
    }

    override fun onResume() {
        super.onResume()
        // Null filters and tech lists send every discovered tag to the activity while it is in the
        // foreground.
        nfcAdapter?.enableForegroundDispatch(
            requireActivity(),
            pendingIntent,
            null, // Optional: Specify intent filters
            null  // Optional: Specify tech lists
        )
    }

    override fun onPause() {
        super.onPause()
        // Pairs with onResume, so dispatch is only active between resume and pause.
        nfcAdapter?.disableForegroundDispatch(requireActivity())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    /**
     * Handles NFC tag discovery when the fragment is in the foreground.
     */
    fun handleIntent(intent: Intent) {
        // API 33 adds the typed getParcelableExtra overload; older versions use the untyped one.
        val tag: Tag? = if (Build.VERSION.SDK_INT >= 33)
            intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag::class.java)
        else
            intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)

        // An intent without a tag extra is ignored, and no callback is called.
        tag?.let { handleNfcTag(it) }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun handleNfcTag(tag: Tag) {
        // A tag without IsoDep support only shows a toast; neither callback method is called.
        val isoDep = IsoDep.get(tag) ?: run {
            Toast.makeText(requireContext(), "IsoDep not supported", Toast.LENGTH_SHORT).show()
            return
        }

        // The chip is read on a background thread, since connecting, BAC and the data reads
        // block for seconds; the callbacks are called from that thread.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // All BAC key components must be present
                if (extractionResponse == null) {
                    throw BadNFCKeyDataException("Extraction result is null, cannot access NFC")
                }

                // BAC needs all three values; if any is missing, the throw is caught below and
                // passed to onException.
                if (extractionResponse.data.documentNumber.recommendedValue == null||
                    extractionResponse.data.expiryDate.recommendedValue == null ||
                    extractionResponse.data.birthDate.recommendedValue == null) {
                    throw BadNFCKeyDataException("At least one key component is null, cannot access NFC")
                }

                val documentNumber = extractionResponse.data.documentNumber.recommendedValue
                // BAC takes the dates in YYMMDD form.
                val birthDate = convertDateToYYMMDD(extractionResponse.data.birthDate.recommendedValue)
                val expiryDate = convertDateToYYMMDD(extractionResponse.data.expiryDate.recommendedValue)

                isoDep.connect()

                val nfcBACReader = NFCBACBiometricReader(isoDep)
                nfcBACReader.connectAndAuthenticate(documentNumber, birthDate, expiryDate)
                val nfcExtractionResponse = nfcBACReader.read()
                val faceImage = nfcBACReader.readFaceImage()
                nfcBACReader.close()

                resultCallback.onResult(nfcExtractionResponse, faceImage)

            } catch (e: Exception) {
                Log.e("RenleDorNFCFragment", "Error during NFC read", e)
                resultCallback.onException(e)
            } finally {
                // Runs even when an earlier step threw, for example a failed authentication, so
                // the chip connection is closed on every path.
                isoDep.close()
            }
        }
    }
}
