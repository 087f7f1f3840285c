/*
 * Relays every status change of a cache map, first as a broadcast from the service and then to the
 * service's client callback. The callback is read again on each change, so one set or cleared
 * later takes effect at once.
 */
package com.valrovex.mhrgann.songes;

/* Class AudioCacheChangedListener
 * Implements: StatusListener
 * Description:
 *    Sends each status change of the service's map out as a broadcast and on to the listener
 *    that a client gave the service
 */

public class AudioCacheChangedListener implements StatusListener {
	final AudioCacheService service;

	public AudioCacheChangedListener(AudioCacheService source) {
		this.service = source;
	}

	@Override
	public void onStatusChanged(String fromUri, DownloadStatus downloadStatus) {
		service.broadcastStatusChange(fromUri, downloadStatus);
		if (service.callback != null) {
			service.callback.onStatusChanged(fromUri, downloadStatus);
		}
	}

}
