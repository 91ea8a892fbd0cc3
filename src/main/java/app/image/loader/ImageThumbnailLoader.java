/*
 * Serves small thumbnails of media-store image URIs through Glide's ThumbFetcher. handles() claims
 * URIs that isMediaStoreUri accepts and whose path has no segment equal to "video", which leaves
 * those to the video loader. buildLoadData returns load data only for small, explicitly sized
 * requests and returns null otherwise.
 */
package app.image.loader;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.load.data.mediastore.ThumbFetcher;
import app.util.AppUtilsKt;

import java.io.InputStream;
import java.util.List;

import com.bumptech.glide.signature.ObjectKey;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public final class ImageThumbnailLoader implements ModelLoader<Uri, InputStream> {

    public final Context context;

    public static final class ImageThumbnailLoaderFactory implements ModelLoaderFactory<Uri, InputStream> {
        public final Context context;

        public ImageThumbnailLoaderFactory(Context context) {
            this.context = context;
        }

        @Override
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new ImageThumbnailLoader(context);
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }

    public ImageThumbnailLoader(Context context) {
        // Keeps only the application context, so a loader built from an activity's context does
        // not hold on to that activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public LoadData<InputStream> buildLoadData(
            Uri model,
            int width,
            int height,
            Options options
    ) {

        boolean isDefaultWidth = width != Integer.MIN_VALUE;
        boolean isDefaultHeight = height != Integer.MIN_VALUE;
        boolean isThumbnailSize = width <= 512 && height <= 384;
        // Integer.MIN_VALUE is Glide's original-size marker, and it would pass the <= tests by
        // itself, so both dimensions are checked against it first. For example, 300x200 gets a
        // thumbnail, while 600x200 or an original-size request gets null, which lets Glide try
        // other loaders for the full image.
        if (isDefaultWidth && isDefaultHeight && isThumbnailSize) {
            return new LoadData<>(new ObjectKey(model),
                    ThumbFetcher.buildImageFetcher(context, model));
        }
        return null;
    }

    @Override
    public boolean handles(Uri uri) {
        List<String> segments = uri.getPathSegments();
        var isMediaStoreUri = AppUtilsKt.isMediaStoreUri(uri);
        var isVideo = segments.contains("video");
        return isMediaStoreUri && !isVideo;
    }
}
