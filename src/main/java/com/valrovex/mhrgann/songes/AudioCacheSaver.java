/*
 * Writes the map from the AUDIO_CACHE extra into FILENAME under the app's private files, as the
 * raw bytes of a Parcel filled by writeToParcel. It then broadcasts SAVED or ERROR with the same
 * FILENAME, so the saver receiver can match the reply to its save.
 */
package com.valrovex.mhrgann.songes;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/* Class AudioCacheSaver
 * Extends: IntentService
 * Description:
 *    Writes an audio cache map to a private file of the app in the background
 */

public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.valrovex.mhrgann.songes.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.valrovex.mhrgann.songes.extra.AUDIO_CACHE");
		String result = "SAVED";
		Parcel parcel = Parcel.obtain();
		// MODE_PRIVATE replaces any earlier content. A name with a path separator makes
		// openFileOutput throw IllegalArgumentException, and a missing map throws
		// NullPointerException. Both are reported as ERROR.
		try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
			cache.writeToParcel(parcel, 0);
			out.write(parcel.marshall());
		} catch (IOException | RuntimeException e) {
			result = "ERROR";
		} finally {
			parcel.recycle();
		}

		Intent reply = new Intent("com.valrovex.mhrgann.songes.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.valrovex.mhrgann.songes.extra.FILENAME", filename);
		sendBroadcast(reply);
	}

}
