/*
 * Robolectric tests that drive the audio cache service through its own intents and calls, with
 * HostRule serving files on the loopback address. Services builds the service and delivers the
 * intents it starts. A Broadcasts receiver records each cache and downloader broadcast in order,
 * and statuses() narrows these to one URL or file, keeping only the action suffixes. The tests
 * check the order of broadcasts, the resulting CacheItem state, the file on disk, and follow-up
 * intents the service starts, such as the autoplay PLAY intent.
 */
package zenvilio.tini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The offline cache, through the intents and calls the screens use, against the content host. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Every URL in these tests is built from this base, so it has to reach the host that HostRule
	 * starts.
	 */
	private static final String HOST = "http://127.0.0.1:8089/";
	private static final String PREFIX = "zenvilio.tini.AudioCache.broadcast.";

	@Rule
	public final HostRule host = new HostRule();

	private final Services services = new Services();
	/**
	 * It is a field, so it registers before any test body runs; the last two actions belong to
	 * FileDownloader, not to the cache.
	 */
	private final Broadcasts cache = new Broadcasts(PREFIX + "DOWNLOADING", PREFIX + "DOWNLOADED",
		PREFIX + "ALREADY_IN_CACHE", PREFIX + "ERROR", PREFIX + "DELETED", PREFIX + "LOADED", PREFIX + "SAVED",
		"zenvilio.tini.FileDownloader.broadcast.PROGRESS", "zenvilio.tini.FileDownloader.broadcast.CANCELLED");
	private final AudioCacheService service = services.get(AudioCacheService.class);

	private Intent download(String url) {
		return new Intent("zenvilio.tini.AudioCache.action.DOWNLOAD", null, service, AudioCacheService.class)
			.putExtra("zenvilio.tini.extra.FROM_URI", url);
	}

	/**
	 * A broadcast counts when either its FROM_URI or its FILE extra equals key. Only the last
	 * dotted segment of the action is kept, so an action ending in .DOWNLOADED gives DOWNLOADED.
	 */
	private List<String> statuses(String key) {
		List<String> states = new ArrayList<>();
		for (Intent intent : cache.received) {
			if (key.equals(intent.getStringExtra("zenvilio.tini.extra.FROM_URI"))
					|| key.equals(intent.getStringExtra("zenvilio.tini.extra.FILE"))) {
				states.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}
		return states;
	}

	@Test
	public void downloadKeepsTheFileAndPlaysItWhenAsked() throws Exception {
		String url = HOST + "morning.ogg";
		Intent play = new Intent("zenvilio.tini.audio.action.PLAY", null, service, AudioService.class)
			.putExtra("zenvilio.tini.extra.TRACK_INDEX", 2);
		// The download intent carries a PendingIntent for the PLAY intent, which the service is
		// expected to send once the file is stored.
		services.deliver(download(url).putExtra("zenvilio.tini.extra.AUTOPLAY", true)
			.putExtra("zenvilio.tini.extra.AUTOPLAY_INTENT", PendingIntent.getService(service, 1, play, PendingIntent.FLAG_IMMUTABLE)));
		// Delivers the intent the cache service started in turn, and that delivery runs the
		// transfer itself.
		services.deliver(Services.nextStarted());

		List<String> steps = statuses(url);
		assertTrue(steps.containsAll(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED")));
		// Order matters as well as presence: DOWNLOADING must come before DOWNLOADED.
		assertTrue(steps.indexOf("DOWNLOADING") < steps.indexOf("DOWNLOADED"));
		File file = new File(service.getFilePath(url));
		assertEquals(CacheSettings.getDirectory(), file.getParentFile());
		// The exact size of the served file, so a truncated or padded copy fails here.
		assertEquals(4745, file.length());
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
		// The next started intent is the one inside the autoplay PendingIntent, and its extras
		// arrive intact.
		Intent sent = Services.nextStarted();
		assertEquals(play.getAction(), sent.getAction());
		assertEquals(2, sent.getIntExtra("zenvilio.tini.extra.TRACK_INDEX", -1));

		services.deliver(download(url));
		// A second request for a cached URL ends with ALREADY_IN_CACHE as the latest broadcast,
		// and foreground is stopped.
		assertEquals("ALREADY_IN_CACHE", cache.actions().get(cache.received.size() - 1));
		assertTrue(shadowOf(service).isForegroundStopped());

		services.deliver(new Intent("zenvilio.tini.AudioCache.action.DELETE", null, service, AudioCacheService.class)
			.putExtra("zenvilio.tini.extra.FROM_URI", url));
		// Deletion finishes asynchronously, so the test waits for DELETED before it checks the
		// file.
		Services.await(() -> statuses(url).contains("DELETED"));
		assertFalse(file.exists());
		assertFalse(service.isCached(url));
	}

	@Test
	public void cancelEndsARunningAndAQueuedDownloadOnceAndTheRestStillRun() throws Exception {
		String stream = HOST + "stream", queued = HOST + "morning.ogg", behind = HOST + "evening.ogg";
		// Calling download directly queues three starts; they are taken in order and delivered by
		// hand.
		service.download(stream, false, false, null);
		service.download(queued, false, false, null);
		service.download(behind, false, false, null);
		Intent first = Services.nextStarted(), second = Services.nextStarted(), third = Services.nextStarted();
		// Delivering the stream download blocks until that download ends, so it runs on its own
		// thread while this thread cancels it.
		Thread running = new Thread(() -> {
			try {
				services.deliver(first);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		FileDownloader downloader = services.get(FileDownloader.class);
		running.start();
		// The cancel is sent only once the stream is DOWNLOADING, so it hits a running transfer
		// and not a queued one.
		Services.await(() -> service.getItem(stream).state == CacheItem.CacheState.DOWNLOADING);

		// Each cancel starts another intent, which is delivered at once; queued is cancelled
		// before its own start intent was ever delivered.
		service.cancelDownload(queued);
		services.deliver(Services.nextStarted());
		service.cancelDownload(stream);
		services.deliver(Services.nextStarted());
		// Waits up to 5 seconds for the cancelled stream's delivery to return.
		running.join(5000);
		// The queued and trailing intents are delivered only now: the cancelled one must not
		// download, and the last must still finish.
		services.deliver(second);
		services.deliver(third);
		Services.idle();

		assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(stream).state);
		assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(queued).state);
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(behind).state);
		List<String> streamSteps = statuses(stream);
		streamSteps.removeIf("PROGRESS"::equals);
		// With progress ticks removed, the stream shows exactly one DOWNLOADING then one
		// CANCELLED, and the queued URL shows one CANCELLED, so no cancel is broadcast twice.
		assertEquals(List.of("DOWNLOADING", "CANCELLED"), streamSteps);
		assertEquals(List.of("CANCELLED"), statuses(queued));
	}

	@Test
	public void aMissingFileOrARefusedTypeEndsInAnError() throws Exception {
		String missing = HOST + "missing.ogg", page = HOST + "7.html";
		services.deliver(download(missing));
		services.deliver(Services.nextStarted());
		services.deliver(download(page));
		services.deliver(Services.nextStarted());

		assertEquals(CacheItem.CacheState.ERROR, service.getItem(missing).state);
		// The second broadcast overall is expected to be the missing file's error, and its message
		// carries the HTTP status.
		assertTrue(cache.received.get(1).getStringExtra("zenvilio.tini.extra.ERROR_MESSAGE").contains("404"));
		assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).state);
		// The HTML page is refused because of its content type, and the message names that type.
		assertTrue(cache.last().getStringExtra("zenvilio.tini.extra.ERROR_MESSAGE").contains("text/html"));
	}

	@Test
	public void theCacheFileIsSavedLoadedBackAndAScreensFileMergedIn() throws Exception {
		String url = HOST + "evening.ogg", screens = HOST + "episode1.ogg", gathered = HOST + "morning.ogg";
		// an item gathered before any cache file was chosen is kept in the first one
		service.setItemStatus(gathered, CacheItem.CacheState.QUEUED);
		service.setCurrentFile("audio_cache.dat");
		// runAll drains pending work, so the load and save have finished before the asserts.
		services.runAll();
		assertTrue(service.containsItem(gathered));
		service.download(url, false, false, null);
		services.runAll();
		assertTrue(cache.actions().contains("SAVED"));
		assertTrue(new File(service.getFilesDir(), "audio_cache.dat").isFile());

		AudioCacheMap screenMap = new AudioCacheMap(null);
		screenMap.setItemFlag(screens, true);
		screenMap.setFilePath(screens, "/somewhere/episode1.ogg");
		// Written straight to disk in the cache-file format, for mergeAndDelete to take in later.
		AudioCacheSaver.write(service, "Audio598312_cache.dat", screenMap);
		service.onDestroy();
		services.runAll();
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		// A fresh Services builds a second service instance, so nothing held in memory by the
		// first one carries over.
		AudioCacheService restarted = new Services().get(AudioCacheService.class);
		restarted.setCurrentFile("audio_cache.dat");
		services.runAll();
		assertTrue(restarted.isCached(url));

		restarted.mergeAndDelete("Audio598312_cache.dat");
		services.runAll();
		// The merge removes the screen's file asynchronously; the wait covers that before both
		// URLs are checked.
		Services.await(() -> !new File(service.getFilesDir(), "Audio598312_cache.dat").exists());
		assertTrue(restarted.isCached(screens));
		assertTrue(restarted.isCached(url));
		assertFalse(new File(service.getFilesDir(), "Audio598312_cache.dat").exists());
	}
}
