/*
 * Holds one cache entry's state, flag and values; one shared instance answers for every absent
 * key, and since its fields are mutable, a write to it changes what every missing key reads.
 */
package com.mivorio.dev137436.app246205;

/**
 * One entry of a CacheStore: its state, whether its file is in the cache, and the values put
 * under its key.
 */
public class CacheItem {
	enum ItemType {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	private static final CacheItem EMPTY = new CacheItem();

	ItemType state = ItemType.NONE;
	/**
	 * True once the downloaded file is in the cache.
	 */
	boolean stale;
	int number;
	String text = "";

	/**
	 * The shared item answered for keys that are not in a store.
	 */
	static CacheItem empty() {
		return EMPTY;
	}
}
