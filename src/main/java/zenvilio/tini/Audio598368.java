/*
 * Runs a screen that lists audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, and a per-track context menu for track info, sharing, caching and setting a track as a
 * ringtone, notification or alarm sound. onCreate builds the playlist from resource arrays, or
 * asks Audio598368_PlaylistManager to load or expand a JSON file; the result comes back as a local
 * broadcast and is taken from the manager's static current-playlist slot. onStart binds
 * AudioService and AudioCacheService and registers three broadcast receivers, and onStop undoes
 * all of that. Shuffle and repeat modes are stored in shared preferences and read back whenever
 * menus or indicator icons are drawn. The set-as flow runs through a write-settings check, a
 * storage-permission check and then SetRingtoneService, with two pending fields carrying the
 * choice across system callbacks.
 */
package zenvilio.tini;

import android.Manifest;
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
import android.media.AudioManager;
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
 * Acts as the click listener for the transport buttons and as both the item-click and context-menu
 * listener for AudioListAdapter; refreshPlaylistView passes this activity to the adapter in all
 * three roles.
 */
public class Audio598368 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;

    // static objects
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

    // colors
    private int toolbarColor;
    /**
     * -1 means no accent has been picked yet; onCreate replaces it with Labels.pickIndex, and both
     * share paths pass it to Labels.get to build fallback text when no track text is available.
     */
    int accentColor = -1;

    // status text
    private String statusText;

    // services
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart creates and registers it only when null, and
     * onStop unregisters it and sets it back to null, so repeated start and stop cycles never
     * register it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True once cacheConnection has delivered the service; onStart binds only while this is false,
     * and onStop unbinds only while it is true.
     */
    private boolean cacheServiceBound;
    /**
     * Null until the cache connection arrives and again after onStop; the context-menu download,
     * enqueue and delete actions fall back to sending intents to AudioCacheService when it is
     * null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Same lifecycle as audioServiceReceiver: created and registered in onStart, unregistered and
     * cleared in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Listens for the playlist manager's loaded, not-loaded, saved, expanded and error broadcasts;
     * same register and unregister rule as the other two receivers.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained once in onCreate; every receiver in this class is registered with it, so only
     * broadcasts sent through the local manager reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time: a new cache connection cancels the previous task before
     * starting another, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
 
    // pending setas info
    private AudioCacheControl pendingCacheItem;
    /**
     * -1 means no set-as request is waiting. While one is waiting this holds the context-menu
     * group (1 ringtone, 2 notification sound, 3 alarm sound), which also serves as the permission
     * request code.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position of the track chosen for set-as, despite the field name; -1 when
     * nothing is waiting. Cleared together with pendingRequestCode on every deny, cancel or
     * completion path.
     */
    private int pendingRingtoneType = -1;

    // pending track info
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. onSaveInstanceState captures it only while the dialog is
     * showing, onPrepareDialog reapplies it through a posted scrollTo, and each new info result
     * resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings feed the five sections of the info dialog; each empty or null value
     * hides its heading, divider line and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is parcelled in onSaveInstanceState so onCreate can
     * tell that a fetch was under way and skip the cached playlist.
     */
    AudioItem trackInfoPendingItem;
    /**
     * The running info loader (download, asset or stream task); cancelled in onDestroy and when
     * the progress dialog is cancelled.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared with a stream URL in hasNewHtml; when they are equal, onPrepareDialog skips the
     * download and shows an empty result. The volatile modifier makes writes visible to other
     * threads at once.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment an info result is shown until the info dialog is dismissed by OK or
     * cancel; it is saved and restored so the dialog content can be rebuilt.
     */
    boolean showingTrackInfo;

    // toast
    private Toast toast = null;

    // playlist
    private Playlist playlist;
    /**
     * Must exist in the layout under R.id.recycler: onCreate dereferences it without a check, and
     * several handlers call getAdapter on it directly.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Decides whether onStop saves the playlist file and whether onRestart reloads or re-expands
     * it; saved and restored with the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the service are available; consumed
     * by onServiceConnected or refreshPlaylistView.
     */
    private boolean autoPlayPending;

    // expanding/refreshing
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh was started before the refresh menu item existed; onCreateOptionsMenu
     * then starts the spinner, and it is saved under "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh item stays in the options menu; set when the playlist can be expanded.
     */
    private boolean needRefreshAction;

    // ui elements
    private SeekBar seekBar;
    /**
     * The view fields are looked up lazily by their setters; onStop clears trackTitleView and
     * seekBar so they are fetched again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both colors are placeholders until applyColors replaces them from the toolbar theme or the
     * toolbar swatch; normalColor tints the main controls, and activeColor is the dimmed tint for
     * the shuffle and repeat indicators in their off state.
     */
    private int normalColor = 0xdfffffff;
    private int activeColor = 0xdfffffff;

    // service connections
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind a second time and onStop still unbinds a binding that has not connected yet.
     */
    private boolean serviceBindRequested = false;
    
    // playback
    private PlayerType playerType = PlayerType.STREAM;
    
    // features
    private boolean ringtoneMenuEnabled = true;
    /**
     * These feature flags are all true here; each one both adds its context-menu entry and guards
     * the matching handler in onContextItemSelected.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    // blinks current time when paused
    private boolean blinkVisible = false;
    /**
     * Toggles the current-time label once per tick: visibility is set from blinkVisible and the
     * flag then flips, so the label alternates between shown and hidden. It is started when
     * playback pauses, and stopBlinking stops it and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view may not have been looked up yet, in which case the tick does nothing and
            // the flag does not flip.
            if (currentTimeView != null) {
                int visibility = (blinkVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // updates progress bar when playing
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and elapsed time, then reposts itself after 1000 ms only while the
     * service reports playing, so the loop ends by itself on pause or stop; refreshPlayerUi starts
     * it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Both can be null between onStop and the next service connection.
            if (audioService == null || seekBar == null) return;
            int position = audioService.getCurrentPosition();
            // -1 from the service means no position is known; the label then shows 0:00 instead of
            // a formatted time.
            if (position != -1) {
                seekBar.setProgress(position);
                String currentTime = TimeFormat.format(position);
                setCurrentTimeText(currentTime);
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    // screen rotation at creation
    private int lastRotation = -1;

    // track to play once the service is bound
    private int autoPlayTrack = -1;

    @Override
    protected void setContentView() {
        // Binds the screen to the audio_main layout, which must contain the music-controls stub
        // and the recycler view that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio598368_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns "audio_event", since the lower-cased type name gets the suffix appended.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Inflates the options menu and adjusts it to the current state: share is pinned to the action
     * bar or removed, and refresh is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept so setRefreshRunning and setRefreshStopped can expand or
        // collapse its action view later; a spin requested before the menu existed is applied
        // here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) setRefreshRunning();
        } else {
            // Clearing the reference makes setRefreshRunning record a pending spin instead of
            // touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu is shown, so the shuffle and repeat radio items follow the saved
     * preferences, including changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu modeSubMenu = modeItem.getSubMenu();
            if (modeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem itemToCheck = modeSubMenu.findItem(id);
                if (itemToCheck != null) itemToCheck.setChecked(true);
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu modeSubMenu = modeItem.getSubMenu();
            if (modeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // OFF is the default; the switch overrides it only for the single-track and
                // all-tracks modes.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem itemToCheck = modeSubMenu.findItem(id);
                if (itemToCheck != null) itemToCheck.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles stop, share, refresh, the shuffle and repeat radio items and the go-to-current item.
     * Items left with finished false are offered to the superclass, whose answer becomes the
     * return value; this includes both shuffle items and the repeat items when there is no
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean finished = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    // Stopping goes through an intent to the service rather than a direct call,
                    // using the action name the service itself supplies.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                finished = true;
                break;
            case R.id.share:
                String listeningTo = "";
                String trackTitle;
                // Prefers what the service is playing. Example: now-playing text "Song" on a
                // radio-stream item yields the listening_to text for "Song", a space, then the
                // stream URI.
                if (audioService != null && audioService.hasTrack()) {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRadioStream()) {
                        if (listeningTo.length() > 0) listeningTo += " ";
                        listeningTo += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    listeningTo = buildNowPlayingText(item2);
                }
                // When no source gave text, the share message is built from the accent label
                // instead.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            Labels.get(this, accentColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                finished = true;
                break;
            // Saves scroll position and player state before the playlist is rebuilt by expansion.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                finished = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    finished = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    finished = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    finished = true;
                }
                break;
            // Only shows a toast; no scrolling takes place.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                finished = true;
                break;
        }
        if (!finished) {
            if (super.onOptionsItemSelected(item)) return true;
            return false;
        }
        return true;
    }

    /**
     * Writes every field that onCreate restores; the key names must match onCreate exactly,
     * including "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only present while a fetch is running; its presence tells onCreate to request a fresh
        // playlist load with zero max age.
        if (trackInfoPendingItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoPendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is up, since trackInfoView may
        // belong to a dialog that is no longer shown.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change is under way; onPause clears it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // request code 50
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // 50 is the request code used when opening the system write-settings screen. If the
        // permission is now granted and a set-as is still waiting, the flow continues with the
        // stored pair; otherwise the pending pair is dropped.
        if (requestCode == 50) { // WRITE_SETTINGS result
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestStoragePermissionThenSetAs(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info loader so it does not deliver into a destroyed activity; the
        // service reference is dropped too.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoPendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    /**
     * Routes the transport buttons. Play, pause and stop go to the service as intents; previous
     * and next go to the service only when it holds this playlist, and otherwise move the local
     * cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist before the play intent, so the track index in
                // the extra refers to this list.
                audioService.setPlaylist(this.playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, 
                        this, audioService.getClass());
                // Without a playlist the index sent is 0.
                int position = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("zenvilio.tini.extra.TRACK_INDEX", position);
                intent.putExtra("zenvilio.tini.extra.PLAYER_TYPE", 0);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When another playlist is playing, previous only moves this list's cursor without
            // starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Flips between the two shuffle modes and shows the matching toast.
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, so three taps return to the
            // start.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }
    /**
     * Negative positions are ignored; any other position starts that track.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id carries the playlist position and its group id the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes. Invalid
     * positions produce an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled) {
            // The ringtone entry appears only on devices reporting telephony.
            if (hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the group id into an action and the item id into a playlist position. A case that
     * breaks out of the switch still returns true at the end, so the item counts as handled even
     * when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // Items without a position go straight to the superclass.
        if (position == -1) return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:  // ringtone (set as ...)
                if (ringtoneMenuEnabled) {
                    // On Android 6.0 and later setting a system sound needs write-settings access;
                    // without it the user is asked first and the request is parked in the pending
                    // fields.
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSetAs(1, position);
                    } else {
                        requestWriteSettingsThenSetAs(1, position);
                    }
                    return true;
                }
                break;
            case 2:  // notification sound (set as ...)
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSetAs(2, position);
                    } else {
                        requestWriteSettingsThenSetAs(2, position);
                    }
                    return true;
                }
                break;
            case 3:  // alarm sound (set as ...)
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSetAs(3, position);
                    } else {
                        requestWriteSettingsThenSetAs(3, position);
                    }
                    return true;
                }
                break;
            case 4:  // share
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String listeningTo = buildNowPlayingText(selectedItem);
                            // Falls back to the accent label text only when the built text is
                            // empty.
                            String accentLabel = (listeningTo.length() == 0
                                    ? getString(R.string.listening_to,
                                    Labels.get(this, accentColor)) : "");
                            if (accentLabel.length() > 0) listeningTo = accentLabel;
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                    listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 6:  // track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.trackType.isLiveStream();
                        trackInfoPendingItem = selectedItem;
                        // Showing the progress dialog is what starts the fetch: onPrepareDialog
                        // reads trackInfoPendingItem and launches the loader.
                        showDialog(TRACK_INFO_PROGRESS);
                    }
                }
                return true; // ignore super implementation
            // Download then play: a PendingIntent is built that starts AudioService with PLAY for
            // this position, carrying a second PendingIntent that reloads the playlist JSON, and
            // the cache service fires it after the download. Live streams and non-downloadable
            // items are skipped.
            case 11:  // download and play
                if (playlist == null) break;
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.trackType.isLiveStream()) break;
                // The two PendingIntents get separate request codes from RequestCodes.next, so the
                // system keeps them apart.
                int requestCode = RequestCodes.next();
                Playlist aPlaylist = playlist;
                String title = audioItem.title;
                Intent intent = new Intent("zenvilio.tini.audio.action.PLAY", null,
                        this, AudioService.class);
                intent.putExtra("zenvilio.tini.extra.TRACK_INDEX", position);
                intent.putExtra("zenvilio.tini.extra.PLAYER_TYPE", 0);
                if (aPlaylist != null) {
                    intent.putExtra("zenvilio.tini.extra.PLAYLIST_ID", aPlaylist.id);
                }
                intent.putExtra("zenvilio.tini.extra.PLAYLIST_MANAGER_PREFIX", Audio598368_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    intent.putExtra("zenvilio.tini.extra.TITLE", title);
                }
                Intent loadIntent = Audio598368_PlaylistManager.createLoadIntent(this,
                        "Audio598368_playlist.json");
                intent.putExtra("zenvilio.tini.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                        intent, PendingIntent.FLAG_IMMUTABLE);
                if (pendingIntent != null) {
                    // The bound service is called directly; otherwise a DOWNLOAD intent with
                    // AUTOPLAY set carries the same PendingIntent.
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                    } else {
                        intent = new Intent("zenvilio.tini.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("zenvilio.tini.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("zenvilio.tini.extra.AUTOPLAY", true);
                        intent.putExtra("zenvilio.tini.extra.AUTOPLAY_INTENT",
                                pendingIntent);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    return true;  // ignore super implementation;
                }
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Queues a download without playing it, with the same checks as download-and-play.
            case 12:  // enqueue download
                if (playlist == null) break;
                audioItem = playlist.getItem(position);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.trackType.isLiveStream()) break;
                if (audioCacheService != null) {
                    audioCacheService.enqueueDownload(audioItem.uri);
                } else {
                    intent = new Intent("zenvilio.tini.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("zenvilio.tini.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("zenvilio.tini.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13: // cancel download
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist == null || audioCacheService == null) break;
                audioItem = playlist.getItem(position);
                if (audioItem == null) break;
                audioCacheService.cancelDownload(audioItem.uri);
                return true;
            // Groups 14 and 15 both play the track at once.
            case 14: // play now
            case 15:
                playTrackAt(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16: // pause now
                if (audioService == null || playlist == null) break;
                // Acts only when the service holds this playlist and the position is its current
                // track; otherwise it falls through to the break.
                int currentIndex = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position) ? position : -1);
                if (currentIndex != -1) {
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17: // stop now
                if (audioService == null || playlist == null) break;
                currentIndex = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position) ? position : -1);
                if (currentIndex != -1) {
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // For the playing track, playback seeks to 0 and the saved progress is reset; for any
            // other track only the saved progress is reset, and only when the cache service is
            // bound. The list is redrawn whenever one of these happened.
            case 18: // restart
                if (audioService == null || playlist == null) break;
                currentIndex = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position) ? position : -1);
                if (currentIndex != -1) {
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getTrackKey(position), 0);
                    }
                    currentIndex = position;
                } else {
                    if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getTrackKey(position), 0);
                        currentIndex = position;
                    }
                }
                // currentIndex equals position exactly when one of the branches above did
                // something.
                if (currentIndex == position) {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                    return true;
                }
                break;
            // Deletes the cached file for the track, directly or through a DELETE intent to the
            // cache service.
            case 19:  // delete file
                if (playlist == null) break;
                audioItem = playlist.getItem(position);
                if (audioItem == null) break;
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(audioItem.uri);
                } else {
                    intent = new Intent("zenvilio.tini.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("zenvilio.tini.extra.FROM_URI", audioItem.uri);
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up views, restores saved state and starts the playlist. The music-controls stub is
     * inflated before the buttons are looked up, and views exist before saved status text is
     * written back through setTrackTitleText.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // prepare broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // set content
        setToolbarTitle(R.string.Audio598368_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated controls' own id, which applyColors and
            // onToolbarSwatchReady look up.
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) musicControlsStub.setVisibility(View.GONE);
        }
        // The null checks keep buttons already assigned; each found button sends its clicks to
        // onClick.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) imageButton.setOnClickListener(this);

        // set up recycler view
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the recycler skip re-measuring when only row contents change.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Picked only once per instance.
        if (accentColor == -1) {
            accentColor = Labels.pickIndex(this);
        }

        // restore instance state
        boolean restoredTrackInfo = false;
        // Mirrors onSaveInstanceState; restoredTrackInfo notes that a fetch was under way when the
        // state was saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoPendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoPendingItem != null) restoredTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last status line to the title view.
            if (statusText != null) setTrackTitleText(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // track to play once the service is bound
        Intent intent = getIntent();
        // Reads the auto-play request only on a fresh launch, so a recreated activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            // -1 means no track to auto-play, as after a restart. onServiceConnected or
            // refreshPlaylistView consumes it and resets it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack",-1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // load playlist if not expanding
        if (!Audio598368_PlaylistManager.isLoading(this)) {
            // When the manager is idle: an expandable playlist is loaded from its JSON file
            // asynchronously, while a plain one is built at once from the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio598368_track_types, R.array.Audio598368_track_files);

            if (playlistExpandable) {
                // make sure the refresh action is present
                needRefreshAction = true;

                // load playlist: 24-hour max age unless track info is showing or pending
                long maxAgeMillis = (showingTrackInfo || restoredTrackInfo ? 0L : 86400000L);
                // 86400000 ms is 24 × 60 × 60 × 1000, so a file up to one day old is accepted; 0
                // is passed while track info was showing or being fetched.
                loadPlaylistFile(maxAgeMillis);
            } else {
                // load resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same path string is used in expandPlaylist, so both builders describe the
                // same playlist.
                builder.path = "Audio598368/playlist_1038558_798737_598368";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio598368_track_files,
                        R.array.Audio598368_track_titles,
                        R.array.Audio598368_track_descriptions,
                        R.array.Audio598368_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // The saved shuffle and repeat modes are applied before build, so the new playlist
                // starts with the user's modes.
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                // Attaches the adapter and consumes any pending auto-play.
                refreshPlaylistView();
            }
        } else {
            // playlist is locked (loading or expanding)
            if (savedInstanceState == null) {
                // While the manager is busy, only a fresh start recomputes expandability; a
                // recreated activity keeps the restored values.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio598368_track_types, R.array.Audio598368_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running keeps the refresh spinner going.
            if (Audio598368_PlaylistManager.isExpanding(this)) {
                setRefreshRunning();
            }
        }

        // support volume change
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // try loading banner ad
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // remember rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Records the display rotation at creation time.
        if (display != null) lastRotation = display.getRotation();

        // other variables to initialize
        applyColors(-1);

    }

    /**
     * Managed dialog ids: SHOW_TRACK_INFO displays results and TRACK_INFO_PROGRESS shows while
     * they are fetched.
     */
    static final int SHOW_TRACK_INFO = 2;
    static final int TRACK_INFO_PROGRESS = 3;

    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll. Both OK and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case SHOW_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                 showingTrackInfo = false;
                            }
                        })
                        .create();
            case TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the loader and forgets the pending item;
                // removeDialog drops the managed instance, so the next show builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoPendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog call. For the info dialog it fills five sections, showing each
     * heading, line and text only when the value is non-empty; for the progress dialog it starts
     * the matching loader.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case SHOW_TRACK_INFO:
                // Nothing is filled unless a result is meant to be showing.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the description has been laid
                                // out; scrolling earlier would have no content to move through.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case TRACK_INFO_PROGRESS:
                final AudioItem currentItem = trackInfoPendingItem;
                // No pending item to fetch: an error notifier is posted instead of a loader.
                if (currentItem == null) {
                    if (handler != null) {
                        handler.post(new Audio598368_TrackInfoErrorNotifier(this));
                    }
                    break;
                }
                // Live streams are downloaded only when their URL differs from lastBadHtml;
                // otherwise the empty result is shown directly.
                if (currentItem.trackType.isLiveStream()) {
                    if (hasNewHtml(currentItem.uri)) {
                        trackInfoPendingItem = currentItem;
                        Audio598368_TrackLoadListener l = new Audio598368_TrackLoadListener(this, currentItem);
                        Downloader downloader = new Downloader(l);
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{currentItem.uri});
                    } else {
                        showTrackInfo(currentItem, TrackResult.empty());
                    }
                } else {
                    trackInfoPendingItem = currentItem;
                    Audio598368_TrackInfoHandler l = new Audio598368_TrackInfoHandler(this, currentItem);
                    // Asset tracks are opened from the app's assets, prefixed by the playlist
                    // folder when it is set. Example: folder "music" and uri "a.mp3" open
                    // "music/a.mp3".
                    if (currentItem.isAsset()) {
                        AssetInfoLoader assetLoader = new AssetInfoLoader(l);
                        trackInfoTask = assetLoader;
                        try {
                            String assetFile = currentItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetFile = assetFolder + "/" + assetFile;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(assetFile);
                            assetLoader.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoPendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio598368_TrackInfoApplier(this, currentItem));
                            }
                        }
                    } else {
                        // Any other track goes to StreamInfoTask with its URI.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(l);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{currentItem.uri});
                    }
                }
                break;
        }
    }

    /** Drops the finished fetch, as showTrackInfo does. */
    void clearTrackInfoTask() {
        trackInfoTask = null;
        trackInfoPendingItem = null;
    }

    /** The info dialog opens at its top, as showTrackInfo sets it. */
    void scrollTrackInfoToTop() {
        trackInfoScrollY = 0;
    }

    /**
     * Reads the analytics title.
     */
    void reportTrackInfoEvent() {
        getActivityTitleForAnalytics();
    }

    /**
     * Clears the fetch state at once, then does the dialog work on the handler's thread: removes
     * the progress dialog, builds the title and stream-status text, resets the other fields and
     * shows the info dialog.
     */
    void showTrackInfo(final AudioItem currentItem, final TrackResult result) {
        trackInfoTask = null;
        trackInfoPendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS);
                    // Compared by reference with TrackResult.empty(), the value onPrepareDialog
                    // passes when a stream URL matches lastBadHtml.
                    if (result == null || result == TrackResult.empty()) {
                        trackInfoTitle = currentItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // A non-empty result description is appended after a blank line. Example:
                        // title "Live" and description "Jazz" give "Live", two line separators,
                        // then "Jazz".
                        trackInfoTitle = result.getDescription().length() > 0 ? currentItem.title + newline + newline + result.getDescription()
                                : currentItem.title;
                        trackInfoShoutcast = "";
                        // Five lines follow: online when streamStatus is non-zero and offline when
                        // it is 0, then current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast += getString(
                                result.streamStatus != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + newline;
                        trackInfoShoutcast += getString(
                                R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                                result.peakListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                                result.maxListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate,
                                result.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = currentItem.description;
                    // Each new result opens the dialog at its top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO);
                    String streamUrl = currentItem.uri;
                    hasNewHtml(streamUrl);
                }
            });
        }
    }

    /**
     * Applies the mode to both the local and the service's playlist and persists it under
     * PLAYLIST_MODE. The service's list is reshuffled only when its order differs from the local
     * one, or when there is no local playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) this.playlist.shuffle();
        }
        Playlist audioPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ?
                    !audioPlaylist.hasSameOrder(playlist) : true)) audioPlaylist.shuffle();
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences store = getPreferencesStore();
        if (store != null) {
            SharedPreferences.Editor editor = store.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the preferences read right afterwards see the
                // new mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * SEQUENTIAL tints with the dimmed activeColor and SHUFFLE with normalColor; only the
     * non-shuffle branches reset the drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int alpha;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    alpha = activeColor;
                    break;
                case SHUFFLE:
                    alpha = normalColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    alpha = activeColor;
                    break;
            }
            shuffleIndicator.setColorFilter(alpha, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, refreshes the icon and persists it
     * under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences store = getPreferencesStore();
        if (store != null) {
            SharedPreferences.Editor editor = store.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Picks the repeat-one or plain repeat icon. OFF is tinted with the dimmed activeColor and the
     * two repeat modes with normalColor, which the final SRC_IN filter applies.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int alpha;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    alpha = activeColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    alpha = normalColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    alpha = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(alpha);
                    alpha = normalColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    alpha = activeColor;
                    break;
            }
            repeatIndicator.setColorFilter(alpha, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One listener handles both buttons; callers tell them apart by the button id they receive.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Takes the service from the binder, redraws the controls, blinks the time if this playlist is
     * paused, then reconciles playlists: an empty service adopts this one, and a matching one
     * replaces the local instance so both share the same cursor. A waiting auto-play runs last.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The reference may be empty; the checks below allow for a null service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playlist2 = audioService.getPlaylist();
                if (playlist2 == null || playlist2.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                } else if (playlist.isSamePlaylist(playlist2)) {
                    // Taking the service's instance keeps the list's current-track marker in step
                    // with what is actually playing.
                    playlist = playlist2;
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                    AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(playlist2);
                }
                // An explicit track wins over the generic auto-play request; either way the
                // request is cleared so it runs only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Points the cache at its shared data file, merges this screen's older file into it, then
     * starts a fresh CacheSyncTask to reconcile cache entries with the list and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio598368_cache.dat");
            // Reconciles the cache with the list and the player.
            if (cacheSyncTask != null) cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio598368.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingCacheItem = null;
        }
    };

    /**
     * Moves the local cursor, looks the item up through the adapter, and starts it through the
     * service; nothing plays when the adapter or the item is missing or the service is not
     * connected yet.
     */
    private void playTrackAt(int index) {
        Playlist aPlaylist = playlist;
        if (aPlaylist != null) aPlaylist.setCurrentIndex(index);
        AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setPlayWhenReady(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("zenvilio.tini.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes refreshPlayerUi rewrite the title from the service's
            // now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                // Binding with the play intent lets onServiceConnected finish the UI setup once
                // the connection arrives.
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. The bar is enabled only
     * while the service holds this playlist; otherwise everything resets to zero and no_track.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the view is not cached, no status is known,
                    // or the status is the placeholder, so an error message stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String elapsed;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        elapsed = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        elapsed = "0:00";
                    }
                    setCurrentTimeText(elapsed);
                    int duration = audioService.getDuration();
                    String total = (duration != -1 ? TimeFormat.format(duration) : "0:00");
                    setTotalTimeText(total);
                    // Starts the one-second progress loop only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // User drags always update the label but seek only when the service
                            // plays this playlist.
                            if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                            String elapsed = TimeFormat.format(progress);
                            setCurrentTimeText(elapsed);
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True only when the service is connected, a playlist exists, and the service's playlist is
     * the same one.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Only stops when the time view exists, and leaves the label visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pause shows only when playing and the service holds this playlist; otherwise the play button
     * shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the view up on first use; nothing happens if the layout lacks it.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * A delayed ad load retries the banner in the same container as onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the list scroll and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For expandable playlists, an expanded status triggers another expansion and a saved status
     * reloads the file with the one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Audio598368_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    /**
     * Stores the first fully visible row as listIndex, or 0 when none is fully visible, in this
     * activity's own preferences; refreshPlaylistView scrolls back to it. The player state name
     * and current track index are stored only when a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int lastPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastPosition == -1) lastPosition = 0;
            SharedPreferences store = getPreferences(MODE_PRIVATE);
            if (store != null) {
                SharedPreferences.Editor editor = store.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Binds the playback service with a START intent unless already bound or pending, binds the
     * cache service, and registers the three receivers. The final redraw shows the disabled state
     * until the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("zenvilio.tini.audio.action.START", null, this, AudioService.class);
            intent.putExtra("zenvilio.tini.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("zenvilio.tini.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("zenvilio.tini.SetRingtoneService.RINGTONE_SET");
            filter.addAction("zenvilio.tini.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("zenvilio.tini.Audio598368.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("zenvilio.tini.Audio598368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("zenvilio.tini.Audio598368.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("zenvilio.tini.Audio598368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("zenvilio.tini.Audio598368.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, stops the cache sync, unbinds
     * both services, unregisters all receivers and drops the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio598368_PlaylistManager.isSaving(this)) savePlaylistFile();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A binding that has not connected yet still has to be unbound.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner and clears refreshSpinning, so it is not restored after the
        // restart.
        setRefreshStopped();
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * -1 asks for the text color of the toolbar theme; any other value is used as is. activeColor
     * starts equal to normalColor and becomes a dimmed version when a toolbar theme resolves; the
     * main controls and labels get normalColor and the two indicators activeColor.
     */
    private void applyColors(int normalColor) {
        if (normalColor == -1) {
            int resource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resource != 0) {
                normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resource));
                this.normalColor = normalColor;
            }
        } else {
            this.normalColor = normalColor;
        }

        // initially we assume the same
        activeColor = this.normalColor;

        int resource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resource != 0) {
            activeColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, resource), this.normalColor);
        }

        // set UI colors

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.normalColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.normalColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.normalColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A bgColor of -1 leaves the controls' background untouched; the text color is applied in
     * either case.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int normalColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(normalColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only under the material theme, as checked by the shared helper.
        return helper.matchesTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Android versions before 6.0 have no runtime write-settings permission, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Parks the choice, explains the need, and on OK opens the system write-settings screen for
     * this package with request code 50, which onActivityResult handles. Any other button or a
     * cancel drops the pending pair.
     */
    private void requestWriteSettingsThenSetAs(final int vector, final int index) {
        pendingRequestCode = vector;
        pendingRingtoneType = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:zenvilio.tini"));
                                startActivityForResult(intent, 50); // WRITE_SETTINGS result
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Without storage permission, asks for it, with a rationale dialog first when the system
     * suggests one; the group number is the request code so onRequestPermissionsResult can map it
     * back. With permission, groups 1, 2 and 3 become sound types 1, 2 and 4 for setItemAs.
     */
    private void requestStoragePermissionThenSetAs(final int vector, final int index) {
        pendingRequestCode = vector;
        pendingRingtoneType = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio598368.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        vector);
            }
        } else {
            // we have permission
            switch (vector) {
                case 1:
                    setItemAs(index, 1);
                    break;
                case 2:
                    setItemAs(index, 2);
                    break;
                case 3:
                    setItemAs(index, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Maps the permission request code back to a sound type as above and continues only when the
     * first result was granted. The pending pair is cleared on every path, including codes passed
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Type 1 is the ringtone, 2 the notification sound and 4 the alarm sound; any other value
     * throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String type = "";
        switch (ringtoneType) {
            case 1:
                type = getString(R.string.ringtone);
                break;
            case 2:
                type = getString(R.string.notification_sound);
                break;
            case 4:
                type = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return type;
    }
    /**
     * Refuses with a toast when external storage is not mounted, the position has no item, the
     * item is a live stream, or a ringtone is asked for on a device without telephony; otherwise
     * the item, folder and type go to SetRingtoneService.
     */
    private void setItemAs(int index, int ringtoneType) {
        AudioItem item = null;
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            if (playlist.isValidIndex(index)) item = playlist.getItem(index);
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (item.trackType.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasTelephony()) {
                if (ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("zenvilio.tini.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("zenvilio.tini.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("zenvilio.tini.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Reuses one Toast, so a new message replaces the previous one instead of queueing behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Appends artist, album and year in parentheses, joined by commas, then the URI for radio
     * streams. Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)".
     * Without a title the URI alone is used, and a null item gives an empty title.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artistText = item.artist;
                String albumText = item.album;
                String year = item.year;
                boolean hasArtist = artistText != null && artistText.length() > 0;
                boolean hasAlbum = albumText != null && albumText.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artistText;
                        if (hasAlbum) {
                            title += ", " + albumText;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += albumText;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRadioStream()) {
                    String streamUrl = item.uri;
                    if (title.length() > 0) title += " ";
                    title += streamUrl;
                }
            } else {
                title = "";
                String streamUrl = item.uri;
                if (streamUrl != null && streamUrl.length() > 0) title = item.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }
    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Seeds the manager with a playlist built from the path and the saved modes, passes the four
     * resource array ids, asks for a save after expanding, and starts the spinner. The result
     * arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("zenvilio.tini.Audio598368.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio598368_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio598368/playlist_1038558_798737_598368";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.className = getClass().getName();
        Audio598368_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("zenvilio.tini.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio598368_track_files);
        intent.putExtra("zenvilio.tini.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio598368_track_titles);
        intent.putExtra("zenvilio.tini.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio598368_track_descriptions);
        intent.putExtra("zenvilio.tini.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio598368_track_types);
        intent.putExtra("zenvilio.tini.PlaylistManager.extra.FILENAME",
                "Audio598368_playlist.json");
        intent.putExtra("zenvilio.tini.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        setRefreshRunning();
    }

    /**
     * If the menu item does not exist yet, the spin is recorded in refreshSpinning and
     * onCreateOptionsMenu applies it later.
     */
    private void setRefreshRunning() {
        refreshSpinning = (refreshMenuItem == null);
        if (refreshMenuItem != null) MenuItemCompat.expandActionView(refreshMenuItem);
    }

    private void setRefreshStopped() {
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    /**
     * True for any non-null URL that differs from the one recorded in lastBadHtml.
     */
    private boolean hasNewHtml(String streamUrl) {
         return streamUrl != null && (!streamUrl.equals(lastBadHtml));
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent, which
     * carries only the file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("zenvilio.tini.Audio598368.PlaylistManager.action.SAVE", null,
                this, Audio598368_PlaylistManager.class);
        intent.putExtra("zenvilio.tini.PlaylistManager.extra.FILENAME",
                "Audio598368_playlist.json");
        Audio598368_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylistFile(long maxAgeMillis) {
        // ask service to load playlist
        Intent intent = new Intent("zenvilio.tini.Audio598368.PlaylistManager.action.LOAD", null,
                this, Audio598368_PlaylistManager.class);
        // The file name and age limit are the only inputs; the loaded playlist comes back through
        // the static slot after a PLAYLIST_LOADED broadcast.
        intent.putExtra("zenvilio.tini.PlaylistManager.extra.FILENAME",
                "Audio598368_playlist.json");
        intent.putExtra("zenvilio.tini.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and swaps the playlist afterwards, scrolls to the saved
     * row, and consumes any auto-play. The track plays only when the service is stopped, or paused
     * on another playlist; the request is cleared either way.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) return;
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio598368));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        SharedPreferences store = getPreferences(MODE_PRIVATE);
        if (store != null) {
            int index = store.getInt("listIndex",0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // hands the new playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's list differs from the local one but is the same playlist, the
        // service's current item is found in the new list, first by item and then by URI, and
        // becomes the new cursor; the player state is copied over. A different playlist returns
        // early and keeps the service's list.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.checkConsistency();
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) return;
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            // The URI fallback finds the track after reloading, when the item
                            // itself is not found.
                            if (currentIndex == -1) currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored; valueOf throws for an unrecognised stored
     * name. The playlist and service fallbacks are used only if no preferences store is returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences store = getPreferencesStore();
        if (store != null) {
            String defVal = Playlist.ShuffleMode.SEQUENTIAL.name();
            String val = store.getString("PLAYLIST_MODE", defVal);
            shuffleMode = Playlist.ShuffleMode.valueOf(val);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private SharedPreferences getPreferencesStore() {
        // Shared by all screens that use this name, so shuffle and repeat settings are common to
        // them.
        return getSharedPreferences("zenvilio.tini.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Same rules as getSavedShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences store = getPreferencesStore();
        if (store != null) {
            String defVal = Playlist.RepeatMode.OFF.name();
            String val = store.getString("REPEAT_MODE", defVal);
            repeatMode = Playlist.RepeatMode.valueOf(val);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies playlist manager results. Loaded and expanded playlists get the saved modes, are
     * synced to the service and shown; a loaded one is also saved back. Not-loaded starts an
     * expansion, and only an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean reassignPlaylist;
            if ("zenvilio.tini.Audio598368.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so the service's list is
                // compared with the list this screen showed before.
                reassignPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio598368_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    savePlaylistFile();
                    if (reassignPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            } else if ("zenvilio.tini.Audio598368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("zenvilio.tini.Audio598368.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                reassignPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist expandedPlaylist = Audio598368_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (reassignPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                setRefreshStopped();
            } else if ("zenvilio.tini.Audio598368.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("zenvilio.tini.Audio598368.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("zenvilio.tini.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status name is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;  // no special processing
                        case ERROR_EXPANDING:
                            setRefreshStopped();
                            break;
                        case ERROR_SAVING:
                            break; // no special processing
                    }
                }
            }
        }
    }

    /**
     * Both ringtone broadcasts are received but trigger no further action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("zenvilio.tini.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("zenvilio.tini.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with the player in the background. A
     * cached flag without a file, or with caching disabled, is cleared; DOWNLOADED entries gain
     * the flag or reset to NONE; queued entries are enqueued again when cache-ahead is on; stale
     * PLAYING or STREAMING entries become STOPPED; the current track is marked PLAYING, STREAMING
     * or PAUSED. The result reports whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>  {
        Audio598368 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheIsEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isCacheAheadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, rows are compared with an empty item, so
                    // no row counts as the current track.
                    AudioItem current = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    AudioItem item = AudioItem.empty();
                    String url = "";
                    int size = activity.playlist.size();
                    for (int index = 0; index < size; ++index) {
                        // Checked on every row, so a cancel takes effect within one iteration.
                        if (isCancelled()) break;
                        item = activity.playlist.getItem(index);
                        if (item == null) continue;
                        url = item.uri;
                        boolean isSameTrack = item.isSameTrack(current);
                        if (activity.audioCacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.cached) {
                                boolean isCached = cacheIsEnabled && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(url)).exists();
                                if (!isCached) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCached = cacheIsEnabled && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(url)).exists();
                                if (isCached) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState itemState = cacheItem.state;
                            if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if ((itemState == CacheItem.CacheState.PLAYING
                                    || itemState == CacheItem.CacheState.STREAMING)
                                    && !(isPlayingThisPlaylist && isSameTrack)) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        if (isPlayingThisPlaylist && isSameTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }

                } else {
                    // Without a connected player, only the file checks run; no playback states are
                    // changed.
                    AudioItem item = AudioItem.empty();
                    String url = "";
                    int size = activity.playlist.size();
                    for (int index = 0; index < size; ++index) {
                        if (isCancelled()) break;
                        item = activity.playlist.getItem(index);
                        if (item == null) continue;
                        url = item.uri;
                        if (activity.audioCacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.cached) {
                                boolean isCached = cacheIsEnabled && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(url)).exists();
                                if (!isCached) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    // An entry whose file still exists needs no change.
                                    continue;
                                }
                                changed = true;
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCached = cacheIsEnabled && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(url)).exists();
                                if (isCached) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }
        @Override
        protected void onCancelled() {
            // intentionally left blank
        }
        @Override
        protected void onPostExecute(Object result) {
            // Redraws the list only when the pass changed something and was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. State changes update
     * buttons, blinking, the seek bar and the title, then redraw the list; position changes move
     * the bar and label; text changes and errors update the status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String messageToShow;
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("zenvilio.tini.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateStr = intent.getStringExtra("zenvilio.tini.extra.STATE");
                intent.getIntExtra("zenvilio.tini.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or unknown.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateStr);
                switch (playbackState) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop, a real status line is blanked while the no_track placeholder
                        // stays.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("zenvilio.tini.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("zenvilio.tini.extra.SEEK_POSITION",0);
                    seekBar.setProgress(position);
                    String elapsed = TimeFormat.format(position);
                    setCurrentTimeText(elapsed);
                }
            } else if ("zenvilio.tini.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                messageToShow = intent.getStringExtra("zenvilio.tini.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder; real text is blanked when the service is
                // stopped and a real status is already shown.
                if (messageToShow == null || messageToShow.length() == 0) {
                    messageToShow = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    messageToShow = "";
                }
                setTrackTitleText(messageToShow);
            } else if ("zenvilio.tini.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("zenvilio.tini.broadcast.ERROR".equals(action)) {
                messageToShow = intent.getStringExtra("zenvilio.tini.extra.ERROR_MESSAGE");
                if (messageToShow != null) setTrackTitleText(messageToShow);
            }
        }
    }

    /**
     * The text is stored in statusText even when the view is missing, so it is saved and restored
     * with the instance state.
     */
    private void setTrackTitleText(String nowPlayingText) {
        statusText = nowPlayingText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(nowPlayingText);
        }
    }
}
