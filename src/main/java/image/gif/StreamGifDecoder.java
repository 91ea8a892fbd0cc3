/*
 * Glide decoder that turns a GIF InputStream into a GifDrawable. It reads the whole stream into
 * memory and hands it, wrapped as a ByteBuffer, to the ByteBuffer decoder given at construction.
 * handles gates decode: it accepts a stream only when animation is enabled in the options and the
 * header parsers report a GIF.
 */
package image.gif;

import android.util.Log;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParserUtils;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.gif.GifOptions;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class StreamGifDecoder implements ResourceDecoder<InputStream, GifDrawable> {

    public final List<ImageHeaderParser> parsers;
    public final ResourceDecoder<ByteBuffer, GifDrawable> frameDecoder;
    public final ArrayPool arrayPool;

    public StreamGifDecoder(List<ImageHeaderParser> parsers,
                     ResourceDecoder<ByteBuffer, GifDrawable> frameDecoder,
                     ArrayPool arrayPool) {
        this.parsers = parsers;
        this.frameDecoder = frameDecoder;
        this.arrayPool = arrayPool;
    }

    @Override
    public boolean handles(InputStream source, Options options) throws IOException {
        // The option check comes first, so the stream header is not read at all when animation is
        // disabled.
        return !options.get(GifOptions.DISABLE_ANIMATION)
            && ImageHeaderParserUtils.getType(parsers, source, arrayPool)
            == ImageHeaderParser.ImageType.GIF;
    }

    @Override
    public Resource<GifDrawable> decode(InputStream source, int width, int height, Options options)
        throws IOException {
        // Buffer the whole stream so the ByteBuffer decoder can work on it.
        byte[] data = streamToBytes(source);
        // A null result tells Glide this decoder produced nothing for the stream.
        if (data == null) {
            return null;
        } else {
            ByteBuffer byteBuffer = ByteBuffer.wrap(data);
            return frameDecoder.decode(byteBuffer, width, height, options);
        }
    }

    /**
     * Reads the contents of the InputStream into a byte[].
     */
    private byte[] streamToBytes(InputStream is) {
        // Copies in 16 KB chunks until read returns -1. Each read may fill less than the buffer,
        // so only nRead bytes are written each time.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(16384);
        byte[] buffer = new byte[16384];
        try {
            int nRead;
            while ((nRead = is.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, nRead);
            }
            byteArrayOutputStream.flush();
        } catch (IOException e) {
            if (Log.isLoggable("StreamGifDecoder", Log.WARN)) {
                Log.w("StreamGifDecoder", "Error reading data from stream", e);
            }
            return null;
        }
        return byteArrayOutputStream.toByteArray();
    }
}
