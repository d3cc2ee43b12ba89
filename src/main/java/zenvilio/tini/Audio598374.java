/*
 * Plays an audio playlist through a bound AudioService and shows it in a RecyclerView above a
 * control bar with play, pause, previous, next, shuffle, repeat, a seek bar, times and a title.
 * onStart binds AudioService and AudioCacheService and registers local receivers for playback,
 * ringtone and playlist-manager broadcasts; onStop saves, unbinds and unregisters them all. The
 * playlist is either built from resource arrays in onCreate or loaded and expanded by
 * Audio598374_PlaylistManager, whose broadcasts replace the shared playlist field and rebind the
 * adapter. Shuffle and repeat modes live in shared preferences and are reapplied to each new
 * playlist. Track info runs from dialog 3 through a background fetch into showTrackInfo and dialog
 * 2.
 */
package zenvilio.tini;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio player with a playlist, playback controls and track info.
 */

public class Audio598374 extends AndromoActivity implements View.OnClickListener,
                                                            AudioListAdapter.ItemClickListener,
                                                            AudioListAdapter.ContextMenuListener
{
    //
    // Private members
    //

    private static boolean flag = true;

    // Helper used to decide whether the parent activity can be reached
    private static NavigationHelper activityHelper = new NavigationHelper();

    /**
     * Index passed to Labels.get when a share message needs a fallback title; -1 means not yet
     * picked, and onCreate fills it from Labels.pickIndex only while it is still -1.
     */
    int themeStyle = -1;

    // Store the toolbar color
    private int toolbarColor;

    // STATE for managing permission requests
    private int permissionRequestCode = -1;
    /**
     * Together with permissionRequestCode this carries a pending ringtone, notification or alarm
     * request through the rationale dialog, the system permission prompt and the write-settings
     * screen. -1 in either field means nothing is pending, and every exit path of that chain
     * resets both to -1.
     */
    private int permissionTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart; STREAM only holds until the first
     * onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Use a toast to show brief messages so you can still operate the menu
    private Toast toast = null;

    // Displayed for active controls
    private int activeColor = -536870913;
    // Displayed for inactive controls
    private int inactiveColor = -536870913;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It stays null until the
     * bind completes, so the click and menu handlers check it before sending any action to the
     * service.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart and
     * playTrack do not bind a second time while a bind is in flight. onStop unbinds when either
     * this or serviceBound is set.
     */
    private boolean bindRequested = false;

    /**
     * Cache service reference set on connect and cleared in onStop; CacheSyncTask and the
     * download, cancel, reset and delete menu actions use it, and without it they fall back to
     * sending intents.
     */
    private AudioCacheService audioCacheService;
    /**
     * Tracks the cache binding so onStart binds only once and onStop unbinds only what it bound.
     */
    private boolean cacheBound = false;

    // Hide these menu items
    private boolean ringtoneMenuEnabled = true;
    /**
     * These four flags, all true here, gate both the creation of the matching context menu entries
     * and the handling of those entries in onContextItemSelected.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Obtained once in onCreate; all three receivers below are registered and unregistered through
     * it, so they only hear broadcasts sent inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is created and registered in onStart only while it is null, and
     * unregistered and nulled in onStop, so a receiver is registered at most once per started
     * period.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * When true the share item is forced into the toolbar as an always-shown action; when false it
     * is removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * At most one sync runs: a new cache connection cancels the previous task before starting
     * another, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once by onCreateDialog for dialog 2, filled in onPrepareDialog, and read in
     * onSaveInstanceState to capture the scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog; saved and restored across recreation, reset to 0 whenever
     * fresh info is shown, and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These strings are exactly what dialog 2 displays; fillTrackInfo writes them, onPrepareDialog
     * hides any section whose string is null or empty, and all of them are saved in and restored
     * from the instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as a parcelable so that after recreation
     * onCreate knows a fetch was under way, and it is cleared when a result is shown or the
     * progress dialog is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch task; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared once a result is delivered.
     */
    MetadataTask trackInfoTask;
    /**
     * Status page address that earlier gave no usable info; hasNewHtml compares against it so a
     * live stream's page is not fetched again. volatile makes writes from other threads visible to
     * the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes from the playlist manager's expand step instead of a direct
     * build; it decides refresh, save-on-stop and reload-on-restart behaviour and survives
     * recreation through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once the service and playlist are both ready; consumed by
     * onServiceConnected or setupRecycler, whichever finds both present.
     */
    private boolean autoPlayPending;

    // Set while the activity is being recreated due to a configuration change
    private boolean configChanging;

    // Where the user will drag
    private SeekBar seekBar;

    /**
     * Playlist view and its layout manager; savePlaybackState reads the first fully visible row
     * from the manager and setupRecycler scrolls back to it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    //
    // Toolbar progress icon - to show when the playlist is being refreshed.
    //
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was asked for before refreshMenuItem existed;
     * onCreateOptionsMenu starts it once the item is found, and the flag is saved across
     * recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; true only when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is shown; cleared by its OK button or by cancelling. When set on
     * recreation, onCreate asks loadPlaylist for a maximum age of 0 and onSaveInstanceState
     * records the dialog's scroll position.
     */
    boolean showingTrackInfo;

    // Current playlist
    private Playlist playlist;

    /**
     * Dropped to null when the cache service disconnects.
     */
    private AudioCacheControl cacheStatus;

    //
    // Controls on the activity.
    //
    private TextView currentTimeView;
    /**
     * Found lazily by setTotalTimeText and kept for later calls.
     */
    private TextView totalTimeView;

    // Label is either the current track name, "no track" or an error
    private String statusText;
    /**
     * Looked up lazily; playTrack and onStop reset it to null so the next setTrackTitle finds it
     * again, and refreshPlaybackUi treats null as a reason to rewrite the title from the service.
     */
    private TextView trackTitleView;
    /**
     * Exactly one of the play and pause buttons is visible at a time, as updatePlayPauseButtons
     * sets them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Flipped on every blink tick; starting at false makes the first tick hide the current time.
     */
    private boolean blinkVisible = false;

    /**
     * A no-argument Handler binds to the looper of the thread creating the activity, the main
     * thread, so posts from background fetch callbacks run their dialog work there.
     */
    private final Handler mainHandler = new Handler();

    // This is our record of the last rotation we saw
    private int rotation = -1;

    // When the service connects, auto-play this track
    private int autoPlayTrack = -1;

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is cast to ServiceBinder and its referenced service read through get();
            // the null checks below cover a missing service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Brings the seek bar, times, title and buttons in line with the service before the
            // playlist is reconciled; blinking starts only if the service is paused on this same
            // playlist.
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            //
            // If there is a playlist in the service, make it the current playlist.
            //

            if (playlist != null && audioService != null) {

                // Three cases: the service holds a non-empty playlist that matches ours, so we
                // adopt the service's instance with its current index; it holds none or an empty
                // one, so ours is loaded into it; or it holds a different non-empty playlist,
                // which is left playing untouched.
                Playlist aPlaylist = audioService.getPlaylist();
                if (aPlaylist != null && aPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(aPlaylist)) {
                        // Playlists match
                        playlist = aPlaylist;

                        // Each hand-over of a playlist resets the retry counter and sets
                        // play-when-ready to false, the same pair used wherever this class hands
                        // the service a playlist.
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);

                        // Draw the play indicator on the active track
                        AudioListAdapter recyclerAdapter =
                                (AudioListAdapter)recyclerView.getAdapter();
                        // The adapter does not exist yet if the playlist is still loading;
                        // setupRecycler later creates it with the adopted playlist.
                        if (recyclerAdapter != null) {
                            recyclerAdapter.setPlaylist(aPlaylist);
                        }
                    }
                } else {
                    // Load this playlist into the service
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                }

                // If auto-play was requested, auto-play that track
                if (autoPlayTrack >= 0) {
                    // A track index passed in the launch intent wins over the generic auto-play
                    // flag; both are cleared so a later reconnect does not replay.
                    playTrack(autoPlayTrack); // NB: Starts the service again
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // No index was requested, so playback starts from the first track.
                    playTrack(0); // NB: Starts the service again
                    autoPlayPending = false;
                }
            }

            // Shuffle and repeat icons are read from preferences, so they are right even when the
            // service's playlist was adopted.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag changes; the next onStart sees serviceBound false and binds again
            // unless a bind is already requested.
            serviceBound = false;
        }
    };

    /** Defines callbacks for cache service binding */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The cache service is given its shared data file and the older per-activity file name
            // to merge from, before any sync reads the cache records.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio598374_cache.dat");

            // Reconcile the cache with the list and the player.
            if (cacheSyncTask != null) {
                // An earlier sync is cancelled so two tasks never rewrite the same cache entries
                // at once; activity must be set before execute because doInBackground reads it
                // immediately.
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio598374.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheStatus = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips currentTimeView between visible and invisible; stopBlinking forces
            // it back to visible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Polls the service once a second while it plays; the bar and time text are updated
            // from getCurrentPosition, and the runnable stops rescheduling itself as soon as
            // playback is no longer playing.
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position = audioService.getCurrentPosition();
            // -1 means the service has no position; the bar gets -1, which ProgressBar clamps into
            // its range, and the text shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                String timeString = TimeFormat.format(position);
                setCurrentTimeText(timeString);
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            // Rescheduling only while playing is what ends the polling loop on pause or stop;
            // refreshPlaybackUi posts the first run again when playback resumes.
            boolean isPlaying = audioService.isPlaying();
            if (isPlaying) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
         }
    };

    // Receiver for SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("zenvilio.tini.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("zenvilio.tini.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's load, not-loaded, expanded and error broadcasts; load and
     * expand answers replace this activity's playlist with the manager's current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // isServiceLinked is computed before playlist is replaced, so it compares the
            // service's playlist with the previous one: true when the service has no playlist or
            // has this same playlist.
            if ("zenvilio.tini.Audio598374.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only link the service to the new playlist if it is bound and not
                // playing a different playlist
                boolean isServiceLinked = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));

                // Stored modes override whatever modes the loaded playlist carried, so user
                // choices survive reloads.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The manager hands the result over through a static current playlist; if that is
                // null nothing here changes.
                Playlist currentPlaylist = Audio598374_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Passes the service's current track into the new playlist before the list is
                    // rebuilt, so the playing row stays marked.
                    attachPlaylistToService(playlist);
                    setupRecycler();
                    updateModeIndicators();
                    // Writes the loaded playlist, now carrying the stored modes, back through the
                    // manager.
                    savePlaylist();

                    // The service only gets the new playlist when it was not busy with another
                    // one.
                    if (isServiceLinked) {
                        // Make sure the service is ready to play the selected track
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Make sure the play button has the correct state
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // The manager had nothing saved to load, so the playlist is built by expanding the
            // resource arrays; the answer comes back as PLAYLIST_EXPANDED.
            if ("zenvilio.tini.Audio598374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved yet, so build the playlist
                expandPlaylist();
                return;
            }
            // Same hand-over as a load, without the save here because expandPlaylist already asks
            // the manager to save after expanding; the refresh animation is stopped even if no
            // playlist came back.
            if ("zenvilio.tini.Audio598374.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isServiceLinked = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist currentPlaylist = Audio598374_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);
                    setupRecycler();
                    updateModeIndicators();

                    if (isServiceLinked) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }
            // Only ERROR is handled; PLAYLIST_SAVED needs no action. The status extra is parsed
            // with Enum.valueOf, which throws on a name that is not a PlaylistStatus constant.
            if (!"zenvilio.tini.Audio598374.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "zenvilio.tini.Audio598374.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus =
                        intent.getStringExtra("zenvilio.tini.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // Of the statuses, only ERROR_EXPANDING stops the refresh animation; saving
                    // and loading errors leave the display alone.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Handle broadcasts from the audio service to update the display
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored while the service is unbound or playing another playlist, so
            // another activity's playback cannot change this screen.
            if (!isPlayingCurrentPlaylist()) {
                // Only show stuff for this playlist
                return;
            }
            if ("zenvilio.tini.broadcast.STATE_CHANGED".equals(action)) {

                // The state extra must hold a PlaybackState name; valueOf throws on null or an
                // unknown name.
                String stateName = intent.getStringExtra("zenvilio.tini.extra.STATE");
                intent.getIntExtra("zenvilio.tini.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // A new track is being prepared: its title is shown, the pause button appears,
                    // blinking stops and the position restarts at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is found again if needed and reset to 0, the play button
                        // returns and blinking stops.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Blank the title unless it shows the no-track text; an error
                        // message comes after this state, so it stays
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi reloads the duration and starts the once-a-second
                        // position polling; the buttons are then set for playing.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // The play button returns and the current time starts blinking until
                        // playback resumes or stops.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Update the recycler view display
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("zenvilio.tini.broadcast.POSITION_CHANGED".equals(action)) {
                // Position pushes from the service update the bar and time text directly, between
                // the polling runs.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("zenvilio.tini.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeString = TimeFormat.format(position);
                    setCurrentTimeText(timeString);
                }
            } else if ("zenvilio.tini.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("zenvilio.tini.extra.NOW_PLAYING_TEXT");
                // A null or empty text falls back to the no-track string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    // Text that arrives while stopped is blanked unless the no-track text shows
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("zenvilio.tini.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("zenvilio.tini.broadcast.ERROR".equals(action)) {
                // A message is shown in the title line; a null message leaves the title as it was.
                String message = intent.getStringExtra("zenvilio.tini.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    //
    // Code related to track info
    //

    private String buildListeningText(AudioItem selectedItem)
    {
        // Builds the share sentence for one item. With a title, album, artist and year are added
        // in brackets, so title Song, album A and year 1999 give Song (A, 1999). Radio streams get
        // a space and the stream uri appended. Without a title the uri is used, and a null item
        // gives an empty name; the result always goes through the listening_to format string.
        String artistAlbum = "";

        if (selectedItem != null) {
            String title = selectedItem.title;
            if (title != null && title.length() > 0) {

                String album = selectedItem.album;
                String artist = selectedItem.artist;
                String extra = selectedItem.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveExtra = extra != null && extra.length() > 0;

                // If there are album and/or artist names, show them after the song name
                if (haveAlbum || haveArtist || haveExtra) {
                    String text = title + " (";
                    if (haveAlbum) {
                        text += album;
                        if (haveArtist) {
                            text += ", " + artist;
                        }
                        if (haveExtra) {
                            text += ", " + extra;
                        }
                    } else if (haveArtist) {
                        text += artist;
                        if (haveExtra) {
                            text += ", " + extra;
                        }
                    } else if (haveExtra) {
                        text += extra;
                    }
                    title = text + ")";
                }

                // Add the address of streams
                if (selectedItem.isRadioStream()) {
                    // For streams, title Radio and uri <uri> give Radio <uri>.
                    artistAlbum = (title.length() > 0 ? title + " " : title) + selectedItem.uri;
                } else {
                    artistAlbum = title;
                }
            } else {
                String uri = selectedItem.uri;
                if (uri != null && uri.length() > 0) {
                    artistAlbum = selectedItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, artistAlbum);
    }

    /**
     * Records the request type and track first, so the asynchronous paths can pick them up again.
     * intentType doubles as the permission request code: 1 ringtone, 2 notification, 3 alarm. With
     * storage permission already granted the sound is set at once; otherwise the user is prompted,
     * with an explanation first when Android recommends one.
     */
    private void checkStoragePermission(int intentType, int trackIndex)
    {
        permissionRequestCode = intentType;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) //
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Positive requests the permission using the stored request code; the negative
                // button and any other choice drop the pending request.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio598374.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Gave up on requesting permission
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog with back or outside touch also abandons the request.
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        };

                // showConfirmDialog wires okListener to both buttons, which is why the click
                // handler switches on which.
                showConfirmDialog(message, okListener, cancelListener);

            } else {

                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        intentType);
            }
        } else {

            // Permission has already been granted
            switch (intentType) {
                // Codes map to RingtoneManager types; any other code does nothing, and the pending
                // state is cleared afterwards either way.
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing how old the saved copy
     * may be in milliseconds. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcasts, which the playlist receiver turns into a shown list or an expand.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadIntent = new Intent("zenvilio.tini.Audio598374.PlaylistManager.action.LOAD",
                null, this, Audio598374_PlaylistManager.class);

        loadIntent.putExtra("zenvilio.tini.PlaylistManager.extra.FILENAME",
                "Audio598374_playlist.json");
        loadIntent.putExtra("zenvilio.tini.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Turns a fetch result into the dialog fields. A result other than null or the
     * TrackResult.empty() instance, compared by identity, adds its description under the title
     * after a blank line and a five-line status block: online or offline from a non-zero
     * streamStatus, current and unique listeners, peak, maximum and bitrate. Otherwise only the
     * title remains. Artist, album and year are always cleared, and the description always comes
     * from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackResult result)
    {
        String status;
        if (result != null && result != TrackResult.empty()) {
            String lineEnd = System.getProperty("line.separator");
            if (result.getDescription().length() > 0) {
                // With title Name and description Live this gives Name, a blank line, then Live,
                // using the platform line separator.
                trackInfoTitle = item.title + lineEnd + lineEnd + result.getDescription();
            } else {
                trackInfoTitle = item.title;
            }

            status = new StringBuilder()
                    .append(getString(result.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                    .append(lineEnd)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners),
                            Integer.valueOf(result.uniqueListeners)))
                    .append(lineEnd)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners)))
                    .append(lineEnd)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners)))
                    .append(lineEnd)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Drops the finished fetch, as showTrackInfo does. */
    void clearTrackInfoTask()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** The info dialog opens at its top. */
    void scrollTrackInfoToTop()
    {
        trackInfoScrollY = 0;
    }

    void reportTrackInfoEvent()
    {
        getActivityTitleForAnalytics();
    }

    /**
     * Entry point for fetch callbacks. The task fields are cleared right away, and the dialog work
     * is posted to the main handler. Inside, the progress dialog is removed so the next request
     * builds it fresh, the fields are filled before showDialog(2) because onPrepareDialog reads
     * them, and the scroll restarts at the top.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    private boolean isCachedFilePresent(String fileName)
    {
        // False when the cache service is unbound or the name is null or empty; only then is the
        // file system asked whether the file exists.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    // True when the page has not already failed to give shoutcast info
    private boolean hasNewHtml(String htmlUrl)
    {
        // A null address is never new; while lastBadHtml is null every non-null address counts as
        // new.
        return htmlUrl != null && !htmlUrl.equals(lastBadHtml);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchColor)
    {
        // -1 means no toolbar colour was supplied, leaving the control bar's background unchanged;
        // the swatch colour is passed on as the tint for the controls.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(swatchColor);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Toggle the shuffle
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // The checked submenu entries come from stored preferences, each time the menu is
        // prepared. Any shuffle mode other than SEQUENTIAL checks the on entry.
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                int shuffleResId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleResId = R.id.shuffle_mode_off;
                }
                MenuItem shuffleSubitem = shuffleSubmenu.findItem(shuffleResId);
                if (shuffleSubitem != null) {
                    shuffleSubitem.setChecked(true);
                }
            }
        }

        // Toggle the repeat
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Repeat defaults to the off entry; ALL_TRACKS and ONE_TRACK pick their own
                // entries.
                int repeatResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ALL_TRACKS:
                    repeatResId = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    repeatResId = R.id.repeat_mode_single;
                    break;
                case OFF:
                default:
                    break;
                }
                MenuItem repeatSubitem = repeatSubmenu.findItem(repeatResId);
                if (repeatSubitem != null) {
                    repeatSubitem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced to show as an always-visible toolbar action with its share
        // icon.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when the playlist can be expanded. Grabbing it here is what
        // lets a refresh animation requested before the menu existed start now.
        if (needRefreshAction) {

            // This activity can do an expand, so include it
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used when opening the write-settings screen. On return the chain
        // goes on to the storage permission if settings can now be written and a request is
        // pending; otherwise the pending request is dropped.
        if (requestCode == 50) {
            // Re-check for WRITE_SETTINGS permission after returning from the settings screen
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    checkStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Brings the cache service's records in line with files on disk and with what the service is
     * playing, on a background thread. doInBackground reads the activity's fields directly, so
     * activity must be set before execute. It returns whether any record changed, and
     * onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio598374 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean itemChanged = false;

            // Nothing is done without both a playlist and a bound cache service; the result is
            // then false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isCacheAheadEnabled();

                if (activity.audioService != null) {
                    // If the service plays another playlist, currentItem is a placeholder from
                    // AudioItem.empty(), so no row is treated as the playing one.
                    boolean localItemIsPlaying =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentItem = localItemIsPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = activity.playlist.size();
                    // Walks every index, skipping null items, and stops early once the task is
                    // cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;
                        boolean matched = item.isSameTrack(currentItem);

                        // Update the status for this item, but do not change the cache queues here
                        if (activity.audioCacheService.containsItem(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                            // An item flagged as cached whose file is gone, or whose cache is
                            // switched off, loses the flag.
                            if (cacheItem.cached) {
                                boolean fileExists = cacheEnabled
                                        && activity.isCachedFilePresent(cacheItem.fileName);
                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                    itemChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = cacheEnabled
                                        && activity.isCachedFilePresent(cacheItem.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri,
                                            CacheItem.CacheState.NONE);
                                }
                                itemChanged = true;
                            }

                            // The state is read from the CacheItem fetched above, after the flag
                            // and status updates on it.
                            CacheItem.CacheState cacheState = cacheItem.state;

                            // With cache-ahead on, queued items are enqueued again, but only
                            // downloadable, non-live ones.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!localItemIsPlaying || !matched))
                            {
                                activity.audioCacheService.setItemStatus(fromUri,
                                        CacheItem.CacheState.STOPPED);
                                itemChanged = true;
                            }
                        }

                        // Mirror the service's state on the playing item
                        if (localItemIsPlaying && matched) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(fromUri,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri,
                                            CacheItem.CacheState.PLAYING);
                                }
                                itemChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(fromUri,
                                        CacheItem.CacheState.PAUSED);
                                itemChanged = true;
                            }
                        }
                    }
                } else {
                    // Do the cache status sweep without the audioService
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;

                        if (activity.audioCacheService.containsItem(fromUri)) {

                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                            if (cacheItem.cached) {
                                boolean fileExists = cacheEnabled
                                        && activity.isCachedFilePresent(cacheItem.fileName);
                                if (fileExists) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(fromUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean fileExists = cacheEnabled
                                        && activity.isCachedFilePresent(cacheItem.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri,
                                            CacheItem.CacheState.NONE);
                                }
                            }
                            itemChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return itemChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean boxed = (Boolean)result;
            // The boxed result is unboxed; a cancelled task or a missing list view skips the
            // redraw.
            if (!isCancelled() && boxed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //
    // Implement the activity
    //

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runs once per creation: inflates the control bar, wires the buttons, restores saved
        // state, and either builds the playlist directly or starts or waits for the playlist
        // manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio598374_activity_title);

        //
        // Controls at the bottom of the main view
        //

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the control bar layout; NO_ID keeps whatever id the layout's
        // root declares. If inflation yields nothing the stub is hidden.
        if (viewStub != null) {

            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play, pause, previous, next, shuffle and repeat all go to onClick, which tells them
        // apart by view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleMode = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleMode != null) {
            shuffleMode.setOnClickListener(this);
        }
        ImageButton repeatMode = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatMode != null) {
            repeatMode.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that item changes do not alter its own size,
        // sparing a full relayout.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Optimize performance
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeStyle == -1) {
            themeStyle = Labels.pickIndex(this);
        }

        boolean justOrientationChange;
        // Keys here must match onSaveInstanceState exactly, including LastBad7Html.
        // justOrientationChange becomes true when the info dialog was showing or a fetch was
        // pending, and then the playlist load below passes a maximum age of 0.
        if (savedInstanceState != null) {
            justOrientationChange = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = justOrientationChange;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                justOrientationChange = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title text is put back at once, so an error or track name survives
            // rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            justOrientationChange = false;
        }

        // Handle auto-play requests
        Intent intent = getIntent();
        // Only a fresh launch reads the auto-play index; a recreated activity keeps -1 so the
        // track is not replayed.
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested, or this is a restart.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded with a maximum age of
        // 86400000 ms, 24 hours, or 0 when recreating for the info dialog. A fixed playlist is
        // built straight from the resource arrays with stored modes and shown.
        if (!Audio598374_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio598374_track_types,
                    R.array.Audio598374_track_files);

            if (playlistExpandable) {
                needRefreshAction = true; // Our app has a refresh action

                loadPlaylist(!showingTrackInfo && !justOrientationChange //
                        ? 86400000L : 0L);

            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio598374/playlist_1038558_798737_598374";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Audio598374_track_files,
                        R.array.Audio598374_track_titles,
                        R.array.Audio598374_track_descriptions,
                        R.array.Audio598374_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = loadShuffleMode();
                trackBuilder.repeatMode = loadRepeatMode();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                setupRecycler();
            }
        } else {
            // The manager is busy and its broadcast will deliver the playlist; without a bundle
            // the expandable flags are computed here, and an expand in progress shows the refresh
            // animation.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio598374_track_types,
                        R.array.Audio598374_track_files);
            }

            if (Audio598374_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control music while this activity runs
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Places the banner in the content ad container.
        LinearLayout innerAdLayout = (LinearLayout)findViewById(
                R.id.contentAdLayout);
        AdManager.showBanner(this, innerAdLayout);

        // Keeps the display rotation seen at creation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects colours derived from the toolbar theme.
        applyThemeColors(-1);
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even when the view is missing, because the Stopped and
        // NOW_PLAYING_TEXT_CHANGED handlers compare against it and it is saved across recreation.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    //
    // Music Player
    //

    @Override
    public void onClick(View view)
    {
        // Play replaces the service's playlist with ours and starts it at our current index, or 0
        // without a playlist, through startService so playback outlives the binding. With the
        // service unbound, play, pause and stop do nothing.
        if (view == null) {
            return;
        }
        final int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                int trackIndex = playlist != null
                        ? playlist.getCurrentIndex()
                        : 0;

                playIntent.putExtra("zenvilio.tini.extra.TRACK_INDEX", trackIndex);

                playIntent.putExtra("zenvilio.tini.extra.PLAYER_TYPE", 0);

                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent playIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(playIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent playIntent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(playIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves the track; otherwise only the local
            // current index moves and the list is redrawn.
            if (isPlayingCurrentPlaylist()) {
                Intent playIntent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(playIntent);
            } else {
                // The service is not playing this playlist, so move in the list only
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent playIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(playIntent);
            } else {
                // The service is not playing this playlist, so move in the list only
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Simple enable/disable toggle
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a confirmation toast.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
            } else {
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }
        } else if (id == R.id.indicator_repeat) {
            // Three step toggle
            String message;
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            switch (repeatMode) {
                case OFF:
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;
                case ONE_TRACK:
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;
                case ALL_TRACKS:
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;
                default:
                    return;
            }
        }
    }

    @Override // Handles clicks on the playlist
    public final void onItemClick(int position)
    {
        // Negative positions are ignored; any other row starts playing.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /** Invoked when the user presses and holds on an item */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        // The group id of each entry names the action and the item id carries the row position,
        // which onContextItemSelected decodes. Group 6 is track info, 1 ringtone, shown only on
        // phones, 2 notification sound, 3 alarm, 4 share. Invalid positions get no menu entries.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);

                    contextMenu.add(6, position, Menu.NONE,
                            R.string.audio_context_menu_track_info);

                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled && hasTelephony()) {
                    contextMenu.add(1, position, Menu.NONE,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    contextMenu.add(2, position, Menu.NONE,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    contextMenu.add(3, position, Menu.NONE,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    contextMenu.add(4, position, Menu.NONE,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio598374_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.matchesTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position from onCreateItemContextMenu; -1 and unknown groups go
        // to the superclass, and every handled group returns true even when it could not act.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int mainGroupId = item.getGroupId();
        switch (mainGroupId) {
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.trackType.isLiveStream();
                        // Remember so it can be used when the dialog is restored
                        pendingTrackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                return true;

            // If system settings cannot be written, that permission is asked for first;
            // onActivityResult then resumes with the storage check using the stored request.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {

                            // The share text is built from the chosen row, falling back to the app
                            // title when the formatted text comes out empty.
                            String listeningText = buildListeningText(selectedItem);
                            if (listeningText.length() == 0) {
                                String title = Labels.get(this, themeStyle);
                                listeningText = getString(R.string.listening_to, title);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 11: {
                // Download the track and play it when ready
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable()
                            && !selectedItem.trackType.isLiveStream()) {

                        // Distinct request codes from RequestCodes.next keep the two
                        // PendingIntents from matching earlier ones with equal intents.
                        int newRequestCode = RequestCodes.next();

                        Playlist currentPlaylist = playlist;
                        String trackTitle = selectedItem.title;
                        Intent playIntent = new Intent("zenvilio.tini.audio.action.PLAY",
                                null, this, AudioService.class);

                        playIntent.putExtra("zenvilio.tini.extra.TRACK_INDEX", position);
                        playIntent.putExtra("zenvilio.tini.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("zenvilio.tini.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("zenvilio.tini.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio598374_PlaylistManager.getKeyPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("zenvilio.tini.extra.TITLE", trackTitle);
                        }

                        // Lets the service reload the playlist if the app was shut down
                        Intent loadIntent = Audio598374_PlaylistManager.createLoadIntent(
                                this, "Audio598374_playlist.json");
                        playIntent.putExtra("zenvilio.tini.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        PendingIntent playPendingIntent =
                                PendingIntent.getService(this, newRequestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true,
                                        playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "zenvilio.tini.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("zenvilio.tini.extra.FROM_URI",
                                        selectedItem.uri);
                                downloadIntent.putExtra("zenvilio.tini.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("zenvilio.tini.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when getService returned null for the play intent.
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }
            case 12: {
                // Download the track
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable()
                            && !selectedItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(selectedItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent(
                                "zenvilio.tini.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("zenvilio.tini.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("zenvilio.tini.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                return true;
            }
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the service plays this playlist and the row is its
                // current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                    Intent playIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(playIntent);
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                    Intent playIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(playIntent);
                    return true;
                }
                return true;
            case 18:
                // Reset the track position
                if (audioService != null && playlist != null) {
                    boolean isSet = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getTrackKey(position), 0);
                        }
                        isSet = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getTrackKey(position), 0);
                        isSet = true;
                    }
                    if (isSet) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case 19: {
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent(
                                "zenvilio.tini.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("zenvilio.tini.extra.FROM_URI", selectedItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        // Dialog 2 is the track info dialog, whose inflated view is kept in trackInfoView for
        // onPrepareDialog; closing it in either way clears showingTrackInfo. Dialog 3 is an
        // indeterminate progress dialog whose cancel aborts the running fetch.
        switch (dialogId) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {

                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null) {

                            // Abort the download
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;

                            // Removing the dialog makes the next showDialog(3) build a fresh one.
                            removeDialog(3);
                        }
                    }
                });
                return pd;
            }
        default:
            return super.onCreateDialog(dialogId);
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Tries the banner again after a delayed ad load.
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // A running fetch is cancelled so its callback does not post to a destroyed activity;
        // unbinding already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    //
    // OPTIONS MENU
    //

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled decides whether the superclass sees the item; shuffle entries leave it false
        // after changing the mode.
        boolean handled = false;

        switch (item.getItemId()) {
            // This entry always shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, //
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Save the list's scroll position and current track
                savePlaybackState();

                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); // no Toast when menu used
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null); // no Toast when menu used
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); // no Toast when menu used
                    handled = true;
                }
                break;
            case R.id.share: {
                String listeningText = "";

                // The service's now-playing text wins unless it is empty or the no-track string,
                // with a stream's uri appended; without a track in the service the playlist's
                // current item is used, and the app title is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String trackLabel = audioService.getNowPlayingText();
                    if (trackLabel != null && trackLabel.length() > 0
                            && !trackLabel.equals(getString(R.string.no_track)))
                    {
                        listeningText = getString(R.string.listening_to, trackLabel);
                    }
                    // Add the address of streams
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRadioStream()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }

                if (listeningText.length() == 0) {
                    // No track info, just include the app title in the sharing info
                    String title = Labels.get(this, themeStyle);
                    listeningText = getString(R.string.listening_to, title);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null); // no Toast when menu used
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null); // no Toast when menu used
                break;
            case R.id.stop:
                // Stop the current track
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(playIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item)  ?
                true : false;
    }

    //
    // Shared code that propagates state between the activity, the list adapter, and the service
    //

    private void setShuffleMode(Playlist.ShuffleMode shuffleSetting,
                                String confirmationMessage)
    {
        // Sets the mode on our playlist and reshuffles it for SHUFFLE. The service's playlist,
        // possibly the same object, is reshuffled only when its order differs from ours, so a
        // shared instance is not shuffled twice; with no local playlist it always is. The mode is
        // then stored under PLAYLIST_MODE.
        if (playlist != null) {
            playlist.shuffleMode = shuffleSetting;

            // If shuffle is set, reroll the order
            if (shuffleSetting == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist aPlaylist;
        if (audioService != null) {
            aPlaylist = audioService.getPlaylist();
        } else {
            aPlaylist = null;
        }
        if (aPlaylist != null) {

            aPlaylist.shuffleMode = shuffleSetting;

            if (shuffleSetting == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !aPlaylist.hasSameOrder(playlist) : true)) {
                aPlaylist.shuffle();
            }
        }

        // Update the UI
        updateShuffleIndicator(shuffleSetting);

        // Saved state is used to initialize the next playlist
        SharedPreferences sharedPref = getPrefs();
        if (sharedPref != null) {
            SharedPreferences.Editor settings = sharedPref.edit();
            if (settings != null) {
                settings.putString("PLAYLIST_MODE", shuffleSetting.name());
                // commit writes synchronously, so loadShuffleMode sees the new value at once.
                settings.commit();
            }
        }

        if (confirmationMessage != null && confirmationMessage.length() > 0) {
            showToast(confirmationMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatSetting,
                              String confirmationMessage)
    {
        // The service, local playlist, icon and preference REPEAT_MODE are all updated, so the
        // next playlist built or loaded starts with this mode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatSetting);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatSetting;
        }

        // Update the UI
        updateRepeatIndicator(repeatSetting);

        // Saved state is used to initialize the next playlist
        SharedPreferences sharedPref = getPrefs();
        if (sharedPref != null) {
            SharedPreferences.Editor settings = sharedPref.edit();
            if (settings != null) {
                settings.putString("REPEAT_MODE", repeatSetting.name());
                settings.commit();
            }
        }

        if (confirmationMessage != null && confirmationMessage.length() > 0) {
            showToast(confirmationMessage);
        }
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        // Reads REPEAT_MODE, defaulting to OFF; valueOf throws if the stored name is not a
        // RepeatMode. The playlist and service fallbacks apply only when no preferences object is
        // returned.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatName =
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode =
                    Playlist.RepeatMode.valueOf(repeatName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        // Same pattern for PLAYLIST_MODE, defaulting to SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleName =
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode =
                    Playlist.ShuffleMode.valueOf(shuffleName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the list scroll position, the playing state and the current track.
     */
    private void savePlaybackState()
    {
        // Uses the activity's own preferences, separate from getPrefs. The first fully visible row
        // is stored as listIndex, with -1, an empty or partly shown list, stored as 0;
        // setupRecycler scrolls back to it.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {

                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void playTrack(int position)
    {
        // The local index moves even when the service is unbound. The service is told to play only
        // if the adapter has an item at that position and the service is bound; an unbound call
        // first has to wait for onServiceConnected.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null
                && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setPlayWhenReady(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, //
                    audioService.getClass());

            playIntent.putExtra("zenvilio.tini.extra.TRACK_INDEX", position);

            // startService keeps the service running past unbinding; if no binding exists yet, the
            // same play intent is bound, and the UI is refreshed later by onServiceConnected.
            startService(playIntent);

            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private static String getAnalyticsEventName()
    {
        // Lower-casing Audio gives audio, so the result is audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    private void showToast(String message)
    {
        // Null or empty messages are dropped. One Toast is reused, so a new message replaces the
        // one on screen instead of queuing behind it.
        if (message == null || message.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause shows only when playing and the service plays this playlist; otherwise play shows.
        boolean playingThisTrack = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView == null) {
            return;
        }

        int mode;
        // OFF uses the plain repeat icon tinted inactive; ONE_TRACK uses the repeat-one icon and
        // ALL_TRACKS the plain one, both tinted active.
        switch (repeatMode) {
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                mode = inactiveColor;
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                mode = activeColor;
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                mode = activeColor;
                break;
            default:
                repeatView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatView.setColorFilter(mode, PorterDuff.Mode.SRC_IN);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleView == null) {
            return;
        }

        int mode;
        // SEQUENTIAL sets the icon tinted inactive; SHUFFLE keeps the current icon tinted active.
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                mode = inactiveColor;
                break;
            case SHUFFLE:
                mode = activeColor;
                break;
            default:
                shuffleView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleView.setColorFilter(mode, PorterDuff.Mode.SRC_IN);
    }

    private void updateModeIndicators()
    {
        // Both icons follow the stored preferences, not the playlist.
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    private void expandPlaylist()
    {
        // The manager's current playlist is seeded with one built without the resource arrays but
        // carrying path, modes and class name. The EXPAND intent then names the resource arrays
        // and asks for a save afterwards; the answer returns as PLAYLIST_EXPANDED or ERROR.
        Intent expandIntent = new Intent("zenvilio.tini.Audio598374.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio598374_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio598374/playlist_1038558_798737_598374";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();
        Audio598374_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("zenvilio.tini.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio598374_track_files);
        expandIntent.putExtra("zenvilio.tini.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio598374_track_titles);
        expandIntent.putExtra("zenvilio.tini.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio598374_track_descriptions);
        expandIntent.putExtra("zenvilio.tini.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio598374_track_types);

        expandIntent.putExtra("zenvilio.tini.PlaylistManager.extra.FILENAME",
                "Audio598374_playlist.json");
        expandIntent.putExtra("zenvilio.tini.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    private void setupRecycler()
    {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, then reused with the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                        this, this, playlist,
                        R.layout.audio_list_row_audio598374));
        } else {
            AudioListAdapter recyclerAdapter = (AudioListAdapter)recyclerView.getAdapter();
            if (recyclerAdapter != null) {
                recyclerAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // Returns to the row saved by savePlaybackState, or row 0.
            int listPosition = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }

        // Start any auto-play that was waiting for the playlist
        if (playlist != null && audioService != null) {
            // Auto-play waits until both the playlist and the service exist. A requested track
            // plays only when the service is stopped, or paused on another playlist, so an active
            // session here is not cut off; the request is consumed either way.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a track index or pending flag there is nothing to start.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // Shared file holding the shuffle and repeat modes.
        return getSharedPreferences("zenvilio.tini.AudioActivity", Context.MODE_PRIVATE);
    }

    private void applyThemeColors(int themeColor)
    {
        // -1 takes the text colour of the toolbar theme as the active colour; if that theme
        // attribute resolves to 0, the previous active colour stays. The inactive colour is a
        // dimmed form of the active one when the theme is present.
        if (themeColor == -1) {
            int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
            }
        } else {
            this.activeColor = themeColor;
        }

        this.inactiveColor = this.activeColor;
        int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            this.inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, themeAttr),
                    this.activeColor);
        }

        // Transport controls, title and times use the active colour; shuffle and repeat start
        // inactive until updateModeIndicators tints them.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    private boolean canWriteSettings()
    {
        // From API level 23 writing system settings needs the user's grant; earlier versions need
        // none.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettingsPermission(int intentType, int trackIndex)
    {
        // Remember to change the settings on return
        permissionRequestCode = intentType;
        permissionTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The settings screen is opened for this app's package, with 50 as the request
                    // code onActivityResult checks.
                    intent.setData(Uri.parse("package:zenvilio.tini"));
                    startActivityForResult(intent, 50);
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };

        showConfirmDialog(message, okListener, cancelListener);
    }

    // Loads the given playlist into the service, keeping the service's current track
    private void attachPlaylistToService(Playlist newPlaylist)
    {
        // The service's playlist is replaced only when the new one is the same playlist or the
        // service has none; a different playlist stays playing. If the service's index is -1 or no
        // longer points at its current item, that item is looked up in the new playlist by item
        // and then by uri. The player state is copied before the hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Transfer over the index
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem()))
                    {
                        // Look for the service's active track in the new playlist
                        AudioItem activeTrack = audioService.getCurrentItem();
                        if (activeTrack != null) {
                            index = newPlaylist.indexOf(activeTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(activeTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE gives false.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons call okListener, which tells them apart by the which argument; back or
        // outside touch calls cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void startBlinking()
    {
        // BlinkTimer runs the blink runnable until stopBlinking.
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    private void stopBlinking()
    {
        // Blinking stops only once currentTimeView has been found; the time is then left visible.
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // False while the service is unbound or no local playlist exists.
        return audioService != null && //
                (playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private String getSoundTypeName(int soundType)
    {
        int resId;
        // Only the three RingtoneManager types used by this class are named; any other type
        // throws.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    private void startSetRingtone(int albumIndex, int ringtoneType)
    {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and telephony for ringtones. Each failure shows a toast and stops. Otherwise
        // SetRingtoneService gets the item, the playlist folder and the sound type.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {

            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem selectedItem = null;
            if (playlist.isValidIndex(albumIndex)) {
                selectedItem = playlist.getItem(albumIndex);
            }
            if (selectedItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }

            boolean isLiveStream = selectedItem.trackType.isLiveStream();
            if (isLiveStream) {
                String message = getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(ringtoneType));
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            }

            // A ringtone cannot be set on devices without telephony
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }

            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

            setRingtoneIntent.putExtra(
                    "zenvilio.tini.SetRingtoneService.AUDIO_ITEM", selectedItem);

            setRingtoneIntent.putExtra("zenvilio.tini.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);

            setRingtoneIntent.putExtra(
                    "zenvilio.tini.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

            startService(setRingtoneIntent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // Request codes 1, 2 and 3 match the intent types from checkStoragePermission; a grant
        // sets the sound for the stored track, a denial does nothing, and the pending state is
        // cleared in every case.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    private void startRefreshAnimation()
    {
        boolean pending;
        // Expands the refresh item's action view when the menu exists; otherwise progressPending
        // lets onCreateOptionsMenu start it.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Start it once the menu item exists
            pending = true;
        }
        progressPending = pending;
    }

    private void resetSeekBar()
    {
        // The seek bar is looked up again if onStop dropped it.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopRefreshAnimation()
    {
        // Also clears progressPending so a later menu creation does not restart it.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on every call because onStop drops it. Without the service or
        // with another playlist playing, the controls are reset and disabled, the title shows
        // no-track and the list is redrawn.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);
        // With a track, the bar's maximum is the duration, and the title is replaced only when the
        // view was not yet found or shows no-track, keeping error messages. -1 for position or
        // duration shows 0:00, and polling starts when playing.
        if (audioService.hasTrack()) {

            seekBar.setMax(audioService.getDuration());

            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                String timeString = TimeFormat.format(currentPosition);
                setCurrentTimeText(timeString);
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            if (duration != -1) {
                String timeString = TimeFormat.format(duration);
                setTotalTimeText(timeString);
            } else {
                setTotalTimeText("0:00");
            }

            boolean isPlaying = audioService.isPlaying();
            if (isPlaying) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        // The listener is replaced on each call; only user drags seek, and only when the service
        // plays this playlist.
        seekBar.setOnSeekBarChangeListener( //
                new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser)
                    {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                // Always update the text views
                                String timeString = TimeFormat.format(progress);
                                setCurrentTimeText(timeString);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
    }

    private void setCurrentTimeText(String timeString)
    {
        // Found lazily; onStop does not reset it.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    //
    // Activity lifecycle
    //

    @Override // Activity
    protected void onStart()
    {
        super.onStart();

        // Refreshes the player type, binds the services, registers receivers and refreshes the UI
        // on every start. BIND_AUTO_CREATE creates a service that is not running yet.
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound with its START action unless a bind is done or in flight.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent musicIntent = new Intent("zenvilio.tini.audio.action.START", null, this,
                    AudioService.class);
            musicIntent.putExtra("zenvilio.tini.extra.PLAYER_TYPE", 0);
            bindService(musicIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent("zenvilio.tini.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receivers for intents from the services
        if (audioServiceReceiver == null) {
            // All five playback broadcasts reach one receiver, which drops them unless the service
            // plays this playlist.
            IntentFilter filter = new IntentFilter("zenvilio.tini.broadcast.STATE_CHANGED");
            filter.addAction("zenvilio.tini.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("zenvilio.tini.broadcast.POSITION_CHANGED");
            filter.addAction("zenvilio.tini.broadcast.TRACK_CHANGED");
            filter.addAction("zenvilio.tini.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("zenvilio.tini.SetRingtoneService.RINGTONE_SET");
            filter.addAction("zenvilio.tini.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Covers every action the playlist receiver handles, including the saved broadcast it
        // ignores.
        if (playlistReceiver == null) {

            IntentFilter filter = new IntentFilter(
                    "zenvilio.tini.Audio598374.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("zenvilio.tini.Audio598374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("zenvilio.tini.Audio598374.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("zenvilio.tini.Audio598374.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("zenvilio.tini.Audio598374.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override // Activity
    protected void onStop()
    {
        // An expandable playlist is saved unless the manager is saving or expanding. The sync is
        // cancelled, services unbound, receivers removed and view references dropped; onStart
        // restores all of this.
        super.onStop();

        if (playlistExpandable && !Audio598374_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service and remove receivers
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    private void savePlaylist()
    {
        // The manager saves its current playlist, so that is set to ours before the SAVE intent;
        // the PLAYLIST_SAVED answer needs no action here.
        Intent saveIntent = new Intent("zenvilio.tini.Audio598374.PlaylistManager.action.SAVE",
                null, this, Audio598374_PlaylistManager.class);

        saveIntent.putExtra("zenvilio.tini.PlaylistManager.extra.FILENAME",
                "Audio598374_playlist.json");

        Audio598374_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    @Override // Activity
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override // Activity
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override // Activity
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Keys here must match the reads in onCreate. The scroll position is recorded only while
        // dialog 2 shows and its scroll view exists; otherwise onCreate reads 0.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Also save the current status text
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override // Activity
    protected void onPause()
    {
        super.onPause();

        // Each pause stores the list position and current track, so setupRecycler can scroll back
        // later.
        savePlaybackState();

        configChanging = false;
    }

    @Override // Activity
    protected void onRestart()
    {
        super.onRestart();

        // Refresh the list now that it is visible again
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus playlistStatus = Audio598374_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress; onPause sets it back to false.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView()
    {
        // Supplies the main layout when the base class asks for content.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case 2: {
                // Each section, artist, album, year, status block and description, shows its
                // heading, divider and text only when its string is non-empty, and is gone
                // otherwise. A missing title shows the no-title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View view;

                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(title);
                    }

                    //
                    // Artist
                    //
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View dividerView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) { view.setVisibility(View.VISIBLE); }
                        if (dividerView != null) { dividerView.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) { view.setVisibility(View.GONE); }
                        if (dividerView != null) { dividerView.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }

                    //
                    // Album
                    //
                    view = trackInfoView.findViewById(R.id.album_heading);
                    dividerView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) { view.setVisibility(View.VISIBLE); }
                        if (dividerView != null) { dividerView.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) { view.setVisibility(View.GONE); }
                        if (dividerView != null) { dividerView.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }

                    //
                    // Year
                    //
                    view = trackInfoView.findViewById(R.id.year_heading);
                    dividerView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) { view.setVisibility(View.VISIBLE); }
                        if (dividerView != null) { dividerView.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) { view.setVisibility(View.GONE); }
                        if (dividerView != null) { dividerView.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }

                    //
                    // Shoutcast
                    //
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) { view.setVisibility(View.VISIBLE); }
                        if (dividerView != null) { dividerView.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) { view.setVisibility(View.GONE); }
                        if (dividerView != null) { dividerView.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }

                    //
                    // Description
                    //
                    view = trackInfoView.findViewById(R.id.description_heading);
                    dividerView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) { view.setVisibility(View.VISIBLE); }
                        if (dividerView != null) { dividerView.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the scroll position
                            final ScrollView scroller =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                // The scroll is posted so it runs after layout, when the scroll
                                // view knows its content height.
                                scroller.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) { view.setVisibility(View.GONE); }
                        if (dividerView != null) { dividerView.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }
                }
            }
            break;
            case 3: {
                // Starts the fetch for the pending item. A live stream whose status page is not
                // known to be bad is downloaded; a known bad page shows base info at once. Asset
                // files are read through a file descriptor, and other files through
                // StreamInfoTask. Each task is stored so cancelling the dialog can stop it.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {

                    if (item.trackType.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            // Read the stream's status page for shoutcast info
                            pendingTrackInfoItem = item;

                            // The listener gets the activity and item so its result reaches
                            // showTrackInfo.
                            Audio598374_TrackLoadListener callback = new Audio598374_TrackLoadListener(this, item);

                            Downloader task = new Downloader(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        // This page gave no info before, so just show the base info
                        showTrackInfo(item, TrackResult.empty());
                        return;
                    }

                    // File track: read the tags
                    pendingTrackInfoItem = item;

                    Audio598374_TrackInfoHandler callback = new Audio598374_TrackInfoHandler(this, item);

                    if (item.isAsset()) {
                        AssetInfoLoader task = new AssetInfoLoader(callback);
                        trackInfoTask = task;
                        try {
                            String pathname = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // Construct the asset path
                            String assetPath = folder != null && !"".equals(folder)
                                    ? folder + "/" + pathname : pathname;

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // base info is shown through a posted applier.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            // Just show the base info
                            if (mainHandler != null) {
                                mainHandler.post(new Audio598374_TrackInfoApplier(this, item));
                            }
                            return;
                        }
                    }

                    StreamInfoTask task = new StreamInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }

                // No item to show
                if (mainHandler != null) {
                    // With no pending item, an error notifier is posted in place of info.
                    mainHandler.post(new Audio598374_TrackInfoErrorNotifier(this));
                }
            }
                break;
            default:
            break;
        }

    }

}
