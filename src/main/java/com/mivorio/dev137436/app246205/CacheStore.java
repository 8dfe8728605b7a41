/*
 * Contract for a named key-value store of CacheItem entries: values go in as ints, strings,
 * booleans or typed items, and lookups report presence, staleness, type, string value and path.
 */
package com.mivorio.dev137436.app246205;

public interface CacheStore {
	CacheItem getItem(String key);

	String getStorageName();

	void addListener(Listener listener);

	void putInt(String key, int value);

	void putIntWithType(String key, int value, CacheItem.ItemType type);

	void putItem(String key, CacheItem.ItemType type);

	void putString(String key, String value);

	void putBoolean(String key, boolean value);

	boolean contains(String key);

	boolean isStale(String key);

	CacheItem.ItemType getType(String key);

	String getStringValue(String key);

	String getValue(String key);

	String getPath(String key);

	/**
	 * Callback that takes the key and type of an item that was put.
	 */
	interface Listener {
		void onItemPut(String key, CacheItem.ItemType type);
	}
}
