/*
 * Ends the save in flight when the saver reports on it, clearing saving and savingFileName, and
 * then starts any load waiting in pendingLoad. This order is what lets a switch of cache file save
 * the old map before a new one replaces it. A reply for any other file name is ignored.
 */
package com.valrovex.mhrgann.songes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheSaverReceiver(AudioCacheService source) {
        super();
        this.service = source;
    }

    /**
     * Only the save in flight counts. SAVED, CANCELLED and ERROR all end it and then start any
     * pending load, so a requested switch of cache file goes ahead even when the save did not
     * succeed.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.valrovex.mhrgann.songes.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra("com.valrovex.mhrgann.songes.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFileName)) {
                service.broadcastSaved(filename);
                service.saving = false;
                service.savingFileName = "";
                // saving is cleared before loadCache is called, and pendingLoad only after it, so
                // the queued name is still in place while the load starts.
                if (service.pendingLoad != null && service.pendingLoad.length() > 0) {
                    service.loadCache(service.pendingLoad);
                    service.pendingLoad = "";
                }
            }
        } else if ("com.valrovex.mhrgann.songes.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.valrovex.mhrgann.songes.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFileName)) {
                // This is the same sequence as SAVED, and only the broadcast differs.
                service.broadcastCancelled(filename);
                service.saving = false;
                service.savingFileName = "";
                if (service.pendingLoad != null && service.pendingLoad.length() > 0) {
                    service.loadCache(service.pendingLoad);
                    service.pendingLoad = "";
                }
            }
        } else if ("com.valrovex.mhrgann.songes.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.valrovex.mhrgann.songes.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFileName)) {
                // A failed save is reported through the generic broadcastError, which takes no
                // file name.
                service.broadcastError();
                service.saving = false;
                service.savingFileName = "";
                if (service.pendingLoad != null && service.pendingLoad.length() > 0) {
                    service.loadCache(service.pendingLoad);
                    service.pendingLoad = "";
                }
            }
        }
    }
}
