/*
 * Reads the image type for one parser from a ParcelFileDescriptorRewinder. It rewinds the
 * descriptor, opens a new pool-backed buffered stream on it and hands that stream to the parser.
 * getImageTypeFromReader calls readImageType once per parser, and each call rewinds again on the
 * way out.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.ImageHeaderParserUtils.ImageTypeReader;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import java.io.FileInputStream;
import java.io.IOException;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

public final class ImageTypeFromDescriptor implements ImageTypeReader {
    public final ArrayPool pool;
    public final ParcelFileDescriptorRewinder rewinder;

    public ImageTypeFromDescriptor(ParcelFileDescriptorRewinder parcelFileDescriptorRewinder, ArrayPool byteArrayPool) {
        this.rewinder = parcelFileDescriptorRewinder;
        this.pool = byteArrayPool;
    }

    public final ImageType readImageType(ImageHeaderParser imageHeaderParser) throws IOException {
        RecyclableBufferedInputStream rewindableStream = null;
        try {
            rewindableStream = new RecyclableBufferedInputStream(new FileInputStream(this.rewinder.rewindAndGet().getFileDescriptor()), this.pool);
            return imageHeaderParser.getType(rewindableStream);
        } finally {
            // The stream stays null if opening it failed, and then there is no pooled buffer to
            // release.
            if (rewindableStream != null) {
                rewindableStream.release();
            }
            // Rewinds even when the parser threw, so the next parser and the caller find the
            // descriptor at its start.
            this.rewinder.rewindAndGet();
        }
    }
}
