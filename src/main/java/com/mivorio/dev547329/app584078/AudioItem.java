package com.mivorio.dev547329.app584078;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** Where a track's audio comes from. */
    public enum Source {
        ASSET, REMOTE, LIVE;

        public boolean isLiveStream() {
            return this == LIVE;
        }
    }

    public String title;
    public String description;
    /** Asset file name relative to the playlist folder, or an http(s) URL. */
    public String uri;
    public String album;
    public String artist;
    public String year;
    public Source source;

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.ASSET);

    AudioItem(String title, String description, String uri, Source source) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.source = source;
    }

    /** The placeholder item, which is the same track as no other. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** A network track, whose URI is shown along with its title. */
    public boolean isRemote() {
        return source != Source.ASSET;
    }

    /** A remote file that may be downloaded into the cache. */
    public boolean isCacheable() {
        return source == Source.REMOTE;
    }

    public boolean isSameAs(AudioItem other) {
        return areSame(this, other);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && b != null && a != EMPTY && b != EMPTY && a.source == b.source
                && a.uri != null && a.uri.equals(b.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString(), description = in.readString(), uri = in.readString();
            String album = in.readString(), artist = in.readString(), year = in.readString();
            AudioItem item = new AudioItem(title, description, uri, Source.valueOf(in.readString()));
            item.album = album;
            item.artist = artist;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
