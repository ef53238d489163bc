package com.dalvodex.platnum2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset file under the playlist's audio folder, a remote audio file
 * or a live stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * Track type; the resource arrays name it "asset", "remote", "live" or "feed" (a podcast feed,
	 * which expanding replaces with its episodes).
	 */
	public enum Type {
		ASSET, REMOTE, LIVE, FEED;

		public boolean isLiveStream() {
			return this == LIVE;
		}

		static Type parse(String name) {
			// " live " parses as LIVE. Locale.US keeps the upper-casing of "i" the same on every
			// device locale. An unknown name throws IllegalArgumentException.
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	/**
	 * Its null uri means nothing ever matches it.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.ASSET);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** Only remote files can be downloaded to the cache; live streams have no end. */
	public boolean isCacheable() {
		return type == Type.REMOTE;
	}

	/** True when the track has a public URL that can be shared. */
	public boolean hasLink() {
		// Assets never have a link, whatever their uri.
		return type != Type.ASSET && uri != null && uri.length() > 0;
	}

	/** Same track: same URI and type. Never true against empty() or null. */
	public boolean matches(AudioItem other) {
		// Two items with a null uri never match, not even one item against itself.
		return other != null && uri != null && uri.equals(other.uri) && type == other.type;
	}

	public static boolean same(AudioItem a, AudioItem b) {
		// Two nulls count as the same; null and an item do not.
		return a == null ? b == null : a.matches(b);
	}

	/////////////////////////////////////////////////////////////////////////////

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// The type is stored by name and must be non-null. The write order has to match
		// createFromParcel.
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, so these three reads take uri, title and
			// description in the order they were written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
