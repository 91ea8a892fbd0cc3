/*
 * Serves small thumbnails of media-store video URIs through Glide's ThumbFetcher, as the
 * counterpart of ImageThumbnailLoader: here handles() requires a path segment exactly equal to
 * "video". buildLoadData applies the same size limits and also requires that the request not ask
 * for a particular video frame. Any other request gets null, so Glide falls back to other loaders.
 */
package app.image.loader;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.load.data.mediastore.ThumbFetcher;
import app.util.AppUtilsKt;

import com.bumptech.glide.load.resource.bitmap.VideoDecoder;

import java.io.InputStream;
import java.util.List;

import com.bumptech.glide.signature.ObjectKey;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public final class VideoThumbnailLoader implements ModelLoader<Uri, InputStream> {

    public final Context context;

    public static final class VideoThumbnailLoaderFactory implements ModelLoaderFactory<Uri, InputStream> {
        public final Context context;

        public VideoThumbnailLoaderFactory(Context context) {
            this.context = context;
        }

        @Override
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new VideoThumbnailLoader(context);
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }

    public VideoThumbnailLoader(Context context) {
        // Holds the application context rather than whatever context the factory was given.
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
        if (isDefaultWidth && isDefaultHeight && isThumbnailSize) {
            // Glide's VideoDecoder.TARGET_FRAME defaults to -1, meaning no specific frame, so an
            // unset option passes. A request for frame 5000000 returns null, because
            // buildVideoFetcher takes no frame argument. The null check guards the unboxing of the
            // Long.
            var videoFrameMicros = options.get(VideoDecoder.TARGET_FRAME);
            if (videoFrameMicros != null && videoFrameMicros == -1L) {
                return new LoadData<>(new ObjectKey(model),
                        ThumbFetcher.buildVideoFetcher(context, model));
            }
        }
        return null;
    }

    @Override
    public boolean handles(Uri uri) {
        List<String> segments = uri.getPathSegments();
        var isMediaStoreUri = AppUtilsKt.isMediaStoreUri(uri);
        var isVideo = segments.contains("video");
        return isMediaStoreUri && isVideo;
    }
}
