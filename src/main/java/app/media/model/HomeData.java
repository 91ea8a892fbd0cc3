/*
 * Bundles the home screen payload: an announcement string, a list of banner series cards and a
 * list of rows. The fields are stored exactly as passed. equals compares all three with
 * null-tolerant checks, and toString prints them in order.
 */
package app.media.model;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/** 首页整包。 */
public final class HomeData {
    /**
     * Companion declares no members and serves only as a static holder instance.
     */
    public static final Companion Companion = new Companion();

    public final String announcement;

    public final List<SeriesCard> banners;

    public final List<HomeRow> rows;

    public static final class Companion {
        public Companion() {
        }
    }

    /**
     * Constructs a HomeData object.
     */
    public HomeData(String announcement, List<SeriesCard> banners, List<HomeRow> rows) {
        // Both lists are kept by reference, so later changes to them show up in this object's
        // equals, hashCode and toString.
        this.announcement = announcement;
        this.banners = banners;
        this.rows = rows;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("HomeData(announcement=");
        sb.append(this.announcement);
        sb.append(", banners=");
        sb.append(this.banners);
        sb.append(", rows=");
        sb.append(this.rows);
        sb.append(')');
        return sb.toString();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HomeData)) {
            return false;
        }
        HomeData homeData = (HomeData) obj;
        // Intrinsics.areEqual treats two nulls as equal, so two HomeData objects with null
        // announcements and equal lists are equal.
        return Intrinsics.areEqual(this.announcement, homeData.announcement) && Intrinsics.areEqual(this.banners, homeData.banners) && Intrinsics.areEqual(this.rows, homeData.rows);
    }

    public int hashCode() {
        // This equals 31*(31*announcement + banners) + rows; a null announcement counts as 0, as
        // equals allows it. Banners and rows must be non-null here, although the constructor
        // accepts them unchecked.
        return this.rows.hashCode() + ((this.banners.hashCode() + ((this.announcement == null ? 0 : this.announcement.hashCode()) * 31)) * 31);
    }
}
