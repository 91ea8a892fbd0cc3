/*
 * Reads the orientation for one parser from a ParcelFileDescriptorRewinder. It rewinds the
 * descriptor, wraps a new FileInputStream in a pool-backed buffered stream and gives that stream
 * to the parser. getOrientationFromReader calls readOrientation once per parser.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.ImageHeaderParserUtils.OrientationReader;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import java.io.FileInputStream;
import java.io.IOException;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

public final class OrientationFromDescriptor implements OrientationReader {
    public final ArrayPool pool;
    public final ParcelFileDescriptorRewinder rewinder;

    public OrientationFromDescriptor(ParcelFileDescriptorRewinder parcelFileDescriptorRewinder, ArrayPool byteArrayPool) {
        this.rewinder = parcelFileDescriptorRewinder;
        this.pool = byteArrayPool;
    }

    public final int readOrientation(ImageHeaderParser imageHeaderParser) throws IOException {
        RecyclableBufferedInputStream rewindableStream = null;
        try {
            rewindableStream = new RecyclableBufferedInputStream(new FileInputStream(this.rewinder.rewindAndGet().getFileDescriptor()), this.pool);
            // Unlike readImageType, this passes the pool to the parser as well as using it for the
            // stream's buffer.
            return imageHeaderParser.getOrientation(rewindableStream, this.pool);
        } finally {
            if (rewindableStream != null) {
                rewindableStream.release();
            }
            // Runs even after a parser exception, leaving the descriptor rewound for the next
            // reader.
            this.rewinder.rewindAndGet();
        }
    }
}
