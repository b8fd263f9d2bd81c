package ai.renledor.sdk.nfc

import ai.renledor.sdk.datamodels.responses.NFCExtractionResponse
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.nfc.tech.IsoDep
import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.annotation.RequiresApi
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.time.Year
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.jmrtd.BACKey
import org.jmrtd.PassportService
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG12File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File

/**
 * Reads an eMRTD chip over IsoDep with BAC. connectAndAuthenticate must succeed before read,
 * readFaceImage or close, since passportService is lateinit and they throw otherwise.
 */
class NFCBACBiometricReader(private val isoDep: IsoDep) {

    private lateinit var passportService: PassportService

    fun connectAndAuthenticate(
        documentNumber: String,
        birthDate: String,   // format: "YYMMDD"
        expiryDate: String   // format: "YYMMDD"
    ) {

        val androidCardService = AndroidCardService(isoDep)

        // BAC key derivation is case and whitespace sensitive, so the document number is trimmed
        // and uppercased. Dates are only trimmed and must already be YYMMDD, or doBAC fails.
        val documentNumberFormatted = documentNumber.trim().uppercase();
        val birthDateFormatted = birthDate.trim();
        val expiryDateFormatted = expiryDate.trim();


        val bacKey = BACKey(documentNumberFormatted,birthDateFormatted,expiryDateFormatted)

        passportService = PassportService(
            androidCardService,
            PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
            256,
            false,
            false
        )

        // The applet must be selected after open and before doBAC. BAC runs against the selected
        // LDS application.
        passportService.open()
        passportService.sendSelectApplet(false)

        passportService.doBAC(bacKey)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun parseDate(string: String): String {
        val century: String
        val dob = string.subSequence(0, 2).toString().toInt()
        // Two-digit year pivot: a birth year above the current two-digit year is taken as 19xx,
        // otherwise 20xx. For example, in 2025 "990101" becomes "19990101" and "050101" becomes
        // "20050101".
        val currentYear = Year.now().toString().substring(2).toInt()
        if (dob > currentYear) {
            century = "19"
        } else {
            century = "20"
        }
        return century + string
    }


    @RequiresApi(Build.VERSION_CODES.O)
    fun read(): NFCExtractionResponse {
        val results = mutableMapOf<String, String>()
        val dataGroups = listOf(
            0x0101.toShort(),  // DG1 - MRZ data
            0x0105.toShort(),  // DG5 - Displayed portrait
            0x0106.toShort(),  // DG6 - Reserved
            0x0107.toShort(),  // DG7 - Signature image
            0x0108.toShort(),  // DG8 - Data features
            0x0109.toShort(),  // DG9 - Structure features
            0x010A.toShort(),  // DG10 - Substance features
            0x010B.toShort(),  // DG11 - Additional personal details
            0x010C.toShort(),  // DG12 - Additional document details
            0x010D.toShort(),  // DG13 - Optional details
            0x010E.toShort(),  // DG14 - Security options
            0x010F.toShort(),  // DG15 - Active authentication
        )
        // Each data group is read on its own. A failure is printed and skipped, so missing or
        // access-protected groups leave their keys absent rather than aborting the whole read.
        for (dgFileId in dataGroups) {
            try {
                // Groups with no case in the when below are still fetched from the chip, but their
                // bytes are dropped.
                val inputStream = passportService.getInputStream(dgFileId, 0xDF)
                val data = inputStream.readBytes()

                when (dgFileId) {
                    0x0101.toShort() -> { //DG1 File

                        val dg1File = DG1File(data.inputStream())
                        val mrzInfo = dg1File.mrzInfo

                        results["DocumentNumber"] = mrzInfo.documentNumber
                        results["Name"] = mrzInfo.primaryIdentifier
                        results["Surname"] = mrzInfo.secondaryIdentifier
                        results["BirthDate"] = parseDate(mrzInfo.dateOfBirth)
                        // Expiry always gets the "20" prefix with no pivot, so a "99" year gives
                        // 2099.
                        results["ExpiryDate"] = "20" + mrzInfo.dateOfExpiry
                        results["PersonalNumber"] = mrzInfo.personalNumber
                        results["Gender"] = mrzInfo.gender.toString()
                        results["Nationality"] = mrzInfo.nationality
                    }

                    // DG11 is read after DG1, so a non-blank DG11 personal number overwrites the
                    // one taken from the MRZ.
                    0x010B.toShort() -> { //DG11 File - Additional personal details
                        val dg11File = DG11File(data.inputStream())

                        dg11File.personalNumber?.takeIf { it.isNotBlank() }
                            ?.let { results["PersonalNumber"] = it }
                        dg11File.fullDateOfBirth?.takeIf { it.isNotBlank() }
                            ?.let { results["FullBirthDate"] = it }
                        dg11File.permanentAddress?.takeIf { it.isNotEmpty() }
                            ?.let { results["PermanentAddress"] = it.joinToString(", ") }
                        dg11File.telephone?.takeIf { it.isNotBlank() }
                            ?.let { results["Telephone"] = it }
                        dg11File.title?.takeIf { it.isNotBlank() }
                            ?.let { results["Title"] = it }
                        dg11File.profession?.takeIf { it.isNotBlank() }
                            ?.let { results["Profession"] = it }
                        dg11File.custodyInformation?.takeIf { it.isNotBlank() }
                            ?.let { results["CustodyInformation"] = it }

                        dg11File.nameOfHolder?.takeIf { it.isNotBlank() }
                            ?.let { results["NameOfHolder"] = it }

                        dg11File.personalSummary?.takeIf { it.isNotBlank() }
                            ?.let { results["PersonalSummary"] = it }
                    }

                    0x010C.toShort() -> {
                        val dg12File = DG12File(data.inputStream())
                        dg12File.dateOfIssue?.takeIf { it.isNotBlank() }
                            ?.let { results["IssuedDate"] = it }

                        dg12File.issuingAuthority?.takeIf { it.isNotBlank() }
                            ?.let { results["IssuingAuthority"] = it }
                    }
                }
            } catch (e: Exception) {
                println("Error reading DG${dgFileId}: ${e.message}")
            }
        }

        // Clean up values (replace MRZ filler characters)
        results.forEach { (key, value) ->
            results[key] = value.replace("<", " ").trim()
        }


        // Every value has had "<" replaced by spaces and been trimmed, which also affects
        // DG11/DG12 text and the joined address.
        return NFCExtractionResponse(fields = results)
    }

    fun readFaceImage(): String? {
        try {
            val dg2InputStream = passportService.getInputStream(
                PassportService.EF_DG2,
                PassportService.DEFAULT_MAX_BLOCKSIZE
            )

            val dg2Data = dg2InputStream.readBytes()

            val dg2File = DG2File(dg2Data.inputStream())

            // Extract the face image
            val faceInfos = dg2File.faceInfos
            // Only the first FaceInfo is used. With no face entries the result is null.
            val facePhoto = faceInfos.firstOrNull() ?: return null

            // First, retrieve the image and the SBH header.
            val faceImageInfo = facePhoto
            val sbhHeader = faceInfos.firstOrNull()?.getStandardBiometricHeader()

            val faceImageData = faceImageInfo.getEncoded()

            // When the format is PNG or unknown, neither branch below runs and the method returns
            // null.
            val imgFormat = getImageFormatFromSBHElements(sbhHeader?.elements)

            var imgBase64: String? = null

            // JPEG is decoded and re-encoded as lossless PNG (the quality value is ignored for
            // PNG), then Base64 without line breaks. decodeByteArray returns null on undecodable
            // data, and the resulting exception is caught below and yields null.
            if (imgFormat == "JPEG") {
                val faceBitmap =
                    BitmapFactory.decodeByteArray(faceImageData, 0, faceImageData.size)
                val pngOutputStream = ByteArrayOutputStream()
                faceBitmap.compress(Bitmap.CompressFormat.PNG, 100, pngOutputStream)
                val pngData = pngOutputStream.toByteArray()
                imgBase64 = Base64.encodeToString(pngData, Base64.NO_WRAP)
            } else if (imgFormat == "JPEG2000") {
                val faceInHex = faceImageData.joinToString(separator = "") { "%02x".format(it) }
                // JPEG2000 is sent as hex to a remote decoder. runBlocking blocks the calling
                // thread until the network call returns, so this must not run on the main thread.
                imgBase64 = runBlocking {
                    sendJpeg2000HexToService(faceInHex)
                }
            }

            return imgBase64
        } catch (e: Exception) {
            Log.e("DG2", "Error processing face image", e)
            return null
        }
    }

    /**
     * Reads the 2-byte big-endian format owner (tag 0x81) and format type (tag 0x82) from the
     * biometric header. For example, owner bytes 01 01 and type bytes 00 11 give "JPEG". Missing
     * or wrongly sized tags give null.
     */
    fun getImageFormatFromSBHElements(elements: Map<Int, ByteArray>?): String? {
        if (elements == null) return null

        // Tag 0x81 holds the format owner and 0x82 the format type
        val ownerBytes = elements[0x81]
        val typeBytes = elements[0x82]

        // Each value should be 2 bytes
        if (ownerBytes == null || typeBytes == null ||
            ownerBytes.size != 2 || typeBytes.size != 2
        ) {
            return null
        }

        // Masking with 0xFF stops sign extension of negative bytes. For example, 0xFF would
        // otherwise become -1.
        val ownerValue =
            ((ownerBytes[0].toInt() and 0xFF) shl 8) or
                    (ownerBytes[1].toInt() and 0xFF)

        val typeValue =
            ((typeBytes[0].toInt() and 0xFF) shl 8) or
                    (typeBytes[1].toInt() and 0xFF)

        return when {
            ownerValue == 0x0101 && typeValue == 0x0011  -> "JPEG"
            ownerValue == 0x0101 && typeValue == 0x0012  -> "JPEG2000"
            ownerValue == 0x0101 && typeValue == 0x0008  -> "PNG"
            else -> {
                "Unknown (owner=0x%04X, type=0x%04X)".format(ownerValue, typeValue)
            }
        }
    }

    suspend fun sendJpeg2000HexToService(hex: String): String? {
        // A new client is built for each call.
        val client = OkHttpClient()

        // The hex string holds only [0-9a-f], so interpolating it into JSON needs no escaping.
        val json = """
        {
            "image": "$hex"
        }
    """.trimIndent()

        val mediaType = "application/json; charset=utf-8".toMediaType()
        val body = json.toRequestBody(mediaType)

        val request = Request.Builder()
            .url("https://api.vendor.example/mu/decode/")
            .post(body)
            .build()

        return withContext(Dispatchers.IO) {
            // use closes the response on every path. Non-2xx status codes and a missing body are
            // raised as IOException, and readFaceImage turns these into null.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Unexpected response: ${response.code}")

                val responseBody = response.body?.string() ?: throw IOException("Empty response body")
                return@withContext responseBody
            }
        }
    }

