/*
 * A listener with a single method, so a lambda can implement it, as the service tests do.
 */
package com.valrovex.mhrgann.songes;

/* Interface StatusListener
 * Description:
 *    Told each new status of a song in the audio cache
 */

public interface StatusListener {

	void onStatusChanged(String fromUri, DownloadStatus downloadStatus);

}
