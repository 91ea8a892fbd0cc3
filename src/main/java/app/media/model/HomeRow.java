/*
 * Describes one row of the home screen: a key, a title, a channel id and a list of card items. The
 * list may hold SeriesCard and EpisodeCard values side by side, since both are CardItems. equals,
 * hashCode and toString cover all four fields.
 */
package app.media.model;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import hashing.HashUtil;

/** 首页一行。 */
public final class HomeRow {

    public final String key;

    public final String title;

    public final List<CardItem> items;

    /**
     * Constructs a new HomeRow.
     */
    public HomeRow(String key, String title, int channelTid, List<? extends CardItem> items) {
        // No argument is checked for null, but hashCode calls hashCode on both key and items, so
        // neither may be null.
        this.key = key;
        this.title = title;
        this.channelTid = channelTid;
        // The unchecked cast widens the element type to CardItem without copying, so items is the
        // caller's own list.
        this.items = (List<CardItem>) items;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("HomeRow(key=");
        sb.append(this.key);
        sb.append(", title=");
        sb.append(this.title);
        sb.append(", channelTid=");
        sb.append(this.channelTid);
        sb.append(", items=");
        sb.append(this.items);
        sb.append(')');
        return sb.toString();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HomeRow)) {
            return false;
        }
        HomeRow homeRow = (HomeRow) obj;
        return Intrinsics.areEqual(this.key, homeRow.key) && Intrinsics.areEqual(this.title, homeRow.title) && this.channelTid == homeRow.channelTid && Intrinsics.areEqual(this.items, homeRow.items);
    }

    public int hashCode() {
        // Starts from key's hash times 31, mixes in title, adds channelTid, multiplies by 31 and
        // then adds the items' list hash.
        return this.items.hashCode() + ((HashUtil.mix(this.title, this.key.hashCode() * 31, 31) + this.channelTid) * 31);
    }

    public final int channelTid;
}
