package app.player.ui;

import app.media.model.PlaySource;

import java.util.Comparator;
import java.util.Objects;

/**
 * Every other pair compares equal, so a stable sort keeps the original order within each group. A
 * null key matches null names.
 */
public final class TrackComparator<T> implements Comparator {
    public final String key;

    public TrackComparator(String str) {
        this.key = str;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        // sources whose name matches the key sort first
        return Boolean.compare(
                !Objects.equals(((PlaySource) obj).name, this.key),
                !Objects.equals(((PlaySource) obj2).name, this.key));
    }
}
