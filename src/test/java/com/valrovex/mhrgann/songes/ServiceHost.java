/*
 * Runs AudioCacheService and any services it starts inside a Robolectric test, and records what it
 * broadcasts. The constructor routes AsyncTasks to a paused executor and registers a receiver for
 * the BROADCAST actions. send turns a short word into an intent and starts it on the one instance
 * kept per class, then settle loops through runUntil until quiet reports no pending work. names
 * and last read back the recorded broadcasts.
 */
package com.valrovex.mhrgann.songes;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The Android host's part under Robolectric, for the start and the tests. Each service that the
 * app starts runs as one instance per class, and each later intent for it goes to that instance's
 * onStartCommand. Between intents the main looper, the started services, the services' background
 * loopers and AsyncTasks run until all is quiet, within a bounded time.
 */
final class ServiceHost {

	/**
	 * Each prefix is joined with a short name, such as BROADCAST + "SAVED".
	 */
	static final String ACTION = "com.valrovex.mhrgann.songes.AudioCache.action.";
	static final String BROADCAST = "com.valrovex.mhrgann.songes.AudioCache.broadcast.";
	static final String EXTRA = "com.valrovex.mhrgann.songes.extra.";

	final Application app = RuntimeEnvironment.getApplication();
	/** Each broadcast that AudioCacheService sent, in order. */
	final List<Intent> broadcasts = new ArrayList<Intent>();
	/**
	 * Holds one controller per service class in start order; stop removes the entry, so the next
	 * intent for that class builds and creates a new instance.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
	/**
	 * AsyncTasks queue here and run only when runUntil calls runAll.
	 */
	private final PausedExecutorService asyncTasks = new PausedExecutorService();
	/**
	 * One counter for all services; the pre-increment makes the first start id 1.
	 */
	private int startId;

	ServiceHost() {
		ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
				"ERROR", "DELETED", "SAVED", "LOADED", "CANCELLED"}) {
			filter.addAction(BROADCAST + name);
		}
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * Sends AudioCacheService an intent written as ACTION or ACTION:VALUE, where the value is
	 * FILENAME for SAVE_CACHE and LOAD_CACHE and FROM_URI for the others, then runs until quiet.
	 */
	AudioCacheService send(String word) {
		// The limit of 2 keeps colons inside the value, so "SAVE_CACHE:a:b" gives the action
		// SAVE_CACHE and the FILENAME "a:b".
		String[] parts = word.split(":", 2);
		Intent intent = new Intent(app, AudioCacheService.class).setAction(ACTION + parts[0]);
		if (parts.length > 1) {
			intent.putExtra(EXTRA + (parts[0].endsWith("_CACHE") ? "FILENAME" : "FROM_URI"), parts[1]);
		}
		AudioCacheService service = start(intent);
		settle();
		return service;
	}

	@SuppressWarnings("unchecked")
	private <T extends Service> T start(Intent intent) {
		// The class comes from the intent's component, so the intent must name one.
		ServiceController<T> controller = (ServiceController<T>) running.get(serviceClass(intent));
		if (controller == null) {
			// create() runs onCreate only for a new controller; later intents go straight to
			// onStartCommand.
			controller = Robolectric.buildService((Class<T>) serviceClass(intent), intent).create();
			running.put(serviceClass(intent), controller);
		}
		controller.get().onStartCommand(intent, 0, ++startId);
		return controller.get();
	}

	private static Class<?> serviceClass(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Destroys the running instance of the service, as Android does when it stops. */
	void stop(Class<? extends Service> type) {
		ServiceController<? extends Service> controller = running.remove(type);
		if (controller != null) {
			controller.destroy();
		}
	}

	/** Runs until all is quiet; false when the time is up first. */
	boolean settle() {
		return runUntil(this::quiet);
	}

	/** Runs the main looper, hands on started services and runs AsyncTasks until done says so. */
	boolean runUntil(BooleanSupplier done) {
		// Gives up 20 seconds of wall-clock time after the call.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Each pass idles the main looper, then starts at most one queued service or runs the
			// queued AsyncTasks; only a pass that did neither checks done and sleeps.
			shadowMainLooper().idle();
			Intent next = shadowOf(app).getNextStartedService();
			if (next != null) {
				start(next);
			} else if (asyncTasks.runAll() == 0) {
				if (done.getAsBoolean()) {
					return true;
				}
				if (System.currentTimeMillis() > end) {
					return false;
				}
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					// An interrupt ends the wait with false, just as the deadline does.
					return false;
				}
			}
		}
	}

	/** The background loopers are read first, so what they posted before is seen on the main one. */
	private boolean quiet() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			// Loopers whose threads have ended are skipped, since they can no longer run anything.
			if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
				return false;
			}
		}
		return shadowMainLooper().isIdle() && shadowOf(app).peekNextStartedService() == null
				&& !asyncTasks.hasQueuedTasks();
	}

	/** The short names of the broadcasts sent so far. */
	List<String> names() {
		List<String> names = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			// Every recorded action starts with BROADCAST, because the filter admits nothing else,
			// so cutting that length leaves the short name.
			names.add(intent.getAction().substring(BROADCAST.length()));
		}
		return names;
	}

	/** The last broadcast of that short name, or null. */
	Intent last(String name) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(BROADCAST + name)) {
				// Later matches overwrite earlier ones, so the most recent broadcast wins.
				found = intent;
			}
		}
		return found;
	}

}
