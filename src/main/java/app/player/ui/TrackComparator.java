/*
 * Compares PlaySource items only by whether their name equals the key. Negating the match lets
 * Boolean.compare rank matches lower. Items within the same group compare equal.
 */
package app.player.ui;

import app.media.model.PlaySource;

import java.util.Comparator;
import java.util.Objects;

public final class TrackComparator<T> implements Comparator {
    public final String key;

    public TrackComparator(String key) {
        this.key = key;
    }

    @Override
    public final int compare(Object left, Object right) {
        // sources whose name matches the key sort first
        return Boolean.compare(
                !Objects.equals(((PlaySource) left).name, this.key),
                !Objects.equals(((PlaySource) right).name, this.key));
    }
}
