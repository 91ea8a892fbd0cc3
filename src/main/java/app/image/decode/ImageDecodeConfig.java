/*
 * Holds the collaborators an image decoder needs: header parsers, a resource converter, a
 * byte-array pool and a content resolver. All instances share one static file service. The fields
 * are final and are set only in the constructor.
 */
package app.image.decode;

import android.content.ContentResolver;

import com.bumptech.glide.load.ImageHeaderParser;

import java.util.List;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

public final class ImageDecodeConfig {
    /**
     * Created once when the class loads and shared by every config.
     */
    public static final FileService DEFAULT_FILE_SERVICE = new FileService();
    public final ArrayPool byteArrayPool;
    public final ResourceConverter converter;
    public final FileService fileService;
    public final List<ImageHeaderParser> parsers;
    public final ContentResolver resolver;

    public ImageDecodeConfig(List<ImageHeaderParser> list, ResourceConverter resourceConverter, ArrayPool byteArrayPool, ContentResolver contentResolver) {
        // Every config shares the single static DEFAULT_FILE_SERVICE; the constructor never takes
        // a file service of its own.
        this.fileService = DEFAULT_FILE_SERVICE;
        // Each argument is stored as the reference passed in, the parser list included, so later
        // changes a caller makes to that list show through here.
        this.converter = resourceConverter;
        this.byteArrayPool = byteArrayPool;
        this.resolver = contentResolver;
        this.parsers = list;
    }
}
