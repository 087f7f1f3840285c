/*
 * The states of one cache entry. They are saved by name(), so renaming a constant breaks loading
 * of maps saved earlier.
 */
package com.valrovex.mhrgann.songes;

/* Enum DownloadStatus
 * Description:
 *    The state of one song in the audio cache
 */

public enum DownloadStatus {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
}
