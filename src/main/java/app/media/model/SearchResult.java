/*
 * Pairs the series cards and episode cards returned by a search, with equals, hashCode and
 * toString over both lists.
 */
package app.media.model;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/** 搜索结果。 */
public final class SearchResult {
    public static final Companion Companion = new Companion();

    public final List<EpisodeCard> episodes;

    public final List<SeriesCard> series;

    public static final class Companion {
        public Companion() {
        }
    }

    /**
     * Constructs a SearchResult with the given list of series and episodes.
     *
     * @param series list of series
     * @param episodes list of episodes
     */
    public SearchResult(List<SeriesCard> series, List<EpisodeCard> episodes) {
        // Both lists are stored by reference and unchecked. Since hashCode calls hashCode on each,
        // neither may be null.
        this.series = series;
        this.episodes = episodes;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("SearchResult(series=");
        sb.append(this.series);
        sb.append(", episodes=");
        sb.append(this.episodes);
        sb.append(')');
        return sb.toString();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SearchResult)) {
            return false;
        }
        SearchResult searchResult = (SearchResult) obj;
        // List equality is element by element and in order, so the same cards in a different order
        // make two results unequal.
        return Intrinsics.areEqual(this.series, searchResult.series) && Intrinsics.areEqual(this.episodes, searchResult.episodes);
    }

    public int hashCode() {
        // Computes 31 times the series hash plus the episodes hash. Two empty lists each hash to
        // 1, which gives 31*1 + 1 = 32.
        return this.episodes.hashCode() + (this.series.hashCode() * 31);
    }
}
