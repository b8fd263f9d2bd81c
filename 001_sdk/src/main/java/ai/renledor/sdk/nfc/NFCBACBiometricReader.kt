package ai.renledor.sdk.nfc

import ai.renledor.sdk.datamodels.responses.NFCExtractionResponse

import android.nfc.tech.IsoDep
import android.os.Build
import android.util.Log

import androidx.annotation.RequiresApi

import java.io.ByteArrayInputStream
import java.time.Year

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
    fun connectAndAuthenticate(documentNumber: String, birthDate: String, expiryDate: String) {
        val cardService = AndroidCardService(isoDep)
        // BAC derives its keys from these exact MRZ characters, so stray whitespace or a lowercase
        // letter in the document number would produce a wrong key and BAC would fail.
        val bacKey =  BACKey(documentNumber.trim().uppercase(), birthDate.trim(), expiryDate.trim())

        // Built fresh on every authentication, so a reader instance always talks to the tag it was
        // constructed with.
        passportService = PassportService(cardService,
            PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
            256,
            false,
            false)

        passportService.open()
        // The MRTD applet must be selected before BAC; BAC then secures all later file reads.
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
     * @param string A date string in "YYMMDD" format.
     * @return A date string in "YYYYMMDD" format.
     */
    fun parseDate(string:String):String{
        // Only the first two characters are read as the year; shorter or non-numeric input throws.
        val year= string.subSequence(0,2).toString().toInt()
        val currentYear=Year.now().toString().substring(2).toInt()
        // Example: if the current year ends in 25, "850312" gives "19850312" and "100312" gives
        // "20100312". A year equal to the current two digits counts as the 2000s.
        if(year>currentYear){
            return "19"+string
        }
        return  "20"+string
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
                        results["Name"] = mrz.primaryIdentifier
                        results["Surname"] = mrz.secondaryIdentifier
                        results["BirthDate"] = parseDate(mrz.dateOfBirth)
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
        return NFCExtractionResponse(data = results)
    }

    /**
     * Reads the first face record from DG2 of the NFC-enabled travel document.
     *
     * @return Always an empty string; the face data is not returned.
     */
    fun readFaceImage(): String? {
        return try {
            val inputStream = passportService.getInputStream(PassportService.EF_DG2, PassportService.DEFAULT_MAX_BLOCKSIZE)
            val bytes = inputStream.readBytes()
            // The face record is decoded, which throws if DG2 is missing or has no face, but the
            // result is not used.
            DG2File(bytes.inputStream()).faceInfos[0].encoded
            ""
        } catch (e: Exception) {
            Log.e("DG2", "Error processing face image", e)
            ""
        }     
    }

    /**
     *  Closes the PassportService connection and releases NFC resources.
     *  Should be called when reading is complete to avoid resource leaks.
     */
    fun close() {
        // Failures while closing are swallowed so cleanup never hides the result of the read.
        try {
            passportService.close()
        } catch (_: Exception) { }
    }
}
