/*
 * Holds a channel's id, its name and a list of series cards in final fields, with equals, hashCode
 * and toString over all three.
 */
package app.media.model;

import java.util.List;

import hashing.HashUtil;
import kotlin.jvm.internal.Intrinsics;

/** 渠道：tid + 渠道名 + 下属系列卡片。 */
public final class Channel {
    public final int tid;
    public final String name;

    /**
     * Constructs a Channel with the given id, name, and series list.
     */
    public Channel(int tid, String name, List<SeriesCard> series) {
        // No argument is checked for null, but hashCode calls series.hashCode(), so series must
        // not be null.
        this.tid = tid;
        this.name = name;
        this.series = series;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Channel)) {
            return false;
        }
        Channel channel = (Channel) obj;
        return this.tid == channel.tid && Intrinsics.areEqual(this.name, channel.name) && Intrinsics.areEqual(this.series, channel.series);
    }

    /**
     * Seeds the hash with tid*31 and mixes in name through HashUtil.mix. It then adds the list's
     * hash, so it uses the same three fields that equals compares.
     */
    public int hashCode() {
        return this.series.hashCode() + HashUtil.mix(this.name, this.tid * 31, 31);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("Channel(tid=");
        sb.append(this.tid);
        sb.append(", name=");
        sb.append(this.name);
        sb.append(", series=");
        sb.append(this.series);
        sb.append(')');
        return sb.toString();
    }

    public final List<SeriesCard> series;
}
