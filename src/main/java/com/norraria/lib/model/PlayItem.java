/*
 * Queue entry for audio playback built from a ResourceObject, holding its id, stream URL, local
 * cache path, display titles and expected byte size, plus playing and metadata flags. It travels
 * between components as a Parcelable and serves the player through Playable, where isStream
 * decides between the URL and the local file. Identity rests on the resource id alone.
 */
package com.norraria.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.norraria.lib.service.proxy.Playable;

import java.io.File;

/**
 * An entry of the playback queue, made from a music resource. The stream URL is often unknown at
 * first and filled in through updateURL.
 */
public class PlayItem implements Playable, Parcelable {

    private String id;
    private String url;
    private String localPath;
    private String title;
    private String subtitle;
    private long expectedSize;
    private boolean playing;
    private boolean hasMetadata;

    /**
     * Title starts as the resource's readable name; subtitle stays null, and playing and
     * hasMetadata start false until set later.
     */
    public PlayItem(ResourceObject resource, String url) {
        this.id = resource.getResourceID();
        this.url = url;
        this.localPath = resource.localPath();
        this.title = resource.readableName();
        this.expectedSize = resource.getFileSize();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding a field means
     * changing both in step.
     */
    private PlayItem(Parcel in) {
        id = in.readString();
        url = in.readString();
        localPath = in.readString();
        title = in.readString();
        subtitle = in.readString();
        expectedSize = in.readLong();
        // Booleans travel as ints, 1 for true and 0 for false.
        playing = in.readInt() == 1;
        hasMetadata = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(url);
        dest.writeString(localPath);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeLong(expectedSize);
        dest.writeInt(playing ? 1 : 0);
        dest.writeInt(hasMetadata ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PlayItem> CREATOR = new Parcelable.Creator<PlayItem>() {
        public PlayItem createFromParcel(Parcel in) {
            return new PlayItem(in);
        }

        public PlayItem[] newArray(int size) {
            return new PlayItem[size];
        }
    };

    @Override
    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    /**
     * True until the local file holds the whole expected size.
     */
    @Override
    public boolean isStream() {
        // A missing file has length 0, so it counts as a stream unless expectedSize is 0; e.g.
        // expected 5000 with 3000 bytes cached gives true, and a file longer than expected also
        // gives true.
        return new File(localPath).length() != expectedSize;
    }

    @Override
    public String getLocalPath() {
        return localPath;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void updateURL(String url) {
        this.url = url;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean needsMetadata() {
        // Stays true until setMetadata runs once, even if that call kept the old title.
        return !hasMetadata;
    }

    /**
     * The tags of the file; an empty tag title keeps the file name as title.
     */
    public void setMetadata(String title, String subtitle) {
        if (title != null && title.length() > 0) {
            this.title = title;
        }
        this.subtitle = subtitle;
        this.hasMetadata = true;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public long getExpectedSize() {
        return expectedSize;
    }

    /**
     * Only the resource id counts, so a copy that came through a Parcel equals the queued item.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PlayItem that = (PlayItem) o;
        return id != null ? id.equals(that.id) : that.id == null;
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, matching equals, so items behave as HashMap or HashSet keys.
        return id != null ? id.hashCode() : 0;
    }
}
