package com.alvifen.sihr;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: its address (an asset name relative to the playlist's folder, or a
 * remote address), its texts and its type. It is Parcelable because it travels in intents and in
 * the activity's saved state.
 */
public class AudioItem implements Parcelable {

    /**
     * What kind of sound an item is. The track types array names them: "live" is a live stream,
     * anything else a plain audio file.
     */
    public enum Type {
        AUDIO,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The type a track types entry names: "live" (or the constant's own name) is a live stream;
         * any other text, null included, is AUDIO.
         */
        public static Type fromString(String text) {
            if (text != null) {
                String value = text.trim();
                if ("live".equalsIgnoreCase(value) || LIVE_STREAM.name().equalsIgnoreCase(value)) {
                    return LIVE_STREAM;
                }
            }
            return AUDIO;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type = Type.AUDIO;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type != null ? type : Type.AUDIO;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String typeName = in.readString();
        type = typeName != null ? Type.valueOf(typeName) : Type.AUDIO;
    }

    /**
     * An item with no address and no texts; it matches no track.
     */
    public static AudioItem empty() {
        AudioItem item = new AudioItem("", "", "", Type.AUDIO);
        item.artist = "";
        item.album = "";
        item.year = "";
        return item;
    }

    /**
     * True for an http or https address.
     */
    public boolean isRemote() {
        if (uri == null) { return false; }
        String value = uri.trim().toLowerCase(Locale.US);
        return value.startsWith("http://") || value.startsWith("https://");
    }

    /**
     * True for a bundled asset: a relative name (no scheme, no absolute path) that the playlist's
     * folder locates.
     */
    public boolean isAsset() {
        if (uri == null) { return false; }
        String value = uri.trim();
        if (value.length() == 0 || value.startsWith("/") || isRemote()) { return false; }
        return !value.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*");
    }

    /**
     * True when the track can be downloaded into the cache: a remote file that is not a live stream.
     */
    public boolean isDownloadable() {
        return isRemote() && (type == null || !type.isLiveStream());
    }

    /**
     * An address in the form used to compare two addresses: trimmed, without a fragment or a
     * trailing slash, with the scheme and host of a remote address in lower case. Null gives "".
     */
    public static String normalizeUri(String uri) {
        if (uri == null) { return ""; }
        String value = uri.trim();
        int fragment = value.indexOf('#');
        if (fragment >= 0) { value = value.substring(0, fragment); }
        int schemeEnd = value.indexOf("://");
        if (schemeEnd > 0) {
            int hostEnd = value.indexOf('/', schemeEnd + 3);
            if (hostEnd < 0) { hostEnd = value.length(); }
            value = value.substring(0, hostEnd).toLowerCase(Locale.US) + value.substring(hostEnd);
        }
        while (value.length() > 1 && value.endsWith("/") && !value.endsWith("://")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * True when both items are there and point at the same sound (their normalized addresses match,
     * ignoring case).
     */
    public static boolean same(AudioItem a, AudioItem b) {
        if (a == b) { return a != null; }
        if (a == null || b == null || a.uri == null || b.uri == null) { return false; }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * Two items are equal when every field is: the same address with the same texts and type.
     * Use same(a, b) to ask only whether they point at one sound.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof AudioItem)) { return false; }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        int result = uri != null ? uri.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (artist != null ? artist.hashCode() : 0);
        result = 31 * result + (album != null ? album.hashCode() : 0);
        result = 31 * result + (year != null ? year.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "AudioItem{" + uri + ", " + title + ", " + type + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            return new AudioItem(source);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
