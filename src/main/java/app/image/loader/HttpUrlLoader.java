/*
 * Turns a GlideUrl into Glide load data whose fetcher streams that URL over HTTP with a
 * configurable timeout. The Factory owns one ModelCache and hands it to every loader it builds, so
 * all of them look up and store urls in the same cache, and teardown leaves that cache in place.
 * buildLoadData first swaps the incoming url for an equal cached instance when there is one, and
 * stores the incoming url when there is not. It then reads the timeout from the request options.
 */
package app.image.loader;

import com.bumptech.glide.load.data.HttpUrlFetcher;
import com.bumptech.glide.load.model.GlideUrl;

import java.io.InputStream;

import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

/**
 * Loads every GlideUrl model as an InputStream over HTTP; handles() accepts every model.
 */
public final class HttpUrlLoader implements ModelLoader<GlideUrl, InputStream> {

    public static final class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
        public final ModelCache<GlideUrl, GlideUrl> modelCache = new ModelCache<>();

        @Override
        public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new HttpUrlLoader(modelCache);
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }

    /**
     * Read through Options.get, which returns the default of 2500 when the request sets no value;
     * HttpUrlFetcher takes it as milliseconds.
     */
    public static final Option<Integer> TIMEOUT =
            Option.memory("com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout", 2500);
    public final ModelCache<GlideUrl, GlideUrl> modelCache;

    public HttpUrlLoader(ModelCache<GlideUrl, GlideUrl> modelCache) {
        this.modelCache = modelCache;
    }

    @Override
    public final LoadData<InputStream> buildLoadData(
            GlideUrl model, int width, int height, Options options) {
        GlideUrl url = model;
        // A null cache can reach this point through the public constructor; it skips the lookup
        // and the model is used as given.
        if (modelCache != null) {
            // Reuse the cached instance of this url if there is one, otherwise cache this one.
            ModelCache.ModelKey key = ModelCache.ModelKey.get(url);
            Object cached = modelCache.cache.get(key);
            synchronized (ModelCache.ModelKey.KEY_QUEUE) {
                ModelCache.ModelKey.KEY_QUEUE.offer(key);
            }
            GlideUrl cachedUrl = (GlideUrl) cached;
            if (cachedUrl == null) {
                ModelCache.ModelKey newKey = ModelCache.ModelKey.get(url);
                modelCache.cache.put(newKey, url);
            } else {
                url = cachedUrl;
            }
        }

        var timeout = options.get(TIMEOUT);
        // The same url serves as the load's source key and as the fetcher's target.
        return new LoadData<InputStream>(url, new HttpUrlFetcher(url, timeout));
    }

    @Override
    public final boolean handles(GlideUrl url) {
        return true;
    }
}
