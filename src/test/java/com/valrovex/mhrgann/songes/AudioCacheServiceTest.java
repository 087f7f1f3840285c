/*
 * Tests AudioCacheService end to end under Robolectric against a local HttpServer, using
 * ServiceHost to send intents, record broadcasts and run background work until it settles. The
 * tests check three things at once: the map as read back through the service, the recorded
 * broadcasts by name, and the status list from statuses(). SONG is only used as a map key and is
 * never requested from the server.
 */
package com.valrovex.mhrgann.songes;

import static com.valrovex.mhrgann.songes.ServiceHost.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String SONG = "http://songs.example/a.mp3";

	private ServiceHost host;
	private HttpServer server;
	/**
	 * Counts every request that the server answers, so a test can show that a cache hit fetches
	 * nothing.
	 */
	private final AtomicInteger fetches = new AtomicInteger();
	/**
	 * Held at 1 while a test runs. tearDown releases it, so a dripping /slow response ends.
	 */
	private final CountDownLatch release = new CountDownLatch(1);

	/** Serves each path's own bytes as audio, /page.html as text/html, /missing 404, /slow in part until released. */
	@Before
	public void setUp() throws IOException {
		host = new ServiceHost();
		// Port 0 lets the system choose a free port, which url() reads back from the bound
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A pooled executor lets a stalled /slow response run beside requests for other paths.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			fetches.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			// The body is the request path itself, for example /a.mp3 as six bytes, which the
			// download test compares with the saved file.
			byte[] body = path.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			if (path.startsWith("/missing")) {
				// -1 sends the 404 with no body. The path still gets audio/mpeg, so only the
				// status code makes this download fail.
				exchange.sendResponseHeaders(404, -1);
			} else if (path.startsWith("/slow")) {
				// Announces 1048576 bytes, but drip sends at most 500 × 1024 = 512000, so this
				// download never completes by itself.
				exchange.sendResponseHeaders(200, 1 << 20);
				drip(exchange.getResponseBody());
			} else {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
	}

	/** Sends a little every 20 ms until the client goes away, the test ends or 10 s are up. */
	private void drip(OutputStream body) throws IOException {
		try {
			// 500 rounds of up to 20 ms each give the cap of about 10 s. A closed client shows up
			// as an IOException from write.
			for (int i = 0; i < 500 && !release.await(20, TimeUnit.MILLISECONDS); i++) {
				body.write(new byte[1024]);
				body.flush();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private List<String> statuses(AudioCacheService service, String uri) {
		List<String> heard = new ArrayList<String>();
		// Replaces the service's callback with one that records statuses for uri only. The
		// returned list fills in as changes arrive.
		service.setCallback((fromUri, status) -> {
			if (fromUri.equals(uri)) {
				heard.add(status.name());
			}
		});
		return heard;
	}

	@Test
	public void boundClientHearsStatusChanges() {
		AudioCacheService service = host.send("START");
		AudioCacheService bound = ((ServiceBinder) service.onBind(new Intent())).getService();
		List<String> heard = statuses(bound, SONG);

		bound.setStatus(SONG, DownloadStatus.READY);
		host.settle();

		assertEquals(Arrays.asList("READY"), heard);
		assertEquals(DownloadStatus.READY, bound.getItem(SONG).status);
		Intent change = host.last("STATUS_CHANGE");
		assertEquals("READY", change.getStringExtra(EXTRA + "STATUS"));
		assertEquals(SONG, change.getStringExtra(EXTRA + "FILE"));
	}

	@Test
	public void downloadsIntoTheCacheFolderThenAnswersFromIt() throws IOException {
		AudioCacheService service = host.send("START");
		String first = url("/a.mp3");
		String second = url("/b.mp3");
		List<String> heard = statuses(service, second);

		host.send("DOWNLOAD:" + first);
		// The test relies on the third argument asking for AUTOPLAY, which the last DOWNLOADED is
		// checked for below. It relies on the second argument forcing a new fetch, which is
		// checked at the end.
		service.download(second, false, true);
		host.settle();

		// The second URI is expected to pass through QUEUED, then the downloader's DOWNLOADING and
		// DOWNLOADED, in that order.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), heard);
		assertTrue(host.names().containsAll(Arrays.asList("DOWNLOADING", "DOWNLOADED")));
		assertTrue(host.last("DOWNLOADED").getBooleanExtra(EXTRA + "AUTOPLAY", false));
		for (String uri : new String[] {first, second}) {
			assertTrue(service.isDownloaded(uri));
			File file = new File(service.getFilePath(uri));
			assertEquals(service.getCacheDirPath(), file.getParent());
			// For /b.mp3 the saved file must hold exactly the bytes /b.mp3 and sit directly in the
			// cache directory.
			assertArrayEquals(uri.substring(uri.lastIndexOf('/')).getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
		}

		int before = fetches.get();
		host.send("DOWNLOAD:" + first);
		// A repeat DOWNLOAD of a finished file must answer ALREADY_IN_CACHE, mark the entry READY
		// and make no request.
		assertEquals("ALREADY_IN_CACHE", host.names().get(host.names().size() - 1));
		assertEquals(DownloadStatus.READY, service.getStatus(first));
		assertEquals(before, fetches.get());

		service.download(first, true, false);
		host.settle();
		assertEquals(before + 1, fetches.get());
	}

	@Test
	public void refusedTypeAndHttpErrorLeaveNoFile() {
		AudioCacheService service = host.send("START");
		// page.html is expected to fail on its text/html type and missing.mp3 on its 404. Either
		// way the downloader removes the target file.
		for (String uri : new String[] {url("/page.html"), url("/missing.mp3")}) {
			host.send("DOWNLOAD:" + uri);

			assertEquals(DownloadStatus.ERROR, service.getStatus(uri));
			assertFalse(service.isDownloaded(uri));
			assertFalse(new File(service.getFilePath(uri)).exists());
			assertEquals(uri, host.last("ERROR").getStringExtra(EXTRA + "FILE"));
		}
	}

	@Test
	public void cancelStopsTheRunningDownloadOnly() {
		AudioCacheService service = host.send("START");
		String slow = url("/slow.mp3");
		String queued = url("/a.mp3");
		// The slow download occupies the downloader's single worker, so the second download waits
		// in its queue.
		service.download(slow, false, false);
		service.download(queued, false, false);
		File partial = new File(service.createFilePath(slow));
		// Waits until bytes have actually been written, so the cancel hits the read loop rather
		// than the request setup.
		assertTrue(host.runUntil(() -> service.getStatus(slow) == DownloadStatus.DOWNLOADING && partial.length() > 0));

		// Cancelling the queued URI first must have no effect, since it is not the download in
		// progress, so it still downloads afterwards.
		service.cancelDownload(queued);
		service.cancelDownload(slow);
		assertTrue(host.settle());

		assertEquals(DownloadStatus.CANCELLED, service.getStatus(slow));
		assertFalse(partial.exists());
		assertTrue(service.isDownloaded(queued));
	}

	@Test
	public void deleteRemovesTheDownloadedFile() {
		AudioCacheService service = host.send("START");
		String uri = url("/a.mp3");
		host.send("DOWNLOAD:" + uri);
		String path = service.getFilePath(uri);
		int sent = host.broadcasts.size();

		// Deleting a URI that the map does not hold sends no broadcast at all.
		host.send("DELETE:" + url("/never.mp3"));
		assertEquals(sent, host.broadcasts.size());

		host.send("DELETE:" + uri);
		assertFalse(new File(path).exists());
		assertEquals(DownloadStatus.NONE, service.getStatus(uri));
		assertFalse(service.isDownloaded(uri));
		Intent deleted = host.last("DELETED");
		assertEquals(uri, deleted.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));

		String gone = url("/b.mp3");
		host.send("DOWNLOAD:" + gone);
		// The file is removed without the service knowing, and DELETE must still reset the entry
		// to NONE and not completed.
		assertTrue(new File(service.getFilePath(gone)).delete());
		host.send("DELETE:" + gone);
		assertEquals(DownloadStatus.NONE, service.getStatus(gone));
		assertFalse(service.isDownloaded(gone));
	}

	@Test
	public void destroySavesTheLoadedFileForTheNextService() {
		// a.dat does not exist yet, so this loads an empty map and makes a.dat the file to save
		// to.
		AudioCacheService service = host.send("LOAD_CACHE:a.dat");
		service.setFilePath(SONG, "/songs/a.mp3");
		service.setCompleted(SONG, true);
		service.setStatus(SONG, DownloadStatus.DOWNLOADED);
		// Destroying the service is expected to save the map to a.dat, and settle lets that save
		// finish before the next service loads it.
		host.stop(AudioCacheService.class);
		host.settle();

		AudioCacheService next = host.send("LOAD_CACHE:a.dat");
		assertEquals("a.dat", host.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals("/songs/a.mp3", next.getFilePath(SONG));
		assertEquals(DownloadStatus.DOWNLOADED, next.getStatus(SONG));
		assertTrue(next.isDownloaded(SONG));
		// A READY change on the reloaded map must still broadcast, which depends on the listener
		// attached after loading.
		next.setStatus(SONG, DownloadStatus.READY);
		host.settle();
		assertEquals("READY", host.last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));

		host.send("SAVE_CACHE");
		// A SAVE_CACHE without a name is expected to write com.valrovex.mhrgann.songes_cache.dat,
		// not the loaded a.dat.
		assertEquals("com.valrovex.mhrgann.songes_cache.dat", host.last("SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(host.app.getFileStreamPath("com.valrovex.mhrgann.songes_cache.dat").exists());
	}

	@Test
	public void requestLoadSavesTheOldFileFirst() {
		AudioCacheService service = host.send("LOAD_CACHE:a.dat");
		service.setStatus(SONG, DownloadStatus.READY);
		host.settle();
		int sent = host.broadcasts.size();

		// The old map must reach a.dat before b.dat replaces it. b.dat is new, so the loaded map
		// is empty.
		service.requestLoad("b.dat");
		host.settle();
		assertEquals(Arrays.asList("SAVED", "LOADED"), host.names().subList(sent, host.broadcasts.size()));
		assertEquals("a.dat", host.last("SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals("b.dat", host.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertFalse(service.containsItem(SONG));

		sent = host.broadcasts.size();
		// Requesting the file that is already loaded must do nothing and send no broadcasts.
		service.requestLoad("b.dat");
		host.settle();
		assertEquals(sent, host.broadcasts.size());

		service.requestLoad("a.dat");
		host.settle();
		assertEquals(DownloadStatus.READY, service.getStatus(SONG));
	}

	@Test
	public void fileErrorsKeepTheMap() throws IOException {
		AudioCacheService service = host.send("START");
		service.setStatus(SONG, DownloadStatus.READY);
		host.settle();
		// Plain text is not valid parcel data, so reading it back as a map fails.
		try (FileOutputStream out = host.app.openFileOutput("bad.dat", 0)) {
			out.write("not a cache map".getBytes(StandardCharsets.UTF_8));
		}

		host.send("LOAD_CACHE:bad.dat");
		assertEquals("ERROR", host.names().get(host.names().size() - 1));
		assertNull(host.last("LOADED"));
		assertEquals(DownloadStatus.READY, service.getStatus(SONG));

		// A name with a path separator makes openFileOutput throw, so the saver reports ERROR.
		host.send("SAVE_CACHE:no/such.dat");
		assertEquals("ERROR", host.names().get(host.names().size() - 1));
		assertNull(host.last("SAVED"));
	}

}
