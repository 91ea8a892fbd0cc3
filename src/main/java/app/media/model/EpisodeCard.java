/*
 * Represents an episode as a card item. Companion.parse builds it from a JSON object, and key()
 * identifies it among cards. parse fills every field except progress from the JSON and uses
 * defaults for missing keys. The constructor rejects null strings, so every card holds non-null
 * text. equals, hashCode and toString cover all eight fields, progress included.
 */
package app.media.model;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

import hashing.HashUtil;

/** 剧集卡片。 */
public final class EpisodeCard implements CardItem {
    public static final Companion Companion = new Companion();
    public final int aid;

    public static final class Companion {

        public final EpisodeCard parse(JSONObject o) {
            // optInt yields 0 when a key is absent or not numeric, so missing ids become 0 rather
            // than failing.
            int aid = o.optInt("aid");
            int tid = o.optInt("tid");
            int idx = o.optInt("idx");
            String title = o.optString("title");
            Intrinsics.checkNotNullExpressionValue(title, "o.optString(\"title\")");
            String seriesName = o.optString("series_name");
            Intrinsics.checkNotNullExpressionValue(seriesName, "o.optString(\"series_name\")");
            String thumb = o.optString("thumb");
            Intrinsics.checkNotNullExpressionValue(thumb, "o.optString(\"thumb\")");
            // A missing media_type falls back to "video"; the other missing strings come back from
            // optString as empty strings.
            String mediaType = o.optString("media_type", "video");
            Intrinsics.checkNotNullExpressionValue(mediaType, "o.optString(\"media_type\", MEDIA_VIDEO)");
            // progress is not read from the JSON; every parsed card starts with -1.0f.
            return new EpisodeCard(aid, tid, idx, title, seriesName, thumb, mediaType, -1.0f);
        }
    }

    @Override
    public String key() {
        // Builds "e<tid>-<aid>", so tid 12 and aid 345 give "e12-345". The "e" prefix keeps these
        // keys apart from SeriesCard keys, which start with "s".
        StringBuilder sb = new StringBuilder("e");
        sb.append(this.tid);
        sb.append('-');
        sb.append(this.aid);
        return sb.toString();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EpisodeCard)) {
            return false;
        }
        EpisodeCard episodeCard = (EpisodeCard) obj;
        // progress is compared as a boxed Float, so NaN equals NaN and 0.0f differs from -0.0f.
        // This matches the floatToIntBits value used in hashCode.
        return this.aid == episodeCard.aid && this.tid == episodeCard.tid && this.idx == episodeCard.idx && Intrinsics.areEqual(this.title, episodeCard.title) && Intrinsics.areEqual(this.seriesName, episodeCard.seriesName) && Intrinsics.areEqual(this.thumb, episodeCard.thumb) && Intrinsics.areEqual(this.mediaType, episodeCard.mediaType) && Intrinsics.areEqual(Float.valueOf(this.progress), Float.valueOf(episodeCard.progress));
    }

    public int hashCode() {
        // Seeds with ((aid*31 + tid)*31 + idx)*31, mixes the four strings in through HashUtil.mix
        // and adds the bits of progress last.
        return Float.floatToIntBits(this.progress) + HashUtil.mix(this.mediaType, HashUtil.mix(this.thumb, HashUtil.mix(this.seriesName, HashUtil.mix(this.title, ((((this.aid * 31) + this.tid) * 31) + this.idx) * 31, 31), 31), 31), 31);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("EpisodeCard(aid=");
        sb.append(this.aid);
        sb.append(", tid=");
        sb.append(this.tid);
        sb.append(", idx=");
        sb.append(this.idx);
        sb.append(", title=");
        sb.append(this.title);
        sb.append(", seriesName=");
        sb.append(this.seriesName);
        sb.append(", thumb=");
        sb.append(this.thumb);
        sb.append(", mediaType=");
        sb.append(this.mediaType);
        sb.append(", progress=");
        sb.append(this.progress);
        sb.append(')');
        return sb.toString();
    }

    /**
     * Constructs a new EpisodeCard.
     */
    public EpisodeCard(int aid, int tid, int idx, String title, String seriesName, String thumb, String mediaType, float progress) {
        // Each string parameter is checked first, so a null string fails with an exception before
        // any field is assigned.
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
        this.progress = progress;
    }

    public final String mediaType;

    public final float progress;

    public final String seriesName;
    public final int tid;

    public final int idx;

    public final String thumb;

    public final String title;
}
