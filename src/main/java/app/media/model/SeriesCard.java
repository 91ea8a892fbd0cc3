/*
 * Represents a series as a card item. Companion.parse reads it from JSON, toJson writes it back,
 * and key() identifies it among cards. parse and toJson share the same field keys, and parse fills
 * missing values with 0, the empty string or "video". equals, hashCode and toString cover all six
 * fields.
 */
package app.media.model;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

import hashing.HashUtil;

/** 系列卡片。 */
public final class SeriesCard implements CardItem {
    public final int tid;

    /**
     * Constructs a SeriesCard object with the given parameters.
     *
     * @param tid  the tid of the series
     * @param name  the name of the series
     * @param channelName  the channel name of the series
     * @param cover  the cover of the series
     * @param episodeCount  the episode count of the series
     * @param mediaType  the media type of the series
     */
    public SeriesCard(int tid, String name, String channelName, String cover, int episodeCount, String mediaType) {
        // The constructor checks nothing for null. hashCode calls mediaType.hashCode(), so
        // mediaType must not be null; parse guarantees this through its "video" fallback.
        this.tid = tid;
        this.name = name;
        this.channelName = channelName;
        this.cover = cover;
        this.episodeCount = episodeCount;
        this.mediaType = mediaType;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SeriesCard)) {
            return false;
        }
        SeriesCard seriesCard = (SeriesCard) obj;
        return this.tid == seriesCard.tid && Intrinsics.areEqual(this.name, seriesCard.name) && Intrinsics.areEqual(this.channelName, seriesCard.channelName) && Intrinsics.areEqual(this.cover, seriesCard.cover) && this.episodeCount == seriesCard.episodeCount && Intrinsics.areEqual(this.mediaType, seriesCard.mediaType);
    }

    public int hashCode() {
        // Seeds with tid*31 and mixes in name, channelName and cover through HashUtil.mix. It then
        // adds episodeCount, multiplies by 31 and adds mediaType's hash last.
        return this.mediaType.hashCode() + ((HashUtil.mix(this.cover, HashUtil.mix(this.channelName, HashUtil.mix(this.name, this.tid * 31, 31), 31), 31) + this.episodeCount) * 31);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("SeriesCard(tid=");
        sb.append(this.tid);
        sb.append(", name=");
        sb.append(this.name);
        sb.append(", channelName=");
        sb.append(this.channelName);
        sb.append(", cover=");
        sb.append(this.cover);
        sb.append(", episodeCount=");
        sb.append(this.episodeCount);
        sb.append(", mediaType=");
        sb.append(this.mediaType);
        sb.append(')');
        return sb.toString();
    }

    public final int episodeCount;

    public final String mediaType;

    public final String cover;

    public final String name;

    public final String channelName;

    public static final Companion Companion = new Companion();

    public static final class Companion {

        /**
         * Reads fixed keys from one JSON object; no key is required, and missing ones yield
         * defaults instead of errors.
         */
        public final SeriesCard parse(JSONObject o) {
            // A missing or non-numeric tid or episode_count becomes 0.
            int tid = o.optInt("tid");
            String name = o.optString("name");
            Intrinsics.checkNotNullExpressionValue(name, "o.optString(\"name\")");
            String channelName = o.optString("channel_name");
            Intrinsics.checkNotNullExpressionValue(channelName, "o.optString(\"channel_name\")");
            String cover = o.optString("cover");
            Intrinsics.checkNotNullExpressionValue(cover, "o.optString(\"cover\")");
            int episodeCount = o.optInt("episode_count");
            // A missing media_type defaults to "video"; the other missing text fields come back as
            // empty strings, which pass the non-null checks.
            String mediaType = o.optString("media_type", "video");
            Intrinsics.checkNotNullExpressionValue(mediaType, "o.optString(\"media_type\", MEDIA_VIDEO)");
            return new SeriesCard(tid, name, channelName, cover, episodeCount, mediaType);
        }
    }

    @Override
    public String key() {
        // Builds "s<tid>", so tid 12 gives "s12". EpisodeCard keys start with "e", so the two
        // kinds never share a key.
        StringBuilder sb = new StringBuilder("s");
        sb.append(this.tid);
        return sb.toString();
    }

    public final JSONObject toJson() {
        try {
            // Adds a "kind" entry of "series", which parse ignores. The other keys match the ones
            // parse reads, so parse(toJson()) returns an equal card whenever no string field is
            // null.
            JSONObject json = new JSONObject().put("kind", "series").put("tid", this.tid).put("name", this.name).put("channel_name", this.channelName).put("cover", this.cover).put("episode_count", this.episodeCount).put("media_type", this.mediaType);
            Intrinsics.checkNotNullExpressionValue(json, "JSONObject()\n        .pu\u2026(\"media_type\", mediaType)");
            return json;
        } catch (Throwable th) {
            // JSONObject.put declares a checked JSONException; rethrow passes any failure on
            // unchanged, without wrapping it.
            throw rethrow(th);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type parameter is unchecked, so the original Throwable is thrown as it
        // is. The RuntimeException return type only lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
