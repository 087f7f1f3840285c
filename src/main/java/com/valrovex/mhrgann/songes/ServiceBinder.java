/*
 * Returned from onBind, so a client in the same process can cast it and call AudioCacheService
 * methods on the very same object, as the tests do.
 */
package com.valrovex.mhrgann.songes;

import android.os.Binder;

/* Class ServiceBinder
 * Extends: Binder
 * Description:
 *    Hands a bound client the AudioCacheService itself
 */

public class ServiceBinder extends Binder {
	private final AudioCacheService service;

	public ServiceBinder(AudioCacheService source) {
		this.service = source;
	}

	public AudioCacheService getService() {
		return service;
	}

}
