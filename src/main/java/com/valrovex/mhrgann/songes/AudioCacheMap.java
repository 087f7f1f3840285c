/*
 * Keeps one CacheItem per source URI in a HashMap and persists the map through Parcel. Setters
 * create a missing entry through item(), while getters fall back to a fresh default item. Reading
 * therefore never adds entries, and containsItem turns true only after some setter has run. Only
 * setStatus and setProgressStatus notify the callback, so changes to completion, path or progress
 * alone are silent.
 */
package com.valrovex.mhrgann.songes;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/* Class AudioCacheMap
 * Implements: AudioCacheStore, Parcelable
 * Description:
 *    The map of song URIs to cache items that AudioCacheService holds, saves and loads
 */

public class AudioCacheMap implements AudioCacheStore, Parcelable {

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private StatusListener callback;

	public AudioCacheMap() {
	}

	/**
	 * Reads the fields in exactly the order that writeToParcel writes them: the count, then for
	 * each entry the URI, path, status name, completed flag as 0 or 1, and progress. An unknown
	 * status name makes valueOf throw IllegalArgumentException.
	 */
	private AudioCacheMap(Parcel in) {
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			CacheItem item = item(in.readString());
			item.filePath = in.readString();
			item.status = DownloadStatus.valueOf(in.readString());
			item.completed = in.readInt() != 0;
			item.progress = in.readInt();
		}
	}

	/** The entry for the URI, created when the map does not hold it yet. */
	private CacheItem item(String fromUri) {
		return items.computeIfAbsent(fromUri, uri -> new CacheItem());
	}

	private void statusChanged(String fromUri, DownloadStatus downloadStatus) {
		if (callback != null) {
			callback.onStatusChanged(fromUri, downloadStatus);
		}
	}

	@Override
	public boolean containsItem(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public boolean isDownloaded(String fromUri) {
		// For an unknown URI the default item answers: false here, an empty path from getFilePath
		// and NONE from getStatus.
		return getItem(fromUri).completed;
	}

	@Override
	public String getFilePath(String fromUri) {
		return getItem(fromUri).filePath;
	}

	@Override
	public DownloadStatus getStatus(String fromUri) {
		return getItem(fromUri).status;
	}

	@Override
	public void setStatus(String fromUri, DownloadStatus downloadStatus) {
		item(fromUri).status = downloadStatus;
		statusChanged(fromUri, downloadStatus);
	}

	@Override
	public void setCompleted(String fromUri, boolean completedValue) {
		item(fromUri).completed = completedValue;
	}

	@Override
	public void setFilePath(String fromUri, String filePath) {
		item(fromUri).filePath = filePath;
	}

	@Override
	public void setProgress(String fromUri, int progressValue) {
		item(fromUri).progress = progressValue;
	}

	@Override
	public void setProgressStatus(String fromUri, int progressValue, DownloadStatus downloadStatus) {
		item(fromUri).progress = progressValue;
		setStatus(fromUri, downloadStatus);
	}

	@Override
	public String getCacheDirPath() {
		return new File(Environment.getExternalStorageDirectory(), "com.valrovex.mhrgann.songes_cache").getPath();
	}

	@Override
	public String createFilePath(String fromUri) {
		// For example, a.mp3 becomes the external storage root, then
		// com.valrovex.mhrgann.songes_cache, then a.mp3. The directory itself is not created here.
		return new File(getCacheDirPath(), getFileName(fromUri)).getPath();
	}

	@Override
	public String getFileName(String fromUri) {
		// Uses the last path segment as the file name, so a URI that ends in /a.mp3 maps to a.mp3.
		return Uri.parse(fromUri).getLastPathSegment();
	}

	@Override
	public CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// The fallback is a new object on each call, so changing its fields does not touch the
		// map. Use the setters instead.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public void setCallback(StatusListener value) {
		callback = value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.filePath);
			out.writeString(item.status.name());
			out.writeInt(item.completed ? 1 : 0);
			out.writeInt(item.progress);
		}
	}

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

}
