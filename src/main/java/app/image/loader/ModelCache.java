package app.image.loader;

import com.bumptech.glide.util.LruCache;

import java.util.ArrayDeque;
import java.util.Queue;

/** Cache of model instances keyed by model (Glide's ModelCache with its pooled ModelKey). */
public final class ModelCache<A, B> {
    public final LruCache<ModelKey<A>, B> cache = new LruCache<>(250);

    public static final class ModelKey<A> {
        public static final Queue<ModelKey<?>> KEY_QUEUE = new ArrayDeque<>(0);

        private A model;

        @SuppressWarnings("unchecked")
        public static <A> ModelKey<A> get(A model) {
            ModelKey<A> key;
            synchronized (KEY_QUEUE) {
                key = (ModelKey<A>) KEY_QUEUE.poll();
            }
            if (key == null) {
                key = new ModelKey<>();
            }
            key.model = model;
            return key;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ModelKey && model.equals(((ModelKey<?>) o).model);
        }

        @Override
        public int hashCode() {
            return model.hashCode();
        }
    }
}
