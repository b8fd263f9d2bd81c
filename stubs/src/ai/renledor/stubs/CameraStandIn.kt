// A plain stand-in for the device camera, which this machine lacks. Under Robolectric it registers one back
// camera (and the camera feature), then, like a sensor, posts a frame of a picture file (PNG, read with
// javax.imageio) every 80 ms as a YUV_420_888 image into each YUV ImageReader the app has made: CameraX's
// ImageAnalysis reads one, so frames reach the app's analyzer through CameraX's own pipeline. Robolectric's
// ImageReader gives images without pixels, so the run needs @Config(shadows = [CameraStandIn.Reader::class]).
// Whoever runs it calls show(picture) to change what the camera sees.
package ai.renledor.stubs

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics as CC
import android.hardware.camera2.CameraManager
import android.media.Image
import android.media.ImageReader
import android.util.Size
import android.view.Surface
import androidx.camera.lifecycle.ProcessCameraProvider
import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import javax.imageio.ImageIO
import kotlin.math.roundToInt
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.StreamConfigurationMapBuilder

class CameraStandIn(private val context: Context, picture: File) : AutoCloseable {
    @Volatile private var image: BufferedImage = ImageIO.read(picture)
    private val sensor = Executors.newSingleThreadScheduledExecutor { Thread(it, "camera-stand-in").apply { isDaemon = true } }

    init {
        Reader.open.clear() // readers of an earlier run in this sandbox
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).apply {
            set(CC.LENS_FACING, CC.LENS_FACING_BACK)
            set(CC.INFO_SUPPORTED_HARDWARE_LEVEL, CC.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CC.SENSOR_ORIENTATION, 0) // frames come upright
            set(CC.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CC.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(CC.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 640, 400))
            // Robolectric's builder takes the internal formats: 35 for YUV, 0x21 (BLOB) for JPEG.
            set(CC.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().apply {
                listOf(Size(640, 400), Size(320, 240)).forEach { addOutputSize(35, it); addOutputSize(0x21, it) }
            }.build())
        }
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        shadowOf(context.packageManager).setSystemFeature("android.hardware.camera.any", true)
        sensor.scheduleAtFixedRate({ Reader.open.forEach { it.post(image) } }, 0, 80, TimeUnit.MILLISECONDS)
    }

    /** From now on the camera sees this picture. */
    fun show(picture: File) { image = ImageIO.read(picture) }

    /** Stops the frames and shuts CameraX's process-wide camera provider down for the next run. */
    override fun close() {
        sensor.shutdownNow()
        ProcessCameraProvider.getInstance(context).get().shutdownAsync().get(10, TimeUnit.SECONDS)
    }

    /** ImageReader with frames from the stand-in: the latest posted frame is what acquire* returns. */
    @Implements(ImageReader::class)
    class Reader : ShadowImageReader() {
        @RealObject private lateinit var reader: ImageReader
        private val frame = AtomicReference<Image?>()
        internal fun post(picture: BufferedImage) {
            if (reader.imageFormat != ImageFormat.YUV_420_888) return
            frame.set(Frame(reader.width, reader.height, yuv(picture, reader.width, reader.height)))
            // Robolectric's reader surface calls the reader's listener on its handler once a buffer is posted.
            reader.surface.run { unlockCanvasAndPost(lockCanvas(null)) }
        }

        /**
         * Both calls hand out the one held frame and clear it, so newer posts replace an unread
         * frame. There is no maxImages limit here, unlike Android's ImageReader, which throws
         * IllegalStateException once too many images are acquired.
         */
        @Implementation fun acquireLatestImage(): Image? = frame.getAndSet(null)
        @Implementation fun acquireNextImage(): Image? = frame.getAndSet(null)
        @Implementation override fun nativeGetSurface(): Surface = super.nativeGetSurface().also { open += this }
        @Implementation override fun close() { open -= this; super.close() }

        companion object { internal val open: MutableSet<Reader> = ConcurrentHashMap.newKeySet() }
    }

    private class Frame(private val w: Int, private val h: Int, yuv: List<ByteArray>) : Image() {
        private val time = System.nanoTime()
        private val planes = yuv.mapIndexed { i, bytes ->
            object : Plane() {
                override fun getRowStride() = if (i == 0) w else w / 2
                override fun getPixelStride() = 1
                override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
            }
        }.toTypedArray<Plane>()
        init { mIsImageValid = true }
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = time
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = planes.clone()
        override fun close() { mIsImageValid = false }
    }
}

/** The picture scaled to w x h as Y, U and V planes (BT.601 full range, chroma averaged over 2x2). */
internal fun yuv(picture: BufferedImage, w: Int, h: Int): List<ByteArray> {
    val y = ByteArray(w * h)
    val (u, v) = DoubleArray(w * h / 4) to DoubleArray(w * h / 4)
    for (row in 0 until h) for (col in 0 until w) {
        val rgb = picture.getRGB(col * picture.width / w, row * picture.height / h)
        val r = rgb shr 16 and 0xFF; val g = rgb shr 8 and 0xFF; val b = rgb and 0xFF
        y[row * w + col] = (0.299 * r + 0.587 * g + 0.114 * b).roundToInt().toByte()
        val c = row / 2 * (w / 2) + col / 2
        u[c] += (-0.169 * r - 0.331 * g + 0.5 * b) / 4
        v[c] += (0.5 * r - 0.419 * g - 0.081 * b) / 4
    }
    fun chroma(sums: DoubleArray) = ByteArray(sums.size) { (sums[it] + 128).roundToInt().coerceIn(0, 255).toByte() }
    return listOf(y, chroma(u), chroma(v))
}
