/*
 * Drives the service by named intents for manual runs and prints each new broadcast as its action
 * suffix followed by key=value extras.
 */
package com.valrovex.mhrgann.songes;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, run by the README's command and not by a plain "mvn test": runs AudioCacheService
 * under Robolectric, sends it the intents of the system property "intents", for instance
 * "LOAD_CACHE:songs.dat DOWNLOAD:http://127.0.0.1:8000/a.mp3 SAVE_CACHE:songs.dat", prints each
 * broadcast that it sends, and destroys it at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {

	@Test
	public void run() {
		ServiceHost host = new ServiceHost();
		// With no intents property, only START is sent. Words are split on any run of whitespace.
		for (String word : System.getProperty("intents", "START").trim().split("\\s+")) {
			System.out.println("> " + word);
			// Remembers how many broadcasts existed before this word, so only the ones that this
			// word caused are printed.
			int printed = host.broadcasts.size();
			host.send(word);
			for (Intent intent : host.broadcasts.subList(printed, host.broadcasts.size())) {
				StringBuilder line = new StringBuilder("  ").append(intent.getAction().substring(ServiceHost.BROADCAST.length()));
				Bundle extras = intent.getExtras();
				for (String key : extras.keySet()) {
					// Extra keys are printed without the ServiceHost.EXTRA prefix, for example
					// FILENAME=songs.dat.
					line.append(' ').append(key.substring(ServiceHost.EXTRA.length())).append('=').append(extras.get(key));
				}
				System.out.println(line);
			}
		}
		host.stop(AudioCacheService.class);
		host.settle();
		System.out.println("> destroyed");
	}

}
