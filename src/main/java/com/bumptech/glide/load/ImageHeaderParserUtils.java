/*
 * Asks each ImageHeaderParser, in list order, for an image type or an orientation and returns the
 * first known answer. It returns UNKNOWN or -1 when every parser gives up or the list is empty.
 * Between parsers the source goes back to its starting point: streams by mark and reset, byte
 * buffers by rewinding, and file descriptors through ImageTypeFromDescriptor or
 * OrientationFromDescriptor, which open a fresh buffered stream for each parser. A parser
 * exception ends the search and reaches the caller once the source has been restored.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.util.ByteBufferUtil;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

public final class ImageHeaderParserUtils {
    public static ImageType getType(List<ImageHeaderParser> list, InputStream inputStream, ArrayPool byteArrayPool) throws IOException {
        // A null stream yields UNKNOWN without calling any parser, the same result as an empty
        // list.
        if (inputStream == null) {
            return ImageType.UNKNOWN;
        }
        // The reset() below needs mark support, so a stream without it is wrapped in a
        // RecyclableBufferedInputStream that takes its buffer from byteArrayPool.
        if (!inputStream.markSupported()) {
            inputStream = new RecyclableBufferedInputStream(inputStream, byteArrayPool);
        }
        // A parser that reads more than 5242880 bytes past this mark can make the following
        // reset() throw an IOException instead of rewinding.
        inputStream.mark(5242880);
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser imageHeaderParser = list.get(i);
            try {
                ImageType imageType = imageHeaderParser.getType(inputStream);
                // UNKNOWN means this parser did not recognise the header, so the loop moves on to
                // the next parser.
                if (imageType != ImageType.UNKNOWN) {
                    return imageType;
                }
            } finally {
                // Runs after a match, after UNKNOWN and after an exception, so each parser starts
                // at the mark; an exception still leaves the loop and reaches the caller.
                inputStream.reset();
            }
        }
        return ImageType.UNKNOWN;
    }

    public static ImageType getType(List<ImageHeaderParser> list, ByteBuffer byteBuffer) throws IOException {
        if (byteBuffer == null) {
            return ImageType.UNKNOWN;
        }
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser imageHeaderParser = list.get(i);
            try {
                ImageType imageType = imageHeaderParser.getType(byteBuffer);
                if (imageType != ImageType.UNKNOWN) {
                    return imageType;
                }
            } finally {
                // Runs after every attempt, whatever its outcome, so the next parser reads the
                // buffer from its rewound position.
                ByteBufferUtil.rewind(byteBuffer);
            }
        }
        return ImageType.UNKNOWN;
    }

    public static ImageType getType(List<ImageHeaderParser> list, ParcelFileDescriptorRewinder parcelFileDescriptorRewinder, ArrayPool byteArrayPool) throws IOException {
        // Each parser gets its own stream over the rewound descriptor, built by
        // ImageTypeFromDescriptor, instead of sharing one marked stream.
        return getImageTypeFromReader(list, new ImageTypeFromDescriptor(parcelFileDescriptorRewinder, byteArrayPool));
    }

    /**
     * The reader must be an ImageTypeFromDescriptor: the ImageTypeReader interface declares no
     * method, so the loop casts it, and any other implementation throws ClassCastException.
     */
    public static ImageType getImageTypeFromReader(List<ImageHeaderParser> list, ImageTypeReader imageTypeReader) throws IOException {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ImageType readImageType = ((ImageTypeFromDescriptor) imageTypeReader).readImageType(list.get(i));
            if (readImageType != ImageType.UNKNOWN) {
                return readImageType;
            }
        }
        return ImageType.UNKNOWN;
    }

    /**
     * Same scheme as getType. -1 means no orientation was found, also for a null stream or an
     * empty list.
     */
    public static int getOrientation(List<ImageHeaderParser> list, InputStream inputStream, ArrayPool byteArrayPool) throws IOException {
        if (inputStream == null) {
            return -1;
        }
        if (!inputStream.markSupported()) {
            inputStream = new RecyclableBufferedInputStream(inputStream, byteArrayPool);
        }
        // Uses the same mark limit as getType, so a parser that reads past it can make reset()
        // fail.
        inputStream.mark(5242880);
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser imageHeaderParser = list.get(i);
            try {
                // The pool is also handed to the parser itself, not only to the wrapping stream.
                int orientation = imageHeaderParser.getOrientation(inputStream, byteArrayPool);
                // -1 is the "no orientation" answer; any other value, including 0, ends the
                // search.
                if (orientation != -1) {
                    return orientation;
                }
            } finally {
                inputStream.reset();
            }
        }
        return -1;
    }

    /**
     * Unlike the ByteBuffer getType, this overload takes a pool, which it passes to each parser.
     */
    public static int getOrientation(List<ImageHeaderParser> list, ByteBuffer byteBuffer, ArrayPool byteArrayPool) throws IOException {
        if (byteBuffer == null) {
            return -1;
        }
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser imageHeaderParser = list.get(i);
            try {
                int orientation = imageHeaderParser.getOrientation(byteBuffer, byteArrayPool);
                if (orientation != -1) {
                    return orientation;
                }
            } finally {
                ByteBufferUtil.rewind(byteBuffer);
            }
        }
        return -1;
    }

    public static int getOrientation(List<ImageHeaderParser> list, ParcelFileDescriptorRewinder parcelFileDescriptorRewinder, ArrayPool byteArrayPool) throws IOException {
        // Uses the same fresh-stream-per-parser scheme as the descriptor getType, with
        // OrientationFromDescriptor building the streams.
        return getOrientationFromReader(list, new OrientationFromDescriptor(parcelFileDescriptorRewinder, byteArrayPool));
    }

    /**
     * Casts to OrientationFromDescriptor for the same reason as getImageTypeFromReader, so any
     * other OrientationReader implementation fails with ClassCastException.
     */
    public static int getOrientationFromReader(List<ImageHeaderParser> list, OrientationReader orientationReader) throws IOException {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            int readOrientation = ((OrientationFromDescriptor) orientationReader).readOrientation(list.get(i));
            if (readOrientation != -1) {
                return readOrientation;
            }
        }
        return -1;
    }

    /**
     * Marker with no methods; the reader loops only accept the descriptor-based implementations.
     */
    public interface OrientationReader {
    }

    public interface ImageTypeReader {
    }
}
