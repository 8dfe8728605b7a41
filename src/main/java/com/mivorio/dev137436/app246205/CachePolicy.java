/*
 * Reads the storage state on every call instead of remembering it, so storage unmounted
 * mid-session turns caching off at the next check.
 */
package com.mivorio.dev137436.app246205;

import android.os.Environment;

/**
 * Cached files live on external storage, so caching is allowed only while it is mounted writable.
 */
final class CachePolicy {
	private CachePolicy() {
	}

	static boolean isCachingAllowed() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
