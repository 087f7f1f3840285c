/*
 * Holds the state of each song keyed by its source URI string, and derives the names of cache
 * files from that URI. AudioCacheMap implements it.
 */
package com.valrovex.mhrgann.songes;

/* Interface AudioCacheStore
 * Description:
 *    Maps song URIs to their cached files and download state
 */

public interface AudioCacheStore {

	boolean containsItem(String fromUri);

	boolean isDownloaded(String fromUri);

	String getFilePath(String fromUri);

	DownloadStatus getStatus(String fromUri);

	void setStatus(String fromUri, DownloadStatus downloadStatus);

	void setCompleted(String fromUri, boolean completedValue);

	void setFilePath(String fromUri, String filePath);

	void setProgress(String fromUri, int progressValue);

	void setProgressStatus(String fromUri, int progressValue, DownloadStatus downloadStatus);

	String getCacheDirPath();

	String createFilePath(String fromUri);

	String getFileName(String fromUri);

	CacheItem getItem(String fromUri);

	/**
	 * In AudioCacheMap there is one listener at a time, a new value replaces the old, and the
	 * listener hears each setStatus.
	 */
	void setCallback(StatusListener value);

}
