/*
 * Loads a saved cache map on the IntentService worker thread and always answers with one broadcast
 * that carries the requested FILENAME. The answer is LOADED with the map, or ERROR when the file
 * cannot be read or parsed. The bytes are rebuilt into a Parcel and read by AudioCacheMap.CREATOR,
 * so they must have the layout that AudioCacheMap.writeToParcel produced.
 */
package com.valrovex.mhrgann.songes;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/* Class AudioCacheLoader
 * Extends: IntentService
 * Description:
 *    Reads an audio cache map from a private file of the app in the background. A file that is
 *    not there yet gives an empty map.
 */

public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.valrovex.mhrgann.songes.extra.FILENAME");
		Intent reply = new Intent("com.valrovex.mhrgann.songes.AudioCacheLoader.broadcast.LOADED");
		Parcel parcel = Parcel.obtain();
		try {
			AudioCacheMap cache = new AudioCacheMap();
			// getFileStreamPath resolves the bare name inside the app's private files directory. A
			// name that contains a path separator throws, which lands in the ERROR branch.
			File file = getFileStreamPath(filename);
			if (file.exists()) {
				byte[] data = Files.readAllBytes(file.toPath());
				parcel.unmarshall(data, 0, data.length);
				// unmarshall leaves the read position at the end of the data, so rewinding to 0
				// makes the map start reading at its first field, the entry count.
				parcel.setDataPosition(0);
				cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
			}
			reply.putExtra("com.valrovex.mhrgann.songes.extra.AUDIO_CACHE", cache);
		} catch (IOException | RuntimeException | AssertionError e) {
			// A Parcel may throw an AssertionError on data that it cannot read
			reply.setAction("com.valrovex.mhrgann.songes.AudioCacheLoader.broadcast.ERROR");
		} finally {
			parcel.recycle();
		}

		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.valrovex.mhrgann.songes.extra.FILENAME", filename);
		sendBroadcast(reply);
	}

}
