/*
 * Holds one watched episode as an immutable record. Its fields are the aid, tid and idx
 * identifiers, display strings, a media type, the playback position and duration in milliseconds,
 * and an update timestamp. Parser rebuilds entries from the short JSON keys that HistoryStore.save
 * writes. toProgressItem turns an entry into an EpisodeCard whose progress is a fraction from 0 to
 * 1. equals, hashCode and toString all cover every field.
 */
package app.data;

import app.media.model.EpisodeCard;

import hashing.HashUtil;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import org.json.JSONObject;

public final class HistoryEntry {
    public final int aid;
    public final long durationMs;
    public final String mediaType;
    public final long positionMs;
    public final String seriesName;
    public final String thumb;
    public final String title;
    public final int tid;
    public final int idx;
    public final long updatedAt;
    /**
     * A shared instance; Parser keeps no state, so one instance serves every caller.
     */
    public static final Parser parser = new Parser();

    /**
     * The four string arguments are null-checked and throw at once on null, so every stored entry
     * has non-null text.
     */
    public HistoryEntry(int aid, int tid, int idx, String title, String seriesName, String thumb, String mediaType, long positionMs, long durationMs, long updatedAt) {
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(seriesName, "seriesName");
        Intrinsics.checkNotNullParameter(thumb, "thumb");
        Intrinsics.checkNotNullParameter(mediaType, "mediaType");
        this.aid = aid;
        this.tid = tid;
        this.idx = idx;
        this.title = title;
        this.seriesName = seriesName;
        this.thumb = thumb;
        this.mediaType = mediaType;
        this.positionMs = positionMs;
        this.durationMs = durationMs;
        this.updatedAt = updatedAt;
    }


    /**
     * Progress is position over duration, clamped to 0..1. For example, 30000 ms of 120000 ms
     * gives 0.25, and 150000 ms of 120000 ms gives 1.25, clamped to 1.0. A duration of zero or
     * less gives 0, which avoids the NaN or infinity a zero divisor would produce.
     */
    public final EpisodeCard toProgressItem() {
        return new EpisodeCard(
            aid,
            tid,
            idx,
            title,
            seriesName,
            thumb,
            mediaType,
            durationMs > 0 ? RangesKt.coerceIn((float) positionMs / durationMs, 0.0f, 1.0f) : 0.0f
        );
    }

    /**
     * All ten fields must match, so two records of the same episode at different positions or
     * times are not equal. Matching by episode alone is what HistoryKeyMatcher does.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof HistoryEntry)) {
            return false;
        }
        HistoryEntry historyEntry = (HistoryEntry) other;
        if (this.aid != historyEntry.aid) {
            return false;
        }
        if (this.tid != historyEntry.tid) {
            return false;
        }
        if (this.idx != historyEntry.idx) {
            return false;
        }
        if (!Intrinsics.areEqual(this.title, historyEntry.title)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.seriesName, historyEntry.seriesName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.thumb, historyEntry.thumb)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.mediaType, historyEntry.mediaType)) {
            return false;
        }
        if (this.positionMs != historyEntry.positionMs) {
            return false;
        }
        if (this.durationMs != historyEntry.durationMs) {
            return false;
        }
        return this.updatedAt == historyEntry.updatedAt;
    }

    @Override
    public final int hashCode() {
        // The three ints are folded in turn with multiplier 31 before the strings are added.
        int i = ((((this.aid * 31) + this.tid) * 31) + this.idx) * 31;
        // Each string is folded into the running value through HashUtil.mix with the same
        // multiplier 31, in field order.
        int i1 = HashUtil.mix(this.title, i, 31);
        int i2 = HashUtil.mix(this.seriesName, i1, 31);
        int i3 = HashUtil.mix(this.thumb, i2, 31);
        int i4 = HashUtil.mix(this.mediaType, i3, 31);
        long j = this.positionMs;
        // Each long is reduced to an int by XOR-ing its high and low 32 bits, the way
        // Long.hashCode does, and then folded in with 31.
        int i5 = ((i4 + ((int) (j ^ (j >>> 32)))) * 31) + ((int) (this.durationMs ^ (this.durationMs >>> 32)));
        long j2 = this.updatedAt;
        return (i5 * 31) + ((int) (j2 ^ (j2 >>> 32)));
    }

    @Override
    public final String toString() {
        return "HistoryEntry(aid=" + this.aid + ", tid=" + this.tid + ", idx=" + this.idx + ", title=" + this.title + ", seriesName=" + this.seriesName + ", thumb=" + this.thumb + ", mediaType=" + this.mediaType + ", positionMs=" + this.positionMs + ", durationMs=" + this.durationMs + ", updatedAt=" + this.updatedAt + ')';
    }

    public static final class Parser {
        /**
         * Missing keys give empty strings and zeros rather than exceptions, because optString,
         * optInt and optLong fall back to "" and 0.
         */
        public final HistoryEntry parse(JSONObject json) {
            String title = json.optString("title");
            Intrinsics.checkNotNullExpressionValue(title, "o.optString(\"title\")");
            String series = json.optString("series");
            Intrinsics.checkNotNullExpressionValue(series, "o.optString(\"series\")");
            String thumb = json.optString("thumb");
            Intrinsics.checkNotNullExpressionValue(thumb, "o.optString(\"thumb\")");
            String media = json.optString("media");
            Intrinsics.checkNotNullExpressionValue(media, "o.optString(\"media\")");
            return new HistoryEntry(
                json.optInt("aid"),
                json.optInt("tid"),
                json.optInt("idx"),
                title,
                series,
                thumb,
                media,
                json.optLong("pos"),
                json.optLong("dur"),
                json.optLong("at")
            );
        }
    }
}
