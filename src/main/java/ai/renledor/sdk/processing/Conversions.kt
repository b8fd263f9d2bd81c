package ai.renledor.sdk.processing

import android.graphics.Bitmap
import android.os.Build
import android.util.Base64

import androidx.annotation.RequiresApi
import androidx.camera.core.ImageProxy

import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Converts a YUV_420_888 camera frame to an upright ARGB bitmap, turned by the frame's
 * rotationDegrees. The conversion is done here rather than by ImageProxy.toBitmap, which needs
 * CameraX's native library. The frame is closed, since the caller owns it and CameraX sends no new
 * one while it is open.
 */
fun imageProxyToBitmap(image: ImageProxy): Bitmap {
    try {
        // YUV_420_888 always has three planes: Y, then U, then V.
        val (yPlane, uPlane, vPlane) = image.planes
        val width = image.width
        val height = image.height
        val rotation = image.imageInfo.rotationDegrees
        val uprightWidth = if (rotation % 180 == 0) width else height
        val pixels = IntArray(width * height)
        for (row in 0 until height) {
            for (col in 0 until width) {
                val y = yPlane.buffer.get(row * yPlane.rowStride + col * yPlane.pixelStride).toInt() and 0xFF
                // Chroma is subsampled 2x2, so each U and V sample covers four Y pixels.
                // pixelStride covers both planar and interleaved layouts.
                val u = (uPlane.buffer.get((row / 2) * uPlane.rowStride + (col / 2) * uPlane.pixelStride).toInt() and 0xFF) - 128
                val v = (vPlane.buffer.get((row / 2) * vPlane.rowStride + (col / 2) * vPlane.pixelStride).toInt() and 0xFF) - 128
                // This is a full-range BT.601 conversion, clamped to 0..255. For example, y=128
                // with u=v=0 gives grey 128,128,128.
                val r = (y + 1.402 * v).toInt().coerceIn(0, 255)
                val g = (y - 0.344 * u - 0.714 * v).toInt().coerceIn(0, 255)
                val b = (y + 1.772 * u).toInt().coerceIn(0, 255)
                val (x, z) = when (rotation) {
                    // For example, a 640x480 frame at 90 degrees has uprightWidth 480, so source
                    // pixel (0,0) lands at x=479, z=0, the top-right corner.
                    90 -> Pair(height - 1 - row, col)
                    180 -> Pair(width - 1 - col, height - 1 - row)
                    270 -> Pair(row, width - 1 - col)
                    else -> Pair(col, row)
                }
                pixels[z * uprightWidth + x] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        // The height is the other side: 640*480/480 = 640, so the result is 480x640.
        return Bitmap.createBitmap(pixels, uprightWidth, width * height / uprightWidth, Bitmap.Config.ARGB_8888)
    } finally {
        image.close()
    }
}

/**
 * The bitmap as PNG in Base64 without line breaks; null when it can't be encoded.
 */
fun bitmapToBase64Png(bitmap: Bitmap): String? {
    return try {
        val pngOutputStream = ByteArrayOutputStream()
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, pngOutputStream)) {
            return null
        }
        Base64.encodeToString(pngOutputStream.toByteArray(), Base64.NO_WRAP)
    } catch (e: Exception) {
        null
    }
}

/**
 * An extracted date, yyyy-MM-dd, as the yyMMdd that the BAC key takes; other input throws.
 */
@RequiresApi(Build.VERSION_CODES.O)
fun convertDateToYYMMDD(date: String): String =
    LocalDate.parse(date, DateTimeFormatter.ISO_LOCAL_DATE).format(DateTimeFormatter.ofPattern("yyMMdd"))
