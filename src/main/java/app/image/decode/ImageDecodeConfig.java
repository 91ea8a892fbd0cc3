package app.image.decode;

import android.content.ContentResolver;

import com.bumptech.glide.load.ImageHeaderParser;

import java.util.List;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

/**
 * Holds the decode dependencies exactly as passed in, with no null checks on any argument.
 */
public final class ImageDecodeConfig {
    public static final FileService DEFAULT_POOL = new FileService();
    public final ArrayPool cache;
    public final ResourceConverter converter;
    public final FileService pool;
    public final List<ImageHeaderParser> parsers;
    public final ContentResolver resolver;

    public ImageDecodeConfig(List<ImageHeaderParser> list, ResourceConverter resourceConverter, ArrayPool byteArrayPool, ContentResolver contentResolver) {
        // Every config shares the single static DEFAULT_POOL; the constructor never takes a pool
        // of its own.
        this.pool = DEFAULT_POOL;
        this.converter = resourceConverter;
        this.cache = byteArrayPool;
        this.resolver = contentResolver;
        this.parsers = list;
    }
}
