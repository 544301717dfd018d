/*
 * Each test sends an action intent straight to onStartCommand, takes the worker service that call
 * queued from Robolectric's started-service list and runs it with runNext. It then spins the main
 * looper in waitFor until the expected status, file name or broadcast appears. The local server
 * gives three fixed answers: audio, an HTML page, and a response that stalls on the release latch.
 */
package com.garvalix.tajwidmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService driven through its intents and methods. The services it starts are taken from
 * the started-service queue and run by hand; downloads come from an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * Body of every audio answer: the download test compares the stored file with it byte for
	 * byte, and the slow answer sends it twice.
	 */
	private static final byte[] AUDIO = "placeholder audio bytes".getBytes();
	private static final String PREFIX = "com.garvalix.tajwidmp3.AudioCache.";

	/**
	 * A new latch per test holds the slow answer between its two writes until the test or tearDown
	 * releases it.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Written on a server thread and read by the test thread, hence volatile.
	 */
	private volatile String acceptHeader;
	private HttpServer server;
	private String base;
	private Application app;
	private AudioCacheService service;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, and base is built below from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.mp3", exchange -> {
			// Records the client's Accept header so the download test can check that audio was
			// requested.
			acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
			answer(exchange, "audio/mpeg", AUDIO);
		});
		server.createContext("/page.mp3", exchange -> answer(exchange, "text/html; charset=UTF-8", "<html></html>".getBytes()));
		// Sends one block, then waits for the test before the rest.
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Length 0 starts a chunked body of unknown size, so the client keeps reading while
			// the handler waits.
			exchange.sendResponseHeaders(200, 0);
			OutputStream body = exchange.getResponseBody();
			body.write(AUDIO);
			// Flushing delivers the first block, so the download reaches DOWNLOADING while the
			// rest is held back.
			body.flush();
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			body.write(AUDIO);
			body.close();
		});
		// A thread pool keeps one blocked slow answer from holding up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		app = RuntimeEnvironment.getApplication();
		// Created but never started through the framework; the tests deliver intents to
		// onStartCommand themselves.
		service = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	@After
	public void tearDown() {
		// Frees a slow handler that is still waiting before stop(0) closes the server without a
		// grace period.
		release.countDown();
		server.stop(0);
	}

	private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// A fixed length lets the client read exactly body.length bytes before the exchange
		// closes.
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private void send(String action, String extra, String value) {
		// Names are built from fixed prefixes, so DOWNLOAD becomes
		// com.garvalix.tajwidmp3.AudioCache.action.DOWNLOAD.
		Intent intent = new Intent(PREFIX + "action." + action);
		intent.putExtra("com.garvalix.tajwidmp3.extra." + extra, value);
		// Calls the service directly with flags 0 and start id 1, bypassing startService.
		service.onStartCommand(intent, 0, 1);
	}

	/** Creates and starts the service the next started intent names. */
	private <T extends Service> ServiceController<T> runNext(Class<T> expected) {
		// Takes the intent off the queue, so a later call sees the next one.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		ServiceController<T> controller = Robolectric.buildService(expected, intent);
		// The worker gets its intent as start id 1; the controller is returned so a test can
		// deliver more intents to the same instance.
		controller.create().startCommand(0, 1);
		return controller;
	}

	/** Runs the main looper until done holds, for the workers' broadcasts to arrive. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			// Fails the test after 10,000 ms instead of hanging.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			// Idling the main looper delivers the broadcasts and results posted from worker
			// threads that the condition reads.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private boolean sent(String action) {
		// Scans every broadcast since the test began, so an action sent once stays true for the
		// rest of the test.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ((PREFIX + "broadcast." + action).equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void downloadStoresFileAndSecondDownloadIsAlreadyInCache() throws Exception {
		final String uri = base + "/track.mp3";
		send("DOWNLOAD", "FROM_URI", uri);
		// The request is queued before any worker has run.
		assertEquals(DownloadStatus.QUEUED, service.getStatus(uri));
		runNext(FileDownloader.class);
		waitFor(() -> service.isCached(uri));
		assertEquals(DownloadStatus.DOWNLOADED, service.getStatus(uri));
		assertTrue(sent("DOWNLOADED"));
		assertTrue(sent("STATUS_CHANGE"));
		assertEquals("audio/*", acceptHeader);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));

		// The second request is answered from the cache: it broadcasts ALREADY_IN_CACHE, sets
		// status READY and queues no new worker.
		send("DOWNLOAD", "FROM_URI", uri);
		assertTrue(sent("ALREADY_IN_CACHE"));
		assertEquals(DownloadStatus.READY, service.getStatus(uri));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void htmlAnswerEndsInError() throws Exception {
		final String uri = base + "/page.mp3";
		send("DOWNLOAD", "FROM_URI", uri);
		runNext(FileDownloader.class);
		// With an HTML type and body, the download ends in ERROR and leaves no cached entry and no
		// file on disk.
		waitFor(() -> service.getStatus(uri) == DownloadStatus.ERROR);
		assertTrue(sent("ERROR"));
		assertFalse(service.isCached(uri));
		assertFalse(new File(service.getFilePath(uri)).exists());
	}

	@Test
	public void cancelStopsRunningDownload() throws Exception {
		final String uri = base + "/slow.mp3";
		send("DOWNLOAD", "FROM_URI", uri);
		ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
		// The first block has arrived and the handler is now holding the rest back.
		waitFor(() -> service.getStatus(uri) == DownloadStatus.DOWNLOADING);

		// cancelDownload starts FileDownloader again with the CANCEL action, and the test delivers
		// that intent to the running worker as start id 2.
		service.cancelDownload(uri);
		Intent cancel = shadowOf(app).getNextStartedService();
		assertEquals("com.garvalix.tajwidmp3.FileDownloader.action.CANCEL", cancel.getAction());
		downloader.withIntent(cancel).startCommand(0, 2);
		// Released only after the cancel is delivered, so the rest of the body arrives only once
		// the worker has been told to stop.
		release.countDown();
		waitFor(() -> service.getStatus(uri) == DownloadStatus.CANCELLED);
		assertFalse(service.isCached(uri));
		assertFalse(new File(service.getFilePath(uri)).exists());
	}

	@Test
	public void deleteRemovesFile() throws Exception {
		final String uri = base + "/track.mp3";
		// An empty file is placed in the cache folder and recorded as downloaded by hand, with no
		// worker involved.
		final File file = new File(service.getCacheDirPath(), "track.mp3");
		file.getParentFile().mkdirs();
		new FileOutputStream(file).close();
		service.setPath(uri, file.getPath());
		service.setDownloaded(uri, true);

		send("DELETE", "FROM_URI", uri);
		// After the delete the status goes back to READY, the file is removed and DELETED is
		// broadcast.
		waitFor(() -> service.getStatus(uri) == DownloadStatus.READY);
		assertFalse(file.exists());
		assertFalse(service.isCached(uri));
		assertTrue(sent("DELETED"));
	}

	/** Fills the current map with one downloaded item that has a resume position. */
	private void addItem(String uri) {
		// The path is only stored and never opened; assertItem later expects the same path, flag,
		// status and position 1234.
		service.setPath(uri, "/cache/a.mp3");
		service.setDownloaded(uri, true);
		service.setStatus(uri, DownloadStatus.DOWNLOADED);
		service.setResumePosition(uri, 1234);
	}

	private void assertItem(String uri) {
		assertEquals("/cache/a.mp3", service.getFilePath(uri));
		assertTrue(service.isCached(uri));
		assertEquals(DownloadStatus.DOWNLOADED, service.getStatus(uri));
		assertEquals(1234, service.getItem(uri).resumePosition);
	}

	@Test
	public void saveThenLoadBringsMapBack() throws Exception {
		final String uri = base + "/track.mp3";
		addItem(uri);
		// Kept to show that loading installs a new map object instead of refilling the old one.
		final AudioCacheStore saved = service.cache;
		send("SAVE_CACHE", "FILENAME", "test_cache.dat");
		runNext(AudioCacheSaver.class);
		// Waiting for SAVED makes sure the file is written before it is loaded.
		waitFor(() -> sent("SAVED"));

		send("LOAD_CACHE", "FILENAME", "test_cache.dat");
		runNext(AudioCacheLoader.class);
		waitFor(() -> sent("LOADED"));
		assertNotSame(saved, service.cache);
		// Loading also makes the loaded name the current cache file.
		assertEquals("test_cache.dat", service.cacheFileName);
		assertItem(uri);
	}

	@Test
	public void swapCacheSavesThenLoads() throws Exception {
		final String uri = base + "/track.mp3";
		// No file yet: the first swap loads at once, and a missing file gives an empty map.
		service.swapCache("a.dat");
		runNext(AudioCacheLoader.class);
		waitFor(() -> "a.dat".equals(service.cacheFileName));
		addItem(uri);

		service.swapCache("b.dat");
		// Swapping away first saves the current map under its old name, a.dat, before b.dat is
		// loaded.
		assertEquals("a.dat", shadowOf(app).peekNextStartedService().getStringExtra("com.garvalix.tajwidmp3.extra.FILENAME"));
		runNext(AudioCacheSaver.class);
		// The loader is queued only after the save, so its appearance in the queue means the save
		// is done.
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		runNext(AudioCacheLoader.class);
		waitFor(() -> "b.dat".equals(service.cacheFileName));
		// b.dat had no file, so its map is empty and the item is absent.
		assertFalse(service.contains(uri));

		service.swapCache("a.dat");
		runNext(AudioCacheSaver.class);
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		runNext(AudioCacheLoader.class);
		waitFor(() -> "a.dat".equals(service.cacheFileName));
		// Swapping back loads a.dat, which was saved with the item, so the item comes back intact.
		assertItem(uri);
	}
}
