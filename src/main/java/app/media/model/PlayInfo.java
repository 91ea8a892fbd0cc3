/*
 * Holds what is needed to play one episode: its ids and position, title, series name, media type,
 * thumbnail and a list of play sources. The constructor stores every value as given, without null
 * checks. equals compares all eight fields, hashCode combines the same fields, and toString prints
 * them in constructor order.
 */
package app.media.model;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import hashing.HashUtil;

/**
 * 播放信息。
 */
public final class PlayInfo {
    /**
     * Companion declares no members and is only a static holder instance.
     */
    public static final Companion Companion = new Companion();
    public final int aid;

    public static final class Companion {
        public Companion() {
        }
    }

    /**
     * Constructs a PlayInfo object with the given aid, tid, idx, title, seriesName, mediaType, thumb, and sources.
     *
     * @param aid
     *            the aid
     * @param tid
     *            the tid
     * @param idx
     *            the idx
     * @param title
     *            the title
     * @param seriesName
     *            the seriesName
     * @param mediaType
     *            the mediaType
     * @param thumb
     *            the thumb
     * @param sources
     *            the list of PlaySources
     */
    public PlayInfo(int aid, int tid, int idx, String title, String seriesName, String mediaType, String thumb, List<PlaySource> sources) {
        // sources is kept by reference. Because hashCode calls sources.hashCode(), the list must
        // not be null when a PlayInfo is hashed.
        this.aid = aid;
        this.tid = tid;
        this.idx = idx;
        this.title = title;
        this.seriesName = seriesName;
        this.mediaType = mediaType;
        this.thumb = thumb;
        this.sources = sources;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PlayInfo)) {
            return false;
        }
        PlayInfo playInfo = (PlayInfo) obj;
        // The int fields are compared first. The strings and the source list follow through
        // Intrinsics.areEqual, so two nulls in the same field count as equal. Sources match
        // element by element, in order, through PlaySource.equals.
        return this.aid == playInfo.aid && this.tid == playInfo.tid && this.idx == playInfo.idx && Intrinsics.areEqual(this.title, playInfo.title) && Intrinsics.areEqual(this.seriesName, playInfo.seriesName) && Intrinsics.areEqual(this.mediaType, playInfo.mediaType) && Intrinsics.areEqual(this.thumb, playInfo.thumb) && Intrinsics.areEqual(this.sources, playInfo.sources);
    }

    public int hashCode() {
        // Seeds with ((aid*31 + tid)*31 + idx)*31, so aid 1, tid 2 and idx 3 give (33*31 + 3)*31 =
        // 31806. It then mixes in title, seriesName, mediaType and thumb through HashUtil.mix and
        // adds the sources' list hash.
        return this.sources.hashCode() + HashUtil.mix(this.thumb, HashUtil.mix(this.mediaType, HashUtil.mix(this.seriesName, HashUtil.mix(this.title, ((((this.aid * 31) + this.tid) * 31) + this.idx) * 31, 31), 31), 31), 31);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("PlayInfo(aid=");
        sb.append(this.aid);
        sb.append(", tid=");
        sb.append(this.tid);
        sb.append(", idx=");
        sb.append(this.idx);
        sb.append(", title=");
        sb.append(this.title);
        sb.append(", seriesName=");
        sb.append(this.seriesName);
        sb.append(", mediaType=");
        sb.append(this.mediaType);
        sb.append(", thumb=");
        sb.append(this.thumb);
        sb.append(", sources=");
        sb.append(this.sources);
        sb.append(')');
        return sb.toString();
    }

    public final int idx;

    public final String mediaType;

    public final String seriesName;

    public final List<PlaySource> sources;

    public final String thumb;

    public final String title;
    public final int tid;
}
