/*
 * Runs an Android service that holds an in-memory audio cache map and answers AudioCacheStore
 * calls by delegating to it. Downloads and saving or loading the map to a file are handed to
 * separate services started with intents. Their result broadcasts reach receivers that are
 * registered in onCreate and built with this service, and the service sends its own AudioCache
 * broadcasts through the broadcast helpers at the end. The cache, the saving and loading flags and
 * file names, and pendingLoad are shared by all of these paths. onCreate must run before any
 * results arrive, and onDestroy unregisters the receivers, saves the current cache file and nulls
 * the cache.
 */
package com.valrovex.mhrgann.songes;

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

/* Class AudioCacheService
 * Extends: Service
 * Description:
 *    A service for managing an audio cache
 */

public class AudioCacheService extends Service implements AudioCacheStore {

	private final Handler handler = new Handler();

	/**
	 * Starts as a fresh map, but onDestroy sets it to null, so every method checks for null before
	 * using it. saveCacheFile casts it to AudioCacheMap to put it in an intent, so it must hold
	 * that type whenever a save starts.
	 */
	AudioCacheStore cache = new AudioCacheMap();
	StatusListener callback;

	/**
	 * Name of the file the cache is tied to. Empty means none yet, and requestLoad then loads
	 * straight away instead of saving first.
	 */
	String cacheFileName = "";
	/**
	 * The file of the save that was last started. saveCacheFile refuses to start a second save of
	 * the same name, and onCreate and onDestroy reset it to empty.
	 */
	String savingFileName;
	/**
	 * The file of the load that was last started, used the same way by loadCache to block a
	 * repeated load of the same name.
	 */
	String loadingFileName;
	boolean saving;
	boolean loading;
	/**
	 * A file asked for through requestLoad while a different cache file is current. It is cleared
	 * when loadCache starts that file, or when a request names the current file.
	 */
	String pendingLoad = "";

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * On API 33 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
	 * from other apps are not delivered to it. Older versions have no such flag and use the
	 * two-argument overload.
	 */
	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Does nothing for a null or empty name, a null cache, or a name equal to the save already
	 * started. For example, two calls with "a.dat" start one save, and a later "b.dat" starts
	 * another and replaces savingFileName.
	 */
	private void saveCacheFile(String file) {

		if (file == null || file.length() <= 0 || cache == null) {
			return;
		}

		if (file.equals(savingFileName)) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The whole map is sent to AudioCacheSaver as an intent extra, so the saver works on what
		// was put in the intent rather than on this field.
		intent.putExtra("com.valrovex.mhrgann.songes.extra.AUDIO_CACHE", (AudioCacheMap) cache);
		intent.putExtra("com.valrovex.mhrgann.songes.extra.FILENAME", file);
		// The flag and name are set before startService so that a repeat call made right
		// afterwards is already blocked by the same-name check.
		saving = true;
		savingFileName = file;
		startService(intent);

	}

	/**
	 * Only the file name is passed to AudioCacheLoader, and the current map is not sent. The
	 * guards mirror saveCacheFile: null or empty names, a null cache and a repeat of the current
	 * load are ignored.
	 */
	final void loadCache(String file) {

		if (file == null || file.length() <= 0 || cache == null) {
			return;
		}

		if (file.equals(loadingFileName)) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.valrovex.mhrgann.songes.extra.FILENAME", file);
		loading = true;
		loadingFileName = file;
		startService(intent);

		// Starting the deferred file satisfies the request that requestLoad recorded, so
		// pendingLoad is emptied to keep it from being started again.
		if (file.equals(pendingLoad)) {
			pendingLoad = "";
		}

	}
	
	/* (non-Javadoc)
	 * @see com.valrovex.mhrgann.songes.AudioCacheStore#containsItem(java.lang.String)
	 */
	@Override
	public final boolean containsItem(String fromUri) {
		// The AudioCacheStore methods from here through getItem share this shape. Each delegates
		// to cache, or after onDestroy returns a neutral default: false, an empty string,
		// DownloadStatus.NONE or CacheItem.empty(). The setters do nothing in that case.
		boolean result = false;

		if (cache != null) {
			result = cache.containsItem(fromUri);
		}

		return result;
	}

