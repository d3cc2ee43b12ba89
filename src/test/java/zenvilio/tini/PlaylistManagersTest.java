/*
 * Parameterized Robolectric tests run once for each playlist manager class. Each row gives the
 * screen name, the IntentService class, and method references to that class's static setter,
 * getter and status reader, because the six classes name these differently. Intents are built from
 * the screen's action prefix and shared extra keys, handed straight to onHandleIntent by
 * reflection, and the main looper is then idled so broadcasts arrive. A Broadcasts receiver for
 * the five manager broadcasts checks what expand, load, save and cancel do, together with the
 * stored status.
 */
package zenvilio.tini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Each of the six playlist managers, through the intents its screen sends. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
	/**
	 * All managers share these extra keys; only action and broadcast names carry the screen
	 * prefix.
	 */
	private static final String EXTRA = "zenvilio.tini.PlaylistManager.extra.";

	private final String screen;
	private final Class<? extends IntentService> managerClass;
	private final Consumer<Playlist> setCurrent;
	private final Supplier<Playlist> getCurrent;
	private final Function<ContextWrapper, PlaylistStatus> status;
	private final Application app = RuntimeEnvironment.getApplication();
	private final String prefix;
	private final Broadcasts broadcasts;

	public PlaylistManagersTest(String screen, Class<? extends IntentService> managerClass, Consumer<Playlist> setCurrent,
			Supplier<Playlist> getCurrent, Function<ContextWrapper, PlaylistStatus> status) {
		this.screen = screen;
		this.managerClass = managerClass;
		this.setCurrent = setCurrent;
		this.getCurrent = getCurrent;
		this.status = status;
		// Screen Audio598312 gives zenvilio.tini.Audio598312.PlaylistManager., which prefixes both
		// action.* and broadcast.* names.
		prefix = "zenvilio.tini." + screen + ".PlaylistManager.";
		broadcasts = new Broadcasts(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
			prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
	}

	/**
	 * name = "{0}" labels each run with its screen.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		return Arrays.asList(new Object[][] {
			{"Audio598312", Audio598312_PlaylistManager.class, (Consumer<Playlist>) Audio598312_PlaylistManager::setCurrentPlaylist,
				(Supplier<Playlist>) Audio598312_PlaylistManager::getCurrentPlaylist,
				(Function<ContextWrapper, PlaylistStatus>) Audio598312_PlaylistManager::getStatus},
			{"Audio598364", Audio598364_PlaylistManager.class, (Consumer<Playlist>) Audio598364_PlaylistManager::setCurrentPlaylist,
				(Supplier<Playlist>) Audio598364_PlaylistManager::getCurrentPlaylist,
				(Function<ContextWrapper, PlaylistStatus>) Audio598364_PlaylistManager::readStatus},
			{"Audio598368", Audio598368_PlaylistManager.class, (Consumer<Playlist>) Audio598368_PlaylistManager::setCurrentPlaylist,
				(Supplier<Playlist>) Audio598368_PlaylistManager::getCurrentPlaylist,
				(Function<ContextWrapper, PlaylistStatus>) Audio598368_PlaylistManager::getStatus},
			{"Audio598374", Audio598374_PlaylistManager.class, (Consumer<Playlist>) Audio598374_PlaylistManager::setCurrentPlaylist,
				(Supplier<Playlist>) Audio598374_PlaylistManager::getCurrentPlaylist,
				(Function<ContextWrapper, PlaylistStatus>) Audio598374_PlaylistManager::getStatus},
			{"Audio598376", Audio598376_PlaylistManager.class, (Consumer<Playlist>) Audio598376_PlaylistManager::setCurrentPlaylist,
				(Supplier<Playlist>) Audio598376_PlaylistManager::getCurrentPlaylist,
				(Function<ContextWrapper, PlaylistStatus>) Audio598376_PlaylistManager::getStatus},
			{"Audio598378", Audio598378_PlaylistManager.class, (Consumer<Playlist>) Audio598378_PlaylistManager::setLoadedPlaylist,
				(Supplier<Playlist>) Audio598378_PlaylistManager::getLoadedPlaylist,
				(Function<ContextWrapper, PlaylistStatus>) Audio598378_PlaylistManager::readStatus},
		});
	}

	@Rule
	public final HostRule host = new HostRule();

	private IntentService manager() {
		return Robolectric.buildService(managerClass).create().get();
	}

	private void handle(IntentService manager, Intent intent) throws Exception {
		// getDeclaredMethod finds onHandleIntent only where the concrete class declares it; it is
		// protected there, so it is opened by reflection.
		java.lang.reflect.Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(manager, intent);
		// LocalBroadcastManager delivers through the main looper, so idling here delivers the
		// broadcasts before the asserts.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private Intent action(String name, String fileName) {
		return new Intent(prefix + "action." + name).putExtra(EXTRA + "FILENAME", fileName);
	}

	private Intent expand(String fileName) {
		// The starting playlist gets the path screen/playlist, such as Audio598312/playlist, and
		// becomes the current one before the expansion.
		Playlist.PlaylistBuilder start = new Playlist.PlaylistBuilder(app);
		start.path = screen + "/playlist";
		setCurrent.accept(start.build());
		android.content.res.Resources res = app.getResources();
		// The four array resources are found by name from the screen; getIdentifier returns 0 when
		// one is absent.
		return action("EXPAND", fileName)
			.putExtra(EXTRA + "FILES_RES_ID", res.getIdentifier(screen + "_track_files", "array", app.getPackageName()))
			.putExtra(EXTRA + "TITLES_RES_ID", res.getIdentifier(screen + "_track_titles", "array", app.getPackageName()))
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res.getIdentifier(screen + "_track_descriptions", "array", app.getPackageName()))
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", res.getIdentifier(screen + "_track_types", "array", app.getPackageName()))
			.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private String lastStatus() {
		return broadcasts.last().getStringExtra(EXTRA + "STATUS");
	}

	@Test
	public void expandSavesThenLoadsFreshThenStaleOrMissing() throws Exception {
		String file = screen + "_playlist.json";
		// Expanding with SAVE_AFTER_EXPANDING set gives EXPANDED then SAVED, in that order and
		// nothing else.
		handle(manager(), expand(file));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.actions());
		// two bundled tones, a remote file, a live stream, and the feed's two episodes
		assertEquals(6, getCurrent.get().size());
		assertEquals(PlaylistStatus.SAVED, status.apply(app));

		// With the current playlist cleared, the LOAD below is the only way it can come back.
		setCurrent.accept(null);
		// 86400000 ms is one day, so a file written moments ago counts as fresh.
		handle(manager(), action("LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
		assertEquals("PLAYLIST_LOADED", broadcasts.actions().get(2));
		assertEquals(PlaylistStatus.FRESH, status.apply(app));
		// Index 5 is the last of the six items, the feed's second episode.
		assertEquals("http://127.0.0.1:8089/episode2.ogg", getCurrent.get().getItem(5).uri);

		// Sleeping 5 ms makes the file older than the 1 ms limit, so it is reported STALE and not
		// loaded.
		Thread.sleep(5);
		handle(manager(), action("LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals("PLAYLIST_NOT_LOADED", broadcasts.actions().get(3));
		assertEquals("STALE", lastStatus());

		// With no MAX_AGE extra, a file that does not exist reports NOT_FOUND.
		handle(manager(), action("LOAD", "missing.json"));
		assertEquals("NOT_FOUND", lastStatus());
	}

	@Test
	public void saveWritesTheCurrentPlaylist() throws Exception {
		// SAVE writes whatever playlist is current, so one is set first.
		setCurrent.accept(AudioServiceTest.threeTones());
		handle(manager(), action("SAVE", "saved.json"));
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), broadcasts.actions());
		assertTrue(new File(app.getFilesDir(), "saved.json").isFile());
	}

	@Test
	public void cancelEndsALoadOrAnExpansion() throws Exception {
		IntentService loading = manager();
		// CANCEL reaches this instance through onStartCommand before any work, so the LOAD handled
		// next on the same instance ends as cancelled.
		loading.onStartCommand(action("CANCEL", null), 0, 1);
		handle(loading, action("LOAD", "any.json"));
		assertEquals("CANCELLED_LOADING", lastStatus());

		IntentService expanding = manager();
		expanding.onStartCommand(action("CANCEL", null), 0, 1);
		handle(expanding, expand("any.json"));
		// received also holds the earlier load's broadcast, so index 1 is the cancelled expansion
		// and nothing follows it.
		assertEquals("CANCELLED_EXPANDING", broadcasts.received.get(1).getStringExtra(EXTRA + "STATUS"));
		assertEquals(2, broadcasts.received.size());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.apply(app));
	}

	@Test
	public void anEmptyFileNameIsAnError() throws Exception {
		// An empty file name fails for both LOAD and SAVE.
		handle(manager(), action("LOAD", ""));
		assertEquals("ERROR_LOADING", lastStatus());
		// A lone brace is not valid JSON, so the load fails and the stored status becomes
		// ERROR_LOADING.
		java.nio.file.Files.write(new File(app.getFilesDir(), "broken.json").toPath(), "{".getBytes());
		handle(manager(), action("LOAD", "broken.json"));
		assertEquals(PlaylistStatus.ERROR_LOADING, status.apply(app));
		setCurrent.accept(AudioServiceTest.threeTones());
		handle(manager(), action("SAVE", ""));
		assertEquals("ERROR_SAVING", lastStatus());
	}
}
