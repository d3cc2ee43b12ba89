/*
 * Runs one audio list screen: it builds or loads a playlist of tracks, shows it in a RecyclerView
 * with play, pause, seek, previous, next, shuffle and repeat controls, and drives playback by
 * sending intents to AudioService while reading its state through a bound reference. onStart binds
 * the player and cache services and registers local receivers for player state, ringtone results
 * and playlist manager results; onStop saves an expandable playlist, cancels the cache task,
 * unbinds and unregisters. Expandable playlists are loaded or expanded by
 * Audio598312_PlaylistManager, whose PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts replace the
 * shown list and hand it to the player. Shuffle and repeat modes live in a private preferences
 * file so the menu, the indicator buttons and new playlists agree. A long press sets a track as
 * ringtone, notification or alarm sound after the write-settings and storage permission steps,
 * shares it, or opens a track info dialog filled by a background fetch.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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
 * Acts as its own listener for the control buttons and for the adapter's row-click and
 * context-menu callbacks, so a tap on a row arrives at onItemClick and a long press at
 * onCreateItemContextMenu and then onContextItemSelected.
 */
public class Audio598312 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean logEnabled = true;

    /**
     * Static and shared by all instances; only isParentReachable uses it, to ask whether the
     * current theme matches "material".
     */
    private static NavigationHelper themeHelper = new NavigationHelper();

    /**
     * Filled by onToolbarSwatchReady from the dark swatch color and painted as the music controls
     * background; it keeps its default of 0 until a swatch color other than 0xffffffff arrives.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and compared with the no_track string in updatePlaybackUi and
     * AudioServiceReceiver to decide whether the service's text may replace the title or a stopped
     * player may blank it.
     */
    private String statusText;
    /**
     * Set from the binder in playerConnection and cleared only in onDestroy, so it can still hold
     * the last service after onStop unbinds. It is null before the first connect, which is why
     * callers test it, or call isPlayingCurrent, before use.
     */
    private AudioService audioService;
    /**
     * Non-null only between onStart and onStop; the null test in onStart keeps the receiver from
     * being registered twice with the local broadcast manager.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True once cacheConnection has connected. onStart binds the cache service only while this is
     * false, and onStop unbinds only while it is true, so a bind that never connected is not
     * unbound there.
     */
    private boolean cacheServiceBound;
    /**
     * When set, the context menu and CacheUpdateTask call the cache service directly; when null,
     * the download and delete actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * Like audioServiceReceiver, this and playlistReceiver are created and registered in onStart
     * and unregistered and set to null in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Taken in onCreate; all three receivers are registered through it, so they only hear
     * broadcasts sent with LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The running cache reconciliation. startCacheUpdate cancels any previous task before starting
     * another, and onStop cancels it and drops the reference.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Root of the track info dialog layout, inflated once in onCreateDialog for dialog 2 and then
     * read by onPrepareDialog to fill the texts and by onSaveInstanceState to read the scroll
     * offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from the view
     * while the dialog shows, onCreate restores it, and onPrepareDialog posts a scrollTo with it,
     * so a rotation keeps the reader's place; showTrackInfo resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * This and the next five strings hold what dialog 2 shows. showTrackInfo fills them, and
     * onSaveInstanceState and onCreate carry them across a restart under matching keys, so the
     * dialog can be redrawn without fetching again. Empty or null values hide their section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null means a fetch is pending. onSaveInstanceState
     * stores it as "GettingTrackInfo", and onCreate then loads the playlist with a maximum age of
     * 0.
     */
    AudioItem trackInfoItem;
    /**
     * The fetch started by onPrepareDialog for dialog 3. Cancelling the progress dialog or
     * destroying the activity cancels it with interruption; showTrackInfo and clearTrackInfoTask
     * drop it when a fetch ends.
     */
    MetadataTask trackInfoTask;
    /**
     * Uri checked by isUnseenHtml: a live stream whose uri equals it is not fetched, and dialog 2
     * opens with an empty result instead. It is saved as "LastBad7Html" and read back in onCreate.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources call for the playlist manager, as Playlist.isExpandable
     * reports. It goes with the refresh action and turns on the save in onStop and the reload in
     * onRestart; it is carried across restarts.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are present; onCreate
     * resets it to false, and onServiceConnected and refreshPlaylistView clear it after checking
     * it.
     */
    private boolean autoPlayFirst;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item from the options menu, or null when the menu has not been built or has no
     * refresh item; in that case startRefreshProgress only records the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh progress request made before refreshMenuItem existed. onCreateOptionsMenu
     * replays it, stopRefreshProgress clears it, and it is saved across restarts so a running
     * expansion still shows progress.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it only for expandable playlists,
     * and it is saved across restarts.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 shows track info; its OK and cancel handlers clear it. onCreate loads
     * the playlist with maximum age 0 when it was true, and onPrepareDialog fills dialog 2 only
     * while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The playlist the list shows. onServiceConnected may replace it with the service's own object
     * when isSamePlaylist matches, after which index and mode changes made here are seen by the
     * player too.
     */
    private Playlist playlist;
    private AudioCacheControl.StatusListener cacheListener;
    /**
     * These views and the buttons below are found lazily by their setters; onStop drops
     * trackTitleView and seekBar so the next refresh looks them up again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index handed to Labels for the fallback share text. It is picked once per instance in
     * onCreate, so repeated shares from one screen use the same phrase.
     */
    int listeningPhraseIndex = -1;
    /**
     * pendingType and pendingIndex remember a sound request waiting on a permission: type 1 is
     * ringtone, 2 notification and 3 alarm, matching the context menu groups and the permission
     * request codes. -1 means none; each decline, cancel and result sets both back to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so quick repeated mode changes update a single toast rather
     * than stacking new ones.
     */
    private Toast toast = null;
    /**
     * accentColor and dimColor tint the controls; applyThemeColors overwrites both in onCreate and
     * again when the toolbar swatch arrives. Active shuffle and repeat indicators use accentColor,
     * inactive ones dimColor.
     */
    private int accentColor = -536870913;
    private int dimColor = -536870913;
    /**
     * serviceBound follows the player connection callbacks, while bindRequested marks a
     * bindService call that may not have connected yet. Together they stop onStart from binding
     * twice and let onStop unbind a connection even if onServiceConnected never ran.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * ringtoneEnabled, notificationEnabled, alarmEnabled and shareEnabled each gate both adding
     * their long-press entry and acting on it; shareInActionBar decides whether the options menu
     * keeps its share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * Flipped on each blink tick; the next tick shows the time when it is true and hides it when
     * false.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the constructing thread's looper, which for an activity is the main thread, so
     * Runnables posted from fetch callbacks touch views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the starting intent's "AutoPlayTrack" extra, or -1 for none. It is acted on
     * once, by onServiceConnected or by refreshPlaylistView with a bound service, and then reset
     * to -1 so a later reconnect does not play it again.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect the service reference is stored, the controls are refreshed, a paused player
     * restarts the time blink, and then the two playlists are reconciled and any pending autoplay
     * runs; the shuffle and repeat indicators are redrawn last from the saved modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // This refresh runs before the playlist check below, so isPlayingCurrent compares the
            // service's list with the activity's list as it was before any swap.
            updatePlaybackUi();

            if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service list that isSamePlaylist matches is adopted by the activity,
                // so both share one object and one current index; an empty or missing service list
                // is replaced by the activity's. A non-empty list for a different playlist is left
                // in the service untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);

                        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (listAdapter != null)
                        {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                }

                // A track from the starting intent wins over autoPlayFirst. Both requests are
                // cleared after use, so only the first connection acts on them.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst == true)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The indicators use the preference values, not the playlist's fields, so they match
            // the options menu even before any playlist has loaded.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * The cache service is pointed at "audio_cache.dat" and given "Audio598312_cache.dat" to merge
     * before startCacheUpdate runs, so the reconciliation task starts only after those two calls
     * return.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio598312_cache.dat");

            startCacheUpdate();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    // Toggles the current time text on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // blinkVisible starts false, so the first tick hides the time, the second shows
                // it, and so on; stopBlink leaves it visible whatever the tick state.
                if (blinkVisible == true)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stores the first fully visible row as "listIndex", plus the playlist's player state name and
     * current index, in the activity's own preferences from getPreferences, a different file from
     * getPrefs. refreshPlaylistView scrolls back to listIndex. With no fully visible row,
     * RecyclerView.NO_POSITION (-1) is saved as 0.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItemPosition == RecyclerView.NO_POSITION)
            {
                firstVisibleItemPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null)
                {
                    edit.putInt("listIndex", firstVisibleItemPosition);

                    if (playlist != null)
                    {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the saved position is on disk by the time
                    // onPause returns.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist, then to the service's, then saves its name
     * under "PLAYLIST_MODE" in getPrefs and refreshes the indicator. When the two lists are one
     * object, the first shuffle has already reordered it and hasSameOrder lets the second shuffle
     * be skipped; a separate service list that does not match the new order is shuffled on its
     * own.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean reshuffledAlready = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;

                if (!reshuffledAlready)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        // Menu selections pass null and the indicator button passes a message, so only button taps
        // show a toast.
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern as setShuffleMode for repeat: the service gets the mode through setRepeatMode,
     * the activity's playlist through its field, and the name is saved under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null)
            {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable the button has and only tints it with accentColor;
     * SEQUENTIAL and any other value put back the shuffle icon and tint it dimColor. The default
     * case sets its own tint and returns, since color is not assigned on that path.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            int color;

            switch (mode)
            {
                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;

                    break;
                }

                case SHUFFLE:
                {
                    color = accentColor;

                    break;
                }

                default:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

                    return;
                }
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon
     * and differ only in tint, dimColor against accentColor. Any other value returns after
     * dimming, as in updateShuffleIndicator.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null)
        {
            int color;

            switch (mode)
            {
                case OFF:
                {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimColor;

                    break;
                }

                case ONE_TRACK:
                {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;

                    break;
                }

                case ALL_TRACKS:
                {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;

                    break;
                }

                default:
                {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

                    return;
                }
            }

            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True when the service is bound and its playlist passes isSamePlaylist against the one shown.
     * It does not look at the playback state, only at which playlist the service holds; most
     * controls use it to choose between commanding the service and moving the list's own index.
     */
    private boolean isPlayingCurrent()
    {
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (playlist.isSamePlaylist(servicePlaylist))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. When the
     * service holds this list, the bar spans the track duration and, while playing, a
     * progressUpdater tick is posted 1000 ms out; otherwise the bar is disabled, both times read
     * "0:00", the title becomes no_track, the blink stops and the list is redrawn.
     */
    private void updatePlaybackUi()
    {
        // Looked up on every call because onStop drops the reference and the layout may have been
        // rebuilt.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrent())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack() == true)
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no status was ever set, or the status is still no_track; otherwise
                    // the current title is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 from the service is shown as 0 and "0:00", and a duration
                    // of -1 likewise as "0:00".
                    int progress = audioService.getCurrentPosition();
                    String currentTime = "0:00";

                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        currentTime = TimeFormat.format(progress);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(currentTime);

                    int duration = audioService.getDuration();
                    String totalTime = duration != -1 ? TimeFormat.format(duration) : "0:00";

                    setTotalTimeText(totalTime);

                    if (audioService.isPlaying() == true)
                    {
                        // Starts the one-second refresh loop; progressUpdater reposts itself only
                        // while the service reports playing, so a pause or stop ends the loop.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Only user drags seek. setProgress calls from the refresh loop arrive with
                // fromUser false and are ignored, so the ticker never seeks. A drag while the
                // service holds another list moves only the time label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser == true)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingCurrent())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause, looking the buttons up if needed. The argument is ANDed
     * with isPlayingCurrent, so a service playing another playlist still leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingCurrent();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaying == true)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlaying == true)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops the timer and forces the time visible, since the last tick may have hidden it. Nothing
     * happens before the time view has been looked up.
     */
    private void stopBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One tick of the refresh loop: copies the service position into the bar and the time label,
     * then reposts itself after 1000 ms while playing. A position of -1 goes to setProgress, which
     * clamps it to the bar's minimum, and the label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int progress = audioService.getCurrentPosition();

                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying() == true)
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reads "REPEAT_MODE" from getPrefs with OFF's name as default, so a fresh install yields OFF.
     * The fallback to the playlist, then the service, then OFF runs only when getPrefs gives null.
     * A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Mirror of loadRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL, with the same null
     * fallback and the same valueOf behavior on an unknown name.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Private file named "zenvilio.tini.AudioActivity" that holds the shuffle and repeat modes; it
     * is separate from the per-activity preferences where saveListPosition writes.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences("zenvilio.tini.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist,
     * then scrolls to the saved "listIndex". With a playlist and a bound service it resolves
     * pending autoplay, starting the track only when the service is stopped, or paused on a
     * different playlist. For example, with autoPlayTrack 2 and the service paused on this same
     * list, nothing plays and autoPlayTrack becomes -1.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio598312));
        }
        else
        {
            AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();

            if (listAdapter != null)
            {
                listAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            // Defaults to row 0 when no position has been saved yet.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistsMatch = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() == true ||
                        (audioService.isPaused() == true && playlistsMatch != true))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayFirst == true)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistsMatch = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() == true ||
                        (audioService.isPaused() == true && playlistsMatch != true))
                {
                    playTrack(0);
                }
            }

            // Cleared whether or not anything started, so autoplay is tried once per load.
            autoPlayFirst = false;
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Both callers assign the field playlist before calling, so playlist and newPlaylist are
        // one object here. With no service playlist, newPlaylist is handed over as it is. If the
        // service list is equal to it, only the player state is copied. If it is a different
        // playlist by isSamePlaylist, the method returns and the service keeps its list.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.checkConsistency();

                if (servicePlaylist.isEqualTo(playlist) == false)
                {
                    if (servicePlaylist.isSamePlaylist(newPlaylist) == false)
                    {
                        return;
                    }

                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the item is looked up in newPlaylist, first as an item and
                    // then by uri. For example, service index 4 pointing at another item while the
                    // current item sits at 7 in newPlaylist gives 7; an item found nowhere gives
                    // -1, which fails isValidIndex and leaves newPlaylist's index as it was.
                    int serviceIndex = servicePlaylist.getCurrentIndex();

                    if (serviceIndex == -1 || AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()) == false)
                    {
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();
                        int index = -1;

                        if (serviceCurrentItem != null)
                        {
                            index = newPlaylist.indexOf(serviceCurrentItem);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(serviceCurrentItem.uri);
                            }
                        }

                        serviceIndex = index;
                    }

                    if (newPlaylist.isValidIndex(serviceIndex) == true)
                    {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // The list takes the service's playback state, so saveListPosition records the
                // player's state rather than a stale one.
                newPlaylist.playerState = audioService.getState();
            }

            // Every path that reaches here replaces the service's list and resets its retry count.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Starts playback at the list's current index, or at 0 without a playlist, by handing the list
     * to the service and sending its play action as a service intent. Nothing happens before the
     * service reference exists.
     */
    private void play()
    {
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("zenvilio.tini.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra("zenvilio.tini.extra.PLAYER_TYPE", 0);
            this.startService(playIntent);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves the list's current index to position first, so even without a service the selection
     * changes. Playback starts only when the adapter has an item there and a service reference
     * exists; then the list is handed over, a play intent for the index is sent and the title view
     * is looked up again. If the connection has dropped, the same intent rebinds; otherwise the
     * controls refresh at once.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = listAdapter != null ? (AudioItem) listAdapter.getItem(position) : null;

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setPlayWhenReady(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("zenvilio.tini.extra.TRACK_INDEX", position);
                this.startService(serviceIntent);

                trackTitleView = null;

                if (serviceBound == false)
                {
                    bindRequested = true;
                    this.bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Drops the finished fetch, as showTrackInfo does, so onSaveInstanceState no longer saves it.
     */
    static void clearTrackInfoTask(Audio598312 activity)
    {
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
    }

    /**
     * The info dialog opens at its top, as showTrackInfo sets it.
     */
    static void scrollTrackInfoToTop(Audio598312 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    static void reportTrackInfoEvent(Audio598312 activity)
    {
        getEventName();
        activity.getActivityTitleForAnalytics();
    }

    /**
     * Reconciles the cache with the list and the player in the background; a run still going is
     * replaced.
     */
    private void startCacheUpdate()
    {
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
        }

        // The task reaches the activity only through this field, so it must be set before execute.
        cacheTask = new CacheUpdateTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Returns "audio_event" on every call.
     */
    private static String getEventName()
    {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Builds the share text for one item. The title gets a parenthesised, comma-separated list of
     * the non-empty artist, album and year, and a radio stream also gets a space and its uri. For
     * example title "Song", artist "Ann", no album, year "1999" gives "Song (Ann, 1999)". With an
     * empty title the uri alone is used, and with neither the listening_to string is formatted
     * with an empty text.
     */
    private String buildListeningText(AudioItem item)
    {
        String listeningText = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                if (artist != null && artist.length() > 0)
                {
                    hasArtist = true;
                }

                if (album != null && album.length() > 0)
                {
                    hasAlbum = true;
                }

                if (year != null && year.length() > 0)
                {
                    hasYear = true;
                }

                if (hasArtist == true || hasAlbum == true || hasYear == true)
                {
                    title += " (";

                    if (hasArtist == true)
                    {
                        title += artist;

                        if (hasAlbum == true)
                        {
                            title += ", " + album;

                            if (hasYear == true)
                            {
                                title += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear == true)
                            {
                                title += ", " + year;
                            }
                        }
                    }
                    else if (hasAlbum == true)
                    {
                        title += album;

                        if (hasYear == true)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear == true)
                    {
                        title += year;
                    }

                    title += ")";
                }

                boolean isLive = item.isRadioStream();

                if (isLive == true)
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.uri;
                }

                listeningText = title;
            }
            else
            {
                String source = item.uri;

                if (source != null && source.length() > 0)
                {
                    listeningText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningText);
    }

    /**
     * statusText is updated even when the title view is absent, so the saved state and later
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }


    /**
     * This and setTotalTimeText look their views up only while the cached reference is null; a
     * missing view makes the call do nothing.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {

        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; before that, the request is
     * kept in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if there is one and drops any deferred request, so a later menu
     * build does not show progress again.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Builds a new playlist description with the saved modes, stores it with
     * Audio598312_PlaylistManager.setCurrentPlaylist, and sends the manager the EXPAND action with
     * the four track resource arrays and "Audio598312_playlist.json", asking it to save after
     * expanding. The outcome comes back to playlistReceiver as PLAYLIST_EXPANDED, which stops the
     * progress started here, or as ERROR, which stops it for ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent managerIntent = new Intent("zenvilio.tini.Audio598312.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio598312_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio598312/playlist_1038558_798737_598312";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();

        Audio598312_PlaylistManager.setCurrentPlaylist(builder.build());

        managerIntent.putExtra("zenvilio.tini.PlaylistManager.extra.FILES_RES_ID", R.array.Audio598312_track_files);
        managerIntent.putExtra("zenvilio.tini.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio598312_track_titles);
        managerIntent.putExtra("zenvilio.tini.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio598312_track_descriptions);
        managerIntent.putExtra("zenvilio.tini.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio598312_track_types);
        managerIntent.putExtra("zenvilio.tini.PlaylistManager.extra.FILENAME", "Audio598312_playlist.json");
        managerIntent.putExtra("zenvilio.tini.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(managerIntent);

        startRefreshProgress();
    }

    /**
     * Stores the activity's playlist with the manager and asks it to write
     * "Audio598312_playlist.json"; playlistReceiver takes no action on the PLAYLIST_SAVED reply.
     */
    private void savePlaylist()
    {
        Intent managerIntent = new Intent("zenvilio.tini.Audio598312.PlaylistManager.action.SAVE", null, this, Audio598312_PlaylistManager.class);
        managerIntent.putExtra("zenvilio.tini.PlaylistManager.extra.FILENAME", "Audio598312_playlist.json");
        Audio598312_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Asks the manager to load "Audio598312_playlist.json", passing maxAgeMillis as the allowed
     * age. The reply is PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which
     * falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent managerIntent = new Intent("zenvilio.tini.Audio598312.PlaylistManager.action.LOAD", null, this, Audio598312_PlaylistManager.class);
        managerIntent.putExtra("zenvilio.tini.PlaylistManager.extra.FILENAME", "Audio598312_playlist.json");
        managerIntent.putExtra("zenvilio.tini.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(managerIntent);
    }

    /**
     * Before Android M (API 23) writing system settings needs no runtime grant, so true is
     * returned there.
     */
    private boolean canWriteSettings()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            return (Settings.System.canWrite(this));
        }

        return true;
    }

    /**
     * OK and Cancel both go to buttonListener, which tells them apart by its which argument; back
     * or a touch outside goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * First step for setting a sound when write-settings is not granted. It records the pending
     * request and explains why; OK opens the system write-settings screen for this package with
     * request code 50, and onActivityResult continues from there. Cancel, back or any other button
     * clears the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:zenvilio.tini"));
                        Audio598312.this.startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingType = -1;
                        pendingIndex = -1;

                        break;
                    }

                    default:
                    {
                        pendingType = -1;
                        pendingIndex = -1;

                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Only an explicit PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is
     * treated as a phone.
     */
    private boolean hasTelephony()
    {
        // Wi-Fi only devices report no phone type and can't use a ringtone
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            return false;
        }

        return true;
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts; any other value
     * throws IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        String typeName = "";

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeName = getString(R.string.ringtone);

                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeName = getString(R.string.notification_sound);

                break;
            }


            case RingtoneManager.TYPE_ALARM:
            {
                typeName = getString(R.string.alarm_sound);

                break;
            }

            default:
            {
                throw (new IllegalArgumentException("Invalid type: " + ringtoneType));
            }
        }

        return typeName;
    }

    /**
     * Second step for setting a sound. Without WRITE_EXTERNAL_STORAGE it asks for it, first
     * through a rationale dialog when the system says one should be shown, using type as the
     * request code so onRequestPermissionsResult can map it back. With the permission already held
     * it calls setTrackAsSound at once for types 1, 2 and 3 and clears the pending pair.
     */
    private void requestStoragePermission(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // pendingType was just set from type, so this request code equals
                                // type as well.
                                ActivityCompat.requestPermissions(Audio598312.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingType = -1;
                                pendingIndex = -1;

                                break;
                            }

                            default:
                            {
                                pendingType = -1;
                                pendingIndex = -1;

                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            switch (type)
            {
                case 1:
                {
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);

                    break;
                }

                case 2:
                {
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);

                    break;
                }

                case 3:
                {
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);

                    break;
                }
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a track that is not a
     * live stream, and phone support when the type is ringtone; the first failure shows a long
     * toast and ends the call. On success SetRingtoneService receives the item, the playlist
     * folder and the type, and reports back to ringtoneReceiver.
     */
    private void setTrackAsSound(int index, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == true)
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(index) == true)
                {
                    item = playlist.getItem(index);
                }

                if (item != null)
                {
                    if (item.trackType.isLiveStream() == true)
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

                        return;
                    }

                    if (hasTelephony() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("zenvilio.tini.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("zenvilio.tini.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("zenvilio.tini.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(ringtoneIntent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; for example lastBadHtml "a" and uri
     * "b" gives true, so onPrepareDialog starts a download.
     */
    private boolean isUnseenHtml(String urlString)
    {
        return urlString != null && !urlString.equals(lastBadHtml);
    }

    /**
     * Empty or null text shows nothing; otherwise the shared toast is created once with empty text
     * and then given the new text each time.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Only request code 50, the write-settings screen, is handled. The grant is checked again with
     * canWriteSettings rather than from resultCode; if granted and a request is pending, the flow
     * moves on to the storage permission, otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                if (canWriteSettings() == true)
                {
                    if (pendingType != -1 && pendingIndex != -1)
                    {
                        requestStoragePermission(pendingType, pendingIndex);
                    }
                }
                else
                {
                    pendingType = -1;
                    pendingIndex = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 match the sound types passed by requestStoragePermission. An empty
     * grantResults, which the platform gives when the request is interrupted, or a denial does
     * nothing. The pending pair is cleared after every code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
            }
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play starts at the list's current index, and pause and stop go to the service as intents.
     * Previous and next go to the service only when it holds this list; otherwise they move the
     * list's own index and redraw it without starting playback. Shuffle toggles between SEQUENTIAL
     * and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back, each starting from the
     * saved mode.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                play();
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // isPlayingCurrent is true only with a service reference, so audioService is
                // non-null inside this branch.
                if (isPlayingCurrent() == true)
                {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    this.startService(prevIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrent() == true)
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(nextIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode mode = loadShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = loadRepeatMode();

                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

                        break;
                    }
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group as the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * track info) and the row position as its item id, which onContextItemSelected reads back. The
     * info entry needs an item at the position, the ringtone entry also needs telephony, and an
     * invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position) == true)
        {
            AudioItem selectedItem = playlist.getItem(position);

            if (selectedItem != null)
            {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled == true)
            {
                if (hasTelephony() == true)
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled == true)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled == true)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled == true)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the row position and the group the action. Id -1 and unknown groups go
     * to super. Cases that break reach the final return true, so a disabled action still reports
     * the item as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem)
    {
        int pos = aItem.getItemId();

        if (pos == -1)
        {
            return super.onContextItemSelected(aItem);
        }

        switch (aItem.getGroupId())
        {
            // Ringtone, notification and alarm share one flow: the write-settings permission first
            // if missing, then the storage permission, then setTrackAsSound.
            case 1:
            {
                if (ringtoneEnabled == true)
                {
                    if (canWriteSettings() == true)
                    {
                        requestStoragePermission(1, pos);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, pos);
                    }

                    return true;
                }

                break;
            }

            case 2:
            {
                if (notificationEnabled == true)
                {
                    if (canWriteSettings() == true)
                    {
                        requestStoragePermission(2, pos);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, pos);
                    }

                    return true;
                }

                break;
            }

            case 3:
            {
                if (alarmEnabled == true)
                {
                    if (canWriteSettings() == true)
                    {
                        requestStoragePermission(3, pos);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, pos);
                    }

                    return true;
                }

                break;
            }

            // Shares buildListeningText for the row as plain text; a missing playlist or item
            // shows a toast and nothing is sent.
            case 4:
            {
                if (shareEnabled == true)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(pos);

                        if (selectedItem != null)
                        {
                            String text = buildListeningText(selectedItem);

                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, Labels.get(this, listeningPhraseIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);

                        return true;
                    }
                }

                break;
            }

            // Stores the row as trackInfoItem and shows progress dialog 3; onPrepareDialog starts
            // the fetch, and showTrackInfo later swaps in dialog 2.
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(pos);

                    if (selectedItem != null)
                    {
                        selectedItem.trackType.isLiveStream();

                        trackInfoItem = selectedItem;

                        this.showDialog(3);
                    }
                }

                break;
            }

            // Downloads the row and plays it when done: a PendingIntent for the player's play
            // action carries the index, playlist id, manager prefix, title and a second
            // PendingIntent that reloads the playlist file, and it is handed to the cache service
            // or sent with the DOWNLOAD action.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(pos);

                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next().
                        // Matching ignores extras, so reusing a code with the same action would
                        // return an earlier PendingIntent still carrying another row's index.
                        int requestCode = RequestCodes.next();
                        String title = selectedItem.title;

                        Intent playIntent = new Intent("zenvilio.tini.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("zenvilio.tini.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("zenvilio.tini.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                        {
                            playIntent.putExtra("zenvilio.tini.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("zenvilio.tini.extra.PLAYLIST_MANAGER_PREFIX", Audio598312_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("zenvilio.tini.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio598312_PlaylistManager.createLoadIntent(this, "Audio598312_playlist.json");
                        playIntent.putExtra("zenvilio.tini.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

                        if (playPendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                            return true;
                        }

                        if (cacheService != null)
                        {
                            cacheService.download(selectedItem.uri, false, true, playPendingIntent);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("zenvilio.tini.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("zenvilio.tini.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("zenvilio.tini.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("zenvilio.tini.extra.AUTOPLAY_INTENT", playPendingIntent);

                            startService(cacheIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                break;
            }

            // Queues a download without autoplay, directly through the bound service or through a
            // DOWNLOAD intent with AUTOPLAY false; live streams and items that are not
            // downloadable are skipped.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(pos);

                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.enqueueDownload(selectedItem.uri);

                            return true;
                        }

                        Intent cacheIntent = new Intent("zenvilio.tini.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                        cacheIntent.putExtra("zenvilio.tini.extra.FROM_URI", selectedItem.uri);
                        cacheIntent.putExtra("zenvilio.tini.extra.AUTOPLAY", false);

                        startService(cacheIntent);

                        return true;
                    }
                }

                break;
            }

            // Cancelling needs the bound cache service; without it the case ends at the final
            // return.
            case 13:
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(pos);

                    if (selectedItem != null)
                    {
                        cacheService.cancelDownload(selectedItem.uri);

                        return true;
                    }
                }

                break;
            }

            // Both groups start the row like a tap on it.
            case 14:
            case 15:
            {
                playTrack(pos);

                getEventName();
                getActivityTitleForAnalytics();

                return true;
            }

            // Pause here and stop in group 17 act only when the row is the current index of the
            // list the service is playing.
            case 16:
            {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                {
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(pauseIntent);

                    return true;
                }

                break;
            }

            case 17:
            {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                {
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);

                    return true;
                }

                break;
            }

            // Restarts the row from 0. For the track the service is on, the player seeks to 0 and
            // its saved progress is reset; for any other row only the saved progress, keyed by
            // getTrackKey, is reset, which needs the cache service. The list is redrawn when
            // something changed.
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean needUpdate = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                    {
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.updateProgress(playlist.getTrackKey(pos), 0);
                        }

                        needUpdate = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.updateProgress(playlist.getTrackKey(pos), 0);
                        needUpdate = true;
                    }

                    if (needUpdate)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();

                            return true;
                        }
                    }
                }

                break;
            }

            // Deletes the cached file, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(pos);

                    if (selectedItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(selectedItem.uri);

                            return true;
                        }

                        Intent cacheIntent = new Intent("zenvilio.tini.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                        cacheIntent.putExtra("zenvilio.tini.extra.FROM_URI", selectedItem.uri);

                        startService(cacheIntent);

                        return true;
                    }
                }

                break;
            }

            default:
            {
                return super.onContextItemSelected(aItem);
            }
        }

        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Allows going up to the parent only under the "material" theme.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.matchesTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio598312_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Order matters here: the music controls stub is inflated before listeners are attached and
     * before applyThemeColors looks the views up, and the RecyclerView gets its layout manager
     * before any refreshPlaylistView call. Saved state is read before the playlist is requested,
     * since it decides the load's maximum age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio598312_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);

            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            stub.setInflatedId(-1);

            View inflated = stub.inflate();

            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicatorShuffleButton != null)
        {
            indicatorShuffleButton.setOnClickListener(this);
        }

        ImageButton indicatorRepeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (indicatorRepeatButton != null)
        {
            indicatorRepeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listeningPhraseIndex == -1)
        {
            listeningPhraseIndex = Labels.pickIndex(this);
        }

        boolean needPlaylistRefresh = false;

        // Restores the dialog texts, pending fetch, title and menu flags written by
        // onSaveInstanceState; a pending fetch forces a playlist load with maximum age 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null)
            {
                needPlaylistRefresh = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent activityStartIntent = getIntent();

        // A restart after a configuration change asks for no track again.
        if (activityStartIntent != null && savedInstanceState == null)
        {
            autoPlayTrack = activityStartIntent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = activityStartIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is already loading or expanding, no second request is sent and
        // playlistReceiver, registered in onStart, picks up the result. Otherwise an expandable
        // playlist is loaded from file, and a fixed one is built from the four resource arrays and
        // shown at once.
        if (Audio598312_PlaylistManager.isLoadingOrExpanding(this) != true)
        {
            boolean hasRequestFile = Playlist.isExpandable(this, R.array.Audio598312_track_types, R.array.Audio598312_track_files);

            playlistExpandable = hasRequestFile;

            if (hasRequestFile == true)
            {
                needRefreshAction = true;

                // The maximum age is 86400000 ms, one day, unless the info dialog was showing or a
                // fetch was pending, when it is 0.
                loadPlaylist((showingTrackInfo != true && needPlaylistRefresh != true) ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio598312/playlist_1038558_798737_598312";
                builder = builder.fromResources(this, R.array.Audio598312_track_files, R.array.Audio598312_track_titles, R.array.Audio598312_track_descriptions, R.array.Audio598312_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.className = this.getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // After a restart the saved flags are kept; only a fresh start works them out again
            // from the resources.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio598312_track_types, R.array.Audio598312_track_files);
            }

            // An expansion already running shows progress again, kept as a request until the menu
            // exists.
            if (Audio598312_PlaylistManager.isExpanding(this) == true)
            {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout listAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.showBanner(this, listAdLayout);

        final WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display disp = window.getDefaultDisplay();

        if (disp != null)
        {
            displayRotation = disp.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * An input of -1 (0xffffffff) means no color was given; the accent then comes from the toolbar
     * theme's text color, and keeps its previous value when the theme has no toolbar_theme. Any
     * other input becomes the accent. dimColor is derived from the accent through the toolbar
     * theme, or equals it when there is none. The indicators are tinted dimColor here; their
     * update methods recolor them for the active mode.
     */
    private void applyThemeColors(int inputAccentColor)
    {
        int highlightColor = inputAccentColor;

        if (highlightColor == 0xffffffff)
        {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0)
            {
                highlightColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                accentColor = highlightColor;
            }
        }
        else
        {
            accentColor = highlightColor;
        }

        dimColor = accentColor;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0)
        {
            dimColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null)
        {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null)
        {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
        {
            titleView.setTextColor(accentColor);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
        {
            timeCurrentView.setTextColor(accentColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);

        if (prevView != null)
        {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);

        if (nextView != null)
        {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicatorView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicatorView != null)
        {
            shuffleIndicatorView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicatorView != null)
        {
            repeatIndicatorView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);

        if (timeTotalView != null)
        {
            timeTotalView.setTextColor(accentColor);
        }
    }

    /**
     * A dark color other than 0xffffffff becomes the controls background; the light color is
     * passed on as the accent, where 0xffffffff again means the toolbar theme decides.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryDark, int primaryLight)
    {
        if (primaryDark != 0xffffffff)
        {
            toolbarColor = primaryDark;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(primaryLight);
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the spinner shown while fetching. Managed dialogs
     * are created once and reused by showDialog, so anything that changes per use lives in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                int dialogResourceId = R.layout.audio_track_info;

                trackInfoView = LayoutInflater.from(this).inflate(dialogResourceId, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });

                return builder.create();
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // removeDialog discards the dialog, so the next showDialog(3) builds a
                        // fresh one and runs onPrepareDialog again.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }

            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * For dialog 3 it starts the fetch for trackInfoItem each time the spinner is shown; for
     * dialog 2 it fills the info view from the trackInfo strings.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 3:
            {
                AudioItem item = trackInfoItem;

                if (item != null)
                {
                    // Live streams whose uri differs from lastBadHtml are downloaded; a uri equal
                    // to it goes straight to showTrackInfo with an empty result.
                    if (item.trackType.isLiveStream() == true)
                    {
                        String urlString = item.uri;

                        if (isUnseenHtml(urlString) == true)
                        {
                            trackInfoItem = item;

                            TrackLoadListener trackLoadListener = new TrackLoadListener(Audio598312.this, item);

                            Downloader listener = new Downloader(trackLoadListener);

                            trackInfoTask = listener;

                            listener.execute(new String[]{urlString});
                        }
                        else
                        {
                            TrackResult trackResult = TrackResult.empty();
                            showTrackInfo(item, trackResult);
                        }
                    }
                    else
                    {
                        trackInfoItem = item;
                        TrackInfoHandler trackInfoHandler = new TrackInfoHandler(this, item);

                        // Asset tracks are read through a file descriptor from the app's assets,
                        // with the playlist folder prefixed when it is set; folder "music" and uri
                        // "a.mp3" give "music/a.mp3". Other tracks are fetched by StreamInfoTask
                        // from their uri.
                        if (item.isAsset() == true)
                        {
                            AssetInfoLoader assetInfoLoader = new AssetInfoLoader(trackInfoHandler);
                            trackInfoTask = assetInfoLoader;

                            try
                            {
                                String trackPath = item.uri;
                                // A playlist still loading after a restart gives no folder.
                                String folderPath = playlist != null ? playlist.folder : null;

                                if (folderPath != null && !"".equals(folderPath))
                                {
                                    trackPath = folderPath + "/" + trackPath;
                                }

                                assetInfoLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(trackPath)});
                            }
                            catch (IOException e)
                            {
                                // openFd failed, so no task runs: the pending fetch is cleared and
                                // TrackInfoApplier is posted with the item instead.
                                e.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    TrackInfoApplier runThis = new TrackInfoApplier(Audio598312.this, item);

                                    handler.post(runThis);
                                }

                                return;
                            }
                        }
                        else
                        {
                            StreamInfoTask infoTask = new StreamInfoTask(trackInfoHandler);
                            trackInfoTask = infoTask;
                            infoTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // With no item to fetch, TrackInfoErrorNotifier is posted to the main thread.
                    if (handler != null)
                    {
                        handler.post(new TrackInfoErrorNotifier(this));
                    }
                }

                break;
            }

            case 2:
            {
                // Each section with empty or null text has its heading, line and text views
                // hidden, and a non-empty one is shown with its text; the title always shows,
                // using track_has_no_title when empty.
                if (showingTrackInfo == true && trackInfoView != null)
                {
                    TextView titleViewDialog = (TextView) trackInfoView.findViewById(R.id.title_text);

                    String titleText = null;

                    if (titleViewDialog != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            titleText = trackInfoTitle;
                        }
                        else
                        {
                            titleText = getString(R.string.track_has_no_title);
                        }

                        titleViewDialog.setText(titleText);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistTextView != null)
                        {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumTextView != null)
                        {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearTextView != null)
                        {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the dialog has laid out its
                                // text.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            default:
            {
                break;
            }
        }
    }

    /**
     * Called when a fetch finishes, and directly for a live stream whose uri equals lastBadHtml.
     * It clears the pending fetch at once, then on the main thread removes the spinner, builds the
     * texts and shows dialog 2.
     */
    void showTrackInfo(AudioItem item, TrackResult trackResult)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            final TrackResult result = trackResult;

            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    String description = "";
                    String artist = "";
                    String album = "";
                    String year = "";

                    boolean hasResult = false;

                    // A result counts only when it is not the very TrackResult.empty() instance,
                    // compared by reference. With one, the title becomes the item title plus two
                    // line separators and the result's description, and the status block lists
                    // online or offline (streamStatus other than 0 means online), listeners, peak,
                    // maximum and bitrate.
                    if (result != null)
                    {
                        if (result != TrackResult.empty())
                        {
                            hasResult = true;
                        }
                    }

                    if (hasResult != false)
                    {
                        String lineSep = System.getProperty("line.separator");
                        String parsedDescription;

                        if (result.getDescription().length() > 0)
                        {
                            parsedDescription = item.title + lineSep + lineSep + result.getDescription();
                        }
                        else
                        {
                            parsedDescription = item.title;
                        }

                        description = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep + getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoTitle = parsedDescription;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are set to empty on every call, so dialog 2 hides
                    // those sections.
                    trackInfoShoutcast = description;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    isUnseenHtml(item.uri);
                }
            });
        }
    }

    /**
     * Binds the player with the START action only when neither bound nor pending, binds the cache
     * service when not bound, registers the three local receivers, and ends with updatePlaybackUi,
     * which shows the stored service's state or resets the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && bindRequested == false)
        {
            bindRequested = true;

            Intent startIntent = new Intent("zenvilio.tini.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("zenvilio.tini.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheServiceBound == false)
        {
            this.bindService(new Intent("zenvilio.tini.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("zenvilio.tini.broadcast.STATE_CHANGED");
            filter.addAction("zenvilio.tini.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("zenvilio.tini.broadcast.POSITION_CHANGED");
            filter.addAction("zenvilio.tini.broadcast.TRACK_CHANGED");
            filter.addAction("zenvilio.tini.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("zenvilio.tini.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("zenvilio.tini.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("zenvilio.tini.Audio598312.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("zenvilio.tini.Audio598312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("zenvilio.tini.Audio598312.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("zenvilio.tini.Audio598312.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("zenvilio.tini.Audio598312.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then undoes
     * what onStart set up: cache task, player binding, cache binding and receivers.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable == true && Audio598312_PlaylistManager.isSavingOrExpanding(this) != true)
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested covers a bind that never connected; bindService registered the connection
        // either way, so it is unbound too.
        if (serviceBound == true || bindRequested == true)
        {
            this.unbindService(playerConnection);
            serviceBound = false;

            bindRequested = false;
        }

        if (cacheServiceBound == true)
        {
            this.unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Every pause records the list position, so returning scrolls back to it.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The scroll offset is read from the live view only while dialog 2 shows; otherwise no offset
     * is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo == true && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Cancels a running fetch before the activity goes away and drops the service reference kept
     * since onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For expandable playlists, a restart reacts to what the manager last did: status EXPANDED
     * starts a new expansion and SAVED a load accepting a file up to one day old; other statuses
     * change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable == true)
        {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio598312_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The share item is pinned to the action bar or removed according to shareInActionBar. The
     * refresh item is kept only when needRefreshAction is set, and a progress request made before
     * the menu existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar == true)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction == true)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady == true)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Checks the submenu entries matching the saved shuffle and repeat modes each time the menu
     * opens; a repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null)
        {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();

            if (shuffleModeSubMenu != null)
            {
                Playlist.ShuffleMode mode = loadShuffleMode();

                int shuffleId;

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleId = R.id.shuffle_mode_off;
                }
                else
                {
                    shuffleId = R.id.shuffle_mode_on;
                }

                MenuItem shuffleModeOption = shuffleModeSubMenu.findItem(shuffleId);

                if (shuffleModeOption != null)
                {
                    shuffleModeOption.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null)
        {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();

            if (repeatModeSubMenu != null)
            {
                Playlist.RepeatMode mode = loadRepeatMode();

                int repeatId = R.id.repeat_mode_off;

                switch (mode)
                {
                    case ONE_TRACK:
                    {
                        repeatId = R.id.repeat_mode_single;

                        break;
                    }

                    case ALL_TRACKS:
                    {
                        repeatId = R.id.repeat_mode_all;

                        break;
                    }
                }

                MenuItem repeatModeOption = repeatModeSubMenu.findItem(repeatId);

                if (repeatModeOption != null)
                {
                    repeatModeOption.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the list position before expanding again. Repeat entries count as handled only
     * when a playlist exists; unhandled items go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                processed = true;

                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    processed = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    processed = true;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    processed = true;
                }

                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }

                processed = true;

                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                processed = true;

                break;
            }

            // Prefers the service's now-playing text when the service has a track, ignoring
            // no_track, and appends the uri of a radio stream. Without a service track the list's
            // current item is described; failing both, a phrase from Labels is used.
            case R.id.share:
            {
                String text = "";

                if (audioService != null && audioService.hasTrack() == true)
                {
                    String npt = audioService.getNowPlayingText();

                    if (npt != null && npt.length() > 0 && npt.equals(getString(R.string.no_track)) == false)
                    {
                        text = getString(R.string.listening_to, npt);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null)
                    {
                        if (currentItem.isRadioStream() == true)
                        {
                            if (text.length() > 0)
                            {
                                text += " ";
                            }

                            text += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null)
                {
                    if (playlist.getCurrentIndex() != -1)
                    {
                        text = buildListeningText(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, Labels.get(this, listeningPhraseIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);

                processed = true;

                break;
            }
        }

        if (processed == true)
        {
            return true;
        }
        else
        {
            if (super.onOptionsItemSelected(item))
            {
                return (true);
            }

            return false;
        }
    }

    /**
     * Reconciles cache records with the playlist off the main thread. Records flagged cached or in
     * state DOWNLOADED are checked against their file, which counts as missing whenever caching is
     * off; QUEUED records are enqueued again when cache-ahead is on; PLAYING or STREAMING marks on
     * other tracks become STOPPED; and the service's current track gets PLAYING, STREAMING or
     * PAUSED. It returns whether any record changed.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio598312 activity;

        @Override
        protected final Boolean doInBackground(Void... voidArray)
        {
            boolean needUpdate = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean cacheAheadEnabled = CacheSettings.isCacheAheadEnabled();

                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    boolean isCancelled = false;

                    // isCancelled is checked before each item, so a cancel from startCacheUpdate
                    // or onStop stops the walk between items.
                    for (int index = 0; index < size && isCancelled != true; index++)
                    {
                        if (this.isCancelled() == true)
                        {
                            isCancelled = true;

                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);

                            if (activity.cacheService.containsItem(url) == true)
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // A cached flag survives only when caching is on, the record names
                                // a file and that file exists; otherwise the flag is cleared. For
                                // example a cached record whose file was deleted gets
                                // setItemFlag(url, false).
                                if (cacheItem.cached == true)
                                {
                                    boolean isDownloadedFileDeleted = true;

                                    if (cacheEnabled)
                                    {
                                        boolean cachedFileExists = false;

                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(url))).exists() == true)
                                        {
                                            cachedFileExists = true;
                                        }

                                        if (cachedFileExists == true)
                                        {
                                            isDownloadedFileDeleted = false;
                                        }
                                    }

                                    if (isDownloadedFileDeleted == true)
                                    {
                                        activity.cacheService.setItemFlag(url, false);
                                        needUpdate = true;
                                    }
                                }
                                else
                                {
                                    // A DOWNLOADED record without the flag gets the flag back when
                                    // its file exists or drops to NONE when it does not; either
                                    // way the list needs redrawing.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean isDownloadedFileDeleted = true;

                                        if (cacheEnabled)
                                        {
                                            boolean cachedFileExists = false;

                                            if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(url))).exists() == true)
                                            {
                                                cachedFileExists = true;
                                            }

                                            if (cachedFileExists == true)
                                            {
                                                isDownloadedFileDeleted = false;
                                            }
                                        }

                                        if (isDownloadedFileDeleted == true)
                                        {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemFlag(url, true);
                                        }

                                        needUpdate = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Cache-ahead enqueues queued records again, only for
                                // downloadable, non-live items.
                                if (cacheAheadEnabled == true && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() == true)
                                    {
                                        if (item.trackType.isLiveStream() != true)
                                        {
                                            activity.cacheService.enqueueDownload(item.uri);
                                        }
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack))
                                {
                                    // A PLAYING or STREAMING mark is out of date when the service
                                    // plays another list or another track, so it becomes STOPPED.
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }

                            // The service's current track takes its state from the player; a
                            // player that is neither playing nor paused leaves the record as it
                            // is.
                            if (isCurrentPlaylist == true && isCurrentTrack == true)
                            {
                                if (activity.audioService.isPlaying() == true)
                                {
                                    if (activity.audioService.isStreaming() == true)
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    needUpdate = true;
                                }
                                else if (activity.audioService.isPaused() == true)
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the file checks run; no playing marks are set or
                    // cleared.
                    int size = activity.playlist.size();
                    boolean isCancelled = false;

                    for (int index = 0; index < size && isCancelled != true; index++)
                    {
                        if (this.isCancelled() == true)
                        {
                            isCancelled = true;

                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null)
                        {
                            String url = item.uri;

                            if (activity.cacheService.containsItem(url) == true)
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.cached == true)
                                {
                                    boolean isDownloadedFileDeleted = true;

                                    if (cacheEnabled)
                                    {
                                        boolean cachedFileExists = false;

                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(url))).exists() == true)
                                        {
                                            cachedFileExists = true;
                                        }

                                        if (cachedFileExists == true)
                                        {
                                            isDownloadedFileDeleted = false;
                                        }
                                    }

                                    if (isDownloadedFileDeleted == true)
                                    {
                                        activity.cacheService.setItemFlag(url, false);
                                        needUpdate = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean isDownloadedFileDeleted = true;

                                        if (cacheEnabled)
                                        {
                                            boolean cachedFileExists = false;

                                            if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(url))).exists() == true)
                                            {
                                                cachedFileExists = true;
                                            }

                                            if (cachedFileExists == true)
                                            {
                                                isDownloadedFileDeleted = false;
                                            }
                                        }

                                        if (isDownloadedFileDeleted == true)
                                        {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemFlag(url, true);
                                        }

                                        needUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return needUpdate;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * The list is redrawn only for an uncancelled run that changed something.
         */
        @Override
        protected final void onPostExecute(Boolean needUpdate)
        {
            if (!isCancelled() && needUpdate && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Every broadcast is ignored while the service holds another playlist. STATE_CHANGED updates
     * the controls by state and then redraws the list, POSITION_CHANGED moves the bar,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingCurrent() == false)
            {
                return;
            }

            if ("zenvilio.tini.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackState = intent.getStringExtra("zenvilio.tini.extra.STATE");
                int playerType = intent.getIntExtra("zenvilio.tini.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);

                switch (state)
                {
                    // Preparing resets the position to 0 and already shows the pause button.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    }

                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();

                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }

                        break;
                    }

                    // On stop, a real title is blanked to an empty string, while no_track is left
                    // as it is.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("zenvilio.tini.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("zenvilio.tini.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("zenvilio.tini.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes no_track. A non-empty text arriving while the player is
                // stopped blanks a real title instead; for example status "Song" and text "Song"
                // while stopped gives "".
                String nowPlaying = intent.getStringExtra("zenvilio.tini.extra.NOW_PLAYING_TEXT");

                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                nowPlaying = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("zenvilio.tini.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("zenvilio.tini.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("zenvilio.tini.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Do nothing
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("zenvilio.tini.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Do nothing
            }
            else if ("zenvilio.tini.SetRingtoneService.ERROR".equals(action))
            {
                // Do nothing
            }
        }
    }

    /**
     * Applies manager results. PLAYLIST_LOADED and PLAYLIST_EXPANDED install the manager's
     * playlist with the saved modes, sync it into the service and redraw; PLAYLIST_NOT_LOADED
     * falls back to expanding; an ERROR stops progress only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            if ("zenvilio.tini.Audio598312.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before playlist is replaced: true when the service has no list or
                // holds one matching the old list, so the service is then switched to the new
                // list. A service on another playlist gives false and keeps its own list.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist managerPlaylist = Audio598312_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null)
                {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The loaded list is written back through the manager after the modes are
                    // applied.
                    savePlaylist();

                    if (isPlaying == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    // A paused player of this list restarts the time blink, as on connect.
                    if (audioService != null && isPlayingCurrent() == true)
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("zenvilio.tini.Audio598312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("zenvilio.tini.Audio598312.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist managerPlaylist = Audio598312_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null)
                {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (isPlaying == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Progress stops whether or not the manager had a playlist to give.
                stopRefreshProgress();
            }
            else if ("zenvilio.tini.Audio598312.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("zenvilio.tini.Audio598312.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("zenvilio.tini.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            stopRefreshProgress();

                            break;
                        }
                    }
                }
            }
        }
    }

}