    private fun isJpeg2000(bytes: ByteArray): Boolean {
        // Twelve bytes are required for the JP2 signature box, although only the first eight are
        // compared.
        if (bytes.size < 12) return false

        // Check for JP2 signature
        if (bytes[0] == 0x00.toByte() &&
            bytes[1] == 0x00.toByte() &&
            bytes[2] == 0x00.toByte() &&
            (bytes[3] == 0x0C.toByte() || bytes[3] == 0x0D.toByte()) &&
            bytes[4] == 0x6A.toByte() &&  // 'j'
            bytes[5] == 0x50.toByte() &&  // 'P'
            bytes[6] == 0x20.toByte() &&  // ' '
            bytes[7] == 0x20.toByte()     // ' '
        ) {
            return true
        }

        // Check for J2K codestream
        if (bytes[0] == 0xFF.toByte() &&
            bytes[1] == 0x4F.toByte()   // SOC marker
        ) {
            return true
        }

        return false
    }

    private fun isJpeg(bytes: ByteArray): Boolean {
        if (bytes.size > 2) {
            // Check for JPEG 'Start of Image' (SOI) marker 0xFFD8
            return bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()
        }
        return false
    }

    /**
     * Errors are swallowed so close can be called in cleanup. If connectAndAuthenticate never ran,
     * the uninitialised property exception is swallowed too.
     */
    fun close() {
        try {
            passportService.close()
        } catch (_: Exception) { }
    }
}
