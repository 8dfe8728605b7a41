/*
 * Holds cache entries per track URI in a HashMap, each a CacheItem with a state, a stale flag, a
 * number and a text, plus the external-storage folder the files go in. Every put goes through
 * itemFor, so any put creates the entry and makes contains true, and then hands the key and the
 * item's current state to the single listener. Reads of a missing key fall back to
 * CacheItem.empty() without adding it. writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package com.mivorio.dev137436.app246205;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The CacheStore kept in memory, keyed by track URI. It travels as a Parcelable to the saver and
 * back from the loader. Each put creates the item if needed and tells the one listener.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			return new AudioCacheMap(in);
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private final String storageName;
	/**
	 * Not parcelled, so a map rebuilt by the loader has no listener until addListener is called.
	 */
	private Listener listener;

	AudioCacheMap() {
		// The folder under external storage named after the package; a map rebuilt from a Parcel
		// takes the saved path instead.
		storageName = new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev137436.app246205/cache").getAbsolutePath();
	}

	private AudioCacheMap(Parcel in) {
		storageName = in.readString();
		// The count written first bounds the loop; each entry is read back as key, state name,
		// stale as 0 or 1, number and text, the order writeToParcel uses.
		for (int i = in.readInt(); i > 0; i--) {
			CacheItem item = new CacheItem();
			String key = in.readString();
			item.state = CacheItem.ItemType.valueOf(in.readString());
			item.stale = in.readInt() != 0;
			item.number = in.readInt();
			item.text = in.readString();
			items.put(key, item);
		}
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(storageName);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.state.name());
			out.writeInt(item.stale ? 1 : 0);
			out.writeInt(item.number);
			out.writeString(item.text);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Returns the stored item, creating it for a put.
	 */
	private CacheItem itemFor(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void notifyPut(String key, CacheItem item) {
		// With no listener set, puts change the map silently.
		if (listener != null)
			listener.onItemPut(key, item.state);
	}

	@Override
	public CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * The folder on external storage that holds the cached files.
	 */
	@Override
	public String getStorageName() {
		return storageName;
	}

	/**
	 * Keeps one listener; null removes it.
	 */
	@Override
	public void addListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public void putInt(String key, int value) {
		CacheItem item = itemFor(key);
		// Only the number changes; the listener still gets the item's existing state.
		item.number = value;
		notifyPut(key, item);
	}

	@Override
	public void putIntWithType(String key, int value, CacheItem.ItemType type) {
		CacheItem item = itemFor(key);
		item.number = value;
		item.state = type;
		notifyPut(key, item);
	}

	@Override
	public void putItem(String key, CacheItem.ItemType type) {
		CacheItem item = itemFor(key);
		item.state = type;
		notifyPut(key, item);
	}

	@Override
	public void putString(String key, String value) {
		CacheItem item = itemFor(key);
		item.text = value;
		notifyPut(key, item);
	}

	/**
	 * Sets the stale flag: true once the file is in the cache.
	 */
	@Override
	public void putBoolean(String key, boolean value) {
		CacheItem item = itemFor(key);
		item.stale = value;
		notifyPut(key, item);
	}

	@Override
	public boolean contains(String key) {
		return items.containsKey(key);
	}

	@Override
	public boolean isStale(String key) {
		return getItem(key).stale;
	}

	@Override
	public CacheItem.ItemType getType(String key) {
		return getItem(key).state;
	}

	@Override
	public String getStringValue(String key) {
		return getItem(key).text;
	}

	/**
	 * The int value as text.
	 */
	@Override
	public String getValue(String key) {
		return String.valueOf(getItem(key).number);
	}

	/**
	 * The file in the storage folder named after the URI, its hash first, so that URIs ending in
	 * the same name get files of their own.
	 */
	@Override
	public String getPath(String key) {
		// Integer.toHexString gives the hash as unsigned hex, so a negative hash such as -1
		// becomes "ffffffff", and the name URLUtil.guessFileName picks from the URI follows after
		// an underscore.
		return new File(storageName, Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null)).getAbsolutePath();
	}
}
