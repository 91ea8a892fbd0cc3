package app.media.model;

import kotlin.jvm.internal.Intrinsics;

/** 一条播放源（线路）。 */
public final class PlaySource {

    public final String name;

    public final String url;

    /**
     * Constructs a PlaySource instance with the given name and URL.
     *
     * @param name the name of the play source
     * @param url the url of the play source
     */
    public PlaySource(String name, String url) {
        // Both strings are checked here, so equals and hashCode can use them without a null test.
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(url, "url");
        this.name = name;
        this.url = url;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("PlaySource(name=");
        sb.append(this.name);
        sb.append(", url=");
        sb.append(this.url);
        sb.append(')');
        return sb.toString();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PlaySource)) {
            return false;
        }
        PlaySource playSource = (PlaySource) obj;
        return Intrinsics.areEqual(this.name, playSource.name) && Intrinsics.areEqual(this.url, playSource.url);
    }

    public int hashCode() {
        // The hash is name.hashCode()*31 + url.hashCode(), so swapping name and url changes it.
        return this.url.hashCode() + (this.name.hashCode() * 31);
    }
}
