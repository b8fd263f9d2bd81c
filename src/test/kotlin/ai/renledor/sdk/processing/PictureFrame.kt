/*
 * Makes a picture file look like a CameraX YUV_420_888 frame, so extractData and
 * imageProxyToBitmap can run on the JVM with fixed input.
 */
package ai.renledor.sdk.processing

import ai.renledor.stubs.yuv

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
    /**
     * Plane 0 holds Y at full resolution and the others chroma at half width. A pixel stride of 1
     * matches imageProxyToBitmap's (row / 2) * rowStride + (col / 2) indexing.
     */
    private val planes = yuv(image, w, h).mapIndexed { plane, bytes ->
        object : ImageProxy.PlaneProxy {
            override fun getRowStride() = if (plane == 0) w else w / 2
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
        }
    }.toTypedArray<ImageProxy.PlaneProxy>()

    /**
     * There is nothing to release, so imageProxyToBitmap's close in finally has no effect.
     */
    override fun close() {}
    override fun getCropRect() = Rect(0, 0, w, h)
    override fun setCropRect(rect: Rect?) {}
    override fun getFormat() = android.graphics.ImageFormat.YUV_420_888
    override fun getHeight() = h
    override fun getWidth() = w
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = planes
    /**
     * A rotation of 0 keeps the bitmap at w by h, unturned.
     */
    override fun getImageInfo(): ImageInfo = ImmutableImageInfo.create(TagBundle.emptyBundle(), 0L, 0, Matrix(), 0)
    override fun getImage() = null
}
