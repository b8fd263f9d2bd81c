package ai.renledor.sdk.processing

import android.graphics.Matrix
import android.graphics.Rect

import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.impl.TagBundle

import java.io.File
import java.nio.ByteBuffer
import javax.imageio.ImageIO

/** A YUV_420_888 camera frame of a picture file, as extractData gets it from the camera. */
class PictureFrame(picture: File) : ImageProxy {
    private val image = ImageIO.read(picture)
    private val w = image.width
    private val h = image.height
    private val planes = Array<ImageProxy.PlaneProxy>(3) { plane ->
        val step = if (plane == 0) 1 else 2
        val bytes = ByteArray((w / step) * (h / step))
        for (row in 0 until h step step) for (col in 0 until w step step) {
            val rgb = image.getRGB(col, row)
            val (r, g, b) = Triple(rgb shr 16 and 0xFF, rgb shr 8 and 0xFF, rgb and 0xFF)
            val value = when (plane) {
                0 -> 0.299 * r + 0.587 * g + 0.114 * b
                1 -> 128 - 0.169 * r - 0.331 * g + 0.5 * b
                else -> 128 + 0.5 * r - 0.419 * g - 0.081 * b
            }
            bytes[(row / step) * (w / step) + col / step] = value.toInt().coerceIn(0, 255).toByte()
        }
        object : ImageProxy.PlaneProxy {
            override fun getRowStride() = w / step
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
        }
    }
    var closed = false

    override fun close() { closed = true }
    override fun getCropRect() = Rect(0, 0, w, h)
    override fun setCropRect(rect: Rect?) {}
    override fun getFormat() = android.graphics.ImageFormat.YUV_420_888
    override fun getHeight() = h
    override fun getWidth() = w
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = planes
    override fun getImageInfo(): ImageInfo = ImmutableImageInfo.create(TagBundle.emptyBundle(), 0L, 0, Matrix(), 0)
    override fun getImage() = null
}
