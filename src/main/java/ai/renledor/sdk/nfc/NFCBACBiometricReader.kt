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
 * NFCBACBiometricReader class reads biometric and personal data from ICAO-compliant travel documents.
 *
 * Uses Basic Access Control (BAC) authentication. The data groups (DG1, DG2, etc.) you want to read
 * have to be present in the document to be available.
 *
 * Reads an eMRTD chip over IsoDep with BAC. connectAndAuthenticate must succeed before read,
 * readFaceImage or close, since passportService is lateinit and they throw otherwise.
 *
 * @param isoDep The IsoDep object representing the NFC chip.
 **/
class NFCBACBiometricReader(private val isoDep: IsoDep) {

    /**
     * Set only by connectAndAuthenticate; read, readFaceImage and close all need it to have run
     * first.
     */
    private lateinit var passportService: PassportService

    /**
     * Authenticates the NFC chip using BAC and prepares the PassportService for use.
     *
     * @param documentNumber Document number from the travel document (MRZ),
     * @param birthDate Date of birth from the travel document (MRZ),
     * @param expiryDate Date of expiry from the travel document (MRZ)
     */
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

        // Built fresh on every authentication, so a reader instance always talks to the tag it was
        // constructed with.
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
    /**
     * Parses a date string in YYMMDD format and returns it as YYYYMMDD.
     *
     * Determines the correct century by comparing the parsed year (YY)
     * with the current year. If the parsed year is greater than the current year,
     * it's assumed to be from the 1900s; otherwise, it's from the 2000s.
     *
     * @param date A date string in "YYMMDD" format.
     * @return A date string in "YYYYMMDD" format.
     */
    fun parseDate(date: String): String {
        val century: String
        // Only the first two characters are read as the year; shorter or non-numeric input throws.
        val birthYear = date.substring(0, 2).toInt()
        // Two-digit year pivot: a birth year above the current two-digit year is taken as 19xx,
        // otherwise 20xx. For example, in 2025 "990101" becomes "19990101" and "050101" becomes
        // "20050101".
        val currentYear = Year.now().toString().substring(2).toInt()
        if (birthYear > currentYear) {
            century = "19"
        } else {
            century = "20"
        }
        return century + date
    }


