/*
 * Models one episode within a series: its id, position, title, media type and thumbnail, with
 * value-style equals, hashCode and toString over all five fields.
 */
package app.media.model;

import kotlin.jvm.internal.Intrinsics;

import hashing.HashUtil;

/** 系列下的一集。 */
public final class Episode {
    public final int aid;

    /**
     * Constructs a new Episode model class.
     */
    public Episode(int aid, int idx, String title, String mediaType, String thumb) {
        // No argument is checked for null, but hashCode calls thumb.hashCode(), so thumb must not
        // be null before an Episode is hashed or used as a map key.
        this.aid = aid;
        this.idx = idx;
        this.title = title;
        this.mediaType = mediaType;
        this.thumb = thumb;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Episode)) {
            return false;
        }
        Episode episode = (Episode) obj;
        // The int fields are compared directly. The strings go through Intrinsics.areEqual, which
        // treats two nulls as equal.
        return this.aid == episode.aid && this.idx == episode.idx && Intrinsics.areEqual(this.title, episode.title) && Intrinsics.areEqual(this.mediaType, episode.mediaType) && Intrinsics.areEqual(this.thumb, episode.thumb);
    }

    public int hashCode() {
        // Seeds with (aid*31 + idx)*31, so aid 2 and idx 3 give (62+3)*31 = 2015. It then mixes in
        // title and mediaType through HashUtil.mix and adds thumb's hash last.
        return this.thumb.hashCode() + HashUtil.mix(this.mediaType, HashUtil.mix(this.title, ((this.aid * 31) + this.idx) * 31, 31), 31);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("Episode(aid=");
        sb.append(this.aid);
        sb.append(", idx=");
        sb.append(this.idx);
        sb.append(", title=");
        sb.append(this.title);
        sb.append(", mediaType=");
        sb.append(this.mediaType);
        sb.append(", thumb=");
        sb.append(this.thumb);
        sb.append(')');
        return sb.toString();
    }

    public final String mediaType;

    public final String thumb;
    public final int idx;

    public final String title;
}
