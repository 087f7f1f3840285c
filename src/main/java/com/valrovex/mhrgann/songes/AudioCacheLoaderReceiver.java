/*
 * Applies the loader's replies to the shared state of AudioCacheService. On a matching LOADED it
 * swaps in the new map, and every matching reply clears loading and loadingFileName so that
 * another load can begin. A reply whose FILENAME is not the load in flight changes nothing, so
 * loading stays set until the right reply arrives.
 */
package com.valrovex.mhrgann.songes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheLoaderReceiver(AudioCacheService source) {
        super();
        this.service = source;
    }

    /**
     * A result counts only if FILENAME matches the load in flight, so replies to an earlier or
     * reset load are dropped.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.valrovex.mhrgann.songes.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.valrovex.mhrgann.songes.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFileName)) {
                service.cacheFileName = filename;
                // The parcelled map replaces the current one wholesale. cacheFileName is set first
                // so the next requestLoad compares against this file and saves back to it.
                service.cache = intent.getParcelableExtra("com.valrovex.mhrgann.songes.extra.AUDIO_CACHE");
                // A pendingLoad for this same file has already been satisfied, so it is cleared
                // rather than loaded a second time.
                if (filename.equals(service.pendingLoad))
                    service.pendingLoad = "";
                // The callback is not part of the parcel, so the unparcelled map has none. Without
                // this line, status changes on the loaded map would reach neither the broadcasts
                // nor the client callback.
                service.cache.setCallback(new CacheLoadListener(this));
                service.broadcastLoaded(filename);
                service.loading = false;
                service.loadingFileName = "";
            }
        } else if ("com.valrovex.mhrgann.songes.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.valrovex.mhrgann.songes.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFileName)) {
                service.broadcastCancelled(filename);
                service.loading = false;
                service.loadingFileName = "";
            }
        } else if ("com.valrovex.mhrgann.songes.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.valrovex.mhrgann.songes.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFileName)) {
                // On ERROR the current map stays in place, and only the flags are reset.
                service.broadcastError();
                service.loading = false;
                service.loadingFileName = "";
            }
        }
    }
}