    @RequiresApi(Build.VERSION_CODES.O)
    /**
     * Reads data groups DG1 and DG5 to DG15 from the NFC-enabled travel document
     * and returns the extracted personal data.
     *
     * - DG1: Basic MRZ data (document number, name, DOB, expiry, etc.)
     * - DG11: Additional personal data (address, telephone, profession, etc.).
     * - DG12: Document issuer information (issued date, authority).
     *
     * The other data groups are read but not parsed.
     *
     * @return NFCExtractionResponse containing extracted information.
     */
    fun read(): NFCExtractionResponse {
        val results = mutableMapOf<String, String>()
        val dgIds = listOf(
            PassportService.EF_DG1,
            PassportService.EF_DG5,
            PassportService.EF_DG6,
            PassportService.EF_DG7,
            PassportService.EF_DG8,
            PassportService.EF_DG9,
            PassportService.EF_DG10,
            PassportService.EF_DG11,
            PassportService.EF_DG12,
            PassportService.EF_DG13,
            PassportService.EF_DG14,
            PassportService.EF_DG15
        )

        // Each data group is tried on its own, so one that is absent or unreadable on the chip is
        // logged and skipped while the rest are still read.
        for (dgId in dgIds) {
            try {
                val inputStream = passportService.getInputStream(dgId, PassportService.DEFAULT_MAX_BLOCKSIZE)
                val bytes = inputStream.readBytes()

                // Only DG1, DG11 and DG12 are parsed; the bytes of the others are read and then
                // dropped.
                when (dgId) {
                    PassportService.EF_DG1 -> {
                        val dg1 = DG1File(bytes.inputStream())

                        val mrz = dg1.mrzInfo
                        results["DocumentNumber"] = mrz.documentNumber
                        results["Name"] = mrz.secondaryIdentifier
                        results["Surname"] = mrz.primaryIdentifier
                        results["BirthDate"] = parseDate(mrz.dateOfBirth)
                        // Expiry always gets the "20" prefix with no pivot, so a "99" year gives
                        // 2099.
                        results["ExpiryDate"] = "20"+mrz.dateOfExpiry
                        results["PersonalNumber"] = mrz.personalNumber
                        results["Gender"] = mrz.gender.toString()
                        results["Nationality"] = mrz.nationality
                    }

                    PassportService.EF_DG11 -> {
                        val dg11 = DG11File(bytes.inputStream())

                        // DG11 runs after DG1 in the list, so a non-blank personal number here
                        // replaces the one taken from the MRZ.
                        dg11.personalNumber?.takeIf { it.isNotBlank() }?.let {
                            results["PersonalNumber"] = it
                        }
                        dg11.fullDateOfBirth?.takeIf { it.isNotBlank() }?.let {
                            results["FullBirthDate"] = it
                        }
                        // The address lines are joined with ", " into a single value.
                        dg11.permanentAddress?.takeIf { it.isNotEmpty() }?.let {
                            results["PermanentAddress"] = it.joinToString(", ")
                        }
                        dg11.telephone?.takeIf { it.isNotBlank() }?.let {
                            results["Telephone"] = it
                        }
                        dg11.title?.takeIf { it.isNotBlank() }?.let {
                            results["Title"] = it
                        }
                        dg11.profession?.takeIf { it.isNotBlank() }?.let {
                            results["Profession"] = it
                        }
                        dg11.custodyInformation?.takeIf { it.isNotBlank() }?.let {
                            results["CustodyInformation"] = it
                        }
                        dg11.nameOfHolder?.takeIf { it.isNotBlank() }?.let {
                            results["NameOfHolder"] = it
                        }
                        dg11.personalSummary?.takeIf { it.isNotBlank() }?.let {
                            results["PersonalSummary"] = it
                        }
                    }

                    PassportService.EF_DG12 -> {
                        val dg12 = DG12File(bytes.inputStream())
                        dg12.dateOfIssue?.takeIf { it.isNotBlank() }?.let {
                            results["IssuedDate"] = it
                        }
                        dg12.issuingAuthority?.takeIf { it.isNotBlank() }?.let {
                            results["IssuingAuthority"] = it
                        }
                    }
                }

            } catch (e: Exception) {
                println("Error reading DG${dgId}: ${e.message}")
            }
        }
        // MRZ uses '<' as filler, so every value has it turned into spaces and then trimmed, e.g.
        // "SMITH<<JOHN" becomes "SMITH  JOHN". Replacing values of existing keys while iterating
        // does not change the map's structure.
        for ((key, value) in results) {
            results[key] = value.replace("<", " ").trim()
        }
        return NFCExtractionResponse(fields = results)
    }

    /**
     * Reads the first face record from DG2 of the NFC-enabled travel document.
     *
     * @return The face as base64 PNG, or null when it can't be read or decoded.
     */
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
            val faceInfo = faceInfos.firstOrNull() ?: return null

            // First, retrieve the image and the SBH header.
            val faceImageInfo = faceInfo.faceImageInfos.first()
            val sbhHeader = faceInfo.standardBiometricHeader

            val faceImageData = faceImageInfo.imageInputStream.readBytes()

            // The image's own signature tells its format; the header is only asked when neither
            // matches.
            // When the format is PNG or unknown, neither branch below runs and the method returns
            // null.
            val imgFormat = if (isJpeg(faceImageData)) "JPEG"
                else if (isJpeg2000(faceImageData)) "JPEG2000"
                else getImageFormatFromSBHElements(sbhHeader?.elements)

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
     *  Closes the PassportService connection and releases NFC resources.
     *  Should be called when reading is complete to avoid resource leaks.
     *
     * Errors are swallowed so close can be called in cleanup. If connectAndAuthenticate never ran,
     * the uninitialised property exception is swallowed too.
     */
    fun close() {
        try {
            passportService.close()
        } catch (_: Exception) { }
    }
}
