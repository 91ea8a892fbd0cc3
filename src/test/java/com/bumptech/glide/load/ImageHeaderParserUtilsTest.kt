/*
 * Checks that Glide decodes a transparent PNG and an EXIF-rotated JPEG the same way whether it
 * reads them from a file in the cache folder or from a URL on a local HTTP server. image writes
 * the files, load pushes each model through Glide into a fresh ImageView and waits for the bitmap,
 * and assertDecoded compares size and pixel format.
 */
package com.bumptech.glide.load

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import androidx.exifinterface.media.ExifInterface
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.Target
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetSocketAddress
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testsupport.TestSupport.waitUntil

/**
 * Glide 4.16.0 reads every image header through the app's ImageHeaderParserUtils (issue 3): a
 * file comes in as a ByteBuffer, an uncached URL as an InputStream. The image type decides the
 * bitmap format (alpha keeps ARGB_8888, else RGB_565 as asked) and the EXIF orientation turns the
 * JPEG, so both show in what lands in the ImageView.
 */
@RunWith(RobolectricTestRunner::class)
class ImageHeaderParserUtilsTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun image(name: String, type: Int) = File(context.cacheDir, name).also {
        // ImageIO takes the format name from the file extension, so alpha.png is written as PNG
        // and turned.jpg as JPEG, each 40 by 20.
        ImageIO.write(BufferedImage(40, 20, type), it.extension, it)
    }

    private fun load(model: Any): Bitmap {
        val view = ImageView(context)
        // SIZE_ORIGINAL and dontTransform keep the decoded size, so only the EXIF rotation can
        // change the dimensions; with no disk cache each URL load reads from the server.
        Glide.with(context).load(model).override(Target.SIZE_ORIGINAL).dontTransform()
            .format(DecodeFormat.PREFER_RGB_565).diskCacheStrategy(DiskCacheStrategy.NONE).into(view)
        waitUntil { view.drawable is BitmapDrawable }
        return (view.drawable as BitmapDrawable).bitmap
    }

    private fun assertDecoded(bitmap: Bitmap, width: Int, height: Int, config: Bitmap.Config) {
        assertEquals(listOf(width, height, config), listOf(bitmap.width, bitmap.height, bitmap.config))
    }

    @Test
    fun glideDecodesPngAndRotatedJpegFromBufferAndStream() {
        val png = image("alpha.png", BufferedImage.TYPE_INT_ARGB)
        val jpeg = image("turned.jpg", BufferedImage.TYPE_INT_RGB)
        // Orientation 6 is a 90° clockwise turn, so the 40 by 20 JPEG should come out 20 by 40.
        ExifInterface(jpeg.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6") }.saveAttributes()
        // Port 0 lets the system choose a free port, read back later through server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val bytes = File(context.cacheDir, exchange.requestURI.path.substring(1)).readBytes()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}/"
            for (model in listOf<Any>(png, base + png.name)) assertDecoded(load(model), 40, 20, Bitmap.Config.ARGB_8888)
            for (model in listOf<Any>(jpeg, base + jpeg.name)) assertDecoded(load(model), 20, 40, Bitmap.Config.RGB_565)
        } finally {
            server.stop(0)
        }
    }
}
