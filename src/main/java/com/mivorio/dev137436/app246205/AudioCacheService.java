/*
 * Keeps a cache of audio download states keyed by source URI, and tells the rest of the app about
 * each change through broadcasts. Calls to the CacheStore interface go to the cacheStore field.
 * Downloads, saves and loads are each handed to a separate service by an intent. Their results
 * come back as broadcasts to the three inner receivers, which update the store and send matching
 * AudioCache broadcasts. pendingSaveName, pendingLoadName and queuedLoadName tie each result to
 * its request, and a load finishing replaces the whole store. onCreate must register the receivers
 * before any command is handled.
 */
package com.mivorio.dev137436.app246205;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
	/**
	 * Backing store that every CacheStore method uses. onCreate replaces it only when it is null
	 * or EMPTY, a matching LOADED broadcast swaps in the parceled map, and onDestroy sets it to
	 * null. After that the getters return empty defaults and the writers do nothing.
	 */
	CacheStore cacheStore = new AudioCacheMap();
	/**
	 * Single outside listener; the store listeners set up here first broadcast each change and
	 * then pass it on to this one, if set.
	 */
	private CacheStore.Listener listener;
	private final Handler handler = new Handler();
	
	private FileDownloaderReceiver downloaderReceiver;
	
	private AudioCacheSaverReceiver saverReceiver;
	private boolean saving;
	/**
	 * Filename of the save in flight. Saver broadcasts with a different FILENAME are ignored, and
	 * saveCache refuses a second request for the same name while it is set.
	 */
	private String pendingSaveName;
	
	private AudioCacheLoaderReceiver loaderReceiver;
	private boolean loading;
	/**
	 * Filename of the load in flight. Loader broadcasts with a different FILENAME are ignored, and
	 * loadCache refuses a repeat of the same name while it is set.
	 */
	private String pendingLoadName;
	
	/**
	 * File the current store came from, set only by a matching LOADED broadcast. onDestroy saves
	 * back to it; while it is still empty, saveCache rejects the path, so nothing is written.
	 */
	String loadedName = "";
	/**
	 * Load held until a save ends: each saver outcome for the pending save starts it and then
	 * clears it, and loading the same name directly clears it as a duplicate.
	 */
	String queuedLoadName = "";
	
	/**
	 * Turns downloader broadcasts into store updates and AudioCache broadcasts. Each branch acts
	 * only on a non-empty FROM_URI already in the store, so downloads of unknown URIs leave the
	 * store unchanged.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app246205.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app246205.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cacheStore.contains(fromUri)) {
					String toPath = intent.getStringExtra("com.mivorio.dev137436.app246205.extra.TO_PATH");
					// update item:
					cacheStore.putItem(fromUri, CacheItem.ItemType.DOWNLOADING);
					// broadcast:
					broadcastDownloading(fromUri, toPath);
				}
			}
			// Only one action test can match a given broadcast, so this separate if behaves the
			// same as an else-if after the DOWNLOADING branch.
			if ("com.mivorio.dev137436.app246205.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app246205.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cacheStore.contains(fromUri)) {
					String toPath = intent.getStringExtra("com.mivorio.dev137436.app246205.extra.TO_PATH");
					// update item:
					cacheStore.putBoolean(fromUri, true);
					cacheStore.putItem(fromUri, CacheItem.ItemType.DOWNLOADED);
					// pass on the autoplay flag:
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app246205.extra.AUTOPLAY", false);
					broadcastDownloaded(fromUri, toPath, autoplay);
				}
			} else if ("com.mivorio.dev137436.app246205.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app246205.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cacheStore.contains(fromUri)) {
					// update item:
					cacheStore.putItem(fromUri, CacheItem.ItemType.CANCELLED);
				}
			} else if ("com.mivorio.dev137436.app246205.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app246205.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cacheStore.contains(fromUri)) {
					// update item:
					cacheStore.putItem(fromUri, CacheItem.ItemType.ERROR);
					// broadcast error message, if present:
					String message = intent.getStringExtra("com.mivorio.dev137436.app246205.extra.ERROR_MESSAGE");
					// With a non-empty message, the error carries both the URI and the message;
					// otherwise a generic error goes out whose FILE extra is empty rather than the
					// URI.
					if (message != null && message.length() > 0)
						broadcastError(fromUri, message);
					else
						broadcastError();
				}
			}
		}
	}
	
	/**
	 * Ends a save started by saveCache. The three outcomes differ only in what is broadcast; each
	 * then clears the save state and starts any queued load, so a load requested during a save
	 * still runs.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app246205.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				// unpack intent:
				String filename = intent.getStringExtra("com.mivorio.dev137436.app246205.extra.FILENAME");
				// Matching against pendingSaveName drops results of saves this instance did not
				// start or has already closed; a null FILENAME never matches.
				if (filename != null && filename.equals(pendingSaveName)) {
					// broadcast:
					broadcastSaved(filename);
					// set state:
					saving = false;
					pendingSaveName = "";
					// check for pending load:
					if (queuedLoadName != null && queuedLoadName.length() > 0) {
						// loadCache itself clears queuedLoadName when the names match, so the
						// following line only matters when loadCache turned the path down.
						loadCache(queuedLoadName);
						queuedLoadName = "";
					}
				}
			} else if ("com.mivorio.dev137436.app246205.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// unpack intent:
				String filename = intent.getStringExtra("com.mivorio.dev137436.app246205.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveName)) {
					// broadcast:
					broadcastCancelled(filename);
					// set state:
					saving = false;
					pendingSaveName = "";
					// check for pending load:
					if (queuedLoadName != null && queuedLoadName.length() > 0) {
						loadCache(queuedLoadName);
						queuedLoadName = "";
					}
				}
			} else if ("com.mivorio.dev137436.app246205.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				// unpack intent:
				String filename = intent.getStringExtra("com.mivorio.dev137436.app246205.extra.FILENAME");
				// This error broadcast carries an empty FILE extra and no filename.
				if (filename != null && filename.equals(pendingSaveName)) {
					// broadcast:
					broadcastError();
					// set state:
					saving = false;
					pendingSaveName = "";
					// check for pending load:
					if (queuedLoadName != null && queuedLoadName.length() > 0) {
						loadCache(queuedLoadName);
						queuedLoadName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Ends a load started by loadCache. Only LOADED changes the store; CANCELLED and ERROR just
	 * broadcast and clear the load state, leaving the previous store and loadedName in place.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app246205.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				// unpack intent:
				String filename = intent.getStringExtra("com.mivorio.dev137436.app246205.extra.FILENAME");
				if (filename != null && filename.equals(pendingLoadName)) {
					loadedName = filename;
					// The whole store is replaced by the map parceled in the broadcast, so items
					// put into the old store are not carried over and a listener has to be
					// attached to the new one below.
					cacheStore = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev137436.app246205.extra.AUDIO_CACHE");
					// check for duplicate request:
					if (filename.equals(queuedLoadName))
						queuedLoadName = "";
					// start listening:
					cacheStore.addListener(new CacheStore.Listener() {
						@Override
						public final void onItemPut(String uri, CacheItem.ItemType type) {
							broadcastStatusChange(uri, type);
							if (listener != null)
								listener.onItemPut(uri, type);
						}
					});
					// broadcast:
					broadcastLoaded(filename);
					// set state:
					loading = false;
					pendingLoadName = "";
				}
			} else if ("com.mivorio.dev137436.app246205.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// unpack intent:
				String filename = intent.getStringExtra("com.mivorio.dev137436.app246205.extra.FILENAME");
				if (filename != null && filename.equals(pendingLoadName)) {
					// broadcast:
					broadcastCancelled(filename);
					// set state:
					loading = false;
					pendingLoadName = "";
				}
			} else if ("com.mivorio.dev137436.app246205.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// unpack intent:
				String filename = intent.getStringExtra("com.mivorio.dev137436.app246205.extra.FILENAME");
				if (filename != null && filename.equals(pendingLoadName)) {
					// broadcast:
					broadcastError();
					// set state:
					loading = false;
					pendingLoadName = "";
				}
			}
		}
	}
	
	/**
	 * This and the CacheStore methods below pass calls to cacheStore. Once it is null after
	 * onDestroy, they return an empty item, an empty string, false or NONE, and writes are
	 * ignored.
	 */
	@Override
	public final CacheItem getItem(String uri) {
		return cacheStore != null ? cacheStore.getItem(uri) : CacheItem.empty();
	}

	@Override
	public final String getStorageName() {
		return cacheStore != null ? cacheStore.getStorageName() : "";
	}

	/**
	 * Keeps one listener: a later call replaces it, and null removes it.
	 */
	@Override
	public final void addListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public final void putInt(String uri, int status) {
		if (cacheStore != null)
			cacheStore.putInt(uri, status);
	}

	@Override
	public final void putIntWithType(String uri, int status, CacheItem.ItemType type) {
		if (cacheStore != null)
			cacheStore.putIntWithType(uri, status, type);
	}

	@Override
	public final void putItem(String uri, CacheItem.ItemType type) {
		if (cacheStore != null)
			cacheStore.putItem(uri, type);
	}

	@Override
	public final void putString(String uri, String status) {
		if (cacheStore != null)
			cacheStore.putString(uri, status);
	}

	@Override
	public final void putBoolean(String uri, boolean status) {
		if (cacheStore != null)
			cacheStore.putBoolean(uri, status);
	}

	@Override
	public final boolean contains(String uri) {
		return cacheStore != null ? cacheStore.contains(uri) : false;
	}

	@Override
	public final boolean isStale(String uri) {
		return cacheStore != null ? cacheStore.isStale(uri) : false;
	}

	@Override
	public final CacheItem.ItemType getType(String uri) {
		return cacheStore != null ? cacheStore.getType(uri) : CacheItem.ItemType.NONE;
	}

	@Override
	public final String getStringValue(String uri) {
		return cacheStore != null ? cacheStore.getStringValue(uri) : "";
	}

	@Override
	public final String getValue(String uri) {
		return cacheStore != null ? cacheStore.getValue(uri) : "";
	}

	@Override
	public final String getPath(String uri) {
		return cacheStore != null ? cacheStore.getPath(uri) : "";
	}

	/**
	 * Returns true when the file was already cached or a download was started. Returns false when
	 * the store is null, the URI is null or empty, or caching is not allowed. Example: overwrite
	 * is false, the store reports the URI stale, and its stored path exists on disk. The item then
	 * becomes READY, ALREADY_IN_CACHE is sent and no download starts. If that file is missing, the
	 * code falls through to a new download.
	 */
	public final boolean startDownload(final String fromUri, boolean overwrite, final boolean autoplay) {
		if (cacheStore != null && fromUri != null && fromUri.length() > 0) {
			// check staleness:
			if (!overwrite && cacheStore.isStale(fromUri)) {
				// check file exists:
				String oldPath = cacheStore.getStringValue(fromUri);
				if (new File(oldPath).exists()) {
					// file is there, so mark ready and stop:
					cacheStore.putItem(fromUri, CacheItem.ItemType.READY);
					broadcastAlreadyInCache(fromUri, oldPath, autoplay);
					return true;
				}
			}
			// is downloading allowed?
			if (CachePolicy.isCachingAllowed()) {
				// mark as queued:
				cacheStore.putItem(fromUri, CacheItem.ItemType.QUEUED);
				// make sure dir exists:
				new File(cacheStore.getStorageName()).mkdirs();
				// save toPath:
				String toPath = cacheStore.getPath(fromUri);
				cacheStore.putString(fromUri, toPath);
				// build intent:
				Intent downloaderIntent = new Intent(this, FileDownloader.class);
				downloaderIntent.putExtra("com.mivorio.dev137436.app246205.extra.FROM_URI", fromUri);
				downloaderIntent.putExtra("com.mivorio.dev137436.app246205.extra.TO_PATH", cacheStore.getStringValue(fromUri));
				downloaderIntent.putExtra("com.mivorio.dev137436.app246205.extra.ACCEPT_HEADER", "audio/*");
				downloaderIntent.putExtra("com.mivorio.dev137436.app246205.extra.AUTOPLAY", autoplay);
				// The downloader is always told not to overwrite; the overwrite argument only
				// controls the already-cached check above.
				downloaderIntent.putExtra("com.mivorio.dev137436.app246205.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				downloaderIntent.putStringArrayListExtra("com.mivorio.dev137436.app246205.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				// start service:
				startService(downloaderIntent);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true once the guard passes, even when no path is stored or the asynchronous delete
	 * has not finished yet. The guard needs a non-empty URI, caching allowed, and the store
	 * reporting the URI stale. Returns false otherwise.
	 */
	public final boolean delete(final String fromUri) {
		boolean result = false;
		if (cacheStore != null && fromUri != null && fromUri.length() > 0 && CachePolicy.isCachingAllowed() && cacheStore.isStale(fromUri)) {
			final String toPath = cacheStore.getStringValue(fromUri);
			if (toPath != null && toPath.length() > 0) {
				File f = new File(toPath);
				if (f.exists()) {
					// On success, the downloaded flag is cleared and the item set to READY before
					// DELETED is sent. On failure, an error naming the path is sent and the store
					// is left as it was.
					DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.Listener() {
						@Override
						public final void onDeleted(boolean success) {
							if (success) {
								AudioCacheService.this.cacheStore.putBoolean(fromUri, false);
								AudioCacheService.this.cacheStore.putItem(fromUri, CacheItem.ItemType.READY);
								broadcastDeleted(fromUri, toPath);
							} else {
								String errorMessage = AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath);
								broadcastError(fromUri, errorMessage);
							}
						}
					});
					deleteTask.execute(new String[]{toPath});
				} else {
					// The file is already gone, so the store is updated as after a successful
					// delete, but no DELETED broadcast is sent.
					cacheStore.putBoolean(fromUri, false);
					cacheStore.putItem(fromUri, CacheItem.ItemType.READY);
				}
			}
			result = true;
		}
		return result;
	}
	
	/**
	 * Sends the whole store, cast to AudioCacheMap, to AudioCacheSaver. A request for the name
	 * already pending is ignored. A different name overwrites pendingSaveName, so only the latest
	 * save's result is acted on.
	 */
	final void saveCache(String path) {
		if (path != null && path.length() > 0 && cacheStore != null && !path.equals(pendingSaveName)) {
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			saverIntent.putExtra("com.mivorio.dev137436.app246205.extra.AUDIO_CACHE", (AudioCacheMap)cacheStore);
			saverIntent.putExtra("com.mivorio.dev137436.app246205.extra.FILENAME", path);
			saving = true;
			pendingSaveName = path;
			// start:
			startService(saverIntent);
		}
	}
	
	/**
	 * Starts AudioCacheLoader with just the filename; the loaded map arrives later in the LOADED
	 * broadcast handled by AudioCacheLoaderReceiver. A request for the name already pending is
	 * ignored.
	 */
	final void loadCache(String path) {
		if (path != null && path.length() > 0 && cacheStore != null && !path.equals(pendingLoadName)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.mivorio.dev137436.app246205.extra.FILENAME", path);
			loading = true;
			pendingLoadName = path;
			// start:
			startService(loaderIntent);
			// duplicate request?
			if (path.equals(queuedLoadName))
				queuedLoadName = "";
		}
	}
	
	/**
	 * The status is sent as the enum constant's name, for example READY, under STATUS, with the
	 * URI under FILE.
	 */
	final void broadcastStatusChange(String uri, CacheItem.ItemType type) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app246205.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app246205.extra.STATUS", type.name());
		intent.putExtra("com.mivorio.dev137436.app246205.extra.FILE", uri);
		AudioCacheService.this.sendBroadcast(intent);
	}

	final void broadcastCancelled(String uri) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app246205.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app246205.extra.FILENAME", uri);
		AudioCacheService.this.sendBroadcast(intent);
	}

	/**
	 * Generic error whose FILE extra is empty, used when no URI or message is available.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app246205.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app246205.extra.FILE", "");
		AudioCacheService.this.sendBroadcast(intent);
	}
	
	void broadcastError(String uri) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app246205.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app246205.extra.FILE", uri);
		AudioCacheService.this.sendBroadcast(intent);
	}
	
	void broadcastError(String uri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app246205.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app246205.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mivorio.dev137436.app246205.extra.FILE", uri);
		AudioCacheService.this.sendBroadcast(intent);
	}
	
	void broadcastSaved(String uri) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app246205.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app246205.extra.FILENAME", uri);
		AudioCacheService.this.sendBroadcast(intent);
	}
	
	void broadcastLoaded(String uri) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app246205.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app246205.extra.FILENAME", uri);
		AudioCacheService.this.sendBroadcast(intent);
	}
	
	void broadcastAlreadyInCache(String uri, String path, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app246205.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app246205.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev137436.app246205.extra.TO_PATH", path);
		intent.putExtra("com.mivorio.dev137436.app246205.extra.AUTOPLAY", autoplay);
		AudioCacheService.this.sendBroadcast(intent);
	}
	
	void broadcastDownloaded(String uri, String path, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app246205.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app246205.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev137436.app246205.extra.TO_PATH", path);
		intent.putExtra("com.mivorio.dev137436.app246205.extra.AUTOPLAY", autoplay);
		AudioCacheService.this.sendBroadcast(intent);
	}
	
	void broadcastDownloading(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app246205.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app246205.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev137436.app246205.extra.TO_PATH", path);
		AudioCacheService.this.sendBroadcast(intent);
	}
	
	void broadcastDeleted(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app246205.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app246205.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev137436.app246205.extra.TO_PATH", path);
		AudioCacheService.this.sendBroadcast(intent);
	}
	
	/**
	 * Gives binding clients a ServiceBinder that wraps this service, so they can use it as a
	 * CacheStore.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<CacheStore>(this);
	}
	
	/**
	 * Returning true asks the system to call onRebind rather than onBind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
	/**
	 * The field initializer already made a store, so it is replaced only when null or the EMPTY
	 * instance. The system calls onCreate before onStartCommand, so the receivers are registered
	 * before any download, save or load is requested. Each receiver is created only if not already
	 * set, and registering it also resets that receiver's save or load state.
	 */
	@Override
	public void onCreate() {
		// setup store, if necessary:
		if (cacheStore == null || cacheStore == AudioCacheMap.EMPTY)
			cacheStore = new AudioCacheMap();
		// listen to store for changes:
		cacheStore.addListener(new CacheStore.Listener() {
			@Override
			public final void onItemPut(String uri, CacheItem.ItemType type) {
				broadcastStatusChange(uri, type);
				if (listener != null)
					listener.onItemPut(uri, type);
			}
		});
		// setup the downloads:
		if (downloaderReceiver == null) {
			// Construct an IntentFilter and add actions:
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app246205.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev137436.app246205.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev137436.app246205.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev137436.app246205.FileDownloader.broadcast.ERROR");
			
			// Add a Category:
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Instantiate a new BroadcastReceiver object:
			downloaderReceiver = new FileDownloaderReceiver();
			
			// Register the receiver:
			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, intentFilter);
		}
		// setup the saver:
		if (saverReceiver == null) {
			// Construct an IntentFilter and add actions:
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app246205.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev137436.app246205.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev137436.app246205.AudioCacheSaver.broadcast.ERROR");
			
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, intentFilter);
				saving = false;
				pendingSaveName = "";
			}
		}
		// setup the loader:
		if (loaderReceiver == null) {
			// Construct an IntentFilter and add actions:
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app246205.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev137436.app246205.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev137436.app246205.AudioCacheLoader.broadcast.ERROR");
			
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, intentFilter);
				loading = false;
				pendingLoadName = "";
			}
		}
	}
	
	/**
	 * On Android 13 and later, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from
	 * the receiver; earlier versions use the overload without flags.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}
	
	/**
	 * Receivers are unregistered before the store is saved to loadedName, so this instance does
	 * not handle the saver's later SAVED, CANCELLED or ERROR broadcast.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			// unregister:
			unregisterReceiver(downloaderReceiver);
			// destroy:
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			// unregister:
			unregisterReceiver(saverReceiver);
			// destroy:
			saverReceiver = null;
			saving = false;
			pendingSaveName = "";
		}
		if (loaderReceiver != null) {
			// unregister:
			unregisterReceiver(loaderReceiver);
			// destroy:
			loaderReceiver = null;
			loading = false;
			pendingLoadName = "";
		}
		// persist the loaded cache:
		saveCache(loadedName);
		// The store's listener is removed before the store is dropped, so the store no longer
		// calls back into this service.
		if (cacheStore != null)
			cacheStore.addListener(null);
		cacheStore = null;
	}

	/**
	 * SAVE_CACHE and LOAD_CACHE use the default cache filename when FILENAME is missing or empty.
	 * DOWNLOAD and DELETE pass FROM_URI, with missing flags read as false. START and SET_ITEM only
	 * make sure the service is started. START_NOT_STICKY tells the system not to restart the
	 * service with a null intent after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev137436.app246205.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("com.mivorio.dev137436.app246205.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev137436.app246205.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				filename = "com.mivorio.dev137436.app246205_cache.dat";
			saveCache(filename);
		} else if (action.equals("com.mivorio.dev137436.app246205.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev137436.app246205.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				filename = "com.mivorio.dev137436.app246205_cache.dat";
			loadCache(filename);
		} else if (action.equals("com.mivorio.dev137436.app246205.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("com.mivorio.dev137436.app246205.AudioCache.action.DOWNLOAD")) {
			startDownload(
					intent.getStringExtra("com.mivorio.dev137436.app246205.extra.FROM_URI"),
					intent.getBooleanExtra("com.mivorio.dev137436.app246205.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.mivorio.dev137436.app246205.extra.AUTOPLAY", false));
		} else if (action.equals("com.mivorio.dev137436.app246205.AudioCache.action.DELETE")) {
			delete(intent.getStringExtra("com.mivorio.dev137436.app246205.extra.FROM_URI"));
		}
		return Service.START_NOT_STICKY;
	}
	
}
