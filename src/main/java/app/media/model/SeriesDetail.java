/*
 * Combines one series card with its list of episodes, with equals, hashCode and toString over both
 * parts.
 */
package app.media.model;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/** 系列详情。 */
public final class SeriesDetail {
    /**
     * Companion declares no members and is only a static holder instance.
     */
    public static final Companion Companion = new Companion();

    public final List<Episode> episodes;

    public final SeriesCard series;

    public static final class Companion {
        public Companion() {
        }
    }

    /**
     * Constructs a SeriesDetail object with the given series and episodes.
     *
     * @param series   The series card.
     * @param episodes The list of episodes.
     */
    public SeriesDetail(SeriesCard series, List<Episode> episodes) {
        // Neither argument is checked or copied, and hashCode calls hashCode on both, so series
        // and episodes must not be null.
        this.series = series;
        this.episodes = episodes;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("SeriesDetail(series=");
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
        if (!(obj instanceof SeriesDetail)) {
            return false;
        }
        SeriesDetail seriesDetail = (SeriesDetail) obj;
        // Series equality goes through SeriesCard.equals, and the episode lists must hold equal
        // Episode values in the same order.
        return Intrinsics.areEqual(this.series, seriesDetail.series) && Intrinsics.areEqual(this.episodes, seriesDetail.episodes);
    }

    public int hashCode() {
        // Computes 31 times the series card's hash plus the episode list's hash; an empty episode
        // list contributes 1.
        return this.episodes.hashCode() + (this.series.hashCode() * 31);
    }
}