	/* (non-Javadoc)
	 * @see com.valrovex.mhrgann.songes.AudioCacheStore#isDownloaded(java.lang.String)
	 */
	@Override
	public final boolean isDownloaded(String fromUri) {
		boolean result = false;

		if (cache != null) {
			result = cache.isDownloaded(fromUri);
		}

		return result;
	}

	/* (non-Javadoc)
	 * @see com.valrovex.mhrgann.songes.AudioCacheStore#getFilePath(java.lang.String)
	 */
	@Override
	public final String getFilePath(String fromUri) {
		String result = "";

		if (cache != null) {
			result = cache.getFilePath(fromUri);
		}

		return result;
	}

	/* (non-Javadoc)
	 * @see com.valrovex.mhrgann.songes.AudioCacheStore#getStatus(java.lang.String)
	 */
	@Override
	public final DownloadStatus getStatus(String fromUri) {
		DownloadStatus result = DownloadStatus.NONE;

		if (cache != null) {
			result = cache.getStatus(fromUri);
		}

		return result;
	}

	/* (non-Javadoc)
	 * @see com.valrovex.mhrgann.songes.AudioCacheStore#setStatus(java.lang.String, com.valrovex.mhrgann.songes.DownloadStatus)
	 */
	@Override
	public final void setStatus(String fromUri, DownloadStatus downloadStatus) {
		if (cache != null) {
			cache.setStatus(fromUri, downloadStatus);
		}
	}

	/* (non-Javadoc)
	 * @see com.valrovex.mhrgann.songes.AudioCacheStore#setCompleted(java.lang.String, boolean)
	 */
	@Override
	public final void setCompleted(String fromUri, boolean completedValue) {
		if (cache != null) {
			cache.setCompleted(fromUri, completedValue);
		}
	}

	/* (non-Javadoc)
	 * @see com.valrovex.mhrgann.songes.AudioCacheStore#setFilePath(java.lang.String, java.lang.String)
	 */
	@Override
	public final void setFilePath(String fromUri, String filePath) {
		if (cache != null) {
			cache.setFilePath(fromUri, filePath);
		}
	}

	/* (non-Javadoc)
	 * @see com.valrovex.mhrgann.songes.AudioCacheStore#setProgress(java.lang.String, int)
	 */
	@Override
	public final void setProgress(String fromUri, int progressValue) {
		if (cache != null) {
			cache.setProgress(fromUri, progressValue);
		}
	}

	/* (non-Javadoc)
	 * @see com.valrovex.mhrgann.songes.AudioCacheStore#setProgressStatus(java.lang.String, int, com.valrovex.mhrgann.songes.DownloadStatus)
	 */
	@Override
	public final void setProgressStatus(String fromUri, int progressValue, DownloadStatus downloadStatus) {
		if (cache != null) {
			cache.setProgressStatus(fromUri, progressValue, downloadStatus);
		}
	}

	/* (non-Javadoc)
	 * @see com.valrovex.mhrgann.songes.AudioCacheStore#getCacheDirPath()
	 */
	@Override
	public final String getCacheDirPath() {
		String result = "";

		if (cache != null) {
			result = cache.getCacheDirPath();
		}

		return result;
	}

	/* (non-Javadoc)
	 * @see com.valrovex.mhrgann.songes.AudioCacheStore#createFilePath(java.lang.String)
	 */
	@Override
	public final String createFilePath(String fromUri) {
		String result = "";

		if (cache != null) {
			result = cache.createFilePath(fromUri);
		}

		return result;
	}

	/* (non-Javadoc)
	 * @see com.valrovex.mhrgann.songes.AudioCacheStore#getFileName(java.lang.String)
	 */
	@Override
	public final String getFileName(String fromUri) {
		String result = "";

		if (cache != null) {
			result = cache.getFileName(fromUri);
		}

		return result;
	}

	/* (non-Javadoc)
	 * @see com.valrovex.mhrgann.songes.AudioCacheStore#getItem(java.lang.String)
	 */
	@Override
	public final CacheItem getItem(String fromUri) {
		CacheItem result = CacheItem.empty();

		if (cache != null) {
			result = cache.getItem(fromUri);
		}

		return result;
	}

