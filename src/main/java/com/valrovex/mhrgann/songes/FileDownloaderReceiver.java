/*
 * Maps the downloader's broadcasts onto cache entries and onto the service's own broadcasts. Each
 * branch needs a non-empty FROM_URI that the cache already holds, so a download for a URI absent
 * from the map leaves no trace here. Status changes go through cache.setStatus, so the map's
 * callback also sees them.
 */
package com.valrovex.mhrgann.songes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public FileDownloaderReceiver(AudioCacheService source) {
        super();
        this.service = source;
    }

    /**
     * Updates apply only to URIs already in the cache. Others are ignored, and no new entry is
     * created here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.valrovex.mhrgann.songes.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.valrovex.mhrgann.songes.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && service.cache.containsItem(fromUri)) {
                String toPath = intent.getStringExtra("com.valrovex.mhrgann.songes.extra.TO_PATH");
                // setStatus fires the map's status callback before the DOWNLOADING broadcast below
                // is sent, and the TO_PATH from the downloader goes with that broadcast.
                service.cache.setStatus(fromUri, DownloadStatus.DOWNLOADING);
                service.broadcastDownloading(fromUri, toPath);
            }
        }
        // Only one action can match, so this plain if behaves like the else-if chain below.
        if ("com.valrovex.mhrgann.songes.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUri = intent.getStringExtra("com.valrovex.mhrgann.songes.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && service.cache.containsItem(fromUri)) {
                String toPath = intent.getStringExtra("com.valrovex.mhrgann.songes.extra.TO_PATH");
                // Completion is recorded before the status change, so the entry never shows
                // DOWNLOADED while not yet completed.
                service.cache.setCompleted(fromUri, true);
                service.cache.setStatus(fromUri, DownloadStatus.DOWNLOADED);
                // AUTOPLAY is passed through from the download request and is false when absent.
                boolean autoplay = intent.getBooleanExtra("com.valrovex.mhrgann.songes.extra.AUTOPLAY", false);
                service.broadcastDownloaded(fromUri, toPath, autoplay);
            }
        } else if ("com.valrovex.mhrgann.songes.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.valrovex.mhrgann.songes.extra.FROM_URI");
            // A cancellation only updates the status. No broadcast goes out from here.
            if (fromUri != null && fromUri.length() > 0 && service.cache.containsItem(fromUri))
                service.cache.setStatus(fromUri, DownloadStatus.CANCELLED);
        } else if ("com.valrovex.mhrgann.songes.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.valrovex.mhrgann.songes.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && service.cache.containsItem(fromUri)) {
                // The status is set before either broadcast, so the entry already shows ERROR when
                // listeners hear of it.
                service.cache.setStatus(fromUri, DownloadStatus.ERROR);
                String errorMessage = intent.getStringExtra("com.valrovex.mhrgann.songes.extra.ERROR_MESSAGE");
                // A non-empty message is forwarded through broadcastDownloadError; without one, the
                // generic error with an empty FILE is sent.
                if (errorMessage != null && errorMessage.length() > 0) {
                    service.broadcastDownloadError(fromUri, errorMessage);
                } else {
                    service.broadcastError();
                }
            }
        }
    }
}
