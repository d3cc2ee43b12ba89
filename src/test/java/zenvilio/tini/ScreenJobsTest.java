/*
 * Runs each playlist screen through its jobs from start to finish. Each parameter names one screen
 * class. Each test builds that screen through Screen, works its rows, buttons, menus and row
 * context choices, then checks the player, the cache, dialogs, toasts, started intents and saved
 * preferences. HostRule keeps a local content host up for the remote rows, and some tests stop it
 * to see what the screen does without it. Services.idle and Services.await flush the main looper
 * between a step and its check. start() fills the field screen that the helpers read, so every
 * test calls it first.
 */
package zenvilio.tini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of each playlist screen, run from the started screen through its own code. Every
 * screen lists two bundled tones (rows 0 and 1), a remote file (row 2), a live stream (row 3)
 * and a podcast feed that expands into two episodes (rows 4 and 5).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
	/**
	 * Loopback address on port 8089, the same as ContentHost.DEFAULT_PORT; the saved feed's
	 * episode URI is checked against it.
	 */
	private static final String HOST = "http://127.0.0.1:8089/";

	@Rule
	public final HostRule host = new HostRule();

	/**
	 * The screen's simple class name; it also prefixes the screen's asset folder, its saved
	 * playlist file, its PlaylistManager preferences and the class its notification opens.
	 */
	private final String name;
	private Screen screen;

	public ScreenJobsTest(String name) {
		this.name = name;
	}

	/**
	 * Each name becomes one run of every test, labelled with the name through {0}, so all six
	 * screens must pass the same checks.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {{"Audio598312"}, {"Audio598364"}, {"Audio598368"}, {"Audio598374"}, {"Audio598378"}, {"Audio598376"}});
	}

	/**
	 * Builds the named screen and keeps it in the field screen, which the helpers below read.
	 */
	private Activity start() throws Exception {
		screen = new Screen(name);
		return screen.activity;
	}

	/**
	 * URI of the AudioItem at the row, always read from the field screen's adapter; the casts
	 * assume an AudioListAdapter holding AudioItems.
	 */
	private String remote(int row) {
		return ((AudioItem) ((AudioListAdapter) screen.list().getAdapter()).getItem(row)).uri;
	}

	@Test
	public void openListsTheExpandedTracksAndLoadsTheSavedListNextTime() throws Exception {
		start();
		// Six rows: two tones, the remote file, the stream and the feed already expanded into its
		// two episodes.
		assertEquals(6, screen.list().getAdapter().getItemCount());
		assertTrue(new File(screen.activity.getFilesDir(), name + "_playlist.json").isFile());

		// with the host gone only the saved file can give the feed's episodes
		host.stop();
		Screen again = new Screen(name);
		assertEquals(6, again.list().getAdapter().getItemCount());
		assertEquals(HOST + "episode2.ogg", remote(5));
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
		start();
		screen.tapRow(1);
		// Row 1's length of 3000 ms sets the seek bar maximum and shows as 0:03.
		assertEquals("Second Tone", screen.text(R.id.track_title));
		assertEquals("0:03", screen.text(R.id.time_total));
		assertEquals(3000, ((SeekBar) screen.activity.findViewById(R.id.seekbar)).getMax());
		assertEquals(View.GONE, screen.activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.pause).getVisibility());

		// a paused track gives way to the row tapped next
		screen.click(R.id.pause);
		screen.tapRow(0);
		assertEquals("First Tone", screen.player().getCurrentItem().title);
		assertTrue(screen.player().isPlaying());
	}

	@Test
	public void theNotificationOpensTheScreenThatPlays() throws Exception {
		start();
		screen.tapRow(1);
		// Unwraps the PendingIntent of the player's last foreground notification into the Intent
		// it carries.
		Intent open = shadowOf(shadowOf(screen.player()).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals("zenvilio.tini." + name, open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void theControlsPlayPauseMoveStopAndSeek() throws Exception {
		start();
		// Play with no row tapped starts at row 0, so next gives the second tone and prev the
		// first again.
		screen.click(R.id.play);
		assertTrue(screen.player().isPlaying());
		screen.click(R.id.next);
		assertEquals("Second Tone", screen.player().getCurrentItem().title);
		screen.click(R.id.prev);
		assertEquals("First Tone", screen.player().getCurrentItem().title);
		screen.click(R.id.pause);
		assertTrue(screen.player().isPaused());
		screen.click(R.id.play);
		assertTrue(screen.player().isPlaying());

		SeekBar bar = screen.activity.findViewById(R.id.seekbar);
		// Acts as a user drag to 2000 ms (fromUser true); idle runs what the screen posted, after
		// which the player and the current-time label both sit at 2 s.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
		Services.idle();
		assertEquals(2000, screen.player().getCurrentPosition());
		assertEquals("0:02", screen.text(R.id.time_current));

		screen.menu(R.id.stop);
		assertTrue(screen.player().isStopped());
	}

	@Test
	public void shuffleAndRepeatAreToggledKeptAndHandedToThePlayer() throws Exception {
		start();
		screen.click(R.id.play);
		// All six screens share one preferences file named after AudioActivity, and the modes are
		// stored as enum names.
		SharedPreferences prefs = screen.activity.getSharedPreferences("zenvilio.tini.AudioActivity", 0);

		screen.click(R.id.indicator_shuffle);
		assertEquals(screen.activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", ""));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.player().getShuffleMode());
		screen.menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, screen.player().getShuffleMode());

		// Each tap moves repeat one step: the first to ONE_TRACK with the repeat-one icon, the
		// second to ALL_TRACKS, which is saved; the menu item then sets OFF.
		screen.click(R.id.indicator_repeat);
		assertEquals(screen.activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.player().getRepeatMode());
		ImageView repeat = screen.activity.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		screen.click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.player().getRepeatMode());
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", ""));
		screen.menu(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, screen.player().getRepeatMode());
	}

	@Test
	public void refreshExpandsAgainWithTheSpinnerUntilItEnds() throws Exception {
		start();
		screen.tapRow(1);
		Playlist playing = screen.player().getPlaylist();
		MenuItem refresh = shadowOf(screen.activity).getOptionsMenu().findItem(R.id.refresh);
		shadowOf(screen.activity).clickMenuItem(R.id.refresh);
		// The refresh item's action view stays expanded as a spinner while the refresh runs;
		// settle lets it finish and collapse.
		assertTrue(refresh.isActionViewExpanded());
		screen.settle();
		assertFalse(refresh.isActionViewExpanded());
		// the player takes the refreshed list, on the same track
		assertTrue(playing != screen.player().getPlaylist());
		assertEquals("Second Tone", screen.player().getCurrentItem().title);
		assertEquals("SAVED", screen.activity.getSharedPreferences("zenvilio.tini." + name + ".PlaylistManager", 0)
			.getString("STATUS", ""));
	}

	/**
	 * Opens the track info dialog (id 2) for a row through context choice 6. It waits, up to
	 * await's 2 s, until the dialog shows this row's title rather than one left from an earlier
	 * row. It returns the title, artist, album, year and stream fields, each followed by '|', as
	 * in "First Tone|Tini Bundled|...". Dismissing the dialog lets the next call wait afresh.
	 */
	private String trackInfo(int row) throws Exception {
		String title = ((AudioItem) ((AudioListAdapter) screen.list().getAdapter()).getItem(row)).title;
		screen.choose(row, 6);
		Services.await(() -> screen.dialog(2) != null && screen.dialog(2).isShowing()
			&& ((android.widget.TextView) screen.dialog(2).findViewById(R.id.title_text)).getText().toString().startsWith(title));
		Dialog dialog = screen.dialog(2);
		StringBuilder text = new StringBuilder();
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
			text.append(((android.widget.TextView) dialog.findViewById(id)).getText()).append('|');
		}
		dialog.dismiss();
		return text.toString();
	}

	@Test
	public void trackInfoShowsTagsOrStreamFiguresAndTellsWhenItCant() throws Exception {
		start();
		// The bundled tone's metadata is keyed by its start offset inside the assets; the remote
		// file's is keyed by its URL with no headers.
		long offset = screen.activity.getAssets().openFd(name + "/first.ogg").getStartOffset();
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
			MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tini Bundled");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote(2), new HashMap<>()),
			MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Tones");

		assertTrue(trackInfo(0).startsWith("First Tone|Tini Bundled|"));
		String remote = trackInfo(2);
		assertTrue(remote, remote.contains("|Remote Tones|"));
		// The live stream shows status-page figures instead of tags: online, and 32 maximum
		// listeners, the number ContentHost.start passes.
		String live = trackInfo(3);
		assertTrue(live, live.contains(screen.activity.getString(R.string.metadata_status_online)));
		assertTrue(live, live.contains(screen.activity.getString(R.string.metadata_max_listeners, 32)));

		// The loading dialog (id 3), shown with no track being fetched, ends in the
		// unable-to-get-info toast.
		screen.activity.showDialog(3);
		Services.idle();
		assertEquals(screen.activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Sets the WRITE_SETTINGS app-op for this app's uid and package to the given mode.
	 */
	private void writeSettings(int mode) {
		shadowOf((android.app.AppOpsManager) screen.activity.getSystemService(android.content.Context.APP_OPS_SERVICE))
			.setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.activity.getPackageName(), mode);
	}

	@Test
	public void aLiveStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
		start();
		String online = screen.activity.getString(R.string.metadata_status_online);
		// With the host down the status page fails. After the rule's before() brings the host
		// back, the second look still shows no online status, so the failure is kept for that
		// stream.
		host.stop();
		assertFalse(trackInfo(3).contains(online));
		host.before();
		assertFalse(trackInfo(3).contains(online));
	}

	@Test
	public void aTrackBecomesTheRingtoneAfterTheSettingsAndStorageSteps() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start();
		// Settings are not writable yet, so choice 1 on row 0 asks first, and its positive button
		// opens the write-settings screen for a result.
		writeSettings(android.app.AppOpsManager.MODE_ERRORED);
		screen.choose(0, 1);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Services.idle();
		Intent settings = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The op is allowed before the result arrives, so the result leads on to the storage
		// permission request with code 1.
		writeSettings(android.app.AppOpsManager.MODE_ALLOWED);
		shadowOf(screen.activity).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(1, shadowOf(screen.activity).getLastRequestedPermission().requestCode);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// 0 is PERMISSION_GRANTED; once this is delivered the tone becomes the default ringtone.
		screen.activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
			new int[] {0});
		screen.settle();
		Services.idle();
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen.activity, RingtoneManager.TYPE_RINGTONE) != null);

		// With both steps done, choice 3 on row 1 sets the alarm at once. Choice 2 on the live
		// stream row is refused with a toast naming the notification sound, and nothing is set.
		screen.choose(1, 3);
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen.activity, RingtoneManager.TYPE_ALARM) != null);
		screen.choose(3, 2);
		assertEquals(screen.activity.getString(R.string.unable_to_set_live_stream,
			screen.activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen.activity, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void sharingATrackAndWhatPlays() throws Exception {
		start();
		// Choice 4 shares the row's title through ACTION_SEND; the share menu item instead shares
		// what is playing.
		screen.choose(0, 4);
		Intent share = shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("First Tone"));

		screen.tapRow(1);
		screen.menu(R.id.share);
		assertEquals(screen.activity.getString(R.string.listening_to, "Second Tone"),
			shadowOf(screen.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		screen.menu(R.id.goto_current_track);
		assertEquals(screen.activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theRowMenuDownloadsPlaysStartsOverCancelsAndDeletes() throws Exception {
		start();
		String url = remote(2);
		// Choice 11 is offered for the remote file but not for the live stream; choosing it caches
		// the file and plays it from the cache instead of streaming.
		assertTrue(screen.offers(2, 11));
		assertFalse(screen.offers(3, 11));
		screen.choose(2, 11);
		assertTrue(screen.cache().isCached(url));
		assertTrue(screen.player().isPlaying());
		assertEquals(url, screen.player().getCurrentItem().uri);
		assertFalse(screen.player().isStreaming());

		screen.player().seekTo(2000);
		// Choice 18 appears once the cached track is partway in, and it sends playback back to 0.
		assertTrue(screen.offers(2, 18));
		screen.choose(2, 18);
		assertEquals(0, screen.player().getCurrentPosition());

		// The path is taken before deleting. Choice 19 removes the file later, so await polls
		// until it is gone; the row then offers choice 12 again.
		File file = new File(screen.cache().getFilePath(url));
		screen.choose(2, 19);
		Services.await(() -> !file.exists());
		assertFalse(file.exists());
		assertTrue(screen.offers(2, 12));

		String episode = remote(4);
		// The context item is handed to the activity by hand here. The episode at row 4 is then
		// expected to be QUEUED, and choice 13 to move it to CANCELLED.
		org.robolectric.fakes.RoboMenuItem download = new org.robolectric.fakes.RoboMenuItem(4);
		download.setGroupId(12);
		screen.activity.onContextItemSelected(download);
		assertEquals(CacheItem.CacheState.QUEUED, screen.cache().getItem(episode).state);
		assertTrue(screen.offers(4, 13));
		screen.choose(4, 13);
		assertEquals(CacheItem.CacheState.CANCELLED, screen.cache().getItem(episode).state);
	}

	@Test
	public void rotationKeepsTheOpenTrackInfoAndTheAutoPlayExtraPlays() throws Exception {
		start();
		screen.choose(1, 6);
		Services.await(() -> shadowOf(screen.activity).getDialogById(2) != null);
		screen.controller.recreate();
		// recreate makes a new activity; the field must follow it, or the helpers keep reading the
		// old one.
		screen.activity = screen.controller.get();
		screen.settle();
		// the platform shows a managed dialog again after a restart; this host leaves that to us
		screen.activity.showDialog(2);
		Dialog dialog = screen.dialog(2);
		assertTrue(dialog.isShowing());
		assertEquals("Second Tone", ((android.widget.TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		dialog.dismiss();

		// the loading dialog comes back before the list does
		android.os.Bundle saved = new android.os.Bundle();
		saved.putParcelable("GettingTrackInfo", (AudioItem) ((AudioListAdapter) screen.list().getAdapter()).getItem(0));
		screen.activity = org.robolectric.Robolectric.buildActivity(screen.activity.getClass(),
			new Intent(Intent.ACTION_MAIN)).setup(saved).get();
		// Showing the loading dialog with the restored item fetches that item's info, so dialog 2
		// ends up showing First Tone.
		screen.activity.showDialog(3);
		screen.settle();
		Services.await(() -> shadowOf(screen.activity).getDialogById(2) != null);
		assertEquals("First Tone", ((android.widget.TextView) screen.dialog(2).findViewById(R.id.title_text)).getText().toString());

		// AutoPlayTrack 2 starts row 2, the remote file, which may still be preparing when
		// checked.
		Screen auto = new Screen(name, new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 2));
		auto.settle();
		assertEquals(2, auto.player().getPlaylist().getCurrentIndex());
		assertTrue(auto.player().isPlaying() || auto.player().getState() == AudioService.PlaybackState.Preparing);
		// the extra is asked once: turning the screen after a stop starts nothing
		auto.menu(R.id.stop);
		auto.controller.recreate();
		auto.activity = auto.controller.get();
		auto.settle();
		assertTrue(auto.player().isStopped());
	}
}
