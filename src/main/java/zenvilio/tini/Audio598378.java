/*
 * Runs the audio playlist screen: it builds or loads a track list, shows it in a RecyclerView, and
 * drives an AudioService and an AudioCacheService that it binds in onStart and unbinds in onStop.
 * Player events come back through local broadcasts registered in onStart; they update the
 * play/pause buttons, seek bar, time labels and title, while progressUpdater polls the position
 * once a second during playback. Lists that can expand are loaded, expanded and saved through
 * Audio598378_PlaylistManager, whose broadcast results replace the playlist field and are merged
 * into the service. Context-menu entries set ringtones once the write-settings and storage
 * permissions are granted, share text, fetch track info into dialogs and control downloads.
 * Shuffle and repeat modes are kept in shared preferences, so a new list or a restart picks up the
 * user's last choice.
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
import android.graphics.PorterDuff;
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
 * The screen is its own click listener for the control bar and its own item-click and context-menu
 * listener for the list; refreshTrackList passes this activity three times when it creates the
 * AudioListAdapter, so these callbacks all land here.
 */
public class Audio598378 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * Receives the audio service's local broadcasts while the screen is started; onStart registers
     * it for five actions and onStop unregisters it, so no broadcast reaches it while the activity
     * is stopped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every action is ignored unless the bound service is playing this screen's playlist,
            // so playback started from another screen never changes these controls, title or seek
            // bar.
            if (!isPlayingOurPlaylist()) {
                return;
            }

            if ("zenvilio.tini.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("zenvilio.tini.extra.STATE");
                intent.getIntExtra("zenvilio.tini.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws when the STATE extra is missing or names no PlaybackState
                // constant, so a STATE_CHANGED broadcast has to carry a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                // Paused shows the play button and starts the blinker, which makes the
                // elapsed-time label flash until Playing, Preparing or Stopped calls stopBlinking.
                case Paused:
                    updatePlayPauseButtons(false);

                    if (blinker != null) {
                        blinker.start();
                    }
                    break;

                // updatePlaybackUi reloads duration, position and title from the service and
                // reposts progressUpdater when the service reports playing, so the bar moves again
                // after a resume.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                // A new track is loading: the title takes the service's now-playing text, the
                // pause button is shown so the user can stop the load, and the position resets to
                // zero before the new duration is known.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    stopBlinking();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setTimeCurrent("0:00");
                    break;

                // resetProgress looks up the seek bar itself if it is not cached yet, so a Stopped
                // broadcast arriving before updatePlaybackUi still zeroes the bar and the label.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();

                    // statusText holds whatever setTrackTitle last set; the title is blanked
                    // unless it already reads the no-track string, so that placeholder stays while
                    // a finished track's name is removed.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }

                // Every state change redraws all rows so their per-track state follows the player;
                // this relies on recyclerView having been set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("zenvilio.tini.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts only move the bar and the elapsed label; the bar's maximum
                // comes from updatePlaybackUi, which sets it to the service's duration.
                if (seekBar != null) {
                    int position = intent.getIntExtra("zenvilio.tini.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormat.format(position));
                }
            } else if ("zenvilio.tini.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("zenvilio.tini.extra.NOW_PLAYING_TEXT");
                String text;

                // Missing or empty text shows the no-track string. Non-empty text is blanked while
                // the service is Stopped and the title is not the placeholder. For example, "Song
                // A" with the service Stopped and the title showing "Old" gives "", but with the
                // title showing the no-track string it gives "Song A".
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    text = nowPlaying;

                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();

                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }

                setTrackTitle(text);
            } else if (!"zenvilio.tini.broadcast.TRACK_CHANGED".equals(action)
                    && "zenvilio.tini.broadcast.ERROR".equals(action)) {
                // Only the ERROR action shows anything here: its message replaces the title. A
                // TRACK_CHANGED broadcast is received but changes nothing, and an error without a
                // message leaves the title as it is.
                String message = intent.getStringExtra("zenvilio.tini.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"zenvilio.tini.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "zenvilio.tini.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from Audio598378_PlaylistManager. A loaded or expanded list replaces the
     * playlist field and is merged into the service. A list that did not load triggers an
     * expansion from resources. An expansion error hides the refresh spinner that expandPlaylist
     * showed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("zenvilio.tini.Audio598378.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before the field is replaced: the new list may be pushed into
                // the service only when the service holds no list or holds one that isSamePlaylist
                // matches with the current list, so another screen's playback is not displaced.
                boolean newTrackLoaded = false;

                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    newTrackLoaded = true;
                }

                // The preference-backed modes are read before the swap, so the freshly loaded list
                // takes the user's current shuffle and repeat choice rather than the modes it was
                // saved with.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                // The loaded list travels through a static slot in the manager rather than the
                // broadcast; savePlaylist and expandPlaylist fill the same slot before they start
                // the manager.
                Playlist newPlaylist = Audio598378_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // mergePlaylist can move the new list's current index to the item the service
                    // is on and hands the list to the service; the icons are redrawn afterwards
                    // from the restored modes.
                    mergePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The reloaded list, now carrying the restored modes, is written back to the
                    // same JSON file through the manager.
                    savePlaylist();

                    // audioService is not null here, because newTrackLoaded can only be true when
                    // the service was bound.
                    if (newTrackLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // After the panel is refreshed, a paused player gets the same blinking elapsed
                    // time that a Paused broadcast starts.
                    updatePlaybackUi();

                    if (audioService != null && isPlayingOurPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("zenvilio.tini.Audio598378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list comes back, the list is rebuilt from the resource arrays; the
                // EXPANDED broadcast that follows is handled below.
                expandPlaylist();
            } else if ("zenvilio.tini.Audio598378.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion follows the same steps as a load, except that the list is not saved
                // here, since expandPlaylist already asks the manager to save after expanding. The
                // spinner is hidden even when no list came back.
                boolean newTrackLoaded = false;

                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    newTrackLoaded = true;
                }

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio598378_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    mergePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (newTrackLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshProgress();
            } else if (!"zenvilio.tini.Audio598378.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "zenvilio.tini.Audio598378.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus, and valueOf throws for any other text.
                // Only an expansion error needs UI work: it hides the spinner. Loading and saving
                // errors leave the screen unchanged.
                String statusStr = intent.getStringExtra("zenvilio.tini.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;

                    case ERROR_LOADING:
                    case ERROR_SAVING:
                    default:
                        break;
                    }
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
     * Background pass that checks each playlist item's cache record against the files on disk and
     * the player's state, and returns whether any record changed so onPostExecute redraws the list
     * once. The activity field has to be set before execute, as cacheConnection does.
     */
    final class TrackCacheTask extends AsyncTask {
        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean modified = false;

            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            } else {
                // When caching is off, isCachedFile is skipped and every file counts as missing. A
                // record flagged cached then has its flag cleared, and a DOWNLOADED record drops
                // to NONE, each counting as a change.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDelete = CacheSettings.isCacheAheadEnabled();
                AudioItem currentItem;

                // With the audio service bound, the pass also marks the track the service is on;
                // without the service the simpler loop further down only checks files.
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // currentItem comes from the service only when the service plays this list;
                    // otherwise AudioItem.empty() is what each item is compared with in
                    // isSameTrack.
                    currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int i = 0;
                    int size = activity.playlist.size();

                    // isCancelled is checked before each item, so a cancel from onStop or from a
                    // newer task ends the loop between items.
                    for (i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isTrack = item.isSameTrack(currentItem);

                            // Only URIs the cache service already has a record for are checked
                            // against the disk; the others go straight to the play-state step
                            // below.
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A record flagged cached whose file is gone, or whose check is
                                // skipped because caching is off, has its flag cleared.
                                if (cacheItem.cached) {
                                    boolean cachedFile = false;

                                    if (cacheEnabled) {
                                        cachedFile = activity.isCachedFile(cacheItem.fileName);
                                    }

                                    if (!cachedFile) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFile = false;

                                    if (cacheEnabled) {
                                        cachedFile = activity.isCachedFile(cacheItem.fileName);
                                    }

                                    if (cachedFile) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // With the cache-ahead setting on, a QUEUED item that is
                                // downloadable and not a live stream is enqueued again. Otherwise
                                // a PLAYING or STREAMING record is set to STOPPED unless it is the
                                // track the service is on in this list.
                                if (autoDelete && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.trackType.isLiveStream()) {
                                            activity.cacheService.enqueueDownload(item.uri);
                                        }
                                    }
                                } else {
                                    if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                        if (!isPlaying || !isTrack) {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            modified = true;
                                        }
                                    }
                                }
                            }

                            // The track the service is on is set to STREAMING or PLAYING while
                            // playing and to PAUSED while paused, and this counts as a change on
                            // every pass; in any other player state its record stays as it is.
                            if (isPlaying && isTrack) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState cacheState;

                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }

                                    activity.cacheService.setItemStatus(uri, cacheState);
                                    modified = true;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;

                                        activity.cacheService.setItemStatus(uri, cacheState);
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    int i = 0;
                    int size = activity.playlist.size();

                    // Without the audio service only file presence is reconciled; play states are
                    // left as they are, since there is no player to compare them with.
                    for (i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    boolean cachedFile = false;

                                    if (cacheEnabled) {
                                        cachedFile = activity.isCachedFile(cacheItem.fileName);
                                    }

                                    if (!cachedFile) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        modified = true;
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cachedFile = false;

                                        if (cacheEnabled) {
                                            cachedFile = activity.isCachedFile(cacheItem.fileName);
                                        }

                                        if (cachedFile) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The boolean is autoboxed into the Object result and unboxed again in onPostExecute.
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object ret) {
            Boolean boolRet = (Boolean)ret;

            // A cancelled task leaves the list alone, so a pass replaced by a newer one, or
            // stopped in onStop, does not redraw the screen.
            if (!isCancelled()) {
                if (boolRet.booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        /**
         * Set by cacheConnection before execute; doInBackground reaches the playlist, the services
         * and isCachedFile through it.
         */
        Audio598378 activity;
    }

    /**
     * -1 until onCreate picks an index with Labels.pickIndex; the share actions use it with
     * Labels.get for their fallback text.
     */
    int themeId = -1;

    private static boolean ready = true;

    /**
     * Ids for the managed dialogs: onCreateDialog builds them, and onPrepareDialog fills the info
     * dialog or, for the progress dialog, starts the metadata fetch.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate, so an open info dialog, a
     * running fetch, the title and the refresh-menu state survive recreation.
     */
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_LAST_BAD_HTML = "LastBad7Html";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String EXTRA_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Keys in the activity's own preferences file written by savePlaybackPosition;
     * refreshTrackList reads the list index back to restore the scroll position.
     */
    private static final String EXTRA_LIST_INDEX = "listIndex";
    private static final String EXTRA_PLAYER_STATE = "playerState";
    private static final String EXTRA_CURRENT_TRACK = "currentTrack";

    /**
     * These codes are stored in permissionType and are also the request codes for the storage
     * permission; ensureStorageAndSave and onRequestPermissionsResult map them to ringtone types
     * 1, 2 and 4, so the alarm code 3 becomes type 4.
     */
    private static final int REQUEST_SET_SETTINGS_FOR_RINGTONE = 1;
    private static final int REQUEST_SET_SETTINGS_FOR_NOTIFICATION = 2;
    private static final int REQUEST_SET_SETTINGS_FOR_ALARM = 3;

    /**
     * Request code for the system write-settings screen started in requestSettingsPermission;
     * onActivityResult matches it and then carries on with the pending ringtone request.
     */
    private static final int REQUEST_SET_WRITE_SETTINGS = 50;

    /**
     * isNewHtml compares stream URIs against this value, and a live stream equal to it gets an
     * empty info result instead of a download; volatile makes a write from another thread visible
     * to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Static, so every instance shares one helper; isParentReachable asks it whether the current
     * theme matches "material".
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    // Ringtone types: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private String getRingtoneTypeName(int type) {
        int stringId;

        switch (type) {
        case 1:
            stringId = R.string.ringtone;
            break;

        case 2:
            stringId = R.string.notification_sound;
            break;

        case 4:
            stringId = R.string.alarm_sound;
            break;

        // Any value other than 1, 2 or 4 throws IllegalArgumentException; startSetRingtone only
        // reaches this with the types that ensureStorageAndSave and onRequestPermissionsResult
        // pass.
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    /**
     * Looked up lazily by setTrackTitle, setTimeCurrent and setTimeTotal; onStop and playTrack
     * clear trackTitleView so the next call finds the view again.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Filled by showTrackInfo, read by onPrepareDialog and saved in the bundle, so a recreated
     * activity shows the same dialog text at the same scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is non-null while a metadata fetch is running and is restored from the bundle;
     * trackInfoTask is that fetch, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    AudioItem pendingItem;
    MetadataTask trackInfoTask;

    protected LinearLayoutManager layoutManager;
    private AudioCacheControl cacheControl;
    protected RecyclerView recyclerView;

    private SeekBar seekBar;
    /**
     * The palette colour from onToolbarSwatchReady, used to paint the music-controls bar.
     */
    private int toolbarColor;

    /**
     * Set in onCreate; onStart and onStop use it to register and unregister the receivers in
     * pairs.
     */
    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * On connection it stores the service and syncs the panel, then reconciles lists. An empty
     * service list is replaced by this screen's list. A matching list replaces ours so both share
     * one object. A different, non-empty list belongs to other playback and is left alone. Any
     * pending autoplay runs last.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingOurPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Reconciling is skipped until both the list and the service exist; a list that
            // arrives later is merged by PlaylistManagerReceiver instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // setPlayWhenReady(false) makes binding hand over the list without starting
                // playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);

                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // autoPlayTrack comes from the launch intent and is cleared after one use so a
                // reconnect does not replay the track; refreshTrackList can use it up first if the
                // list arrives after the service.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // Icons are redrawn from the stored modes because a freshly bound service may have
            // changed which list the icons describe.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is pointed at the shared cache file, the screen-specific
     * file is handed to mergeAndDelete, and a reconciliation pass over the list starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio598378_cache.dat");

            // Reconciles the cache with the list and the player.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            // An earlier pass is cancelled first, so its onPostExecute skips the redraw and only
            // the newest pass updates the list.
            cacheTask = new TrackCacheTask();
            cacheTask.activity = Audio598378.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheControl = null;
        }
    };

    /**
     * Which ringtone request and which track are waiting on a permission dialog or the settings
     * screen; -1 means none, and they are reset after a grant, a denial or a cancel.
     */
    private int permissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * One Toast is reused so quick repeated mode changes replace its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Both colours keep this initial value unless applyToolbarTheme resolves a toolbar theme or
     * receives a text colour from the palette.
     */
    private int primaryColor = -536870913;
    private int iconColor = -536870913;
    private AudioService audioService;
    private Playlist playlist;
    /**
     * Mirrors the title text even when the view is missing; it is saved in the bundle and compared
     * with the no-track string to decide whether a title may be replaced or cleared.
     */
    private String statusText;
    /**
     * serviceBound is set once the connection arrives; serviceBinding covers the span from
     * bindService until onStop, so onStart never binds twice and onStop unbinds in either state.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches read by onCreateItemContextMenu, onContextItemSelected and
     * onCreateOptionsMenu to offer or hide the ringtone, notification, alarm and share entries.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on each tick, so consecutive ticks alternately show and hide the elapsed-time label
     * while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Ticks do nothing until the label has been found, so blinking starts only after
     * setTimeCurrent has located the view.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so runnables posted here, such as the
     * track-info results, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Reads the service position into the bar and label, then reposts itself after 1000 ms only
     * while the service is playing, so the loop ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();

                // The service reports -1 when it has no position, and the label then falls back to
                // "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeCurrent("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * refreshPending keeps the refresh item in the options menu; progressPending records that a
     * spinner was asked for before the menu existed, so onCreateOptionsMenu can show it later.
     */
    private boolean refreshPending;
    private boolean progressPending;
    /**
     * The refresh menu item whose action view acts as the spinner; null when the menu was built
     * without it.
     */
    private MenuItem refreshItem;
    /**
     * Whether the list is built by the playlist manager from the resource arrays, as
     * Playlist.isExpandable decides; it is saved in the bundle and checked in onRestart and
     * onStop.
     */
    private boolean playlistExpandable;
    private int lastRotation = -1;

    private boolean retainingConfig;

    /**
     * Track index from the launch intent, played once both the list and the service are ready; -1
     * means nothing is pending.
     */
    private int autoPlayTrack = -1;
    private boolean playFirstPending;
    private AudioCacheService cacheService;

    private boolean cacheBound;

    private TrackCacheTask cacheTask;

    /**
     * True while the track-info dialog is open; its OK button and its cancel listener clear it,
     * and it is saved so onCreate knows a dialog is being restored.
     */
    boolean showingTrackInfo;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio598378_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
        // The up button is offered only when the theme matches "material", as the shared
        // navigationHelper decides.
        return navigationHelper.matchesTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Returning from the system write-settings screen: if the permission is now granted, the
        // pending request moves on to the storage check; otherwise the pending request is dropped.
        switch (requestCode) {
        case REQUEST_SET_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (permissionType != -1 && pendingTrackIndex != -1) {
                    ensureStorageAndSave(permissionType, pendingTrackIndex);
                }
            } else {
                permissionType = -1;
                pendingTrackIndex = -1;
            }
            break;

        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, which the adapter may report for a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries are added only for an index inside the list; a null item still offers the
        // ringtone and share entries, but not track info.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            // Menu group ids: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone radio; hasTelephony also returns true when no
            // TelephonyManager is available.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands this list to the service and starts the service at the list's current index,
        // with the intent addressed to the service's own class and play action, so taking over
        // from another screen's list is explicit.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("zenvilio.tini.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("zenvilio.tini.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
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
            // While the service plays this list, prev and next go to the service. Otherwise only
            // the list's cursor moves and the rows redraw, so the selection changes without
            // starting playback.
            if (isPlayingOurPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingOurPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between two modes; the repeat button cycles OFF,
            // ONE_TRACK, ALL_TRACKS and back to OFF, each step showing a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        Intent intent = null;
        // onCreateItemContextMenu stores the list index as the item id and the action as the group
        // id, so the index is read here and the group chooses the action; an id of -1 goes to the
        // base class.
        int listIndex = item.getItemId();

        if (listIndex == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem item1;
        AudioItem selectedItem;

        switch (item.getGroupId()) {
        // If settings are already writable, the request goes straight to the storage-permission
        // step; otherwise the user is sent to the system screen first, and onActivityResult
        // resumes it.
        case 1: // ringtone
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    ensureStorageAndSave(REQUEST_SET_SETTINGS_FOR_RINGTONE, listIndex);
                    return true;
                } else {
                    requestSettingsPermission(REQUEST_SET_SETTINGS_FOR_RINGTONE, listIndex);
                    return true;
                }
            }

            break;

        case 2: // notification sound
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    ensureStorageAndSave(REQUEST_SET_SETTINGS_FOR_NOTIFICATION, listIndex);
                    return true;
                } else {
                    requestSettingsPermission(REQUEST_SET_SETTINGS_FOR_NOTIFICATION, listIndex);
                    return true;
                }
            }

            break;

        case 3: // alarm sound
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    ensureStorageAndSave(REQUEST_SET_SETTINGS_FOR_ALARM, listIndex);
                    return true;
                } else {
                    requestSettingsPermission(REQUEST_SET_SETTINGS_FOR_ALARM, listIndex);
                    return true;
                }
            }

            break;

        // The share text comes from formatNowPlaying for the chosen row, and the label-based text
        // is used when that comes back empty; errors are reported by toast and the event still
        // counts as handled.
        case 4: // share
            if (shareEnabled) {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    item1 = playlist.getItem(listIndex);

                    if (item1 == null) {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else {
                        String text = formatNowPlaying(item1);

                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, Labels.get(this, themeId));
                        }

                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    }
                }

                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
            }

            break;

        // Only the item is remembered here; showDialog triggers onPrepareDialog, which starts the
        // fetch that fits the item's type.
        case 6: // track info
            if (playlist != null) {
                item1 = playlist.getItem(listIndex);

                if (item1 != null) {
                    item1.trackType.isLiveStream();

                    pendingItem = item1;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            break;

        // Download and play: builds a PendingIntent that asks the audio service to play this index
        // of this list once the download completes, then gives it to the cache service directly
        // or, when unbound, through a DOWNLOAD service intent.
        case 11: // download and play
            {
                if (playlist == null) {
                    break;
                }

                selectedItem = playlist.getItem(listIndex);

                if (selectedItem == null) {
                    break;
                }

                // Items that cannot be downloaded and live streams are not offered a download; the
                // event then falls through to the final return true.
                if (!selectedItem.isDownloadable() || selectedItem.trackType.isLiveStream()) {
                    break;
                }

                // Separate request codes from RequestCodes.next keep the playback and list-load
                // PendingIntents distinct, since PendingIntents with the same code and intent
                // would be shared.
                int requestCode = RequestCodes.next();

                Playlist currentList = playlist;
                String title = selectedItem.title;

                Intent playIntent = new Intent("zenvilio.tini.audio.action.PLAY", null, this, AudioService.class);

                playIntent.putExtra("zenvilio.tini.extra.TRACK_INDEX", listIndex);
                playIntent.putExtra("zenvilio.tini.extra.PLAYER_TYPE", 0);

                if (currentList != null) {
                    playIntent.putExtra("zenvilio.tini.extra.PLAYLIST_ID", currentList.id);
                }

                playIntent.putExtra("zenvilio.tini.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio598378_PlaylistManager.getPreferencesName());

                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("zenvilio.tini.extra.TITLE", title);
                }

                // The nested PendingIntent lets the receiving service load this screen's saved
                // JSON list through the playlist manager.
                Intent listIntent = Audio598378_PlaylistManager.createLoadIntent(this, "Audio598378_playlist.json");

                playIntent.putExtra("zenvilio.tini.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), listIntent, PendingIntent.FLAG_IMMUTABLE));

                PendingIntent pendingIntent =
                    PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

                // PendingIntent.getService can return null, and the user is told that audio could
                // not start.
                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                // A bound cache service is called directly; otherwise the same request is sent as
                // a DOWNLOAD intent with the URI, the autoplay flag and the playback
                // PendingIntent.
                if (cacheService != null) {
                    cacheService.download(selectedItem.uri, false, true, pendingIntent);
                } else {
                    Intent downloadIntent = new Intent("zenvilio.tini.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    downloadIntent.putExtra("zenvilio.tini.extra.FROM_URI", selectedItem.uri);
                    downloadIntent.putExtra("zenvilio.tini.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("zenvilio.tini.extra.AUTOPLAY_INTENT", pendingIntent);

                    startService(downloadIntent);
                }

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

        case 12: // download
            {
                if (playlist == null) {
                    break;
                }

                item1 = playlist.getItem(listIndex);

                if (item1 == null) {
                    break;
                }

                if (!item1.isDownloadable() || item1.trackType.isLiveStream()) {
                    break;
                }

                // Download only: enqueue on the bound service, or start it with AUTOPLAY false so
                // the file is fetched without playing.
                if (cacheService != null) {
                    cacheService.enqueueDownload(item1.uri);
                    return true;
                } else {
                    intent = new Intent("zenvilio.tini.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("zenvilio.tini.extra.FROM_URI", item1.uri);
                    intent.putExtra("zenvilio.tini.extra.AUTOPLAY", false);

                    startService(intent);
                    return true;
                }
            }

        case 13: // cancel download
            {
                if (playlist == null) {
                    break;
                }

                // Cancelling needs a bound cache service; without one there is no intent path, and
                // the event is still reported as handled.
                if (cacheService == null) {
                    break;
                }

                item1 = playlist.getItem(listIndex);

                if (item1 == null) {
                    break;
                }

                cacheService.cancelDownload(item1.uri);
                return true;
            }

        // Groups 14 and 15 both play the row's track.
        case 14: // play track
        case 15:
            playTrack(listIndex);
            getEventName();
            getActivityTitleForAnalytics();
            return true;

        // Pause and stop act only on the track the service is currently on in this list; for any
        // other row the event falls through as handled without effect.
        case 16: // pause
            {
                if (audioService == null || playlist == null) {
                    break;
                }

                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(listIndex)) {
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);
                        return true;
                    }
                }

                break;
            }

        case 17: // stop
            {
                if (audioService == null || playlist == null) {
                    break;
                }

                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(listIndex)) {
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                        return true;
                    }
                }

                break;
            }

        // Rewinds the track's saved progress. For the track now playing in this list the service
        // also seeks to zero; for other rows only the cache service's progress for getTrackKey is
        // zeroed, which needs the cache service bound.
        case 18: // mark as played from the beginning
            {
                if (audioService == null || playlist == null) {
                    break;
                }

                boolean markTrack = false;

                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        cacheService.updateProgress(playlist.getTrackKey(listIndex), 0);
                    }

                    markTrack = true;
                } else {
                    if (cacheService != null) {
                        cacheService.updateProgress(playlist.getTrackKey(listIndex), 0);
                        markTrack = true;
                    }
                }

                if (markTrack) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    return true;
                }

                break;
            }

        case 19: // delete downloaded file
            {
                if (playlist == null) {
                    break;
                }

                item1 = playlist.getItem(listIndex);

                if (item1 == null) {
                    break;
                }

                if (cacheService != null) {
                    cacheService.deleteCachedFile(item1.uri);
                    return true;
                } else {
                    intent = new Intent("zenvilio.tini.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("zenvilio.tini.extra.FROM_URI", item1.uri);

                    startService(intent);
                    return true;
                }
            }

        default:
            return super.onContextItemSelected(item);
        }

        // Handled groups whose action could not run, such as a disabled feature, reach this point
        // and still report the event as consumed.
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Set when the bundle carries an open info dialog or an unfinished fetch; it decides the
        // age limit passed to loadPlaylist below.
        boolean trackInfoPending = false;

        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio598378_activity_title);
        // The control bar is inflated from its stub; NO_ID leaves the inflated root's own id in
        // place.
        ViewStub audioStub = (ViewStub)findViewById(R.id.music_controls);

        if (audioStub != null) {
            audioStub.setLayoutResource(R.layout.music_controls);
            audioStub.setInflatedId(android.view.View.NO_ID);

            View child = audioStub.inflate();

            if (child == null) {
                audioStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if not cached yet; updatePlayPauseButtons uses the same
        // lazy lookup.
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

        ImageButton button = (ImageButton)findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // Later code uses recyclerView without a null check, so the layout from setContentView has
        // to contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // The theme index is chosen once per instance; it stays fixed for the activity's lifetime.
        if (themeId == -1) {
            themeId = Labels.pickIndex(this);
        }

        // Restores the info-dialog state, the title and the refresh-menu flags; playlistExpandable
        // is taken from the bundle here, so the branch below skips recomputing it.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_HTML);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);

            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);

            // The restored title is applied at once; the control bar was inflated above, so the
            // view can be found.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY);
            refreshPending = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();

        if (intent != null && savedInstanceState == null) {
            // -1 means the launching intent asked for no track, or this is a restart.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // When the manager is already loading or expanding, no new request is sent; its result
        // arrives through PlaylistManagerReceiver, registered in onStart. A running expansion gets
        // the spinner back.
        if (Audio598378_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio598378_track_types, R.array.Audio598378_track_files);
                refreshPending = playlistExpandable;
            }

            if (Audio598378_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            // Otherwise an expandable list is loaded from the saved JSON file, while a fixed list
            // is built at once from the resource arrays with the stored modes and this class's
            // name.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio598378_track_types, R.array.Audio598378_track_files);

            if (playlistExpandable) {
                refreshPending = true;
                // a cached playlist may be up to one day old unless track info is being shown again
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.path = "Audio598378/playlist_1038558_798737_598378";

                Playlist.PlaylistBuilder tracksBuilder =
                    builder.fromResources(this, R.array.Audio598378_track_files, R.array.Audio598378_track_titles,
                                      R.array.Audio598378_track_descriptions, R.array.Audio598378_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.className = getClass().getName();

                playlist = tracksBuilder.build();

                refreshTrackList();
            }
        }

        // The volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colours from the toolbar theme; onToolbarSwatchReady
        // may recolour later with a palette text colour.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Both the OK button and a cancel clear showingTrackInfo, so onSaveInstanceState
                // stops treating the dialog as open.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int id) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            }

            case DIALOG_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and clears the pending
                        // item; removeDialog drops the managed dialog so a new one is built next
                        // time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is pinned to the toolbar with its icon; otherwise
        // it is removed.
        if (shareMenuEnabled) {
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

        // The refresh item exists only for expandable lists; a spinner asked for before the menu
        // existed is shown now through progressPending.
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled and references are dropped so no result is applied to a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean activityChanged = false;

        switch (item.getItemId()) {
            case R.id.share:
                {
                    // Share text from the service's now-playing title, plus the stream URI for
                    // radio items; without a service track it uses the list's current item. For
                    // title T on a radio item with URI U the text is the listening-to string for
                    // T, a space, then U.
                    String text = "";

                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();

                        if (title != null && title.length() > 0) {
                            if (!title.equals(getString(R.string.no_track))) {
                                text = getString(R.string.listening_to, title);
                            }
                        }

                        AudioItem item1 = audioService.getCurrentItem();

                        if (item1 != null && item1.isRadioStream()) {
                            if (text.length() > 0) {
                                text += " ";
                            }

                            text += item1.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = formatNowPlaying(playlist.getCurrentItem());
                    }

                    // Nothing usable gives a text built from the app label chosen by themeId.
                    if (text.length() == 0) {
                        text = getString(R.string.listening_to, Labels.get(this, themeId));
                    }

                    final Intent intent = new Intent(android.content.Intent.ACTION_SEND);

                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    startActivity(intent);
                    activityChanged = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }

                activityChanged = true;
                break;

            // Shuffle choices leave activityChanged false, so after the mode is set the event
            // still goes to super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                activityChanged = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                activityChanged = false;
                break;

            // Repeat choices change the mode only when a list exists; without one, the event goes
            // to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    activityChanged = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    activityChanged = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    activityChanged = true;
                }

                break;

            // The scroll position is saved before expanding, so refreshTrackList can restore it
            // when the rebuilt list arrives.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                activityChanged = true;
                break;

            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                activityChanged = true;
                break;

            default:
                break;
        }

        if (!activityChanged) {
            return super.onOptionsItemSelected(item);
        }

        return activityChanged;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The first fully visible row and the list's state are written each time the screen loses
        // focus.
        savePlaybackPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Fills each section from the stored fields; a null or empty value hides the heading,
            // rule line and text with GONE, and a non-empty one shows all three.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (title != null) {
                    title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                  trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out the
                            // description; scrolling before layout has no content height to move
                            // within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // The progress dialog starts the fetch that fits the item: a Downloader for
            // live-stream pages, an AssetInfoLoader for bundled assets, a StreamInfoTask for any
            // other URI. Without a pending item an error notifier is posted.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    String url = item.uri;

                    // A live stream whose URI equals lastBadHtml gets an empty result straight
                    // away instead of another download.
                    if (isNewHtml(url)) {
                        pendingItem = item;

                        Downloader downloader = new Downloader(new Audio598378_TrackLoadListener(this, item));
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{ url });
                        return;
                    }

                    showTrackInfo(item, TrackResult.empty());
                    return;
                }

                pendingItem = item;

                Audio598378_TrackInfoHandler listener = new Audio598378_TrackInfoHandler(this, item);

                if (item.isAsset()) {
                    AssetInfoLoader loader = new AssetInfoLoader(listener);
                    trackInfoTask = loader;

                    try {
                        String path = null;
                        String filename1 = item.uri;
                        // The asset path is the list's folder joined with the item's URI: folder
                        // "music" and URI "a.mp3" give "music/a.mp3", and a null or empty folder
                        // gives "a.mp3".
                        String dirname = playlist != null ? playlist.folder : null;

                        if (dirname != null && !"".equals(dirname)) {
                            path = dirname + "/" + filename1;
                        } else {
                            path = filename1;
                        }

                        AssetFileDescriptor afd = getAssets().openFd(path);
                        loader.execute(new AssetFileDescriptor[]{ afd });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Audio598378_TrackInfoApplier(this, item));
                        }

                        return;
                    }
                }

                StreamInfoTask streamTask = new StreamInfoTask(listener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{ item.uri });
                return;
            }

            if (handler != null) {
                handler.post(new Audio598378_TrackInfoErrorNotifier(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the shuffle and repeat submenu entries that match the stored modes each time the
        // menu opens, so the radio checks follow changes made with the toolbar buttons.
        MenuItem subItem = menu.findItem(R.id.shuffle_mode);

        if (subItem != null) {
            SubMenu subMenu = subItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                subItem = subMenu.findItem(itemId);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        subItem = menu.findItem(R.id.repeat_mode);

        if (subItem != null) {
            SubMenu subMenu = subItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (mode) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }

                subItem = subMenu.findItem(itemId);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        // The storage-permission result; the request code is the REQUEST_SET_SETTINGS value passed
        // to requestPermissions. A grant starts the ringtone job for the pending track; an empty
        // grantResults, as after an interrupted request, counts as a denial.
        switch (requestCode) {
        case REQUEST_SET_SETTINGS_FOR_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingTrackIndex, 1);
            }
            break;

        case REQUEST_SET_SETTINGS_FOR_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingTrackIndex, 4);
            }
            break;

        case REQUEST_SET_SETTINGS_FOR_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingTrackIndex, 2);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending request is cleared whatever the outcome, so a later result cannot reuse an
        // old track index.
        permissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When an expandable list returns to view, the manager's saved status decides: EXPANDED
        // expands again, SAVED reloads with the same one-day limit, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio598378_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marked while the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only during a fetch, which is how onCreate tells that a fetch
        // was cut short.
        if (pendingItem != null) {
            outState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(EXTRA_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is open; otherwise
        // the last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = (View)trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, refreshPending);
        outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read on every start so changes made in preferences elsewhere take
        // effect.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Binds once per start cycle; BIND_AUTO_CREATE creates the service if needed, and the
        // connection callback does the rest.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("zenvilio.tini.audio.action.START", null, this, AudioService.class);

            intent.putExtra("zenvilio.tini.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound separately; its connection starts the reconciliation pass.
        if (!cacheBound) {
            bindService(new Intent("zenvilio.tini.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start and unregistered in onStop, so
        // broadcasts are only handled while the screen is visible.
        if (audioServiceReceiver == null) {
            IntentFilter f = new IntentFilter("zenvilio.tini.broadcast.STATE_CHANGED");

            f.addAction("zenvilio.tini.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("zenvilio.tini.broadcast.POSITION_CHANGED");
            f.addAction("zenvilio.tini.broadcast.TRACK_CHANGED");
            f.addAction("zenvilio.tini.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, f);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter f = new IntentFilter("zenvilio.tini.SetRingtoneService.RINGTONE_SET");

            f.addAction("zenvilio.tini.SetRingtoneService.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, f);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter f = new IntentFilter("zenvilio.tini.Audio598378.PlaylistManager.broadcast.PLAYLIST_LOADED");

            f.addAction("zenvilio.tini.Audio598378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("zenvilio.tini.Audio598378.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f.addAction("zenvilio.tini.Audio598378.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addAction("zenvilio.tini.Audio598378.PlaylistManager.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, f);
            }
        }

        // This runs before any connection callback; until a service is bound it shows the idle
        // panel.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding,
        // so two writes of the same file do not overlap.
        if (playlistExpandable) {
            if (!Audio598378_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache pass is cancelled before the cache service is unbound, since the pass reads
        // that service.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind still in progress, since bindService was already called for
        // the connection.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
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

        // Dropping the cached views makes the next start look them up again in the current layout.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Static entry points used by the listener classes to reach this activity's private state.
     */
    static void handleLoadResult(final Audio598378 activity, final AudioItem item, final TrackResult result) {
        activity.showTrackInfo(item, result);
    }

    /** Drops the finished fetch, as showTrackInfo does. */
    static void clearTrackInfoTask(final Audio598378 activity) {
        activity.trackInfoTask = null;
        activity.pendingItem = null;
    }

    /** The info dialog opens at its top. */
    static void scrollTrackInfoToTop(final Audio598378 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void reportTrackInfoEvent(final Audio598378 activity) {
        activity.getActivityTitleForAnalytics();
    }

    /**
     * Clears the fetch state at once, then on the UI thread builds the dialog text from the item
     * and the result and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcast = "";

                    removeDialog(DIALOG_PROGRESS);

                    // An empty result shows only the item's title; otherwise the result's
                    // description follows after a blank line.
                    if (result == null || result == TrackResult.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        String title = item.title;
                        // Example: title "Song" with description "D" gives "Song", two line
                        // separators, then "D".
                        String sep = System.getProperty("line.separator");

                        if (result.getDescription().length() > 0) {
                            title += (sep + sep + result.getDescription());
                        }

                        trackInfoTitle = title;
                        // The stream section has five lines: online or offline (any non-zero
                        // streamStatus counts as online), current and unique listeners, peak,
                        // maximum and bitrate.
                        shoutcast += (getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                      sep);
                        shoutcast += (getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sep);
                        shoutcast += (getString(R.string.metadata_peak_listeners, result.peakListeners) + sep);
                        shoutcast += (getString(R.string.metadata_max_listeners, result.maxListeners) + sep);
                        shoutcast += (getString(R.string.metadata_bitrate, result.bitrate));
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    String uri = item.uri;

                    isNewHtml(uri);
                }
            });
        }
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int textColor) {
        // -1 means no palette swatch; only the controls' background waits on one, and the text
        // colour is applied either way.
        if (rgb != -1) {
            toolbarColor = rgb;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 takes the text colour from the toolbar theme; any other value is used as is. primaryColor
     * paints the main controls and labels, and iconColor is a dimmed version used for shuffle and
     * repeat when they are off.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeAttr != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
                primaryColor = textColor;
            }
        } else {
            primaryColor = textColor;
        }

        // iconColor equals primaryColor unless the toolbar theme resolves, in which case it is the
        // dimmed colour from ThemeUtils.
        iconColor = primaryColor;

        int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeAttr != 0) {
            iconColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, themeAttr), primaryColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);

        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);

        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView nameText = (TextView)findViewById(R.id.track_title);

        if (nameText != null) {
            nameText.setTextColor(primaryColor);
        }

        TextView timeText = (TextView)findViewById(R.id.time_current);

        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }

        ImageView img = (ImageView)findViewById(R.id.prev);

        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.next);

        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start dimmed; updateShuffleIcon and updateRepeatIcon switch them to
        // primaryColor when a mode is on.
        img = (ImageView)findViewById(R.id.indicator_shuffle);

        if (img != null) {
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.indicator_repeat);

        if (img != null) {
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        timeText = (TextView)findViewById(R.id.time_total);

        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }
    }

    /**
     * Builds the listening-to text: the title, then the artist, album and year in brackets with
     * commas, and the URI for radio streams. Without a title it falls back to the URI; a null item
     * gives the listening-to text for an empty name.
     */
    private String formatNowPlaying(final AudioItem item) {
        String s = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // Null and empty count the same, so an empty artist leaves no stray comma.
                boolean haveArtist = artist == null || artist.length() <= 0 ? false : true;
                boolean haveAlbum = album == null || album.length() <= 0 ? false : true;
                boolean haveYear = year == null || year.length() <= 0 ? false : true;

                // Example: title "Song" with artist "Band" and album "LP" gives "Song (Band, LP)";
                // with only the album it gives "Song (LP)".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";

                    if (haveArtist) {
                        title += artist;

                        if (haveAlbum) {
                            title += (", " + album);
                        }

                        if (haveYear) {
                            title += (", " + year);
                        }
                    } else if (haveAlbum) {
                        title += album;

                        if (haveYear) {
                            title += (", " + year);
                        }
                    } else if (haveYear) {
                        title += year;
                    }

                    title += ")";
                }

                s = title;

                if (item.isRadioStream()) {
                    if (s.length() > 0) {
                        s += " ";
                    }

                    s += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    s = item.uri;
                }
            }
        }

        // Every path is wrapped in the listening-to string, so the result is never empty unless
        // that string itself is.
        return getString(R.string.listening_to, s);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stores the request first so the permission callbacks can finish it. With storage already
     * granted, the ringtone job starts and the request is cleared. After a refusal a rationale
     * dialog comes first; otherwise the system prompt is shown, and onRequestPermissionsResult
     * continues from there.
     */
    private void ensureStorageAndSave(final int requestType, final int trackIndex) {
        this.permissionType = requestType;
        this.pendingTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            switch (requestType) {
            case REQUEST_SET_SETTINGS_FOR_RINGTONE:
                startSetRingtone(trackIndex, 1);
                break;

            case REQUEST_SET_SETTINGS_FOR_ALARM:
                startSetRingtone(trackIndex, 4);
                break;

            case REQUEST_SET_SETTINGS_FOR_NOTIFICATION:
                startSetRingtone(trackIndex, 2);
                break;

            default:
                break;
            }

            this.permissionType = -1;
            this.pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // permissionType still holds requestType here, so the result arrives
                            // under the same request code as a direct request.
                            ActivityCompat.requestPermissions(Audio598378.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio598378.this.permissionType);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Audio598378.this.permissionType = -1;
                            Audio598378.this.pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio598378.this.permissionType = -1;
                        Audio598378.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { permission }, requestType);
            }
        }
    }

    /**
     * One preferences file shared by every audio screen, unlike getPreferences, which is private
     * to this activity; the modes stored here therefore follow the user across screens.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences preferences = getSharedPreferences("zenvilio.tini.AudioActivity", Context.MODE_PRIVATE);

        return preferences;
    }

    /**
     * Reads the stored mode, defaulting to OFF; valueOf throws if a stored name matches no
     * constant. The list and the service are consulted only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String stored = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(stored);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String stored =
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            mode = Playlist.ShuffleMode.valueOf(stored);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Asks the manager to load this screen's JSON list with the given age limit;
     * PlaylistManagerReceiver handles the LOADED or NOT_LOADED reply.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent intent = new Intent("zenvilio.tini.Audio598378.PlaylistManager.action.LOAD", null, this, Audio598378_PlaylistManager.class);

        intent.putExtra("zenvilio.tini.PlaylistManager.extra.FILENAME", "Audio598378_playlist.json");

        intent.putExtra("zenvilio.tini.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Before Android M, write-settings access is granted at install time, so only newer systems
     * are checked.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * PHONE_TYPE_NONE marks a device without a phone radio, where a call ringtone is pointless;
     * with no TelephonyManager the answer is true.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null) {
            return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return true;
    }

    /**
     * True only when the cache service is bound and the path names an existing file; a null or
     * empty path is false.
     */
    private boolean isCachedFile(final String path) {
        boolean success = false;

        if (cacheService != null) {
            if (path != null && path.length() > 0) {
                File file = new File(path);

                success = file.exists();
            }
        }

        return success;
    }

    /**
     * False for a null URI and for the URI stored in lastBadHtml.
     */
    private boolean isNewHtml(final String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * The check most UI paths use before acting on player state: both the service and the list
     * exist and isSamePlaylist matches them.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Hands a new list to the service while keeping its place: when the service holds the same
     * playlist, the new list's current index is moved to the service's current item and the
     * service's state is copied. The service list is replaced afterwards.
     */
    private void mergePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkConsistency();

                // When the service's list is equal to this screen's current list, no index has to
                // be carried over; only the player state is copied.
                if (!servicePlaylist.isEqualTo((Object)playlist)) {
                    // A service list that is neither equal to ours nor the same playlist belongs
                    // to other playback, so nothing is handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // If the service's index does not point at its current item, the item is
                    // looked up in the new list by identity and then by URI; for example, an item
                    // moved from row 2 to row 5 is found at 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        index = -1;

                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index as it is.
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

    /**
     * Plays row i: the cursor moves first so the service reads the right index, the row's item is
     * taken from the adapter to confirm the row exists, and the service gets this list with a play
     * intent for that index.
     */
    private void playTrack(final int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(i) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setPlayWhenReady(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("zenvilio.tini.extra.TRACK_INDEX", i);

                startService(intent);

                // Cleared so setTrackTitle looks the view up again.
                trackTitleView = null;

                // If the service is not bound yet, the play intent is also used to bind, and the
                // connection callback refreshes the panel.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use or swaps in the current list, restores the saved scroll
     * position, then runs any pending autoplay once both the list and the service exist.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio598378));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);

        if (sharedPrefs != null) {
            int listIndex = sharedPrefs.getInt(EXTRA_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean track = playlist.isSamePlaylist(audioService.getPlaylist());

                // Autoplay starts when the service is stopped, or paused on another list; a list
                // that is already playing or paused here is left alone.
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else {
                    if (audioService.isPaused() && !track) {
                        playTrack(autoPlayTrack);
                    }
                }

                autoPlayTrack = -1;
            } else if (playFirstPending) {
                boolean track = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playTrack(0);
                } else {
                    if (audioService.isPaused() && !track) {
                        playTrack(0);
                    }
                }
            } else {
                return;
            }

            playFirstPending = false;
        }
    }

    /**
     * Puts an empty list with the stored modes into the manager's slot, then asks the manager to
     * expand it from the resource arrays and save the result; the spinner stays until EXPANDED or
     * an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("zenvilio.tini.Audio598378.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio598378_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.path = "Audio598378/playlist_1038558_798737_598378";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        Playlist currentList = builder.build();

        Audio598378_PlaylistManager.setLoadedPlaylist(currentList);

        intent.putExtra("zenvilio.tini.PlaylistManager.extra.FILES_RES_ID", R.array.Audio598378_track_files);
        intent.putExtra("zenvilio.tini.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio598378_track_titles);
        intent.putExtra("zenvilio.tini.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio598378_track_descriptions);
        intent.putExtra("zenvilio.tini.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio598378_track_types);
        intent.putExtra("zenvilio.tini.PlaylistManager.extra.FILENAME", "Audio598378_playlist.json");
        // With saving after expansion requested here, the EXPANDED handler does not save again.
        intent.putExtra("zenvilio.tini.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the list's player
     * state and current index, in this activity's own preferences.
     */
    private void savePlaybackPosition() {
        if (layoutManager == null) {
            return;
        }

        int position = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (position == -1) {
            position = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt(EXTRA_LIST_INDEX, position);

                if (playlist != null) {
                    editor.putString(EXTRA_PLAYER_STATE, playlist.playerState.name());
                    editor.putInt(EXTRA_CURRENT_TRACK, playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are on disk before onPause returns.
                editor.commit();
            }
        }
    }

    /**
     * Remembers the request and asks the user to open the write-settings screen for this package;
     * the answer comes back through onActivityResult with REQUEST_SET_WRITE_SETTINGS, and Cancel
     * or dismissing clears the request.
     */
    private void requestSettingsPermission(int requestId, int trackIndex) {
        permissionType = requestId;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                    intent.setData(Uri.parse("package:zenvilio.tini"));
                    startActivityForResult(intent, REQUEST_SET_WRITE_SETTINGS);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingTrackIndex = -1;
                    permissionType = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingTrackIndex = -1;
                permissionType = -1;
            }
        });
    }

    /**
     * The list goes into the manager's static slot before the SAVE intent starts, since the
     * manager takes the list from there rather than from the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("zenvilio.tini.Audio598378.PlaylistManager.action.SAVE", null, this, Audio598378_PlaylistManager.class);

        intent.putExtra("zenvilio.tini.PlaylistManager.extra.FILENAME", "Audio598378_playlist.json");
        Audio598378_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Applies the mode to the service, the list and the icon, stores it in the shared preferences,
     * and shows the text as a toast when it is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Applies shuffle to this list, and to the service's list only when the two orders differ.
     * When the service holds the same object, our shuffle has already reordered it, and a second
     * shuffle would reorder it again.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * The label is looked up on first use and cached; onStop does not clear it, unlike the title
     * view.
     */
    private void setTimeCurrent(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTimeTotal(final String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and later
     * comparisons still see the latest title.
     */
    private void setTrackTitle(final String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the BUTTON_POSITIVE or
     * BUTTON_NEGATIVE id; dismissing the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).
            setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).
            setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Expanding the refresh item's action view shows the spinner; without the item yet,
     * progressPending makes onCreateOptionsMenu show it later.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Hiding also clears progressPending, so a menu built later does not bring back a spinner for
     * a refresh that has finished.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setTimeCurrent("0:00");
    }

    /**
     * The shared Toast is created once with empty text and then updated, so a new message replaces
     * the old one on screen.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Checks, in order: external storage mounted, a list present, a valid row, not a live stream,
     * and for call ringtones a phone radio. Each failure shows a toast; otherwise
     * SetRingtoneService gets the item, the list's folder and the type.
     */
    private void startSetRingtone(final int trackIndex, final int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        String folderName = "";

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;

            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    folderName = playlist.folder;

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("zenvilio.tini.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("zenvilio.tini.SetRingtoneService.AUDIO_FOLDER", folderName);
                    intent.putExtra("zenvilio.tini.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                }
            }
        }
    }

    /**
     * Stopping the blinker can leave the label hidden mid-blink, so it is made visible again.
     */
    private void stopBlinking() {
        if (blinker == null) {
            return;
        }

        if (timeCurrentView == null) {
            return;
        }

        blinker.stop();
        timeCurrentView.setVisibility(View.VISIBLE);
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while playing and while the
     * service is on this list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isActive = playing && isPlayingOurPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Re-finds the seek bar on every call because onStop clears it. With no service or another
     * list playing it shows the idle panel; otherwise it loads duration, position and title from
     * the service and installs the seek listener again.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingOurPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service's title replaces the text only when none is shown or the placeholder
                // is, so an error message set from a broadcast survives a refresh.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }

                int duration = audioService.getDuration();

                if (duration != -1) {
                    setTimeTotal(TimeFormat.format(duration));
                } else {
                    setTimeTotal("0:00");
                }

                // Starts the once-a-second progress loop when playing; a paused or preparing
                // service leaves the bar still.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    // Only user drags seek, and only while the service plays this list; otherwise
                    // the label follows the thumb without moving the player.
                    if (fromUser && audioService != null) {
                        if (isPlayingOurPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setTimeCurrent(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * OFF uses the plain icon in the dimmed colour, ONE_TRACK the repeat-one icon in full colour,
     * ALL_TRACKS the plain icon in full colour.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        ImageView img = (ImageView)findViewById(R.id.indicator_repeat);

        if (img == null) {
            return;
        }

        switch (mode) {
        case OFF:
            img.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            break;

        case ONE_TRACK:
            img.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;

        case ALL_TRACKS:
            img.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;

        default:
            img.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    /**
     * Sequential mode, and any other value, restore the shuffle icon in the dimmed colour.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button == null) {
            return;
        }

        switch (mode) {
        case SEQUENTIAL:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            break;

        // Shuffle keeps the current drawable and only switches it to full colour.
        case SHUFFLE:
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;

        default:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    /**
     * Supplies the screen's layout, audio_main, which holds the recycler, the music-controls stub
     * and the ad container that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
