/*
 * Value type for one playlist track: a URI, a title and description, three tag fields and a type.
 * Equality and hashing use only uri, title, description and type, so items that differ only in
 * artist, album or year compare equal. Items move through JSON, where a missing type means ASSET,
 * and through Parcel, where all seven fields are written in a fixed order that createFromParcel
 * reads back in the same order.
 */
package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

/** One track of a playlist: an asset file, a remote file or a live stream. */
public class AudioItem implements Parcelable {
    public enum AudioItemType {
        ASSET, REMOTE, LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * All fields null and type ASSET; every empty() call returns this one instance.
     */
    private static final AudioItem EMPTY = new AudioItemBuilder().build();

    String uri;
    String title;
    String description;
    String artist;
    String album;
    String year;
    AudioItemType type;

    static AudioItem empty() {
        return EMPTY;
    }

    static boolean sameItem(AudioItem a, AudioItem b) {
        // Handles nulls: two nulls count as the same item, a null and an item do not.
        return Objects.equals(a, b);
    }

    /** Last part of a path or URL, e.g. "a/b/c.mp3" gives "c.mp3". */
    static String getFileName(String uri) {
        // With no slash lastIndexOf gives -1, so the whole string is returned; a null uri throws
        // NullPointerException.
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    boolean isAsset() {
        return type == AudioItemType.ASSET;
    }

    boolean isDownloadable() {
        return type == AudioItemType.REMOTE;
    }

    boolean hasWebLink() {
        // Only the http and https prefixes count, compared case-sensitively.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    JSONObject toJson() throws JSONException {
        // JSONObject.put drops keys with null values, and fromJson's optString defaults turn them
        // back into null; a null type, possible after createFromParcel, throws here.
        return new JSONObject().put("uri", uri).put("title", title).put("description", description)
                .put("artist", artist).put("album", album).put("year", year).put("type", type.name());
    }

    static AudioItem fromJson(JSONObject json) {
        AudioItemBuilder builder = new AudioItemBuilder();
        builder.file = json.optString("uri", null);
        builder.title = json.optString("title", null);
        builder.description = json.optString("description", null);
        // A missing type means ASSET; an unknown name throws IllegalArgumentException from
        // valueOf.
        builder.type = AudioItemType.valueOf(json.optString("type", AudioItemType.ASSET.name()));
        AudioItem item = builder.build();
        // The builder has no tag fields, so artist, album and year are set on the built item.
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && type == other.type;
    }

    @Override public int hashCode() {
        return Objects.hash(uri, title, description, type);
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * The order here must match createFromParcel exactly; a null type is written as a null string
     * and read back as null.
     */
    @Override public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type == null ? null : type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = type == null ? null : AudioItemType.valueOf(type);
            return item;
        }

        @Override public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Fills only uri, title, description and type, with file becoming the item's uri and type
     * ASSET unless set.
     */
    static final class AudioItemBuilder {
        String file;
        String title;
        String description;
        AudioItemType type = AudioItemType.ASSET;

        AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = file;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }
}
