/*
 * One mutable cache entry. Its defaults, an empty path, NONE, not completed and progress 0, are
 * what lookups return for a URI that the map does not hold.
 */
package com.valrovex.mhrgann.songes;

/* Class CacheItem
 * Description:
 *    One song of the audio cache: its file, status, whether it is complete and its progress
 */

public class CacheItem {

	public String filePath = "";
	public DownloadStatus status = DownloadStatus.NONE;
	public boolean completed;
	public int progress;

	/** A new item for a URI that the cache does not hold. */
	public static CacheItem empty() {
		return new CacheItem();
	}

}
