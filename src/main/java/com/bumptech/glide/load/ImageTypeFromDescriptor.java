package com.bumptech.glide.load;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.ImageHeaderParserUtils.ImageTypeReader;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import java.io.FileInputStream;
import java.io.IOException;

import pool.ByteArrayPool;
import stream.RewindableStream;

/**
 * Reads the image type from a file descriptor. Each call opens a fresh stream over the descriptor,
 * backed by the shared byte array pool.
 */
public final class ImageTypeFromDescriptor implements ImageTypeReader {
    public final ByteArrayPool pool;
    public final ParcelFileDescriptorRewinder rewinder;

    public ImageTypeFromDescriptor(ParcelFileDescriptorRewinder parcelFileDescriptorRewinder, ByteArrayPool byteArrayPool) {
        this.rewinder = parcelFileDescriptorRewinder;
        this.pool = byteArrayPool;
    }

    /**
     * rewindAndGet is called before opening and again in finally, even when getType throws, so
     * every caller starts from it. If opening fails, the stream stays null and release is skipped.
     */
    public final ImageType readImageType(ImageHeaderParser imageHeaderParser) throws IOException {
        RewindableStream rewindableStream = null;
        try {
            rewindableStream = new RewindableStream(new FileInputStream(this.rewinder.rewindAndGet().getFileDescriptor()), this.pool);
            return imageHeaderParser.getType(rewindableStream);
        } finally {
            if (rewindableStream != null) {
                rewindableStream.release();
            }
            this.rewinder.rewindAndGet();
        }
    }
}
