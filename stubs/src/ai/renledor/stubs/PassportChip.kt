// A plain stand-in for the chip of an ICAO (Doc 9303) passport, which this machine lacks. Tests hand it
// each command APDU (through an IsoDep shadow) and it answers as a BAC-only chip would: SELECT of the
// eMRTD applet, GET CHALLENGE and MUTUAL AUTHENTICATE, then SELECT FILE and READ BINARY under 3DES secure
// messaging over EF.COM, DG1, DG2, DG11 and DG12, all built with JMRTD's own classes. Anything else
// inside secure messaging answers 6A82 (file not found), as a real chip does for absent data groups.
package ai.renledor.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.time.Year
import javax.crypto.*
import javax.crypto.spec.IvParameterSpec
import net.sf.scuba.data.Gender
import org.jmrtd.BACKey
import org.jmrtd.Util
import org.jmrtd.lds.LDSFile
import org.jmrtd.lds.icao.*
import org.jmrtd.lds.iso19794.FaceImageInfo
import org.jmrtd.lds.iso19794.FaceInfo

class PassportChip(
    documentNumber: String, dateOfBirth: String /* yyMMdd */, dateOfExpiry: String /* yyMMdd */,
    surname: String, givenNames: String, nationality: String, gender: String /* "F" or "M" */,
    faceImage: ByteArray /* JPEG or JPEG 2000 file bytes */, faceIsJpeg2000: Boolean,
) {
    private val sex = if (gender == "F") Gender.FEMALE else Gender.MALE
    private val face = FaceImageInfo(sex, FaceImageInfo.EyeColor.UNSPECIFIED, 0, 0, 0, IntArray(3), IntArray(3),
        FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24, 0, 0, 0, emptyArray(),
        48, 64, ByteArrayInputStream(faceImage), faceImage.size, // 48x64: the size of stubs/chip/face.*
        if (faceIsJpeg2000) FaceImageInfo.IMAGE_DATA_TYPE_JPEG2000 else FaceImageInfo.IMAGE_DATA_TYPE_JPEG)
    private val century = if (dateOfBirth.take(2).toInt() > Year.now().value % 100) "19" else "20"

    // The chip's files by file identifier. DG11 and DG12 hold made-up values besides the name and full birth date.
    private val files: Map<Int, ByteArray> = mapOf(
        0x011E to COMFile("1.7", "4.0.0", intArrayOf(LDSFile.EF_DG1_TAG, LDSFile.EF_DG2_TAG,
            LDSFile.EF_DG11_TAG, LDSFile.EF_DG12_TAG)).encoded,
        0x0101 to DG1File(MRZInfo("P", nationality, surname, givenNames, documentNumber, nationality,
            dateOfBirth, sex, dateOfExpiry, "")).encoded,
        0x0102 to DG2File(listOf(FaceInfo(listOf(face)))).encoded,
        0x010B to DG11File("$surname<<${givenNames.replace(' ', '<')}", null, "UTO850312F01", century + dateOfBirth,
            listOf("VILLA SERENA"), listOf("12 ORCHARD LANE", "VILLA SERENA 4021"), "555-0142", "ENGINEER",
            null, null, null, null, null).encoded,
        0x010C to DG12File("PASSPORT OFFICE VILLA SERENA", "20210730", null, null, null, null, null, null, null)
            .encoded,
    )
    private val seed = BACKey(documentNumber, dateOfBirth, dateOfExpiry).key
    private val random = SecureRandom()
    private var challenge: ByteArray? = null
    private var ksEnc: SecretKey? = null
    private var ksMac: SecretKey? = null
    private var ssc = 0L
    private var selected: ByteArray? = null

    /** Answers one command APDU (short Lc/Le) with its response APDU, status word last. */
    fun transceive(command: ByteArray): ByteArray = try { answer(command) } catch (e: Exception) { sw(0x6F00) }

    private fun answer(c: ByteArray): ByteArray {
        val data = if (c.size > 5) c.copyOfRange(5, 5 + (c[4].toInt() and 0xFF)) else ByteArray(0)
        if (c[0].toInt() and 0x0C == 0x0C) return secure(c, data)
        return when (c[1].toInt() and 0xFF) {
            0xA4 -> if (c[2].toInt() == 4 && data.contentEquals(AID)) { endSession(); sw(0x9000) } else sw(0x6982)
            0x84 -> ByteArray(8).also { random.nextBytes(it); challenge = it } + sw(0x9000)
            0x82 -> mutualAuthenticate(data)
            else -> sw(0x6D00)
        }
    }

    /** BAC (Doc 9303 part 11, 4.3): checks the terminal's cryptogram, answers with the chip's, starts SM. */
    private fun mutualAuthenticate(data: ByteArray): ByteArray {
        val rndIcc = challenge ?: return sw(0x6985)
        val kEnc = Util.deriveKey(seed, Util.ENC_MODE)
        val kMac = Util.deriveKey(seed, Util.MAC_MODE)
        if (data.size != 40 || !mac(kMac, data.copyOf(32)).contentEquals(data.copyOfRange(32, 40))) return sw(0x6300)
        val s = crypt(Cipher.DECRYPT_MODE, kEnc, data.copyOf(32))
        if (!s.copyOfRange(8, 16).contentEquals(rndIcc)) return sw(0x6300)
        challenge = null
        val kIcc = ByteArray(16).also { random.nextBytes(it) }
        val r = crypt(Cipher.ENCRYPT_MODE, kEnc, rndIcc + s.copyOf(8) + kIcc)
        val sessionSeed = ByteArray(16) { (s[16 + it].toInt() xor kIcc[it].toInt()).toByte() }
        ksEnc = Util.deriveKey(sessionSeed, Util.ENC_MODE)
        ksMac = Util.deriveKey(sessionSeed, Util.MAC_MODE)
        ssc = ByteBuffer.wrap(rndIcc.copyOfRange(4, 8) + s.copyOfRange(4, 8)).long
        return r + mac(kMac, r) + sw(0x9000)
    }

    /** A secure-messaging command: DO87 (encrypted data), DO97 (Le), DO8E (MAC). */
    private fun secure(c: ByteArray, data: ByteArray): ByteArray {
        val kEnc = ksEnc ?: return sw(0x6982)
        val kMac = ksMac!!
        ssc++
        val dos = HashMap<Int, ByteArray>()
        var macStart = data.size
        var i = 0
        while (i < data.size) { // BER-TLV data objects, lengths in 1, 2 or 3 bytes
            val n = data[i + 1].toInt() and 0xFF
            val at = i + 2 + (if (n > 0x80) n - 0x80 else 0)
            val len = if (n > 0x80) data.copyOfRange(i + 2, at).number() else n
            if (data[i] == 0x8E.toByte()) macStart = i
            dos[data[i].toInt() and 0xFF] = data.copyOfRange(at, at + len)
            i = at + len
        }
        val macInput = counter() + Util.pad(c.copyOf(4), 8) + data.copyOf(macStart)
        if (!mac(kMac, macInput).contentEquals(dos[0x8E])) { endSession(); return sw(0x6988) }
        val body = dos[0x87]?.let { Util.unpad(crypt(Cipher.DECRYPT_MODE, kEnc, it.copyOfRange(1, it.size))) }
        val le = dos[0x97]?.number()?.takeIf { it > 0 } ?: 256
        val p1 = c[2].toInt() and 0xFF
        val p2 = c[3].toInt() and 0xFF
        return when (c[1].toInt() and 0xFF) {
            0xA4 -> {
                // P1 and P2 are ignored here: any 2-byte body selects by file identifier and no
                // FCI is returned, whereas ISO 7816-4 SELECT reads both parameters.
                selected = files[body?.takeIf { it.size == 2 }?.number()] ?: return sw(0x6A82)
                reply(ByteArray(0))
            }
            0xB0 -> {
                val file = selected ?: return sw(0x6986)
                val offset = p1 shl 8 or p2
                // READ BINARY in ISO 7816-4 uses a P1 with its top bit set for a short file
                // identifier. This stub refuses that form, so a reader must SELECT the file first.
                if (p1 and 0x80 != 0 || offset > file.size) return sw(0x6B00)
                reply(file.copyOfRange(offset, minOf(file.size, offset + le)))
            }
            else -> sw(0x6D00)
        }
    }

    /** Wraps a response: DO87 (if data), DO99 (status 9000), DO8E (MAC over counter, DO87, DO99). */
    private fun reply(data: ByteArray): ByteArray {
        ssc++
        val do87 = if (data.isEmpty()) ByteArray(0)
            else tlv(0x87, byteArrayOf(1) + crypt(Cipher.ENCRYPT_MODE, ksEnc!!, Util.pad(data, 8)))
        val do99 = tlv(0x99, sw(0x9000))
        return do87 + do99 + tlv(0x8E, mac(ksMac!!, counter() + do87 + do99)) + sw(0x9000)
    }

    private fun endSession() { ksEnc = null; ksMac = null; selected = null }
    private fun counter() = ByteBuffer.allocate(8).putLong(ssc).array()
    private fun crypt(mode: Int, key: SecretKey, data: ByteArray): ByteArray =
        Util.getCipher("DESede/CBC/NoPadding").apply { init(mode, key, IvParameterSpec(ByteArray(8))) }.doFinal(data)
    private fun mac(key: SecretKey, data: ByteArray): ByteArray =
        Mac.getInstance("ISO9797Alg3Mac", Util.getBouncyCastleProvider()).apply { init(key) }.doFinal(Util.pad(data, 8))
    private fun sw(sw: Int) = byteArrayOf((sw shr 8).toByte(), sw.toByte())
    private fun ByteArray.number() = fold(0) { a, b -> a shl 8 or (b.toInt() and 0xFF) }
    private fun tlv(tag: Int, value: ByteArray): ByteArray = byteArrayOf(tag.toByte()) + when {
        value.size < 0x80 -> byteArrayOf(value.size.toByte())
        value.size < 0x100 -> byteArrayOf(0x81.toByte(), value.size.toByte())
        else -> byteArrayOf(0x82.toByte(), (value.size shr 8).toByte(), value.size.toByte())
    } + value

    companion object {
        private val AID = byteArrayOf(0xA0.toByte(), 0, 0, 2, 0x47, 0x10, 1) // the eMRTD applet

        /** The chip of the one-sided document (the passport) in stubs/api/documents.json, with stubs/chip/face.*. */
        fun load(jpeg2000: Boolean = false): PassportChip {
            val json = Gson().fromJson(File("stubs/api/documents.json").readText(), JsonObject::class.java)
            val doc = json.getAsJsonArray("documents").map { it.asJsonObject }
                .first { it.getAsJsonArray("sides").size() == 1 } // the passport; ID cards have two sides
            fun field(name: String) = doc.get(name).asString
            fun yyMMdd(name: String) = field(name).replace("-", "").substring(2)
            return PassportChip(field("document_number"), yyMMdd("birth_date"), yyMMdd("expiry_date"), field("surname"),
                field("given_names"), field("nationality"), field("gender"),
                File(if (jpeg2000) "stubs/chip/face.jp2" else "stubs/chip/face.jpg").readBytes(), jpeg2000)
        }
    }
}