	/**
	 * Switching files saves the current one first. With cacheFileName empty, "x.dat" loads at
	 * once. With "a.dat" current, a request for "b.dat" sets pendingLoad to "b.dat" and starts
	 * saving "a.dat". A request for "a.dat" itself starts nothing and clears pendingLoad.
	 */
	public final void requestLoad(String cacheFile) {
		if (cacheFile == null || cacheFile.length() <= 0) {
			return;
		}

		if (cacheFileName == null || cacheFileName.length() == 0) {
			loadCache(cacheFile);
		} else {
			if (!cacheFile.equals(cacheFileName)) {
				pendingLoad = cacheFile;
				saveCacheFile(cacheFileName);
			} else {
				pendingLoad = "";
			}
		}
	}

	/**
	 * Only an item whose status is DOWNLOADING gets a CANCEL action sent to FileDownloader. QUEUED
	 * items and every other status are left unchanged.
	 */
	public final void cancelDownload(String fromUri) {
		if (cache == null || fromUri == null || fromUri.length() <= 0) {
			return;
		}

		DownloadStatus status = cache.getStatus(fromUri);
		if (status == DownloadStatus.QUEUED) {
			// Queued downloads are left alone
		} else if (status == DownloadStatus.DOWNLOADING) {
			Intent intent = new Intent("com.valrovex.mhrgann.songes.FileDownloader.action.CANCEL", null,
					getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.valrovex.mhrgann.songes.extra.FROM_URI", fromUri);
			startService(intent);
		}
	}

	/**
	 * Returns true when the file is already on disk or a download was started. It returns false
	 * for bad input, a null cache or no network.
	 */
	public final boolean download(String fromUri, boolean overwriteTarget, boolean autoplay) {
		boolean result = false;

		if (cache == null || fromUri == null || fromUri.length() <= 0) {
			return result;
		}

		// The cache flag alone is not trusted. If the recorded file no longer exists, control
		// falls through to a fresh download.
		if (!overwriteTarget && cache.isDownloaded(fromUri)) {
			String filePath = cache.getFilePath(fromUri);
			if (new File(filePath).exists()) {
				result = true;
				// The item is marked READY, and ALREADY_IN_CACHE is broadcast with the path and
				// autoplay flag, so listeners get a result without a download.
				cache.setStatus(fromUri, DownloadStatus.READY);

				Intent intent = new Intent();
				intent.setAction("com.valrovex.mhrgann.songes.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.valrovex.mhrgann.songes.extra.FROM_URI", fromUri);
				intent.putExtra("com.valrovex.mhrgann.songes.extra.TO_PATH", filePath);
				intent.putExtra("com.valrovex.mhrgann.songes.extra.AUTOPLAY", autoplay);
				sendBroadcast(intent);
				return result;
			}
		}

		// When offline nothing is queued and false is returned. This also holds for an item marked
		// downloaded whose file has gone missing.
		if (NetworkCheck.isOnline()) {
			result = true;
			cache.setStatus(fromUri, DownloadStatus.QUEUED);
			// Creates the cache directory so the downloader has somewhere to write the target
			// path.
			new File(cache.getCacheDirPath()).mkdirs();
			String filePath = cache.createFilePath(fromUri);
			// The new path is stored before the downloader starts, so getFilePath already returns
			// it while the item is QUEUED.
			cache.setFilePath(fromUri, filePath);
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.valrovex.mhrgann.songes.extra.FROM_URI", fromUri);
			intent.putExtra("com.valrovex.mhrgann.songes.extra.TO_PATH", cache.getFilePath(fromUri));
			intent.putExtra("com.valrovex.mhrgann.songes.extra.ACCEPT_HEADER",
					"audio/*");
			intent.putExtra("com.valrovex.mhrgann.songes.extra.AUTOPLAY", autoplay);
			intent.putExtra("com.valrovex.mhrgann.songes.extra.OVERWRITE", overwriteTarget);
			ArrayList<String> unacceptableMIMETypes = new ArrayList<String>();
			unacceptableMIMETypes.add("text/html");
			intent.putStringArrayListExtra("com.valrovex.mhrgann.songes.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMIMETypes);
			startService(intent);
		}

		return result;
	}

	/**
	 * Returns false unless the device is online and the item is marked downloaded. Once past those
	 * checks it returns true, even when the path is empty or before the asynchronous delete has
	 * finished.
	 */
	public final boolean deleteItem(String fromUri) {
		boolean result = false;

		if (cache == null || fromUri == null || fromUri.length() <= 0
				|| !NetworkCheck.isOnline() || !cache.isDownloaded(fromUri)) {
			return result;
		}

		result = true;
		String filePath = cache.getFilePath(fromUri);
		if (filePath == null || filePath.length() <= 0) {
			return result;
		}

		// An existing file is deleted by DeleteFileTask. The entry is reset to not completed with
		// status NONE, and DELETED is broadcast, only if the task reports success.
		if (new File(filePath).exists()) {
			new DeleteFileTask(new DeleteFileTask.DeleteFileListener() {

				@Override
				public void onDeleteFile(boolean successful, String filePath) {
					if (successful) {
						cache.setCompleted(fromUri, false);
						cache.setStatus(fromUri, DownloadStatus.NONE);
						broadcastDeleted(fromUri, filePath);
					}
				}
			}).execute(filePath);
		} else {
			// The file is already gone, so the entry is reset at once and no DELETED broadcast is
			// sent.
			cache.setCompleted(fromUri, false);
			cache.setStatus(fromUri, DownloadStatus.NONE);
		}
		return result;
	}

	@Override
	public final void setCallback(StatusListener value) {
		callback = value;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this service.
		return new ServiceBinder(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {

		// Replaces a null cache or the shared AudioCacheMap.EMPTY with a usable map, then attaches
		// a change listener built with this service.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		cache.setCallback(new AudioCacheChangedListener(this));
		
		// Each receiver is created and registered only while its field is null, so a repeated
		// onCreate does not register it twice.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.valrovex.mhrgann.songes.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.valrovex.mhrgann.songes.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.valrovex.mhrgann.songes.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.valrovex.mhrgann.songes.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				registerLocalReceiver(downloaderReceiver, filter);
			}
		}
		
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.valrovex.mhrgann.songes.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.valrovex.mhrgann.songes.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.valrovex.mhrgann.songes.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerLocalReceiver(saverReceiver, filter);
				// Registering the saver receiver also clears any save state left over, so a save
				// of the same name is not blocked.
				saving = false;
				savingFileName = "";
			}
		}
		
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.valrovex.mhrgann.songes.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.valrovex.mhrgann.songes.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.valrovex.mhrgann.songes.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerLocalReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Receivers are unregistered and savingFileName is reset before the final save. Because
		// the name is now empty, the same-name check in saveCacheFile cannot block that save.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		
		// Saves under the current cache file name. If that name is empty, saveCacheFile returns
		// without starting anything.
		saveCacheFile(cacheFileName);

		// The listener is detached and the cache dropped, so later calls on the delegating methods
		// return their defaults instead of touching the map.
		if (cache != null) {
			cache.setCallback(null);
		}
		cache = null;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the intent action. START and SET_ITEM only cause the service to run, while
		// the others map to the save, load, download and delete methods.
		String action = intent.getAction();
		String cacheFile;
		if (action.equals("com.valrovex.mhrgann.songes.AudioCache.action.START")) {
			// Nothing to do for this action
		} else if (action.equals("com.valrovex.mhrgann.songes.AudioCache.action.SAVE_CACHE")) {
			cacheFile = intent.getStringExtra("com.valrovex.mhrgann.songes.extra.FILENAME");
			if (cacheFile == null || cacheFile.length() == 0) {
				// A save or load without a file name falls back to the same default cache file
				// name.
				cacheFile = "com.valrovex.mhrgann.songes_cache.dat";
			}
			saveCacheFile(cacheFile);
		} else if (action.equals("com.valrovex.mhrgann.songes.AudioCache.action.LOAD_CACHE")) {
			cacheFile = intent.getStringExtra("com.valrovex.mhrgann.songes.extra.FILENAME");
			if (cacheFile == null || cacheFile.length() == 0) {
				cacheFile = "com.valrovex.mhrgann.songes_cache.dat";
			}
			loadCache(cacheFile);
		} else if (action.equals("com.valrovex.mhrgann.songes.AudioCache.action.SET_ITEM")) {
			// Nothing to do for this action
		} else if (action.equals("com.valrovex.mhrgann.songes.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.valrovex.mhrgann.songes.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.valrovex.mhrgann.songes.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.valrovex.mhrgann.songes.extra.AUTOPLAY", false);

			download(uri, overwrite, autoplay);

		} else if (action.equals("com.valrovex.mhrgann.songes.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.valrovex.mhrgann.songes.extra.FROM_URI");
			deleteItem(uri);
		}

		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// intents are still waiting to be delivered.
		return START_NOT_STICKY;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onUnbind(android.content.Intent)
	 */
	@Override
	public boolean onUnbind(Intent intent) {

		// Returning true makes the system call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	/**
	 * The status goes out as the enum name, and the item is under the FILE extra rather than
	 * FROM_URI, unlike the download broadcasts.
	 */
	final void broadcastStatusChange(String fromUri,
			DownloadStatus downloadStatus) {

		Intent intent = new Intent();
		intent.setAction("com.valrovex.mhrgann.songes.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valrovex.mhrgann.songes.extra.STATUS", downloadStatus.name());
		intent.putExtra("com.valrovex.mhrgann.songes.extra.FILE", fromUri);
		sendBroadcast(intent);
	}

	final void broadcastDownloading(String fromUri, String filePath) {

		Intent intent = new Intent();
		intent.setAction("com.valrovex.mhrgann.songes.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valrovex.mhrgann.songes.extra.FROM_URI", fromUri);
		intent.putExtra("com.valrovex.mhrgann.songes.extra.TO_PATH", filePath);
		sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String filePath, boolean autoplay) {

		Intent intent = new Intent();
		intent.setAction("com.valrovex.mhrgann.songes.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valrovex.mhrgann.songes.extra.FROM_URI", fromUri);
		intent.putExtra("com.valrovex.mhrgann.songes.extra.TO_PATH", filePath);
		intent.putExtra("com.valrovex.mhrgann.songes.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);

	}

	/**
	 * Three helpers share the ERROR action. This one carries a message and the item,
	 * broadcastError sends an empty FILE, and broadcastFileError sends a file name, so receivers
	 * can tell them apart only by their extras.
	 */
	final void broadcastDownloadError(String fromUri, String errorMessage) {

		Intent intent = new Intent();
		intent.setAction("com.valrovex.mhrgann.songes.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valrovex.mhrgann.songes.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.valrovex.mhrgann.songes.extra.FILE", fromUri);
		sendBroadcast(intent);

	}
	final void broadcastError() {

		Intent intent = new Intent();
		intent.setAction("com.valrovex.mhrgann.songes.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valrovex.mhrgann.songes.extra.FILE", "");
		sendBroadcast(intent);

	}

	final void broadcastDeleted(String fromUri, String filePath) {

		Intent intent = new Intent();
		intent.setAction("com.valrovex.mhrgann.songes.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valrovex.mhrgann.songes.extra.FROM_URI", fromUri);
		intent.putExtra("com.valrovex.mhrgann.songes.extra.TO_PATH", filePath);
		sendBroadcast(intent);

	}

	/**
	 * SAVED, LOADED and CANCELLED each report just the cache file name under the FILENAME extra.
	 */
	final void broadcastSaved(String filename) {

		Intent intent = new Intent();
		intent.setAction("com.valrovex.mhrgann.songes.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valrovex.mhrgann.songes.extra.FILENAME", filename);
		sendBroadcast(intent);

	}

	final void broadcastLoaded(String filename) {

		Intent intent = new Intent();
		intent.setAction("com.valrovex.mhrgann.songes.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valrovex.mhrgann.songes.extra.FILENAME", filename);
		sendBroadcast(intent);

	}

	final void broadcastCancelled(String filename) {

		Intent intent = new Intent();
		intent.setAction("com.valrovex.mhrgann.songes.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valrovex.mhrgann.songes.extra.FILENAME", filename);
		sendBroadcast(intent);

	}

	/**
	 * Reports a cache file error under the shared ERROR action, with the file name in FILE and no
	 * message.
	 */
	final void broadcastFileError(String filename) {

		Intent intent = new Intent();
		intent.setAction("com.valrovex.mhrgann.songes.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valrovex.mhrgann.songes.extra.FILE", filename);
		sendBroadcast(intent);

	}

}
