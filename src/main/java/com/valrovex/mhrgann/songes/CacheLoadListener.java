/*
 * Does the same relay as AudioCacheChangedListener, bound to the receiver's service, and is
 * attached to each map that a LOADED reply installs.
 */
package com.valrovex.mhrgann.songes;

/* Class CacheLoadListener
 * Extends: AudioCacheChangedListener
 * Description:
 *    The status listener of a map that was just loaded, for the service of the loader receiver
 */

public class CacheLoadListener extends AudioCacheChangedListener {

	public CacheLoadListener(AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}

}
