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

public class Audio598364 extends AndromoActivity
    implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    private static boolean enabled = true;

    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    // Instance variables
    private LocalBroadcastManager localBroadcastManager;

    private View trackInfoView;
    /**
     * -1 means unset; onCreate fills it from AppInfo.getDefaultValue. It is used only as the
     * argument for the share name.
     */
    int accentColor = -1;

    // request types for handling storage permissions dialogs and results
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * Request codes double as the operation type: 1 ringtone, 2 notification, 3 alarm.
     * handleStoragePermission and onRequestPermissionsResult map them to the sound types 1, 2 and
     * 4 that setMediaAsSound takes.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    // used in the case where we need to request the WRITE_EXTERNAL_STORAGE permission
    // in order to perform an operation
    private int permissionRequestType = -1;
    /**
     * -1 in either field means no operation is pending. onActivityResult resumes an operation only
     * when both fields are set.
     */
    private int permissionTrackIndex = -1;      // index of track for which we need to perform an operation

    private PlayerType playerType = PlayerType.STREAM;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    private Toast toast = null;

    /**
     * Alpha 0xdf is 223 of 255, about 87% opaque white. Both values are replaced by
     * applyThemeColors.
     */
    private int defaultIconColor = 0xdfffffff;      // default icon color, based on toolbar color
    private int themeIconColor = 0xdfffffff;        // icon color based on theme

    // Remembers whether or not the background service is bound.
    private boolean serviceBound = false;

    // Remembers whether we are currently waiting for the background service to bind.
    private boolean serviceBinding = false;

    // Indicates that we need to auto-play the given track index once we
    // have been bound to the background service.
    private int autoPlayTrack = -1;

    // Options menu settings
    private boolean showShareAction = true;
    private boolean playlistExpandable;         // indicates that we need to expand the playlist
    private boolean needsAutoPlay;
    private boolean retainingInstance;          // set while the instance is being retained across a configuration change
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean needRefreshAction;

    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    AudioItem pendingTrackInfoItem;
    MetadataTask trackInfoTask;
    volatile String lastBadPageHtml;    // last error page, so we don't resend the request

    // Callback methods implemented by AudioListAdapter.ItemClickListener.
    // Invoked when the user clicks on a list item.

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored so playTrackAt never
        // receives one from a click.
        if (position < 0)
            return;

        playTrackAt(position);
        String eventName = getAnalyticsEventName();         // event name for analytics
        String eventValue = getActivityTitleForAnalytics(); // event value for analytics
    }

    private Playlist playlist;          // contains list of audio items

    // Callback methods implemented by AudioListAdapter.ContextMenuListener.
    // Invoked when the user long-presses on a list item.

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int which)
    {
        // Group ids are the action codes that onContextItemSelected switches on (1 ringtone, 2
        // notification, 3 alarm, 4 share, 6 track info), and the item id is the track index. Both
        // sides must stay in step. The ringtone item is only offered on devices with telephony.
        if (playlist == null || !playlist.isValidIndex(which))
            return;

        // Get the audio item clicked.
        AudioItem audioItem = playlist.getItem(which);
        if (audioItem != null)
        {
            // Add the title and "Track Info..." to the header for the item clicked.
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, which, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        
        // Add context menu items for set as ringtone, notification tone, and alarm (as applicable).
        if (ringtoneMenuEnabled && hasTelephony())
            menu.add(1, which, 0, R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled)
            menu.add(2, which, 0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(3, which, 0, R.string.audio_context_menu_alarm_sound);

        // Add context menu item for share (if applicable).
        if (shareMenuEnabled)
            menu.add(4, which, 0, R.string.audio_context_menu_share);
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private boolean blinkState = false;

    // -----------------------------------------------------------------------

    /**
     * Builds the "listening to" text for an item from its title, album, artist and year.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // Example: title "Song", album "Live", artist "Band", year "1999" give "Song (Live, Band,
        // 1999)". Only a year gives "Song (1999)", and no album, artist or year leaves "Song". An
        // ICY stream then gets a space and its URI. Without a title the URI alone is used. The
        // text always passes through the listening_to format, and a null item gives it an empty
        // value.
        String result = "";
        if (item != null)
        {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            if (title != null && title.length() > 0)
            {
                boolean blankOrNull;
                blankOrNull = album == null || album.length() == 0;
                boolean hasAlbum = !blankOrNull;

                blankOrNull = artist == null || artist.length() == 0;
                boolean hasArtist = !blankOrNull;

                blankOrNull = year == null || year.length() == 0;
                boolean hasYear = !blankOrNull;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                // If the item is an ICY stream, then append its URI.
                if (item.isRadioStream())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                result = title;
            }
            else
            {
                String uri = item.uri;
                if (uri == null || uri.length() == 0)
                    result = "";
                else
                    result = item.uri;
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Saves the request code and track index, then checks if we have permission to write to
     * the external storage. If we don't, issues a request for the user to grant permission;
     * otherwise sets the track as the requested sound.
     *
     * @param requestCode the code to use when issuing the permission request
     * @param trackIndex the index of the track for which we will perform the operation if we have permission
     */
    private void handleStoragePermission(int requestCode, int trackIndex)
    {
        // Save the code
        permissionRequestType = requestCode;

        // Save item index.
        permissionTrackIndex = trackIndex;

        // Check if we have permission to write to external storage
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // We don't have permission to write to external storage, so request it.
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Yes, show confirm dialog to request permission with explanation
                int msgId = R.string.file_save_permission_request;
                String message = getString(msgId);
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int id)
                    {
                        // Positive and negative buttons share this listener. Only the positive
                        // button goes on to the system permission request; any other button drops
                        // the pending operation. While the request is open, the saved type and
                        // index stay set so onRequestPermissionsResult can act on them.
                        switch (id)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            {
                            // Issue permission request for writing to external storage and pass the
                            // request code value.
                            ActivityCompat.requestPermissions(
                                Audio598364.this,
                                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                permissionRequestType);
                            break;
                            } // end of case DialogInterface.BUTTON_POSITIVE

                        default:
                            // Clear saved request type value
                            permissionRequestType = -1;
                            permissionTrackIndex = -1;
                        }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                    {
                        // Clear saved request type value
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }
                    }
                );
            }
            else
            {
                // No explanation needed; can request permission now.  Issue permission request for
                // writing to external storage and pass the request code value.
                ActivityCompat.requestPermissions(
                    this,
                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else
        {
            // The permission is already held, so the operation runs now and the pending state is
            // cleared, because no permission callback will follow.
            switch (requestCode)
            {
            case REQUEST_SET_RINGTONE:
                {
                setMediaAsSound(trackIndex, 1);
                break;
                }
            case REQUEST_SET_NOTIFICATION_SOUND:
                {
                setMediaAsSound(trackIndex, 2);
                break;
                }
            case REQUEST_SET_ALARM_SOUND:
                {
                setMediaAsSound(trackIndex, 4);
                break;
                }

            default:
            }
            // Clear saved operation type and track number values
            permissionRequestType = -1;
            permissionTrackIndex = -1;
        }
    }
    private SetRingtoneReceiver setRingtoneReceiver;    // BroadcastReceiver for receiving Intents broadcast by SetRingtoneService
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Called when the connection with the service is established.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Cast and assign background service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // serviceBound is set even if the reference read from serviceRef is null; the steps
            // below check audioService before using it.
            serviceBound = true;

            // Update the UI.
            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist())
            {
                // If the audio service is paused, then start blinking the time positon.
                if (AudioService.PlaybackState.Paused == audioService.getState())
                {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            // Sync rule on connect. An empty service playlist takes the activity's list. A service
            // list with the same scope replaces the activity's list, so its current index, state
            // and shuffle order win. A service list of another scope is left alone and neither
            // side changes.
            if (playlist != null && audioService != null)
            {
                // The playlist in the activity may not be in sync with the
                // service playlist. Check for this and handle the situation
                // by giving priority to the service.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // The service playlist is empty.  Push what we have in the
                    // activity into the service.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                }
                else
                {
                    // The service playlist is not empty. If it has the same scope as the
                    // activity playlist, replace the activity playlist and adapter data.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Replace the playlist in the activity.
                        playlist = servicePlaylist;

                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);

                        // Replace the adapter data.
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play runs only after the sync above, so the index refers to the list now
                // shared by activity and service. A track index from the launching intent takes
                // priority over needsAutoPlay, and both are consumed here.
                if (autoPlayTrack >= 0)
                {
                    // Auto-play the given track index.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                }
                else if (needsAutoPlay)
                {
                    // Auto-play the first track.
                    playTrackAt(0);
                    needsAutoPlay = false;
                }
            }

            // Indicators are redrawn from the saved preferences, not from the service, because the
            // saved modes are what every loaded playlist is given.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Clear the service flag.
            serviceBound = false;
        }
    };

    private AudioCacheControl cacheConnectionHandle;

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // Called when the connection with the service is established.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Cast and assign background service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio598364_cache.dat");

            // Reconcile the cache with the list and the player.
            if (loadTask != null)
                loadTask.cancel(true);
            loadTask = new CacheSyncTask();
            loadTask.activity = Audio598364.this;
            loadTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Clear the service reference and flag.
            cacheBound = false;
            cacheConnectionHandle = null;
        }
    };

    static final int
        DIALOG_TRACK_INFO = 2,
        DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Managed dialogs. onCreateDialog runs once per id until removeDialog discards it, while
     * onPrepareDialog runs on every show. That is why the track info loading starts in
     * onPrepareDialog and why the loading dialog is removed when it ends.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            {
            // Inflate the contents of the track info dialog.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            // Construct the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                {
                    // Both dismissing and cancelling clear showingTrackInfo. onPrepareDialog
                    // checks this flag and onSaveInstanceState persists it.
                    showingTrackInfo = false;
                }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                {
                    showingTrackInfo = false;
                }
                })
                ;

            // Create and return the dialog.
            return builder.create();
            } // end of case DIALOG_TRACK_INFO:

        case DIALOG_GETTING_TRACK_INFO:
            {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the loader and forgets the item. removeDialog discards the
                    // managed instance so it is not kept with the activity's dialogs.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                } // end of onCancel()
            });
            return progressDialog;
            } // end of case DIALOG_GETTING_TRACK_INFO:

        }

        return super.onCreateDialog(id);
    }

    /**
     * Shows a dialog with track information.
     *
     * @param audioItem Set to the audio item for which to show information.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final TrackResult trackResult)
    {
        // Clear variables related to track info.
        trackInfoTask = null;
        // Called from loader callbacks and from onPrepareDialog. The UI work is posted to the
        // handler, which was created with the activity, so it runs after the current callback
        // returns.
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Hide the Loading Track Info dialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Only null or the very instance returned by TrackResult.empty() counts as "no
                    // result", because the comparison is by reference.
                    if (trackResult == null || trackResult == TrackResult.empty())
                    {
                        // We were not able to get SHOUTcast information, so just use
                        // the information we have.
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // Build the title.
                        String title = "";
                        String separator = System.getProperty("line.separator");
                        // Example: an item titled "Radio X" with song title "Song Y" gives "Radio
                        // X", an empty line, then "Song Y", using the platform line separator. A
                        // non-zero status selects the online text and zero the offline text.
                        // Listener counts and bitrate go into their format strings unchanged.
                        if (trackResult.getDescription().length() > 0)
                            title = audioItem.title + separator + separator + trackResult.getDescription();
                        else
                            title = audioItem.title;
                        trackInfoTitle = title;

                        // Build the SHOUTcast information.
                        String description =
                            getString(trackResult.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + separator
                            + getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners)
                            + separator
                            + getString(R.string.metadata_peak_listeners, trackResult.peakListeners)
                            + separator
                            + getString(R.string.metadata_max_listeners, trackResult.maxListeners)
                            + separator
                            + getString(R.string.metadata_bitrate, trackResult.bitrate)
                            ;
                        trackInfoShoutcast = description;
                    }

                    // Clear fields that are not filled in.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Artist, album and year were blanked above, so onPrepareDialog hides those
                    // rows; only the description comes from the item.
                    trackInfoDescription = audioItem.description;

                    // Reset scroll position.
                    trackInfoScrollY = 0;

                    // showingTrackInfo must be true before showDialog, or onPrepareDialog returns
                    // without filling the view.
                    showingTrackInfo = true;

                    // Show the track info dialog.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewErrorPage(audioItem.uri);
                }
            });
        } // end of if (handler != null)
    } // end of showTrackInfoDialog()

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // Update the shuffle indicator color to reflect the shuffle state.
        ImageButton iv = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (iv != null)
        {
            // SHUFFLE uses the full icon color; SEQUENTIAL and any other mode use the secondary
            // theme color with the plain shuffle icon.
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    // Use the color assigned for the current theme.
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    // Use the default icon color.
                    iv.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    } // end of updateShuffleIndicator()

    /**
     * Sets the shuffle mode for the current playback service, active playlist, and activity-wide
     * preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // Update the active playlist.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Set the shuffle order.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            // Set the shuffle mode in the service playlist object (the active playlist may not yet be loaded).
            servicePlaylist.shuffleMode = mode;

            // Any time we change the shuffle mode and the new mode is Shuffle, we need to set the shuffle order.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When activity and service already share the same order (for example the same
                // Playlist object after onServiceConnected), a second shuffle is skipped so the
                // two stay in step. With no activity playlist the service list is always
                // reshuffled.
                boolean shuffleNeeded = playlist != null ? (!servicePlaylist.hasSameOrder(playlist)) : true;
                if (shuffleNeeded)
                {
                    // Set the shuffle order.
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the indicator color.
        updateShuffleIndicator(mode);

        // Save the shuffle mode.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so getSavedShuffleMode returns the new mode right
                // after, as used by the indicator toggle and onPrepareOptionsMenu.
                edit.commit();
            }
        }

        // Show the message, if any.
        if (message != null && message.length() > 0)
            showToast(message);
    } // end of setShuffleMode()

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // Update the repeat indicator color to reflect the repeat state.
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            // OFF uses the secondary theme color. ONE_TRACK and ALL_TRACKS use the full icon
            // color, ONE_TRACK with the repeat-one icon.
            switch (mode)
            {
            case OFF:
                {
                // View indicator as grayed out.
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
                break;
                }

            case ONE_TRACK:
                {
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                iv.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                break;
                }

            case ALL_TRACKS:
                {
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                iv.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                break;
                }

            default:
                {
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
                }
            }
        } // end of if (iv != null)
    } // end of updateRepeatIndicator(Playlist.RepeatMode)

    /**
     * Sets the repeat mode for the current playback service and active playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Set the repeat mode in the playback service.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        // Set the repeat mode in the active playlist.
        if (playlist != null)
            playlist.repeatMode = mode;

        // Update the indicator color.
        updateRepeatIndicator(mode);

        // Save the repeat mode.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", mode.name());
                // Written synchronously so getSavedRepeatMode sees the new mode immediately, as
                // the repeat indicator cycle relies on.
                edit.commit();
            }
        }

        // Show the message, if any.
        if (message != null && message.length() > 0)
            showToast(message);

    } // end of setRepeatMode(Playlist.RepeatMode)

    /**
     * Shows a confirmation dialog with the given message.
     *
     * @param message the message to show
     * @param clickListener the callback to invoke when the user chooses positive or negative button
     * @param cancelListener the callback to invoke when the dialog is cancelled
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // Create a dialog builder and set the message and buttons
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            ;

        // Create the dialog and show it.
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows or hides the play and pause buttons according to the playback state.
     *
     * @param playing whether the service is playing
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause is shown only while the service is playing this activity's list. When both buttons
        // exist, exactly one of them is visible after this call.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // Returns true if the cached file with the given name exists.
    private boolean isCachedFileAvailable(String fileName)
    {
        // False until the cache service is connected, and false for a null or empty name. The path
        // comes from the cache service.
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(fileName).exists();
    }

    /**
     * Constructs and shows a Toast with the given message.
     *
     * @param message the message to show in the Toast
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // One Toast is reused, so a new message replaces the text of the current one instead
            // of queuing another.
            if (toast == null)
                // Construct a new Toast with an empty message.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                // Set the message and show the Toast.
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Assigns specific colors to the transport control buttons in the layout.
     *
     * @param color the color to use for the transport controls, or -1 to take it from the theme
     */
    private void applyThemeColors(int color)
    {
        // Find the icon color to use when tinting the play/pause icons.
        int iconColor = color;
        // -1 is the "use theme" marker. Opaque white (0xFFFFFFFF) is also -1 as an int and is
        // treated the same way. Without a toolbar theme, defaultIconColor keeps its previous
        // value.
        if (iconColor == -1)
        {
            // Use the icon color from the theme.
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));

                // Save icon color for use in other places.
                defaultIconColor = iconColor;
            }
        }
        else
        {
            // Use the specified color.
            defaultIconColor = iconColor;
        }

        // Determine icon color based on other aspects of theme.
        themeIconColor = defaultIconColor;
        // themeIconColor is the secondary color used for the inactive shuffle and repeat
        // indicators. It falls back to defaultIconColor when no toolbar theme resolves.
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            themeIconColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, themeId), defaultIconColor);
        }

        // Find and update the Play button image.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);

        // Find and update the Pause button image.
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);

        // Update the track title text color.
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(defaultIconColor);

        // Update the time position text color.
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(defaultIconColor);

        // Update the Prev, Next, and other button images.
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);

        // Update the total time text color.
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(defaultIconColor);
    }

    /**
     * Handles setting the audio file at the given index as the device's ringtone,
     * notification sound (2) or alarm sound (4).
     */
    private void setMediaAsSound(int which, int ringtoneType)
    {
        // Checks run in this order, and each failure shows a toast and stops: storage mounted,
        // playlist present, valid item, not a live stream, and for type 1 (ringtone) a device with
        // telephony. getSoundTypeName accepts only 1, 2 and 4 and throws IllegalArgumentException
        // for anything else.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // We don't have external storage.
            String mediaTypeName = getSoundTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, mediaTypeName), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(which))
            audioItem = playlist.getItem(which);
        if (audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.trackType.isLiveStream())
        {
            // The user tried to set a live stream as sound.
            String mediaTypeName = getSoundTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, mediaTypeName), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && ringtoneType == 1)
        {
            // The user tried to set a ringtone on a Wi-Fi-only device.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Build the intent for starting the SetRingtoneService object.
        Intent i = new Intent(this, SetRingtoneService.class);
        i.putExtra("zenvilio.tini.SetRingtoneService.AUDIO_ITEM", audioItem);
        i.putExtra("zenvilio.tini.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        i.putExtra("zenvilio.tini.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        // Start the intent service in the background.
        startService(i);
    }

    /**
     * Sets the text which shows the duration of the current audio item.
     *
     * @param text the text to display
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    // Plays the audio file at the given index.
    private void playTrackAt(int which)
    {
        if (playlist != null)
        {
            // Update the current track in the playlist if possible.
            playlist.setCurrentIndex(which);
        }

        // recyclerView is used here without a check, so it must already be set up by onCreate
        // before any track is played.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
            audioItem = (AudioItem)adapter.getItem(which);
        // Nothing is started unless the adapter has an item at this index and the service is
        // already connected. The playlist's current index above has been moved either way.
        if (audioItem != null && audioService != null)
        {
            // The service gets the whole activity playlist and is told to start at the beginning
            // of the track rather than at a restored position.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setPlayWhenReady(false);

            // Build the intent for starting the AudioService object.
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Pass the index of the audio item clicked.
            i.putExtra("zenvilio.tini.extra.TRACK_INDEX", which);
            // Start the intent service in the background.
            startService(i);

            // Clear the cached TextView which shows the title of the track.
            trackTitleView = null;

            // trackTitleView was just cleared. refreshPlaybackUi treats a null title view as a
            // reason to replace the title with the service's now-playing text, so the previous
            // track's title is not kept. serviceBinding is set before bindService so onStart does
            // not start a second bind while this one is pending.
            if (!serviceBound)
            {
                // Bind the client component to the service.
                serviceBinding = true;              // indicate we are waiting for the service to be bound
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // The service is already bound, so make sure our activity and the service are in sync.
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Sets the text which shows the elapsed time of the current audio item.
     *
     * @param text the text to display
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    // Returns the event name to use when sending data to analytics.
    /**
     * Drops the finished fetch, as showTrackInfoDialog does.
     */
    void clearTrackInfoTask()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * The info dialog opens at its top, as showTrackInfoDialog sets it.
     */
    void scrollTrackInfoToTop()
    {
        trackInfoScrollY = 0;
    }

    void reportTrackInfoEvent()
    {
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private static String getAnalyticsEventName()
    {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int ringtoneType)
    {
        int resId = 0;
        String mediaTypeName;
        switch (ringtoneType)
        {
        case 1:
            resId = R.string.ringtone;
            break;

        case 2:
            resId = R.string.notification_sound;
            break;

        case 4:
            resId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        mediaTypeName = getString(resId);
        return mediaTypeName;
    }

    private String statusText;

    /**
     * Sets the text in the label which shows the current track or status.
     *
     * @param title the text to show in the title
     */
    private void setTrackTitle(String title)
    {
        // statusText mirrors the label so other code can compare it with no_track. It survives
        // onStop clearing trackTitleView, and a restart through onSaveInstanceState.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    // Informs the PlaylistManager service that it should expand the playlist
    // based on the master playlist resource ID.
    private void expandPlaylist()
    {
        // Build an intent we can use to connect and tell the PlaylistManager to
        // expand the master playlist.
        Intent intent = new Intent("zenvilio.tini.Audio598364.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio598364_PlaylistManager.class);

        // Construct the playlist with the current settings.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Name, load mode and scope must match the builder in onCreate so both paths produce
        // playlists that compare alike. Shuffle and repeat come from the saved preferences.
        builder.path = "Audio598364/playlist_1038558_798737_598364";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.className = getClass().getName();
        Playlist playlist = builder.build();
        // This is set before startService because the intent carries only resource ids, file name
        // and the save flag. The refresh progress started below lasts until PLAYLIST_EXPANDED, an
        // ERROR_EXPANDING status or onStop hides it.
        Audio598364_PlaylistManager.setCurrentPlaylist(playlist);

        // Set up the extra values for the playlist manager intent to tell it the resource IDs.
        intent.putExtra("zenvilio.tini.PlaylistManager.extra.FILES_RES_ID", R.array.Audio598364_track_files);
        intent.putExtra("zenvilio.tini.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio598364_track_titles);
        intent.putExtra("zenvilio.tini.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio598364_track_descriptions);
        intent.putExtra("zenvilio.tini.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio598364_track_types);

        // Set the playlist file name.
        intent.putExtra("zenvilio.tini.PlaylistManager.extra.FILENAME", "Audio598364_playlist.json");

        // Pass an extra boolean value telling the PlaylistManager to save the
        // expanded playlist once it's finished expanding it.
        intent.putExtra("zenvilio.tini.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the PlaylistManager which will expand the playlist and save it.
        startService(intent);

        // Show the "refresh" action and start the animation on it. We don't hide this
        // until the PlaylistManager completes the operation.
        showRefreshAction();
    }

    private CacheSyncTask loadTask;

    /**
     * Background pass that reconciles the cache service's per-item flags and states with the
     * current settings and the actual playback state. It needs activity, activity.playlist and
     * activity.audioCacheService set; with either of the last two null it reports no change.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio598364 activity;

        /**
         * Synchronize the cache status flags based on current user settings.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean result = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isCacheAheadEnabled();
                boolean songChanged = false;

                if (activity.audioService != null)
                {
                    // isPlaying here means the service holds a list with this activity's scope,
                    // not that audio is sounding. With a different list, currentItem is
                    // AudioItem.empty(), so no item counts as current.
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();

                    for (int i = 0; i < numItems && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.uri;
                            boolean isCurItem = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.containsItem(key))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.cached)
                                {
                                    // The user has manually cached this item. Clear the flag
                                    // unless we keep cached files and the file still exists.
                                    if (!(keepCached && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        songChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // The item is cached. See if we can keep it in the cache.
                                    if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(key, true);
                                    else
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    // songChanged is set in both cases: the downloaded item either
                                    // becomes user-cached or drops back to NONE.
                                    songChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are resumed only when the setting allows it,
                                // and live streams or non-cacheable items are not re-enqueued. A
                                // PLAYING or STREAMING entry that is not the current item of this
                                // list is set to STOPPED.
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Re-enqueue this item if possible.
                                    if (item.isDownloadable() && !item.trackType.isLiveStream())
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlaying || !isCurItem))
                                {
                                    // The item is not actually playing, so clear the status.
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    songChanged = true;
                                }
                            }

                            // The current item is forced to STREAMING, PLAYING or PAUSED to match
                            // the service. When the service is neither playing nor paused, its
                            // cache status is left as set above.
                            if (isPlaying && isCurItem)
                            {
                                // This item is the current track. Make sure it has
                                // the correct status for the current state.
                                CacheItem.CacheState newState = null;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused())
                                    newState = CacheItem.CacheState.PAUSED;
                                if (newState != null)
                                {
                                    activity.audioCacheService.setItemStatus(key, newState);
                                    songChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a connected audio service only the user-cached flags are reconciled
                    // and playing states are not touched. The same keepCached rule applies: a
                    // user-cached item keeps its flag only if its file still exists.
                    int numItems = activity.playlist.size();

                    for (int i = 0; i < numItems && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.uri;

                            if (activity.audioCacheService.containsItem(key))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.cached)
                                {
                                    if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    // Clear the user cache flag.
                                    activity.audioCacheService.setItemFlag(key, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(key, true);
                                    else
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                                songChanged = true;
                            } // end of if (activity.audioCacheService.containsItem(key))
                        } // end of if (item != null)
                    } // end of for (int i = 0; i < numItems; ++i)
                }

                result = songChanged;
            }

            // Return result
            return result;
        } // end of doInBackground()

        /**
         * Refresh the list if we made changes to synchronize the cache.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean songChanged = (Boolean)result;
            // The list is refreshed only when at least one cache entry changed.
            if (!isCancelled())
            {
                // See if we changed any of the cache settings.
                if (songChanged && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        } // end of onPostExecute()

        @Override
        protected final void onCancelled()
        {
        }
    }

    private SharedPreferences getPlayerPreferences()
    {
        // Shuffle and repeat modes live in this named file, separate from the activity's
        // getPreferences file that savePlaybackState uses. Any activity opening the same name
        // shares these modes.
        return getSharedPreferences("zenvilio.tini.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            String key = "REPEAT_MODE";
            String defValue = Playlist.RepeatMode.OFF.name();
            // valueOf needs the exact enum name written by setRepeatMode through mode.name().
            // Renaming a RepeatMode constant makes old saved values unreadable.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(key, defValue));
        }
        // The playlist and service fallbacks apply only when no preferences object is available.
        // With preferences present, the saved value or OFF is used.
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            String key = "PLAYLIST_MODE";
            String defValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            // Same rule as the repeat mode: the stored string must be an exact ShuffleMode name
            // written by setShuffleMode.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(key, defValue));
        }
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the state of the audio player so that we can restore it later.
     */
    private void savePlaybackState()
    {
        // Written to the activity's own preferences, which getPreferences keys by activity class.
        // refreshPlaylistAdapter reads listIndex back. Nothing is saved before the layout manager
        // exists.
        if (layoutManager != null)
        {
            // Remember list index so we can reset to that position when we reset the UI.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row (for example a single row taller than the list) gives
            // NO_POSITION, and 0 is saved instead.
            if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;

            // Save the state.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    // Save the index of the first item visible in the list.
                    edit.putInt("listIndex", firstVisible);

                    // Also save the playerState so we can re-create the play/pause state if necessary.
                    if (playlist != null)
                    {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    // Returns true if the service is playing a playlist with the same scope as the current one.
    private boolean isPlayingCurrentPlaylist()
    {
        boolean result = false;

        // The check is by scope, not identity, so a reloaded Playlist object for this activity
        // still counts. The result is false whenever either side is missing, so a true result
        // implies audioService is non-null.
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (playlist.isSamePlaylist(servicePlaylist))
            {
                result = true;
            }
        }
        return result;
    }

    // Pushes a newly loaded playlist into the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Both callers assign the playlist field before calling, so playlist and newPlaylist are
        // the same object here.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkConsistency();
                // When the service is on a different list object, the new list is adopted only if
                // it has the same scope; otherwise the method returns and the service keeps its
                // list.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's current index is trusted only if it still points at the
                    // service's current item. Otherwise that item is looked up in the new list,
                    // first by reference and then by URI. If neither matches, the new list keeps
                    // its own current index.
                    int currentTrack = servicePlaylist.getCurrentIndex();

                    // Locate the active track in the new playlist.
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            currentTrack = newPlaylist.indexOf(item);
                            if (currentTrack == -1)
                            {
                                // The track didn't match by reference so try to match based on the URI.
                                currentTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                            currentTrack = -1;
                    }
                    if (newPlaylist.isValidIndex(currentTrack))
                        newPlaylist.setCurrentIndex(currentTrack);
                }

                // Apply the playback state.
                newPlaylist.playerState = audioService.getState();
            }

            // Replace the playlist object in the service and set the start position at the beginning of the list.
            audioService.setPlaylist(newPlaylist);
            // Every path that reaches here hands over the new list with start position 0,
            // including when the service had no playlist.
            audioService.retryCount = 0;
        }
    }

    // stores the toolbar color (swatch)
    private int toolbarColor;

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            // 86,400,000 ms = 24 × 60 × 60 × 1000. EXPANDED re-runs the expansion; any other
            // status except SAVED does nothing here.
            PlaylistStatus status = Audio598364_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED)
            {
                // Reload the playlist if it is older than a day.
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    /**
     * Asynchronous. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through
     * PlaylistManagerReceiver, and NOT_LOADED starts expandPlaylist. The file name must match the
     * one savePlaylist and expandPlaylist use.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis)
    {
        // Build an intent we can use to connect and tell the PlaylistManager to
        // load the master playlist.
        Intent i = new Intent("zenvilio.tini.Audio598364.PlaylistManager.action.LOAD", null, this, Audio598364_PlaylistManager.class);

        // Pass the filename for the playlist.
        i.putExtra("zenvilio.tini.PlaylistManager.extra.FILENAME", "Audio598364_playlist.json");

        // Pass the max age.
        i.putExtra("zenvilio.tini.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        // Start the PlaylistManager which will load the playlist.
        startService(i);
    }

    /**
     * The playlist is handed over through the manager's static current playlist before the service
     * starts, because the intent carries only the file name.
     */
    private void savePlaylist()
    {
        // Build an intent we can use to connect and tell the PlaylistManager to
        // save the current playlist.
        Intent i = new Intent("zenvilio.tini.Audio598364.PlaylistManager.action.SAVE", null, this, Audio598364_PlaylistManager.class);

        // Pass the filename for the playlist.
        i.putExtra("zenvilio.tini.PlaylistManager.extra.FILENAME", "Audio598364_playlist.json");

        // Hand the playlist to the playlist manager.
        Audio598364_PlaylistManager.setCurrentPlaylist(playlist);

        // Start the PlaylistManager which will save the playlist.
        startService(i);
    }

    // Returns true if the user selects an option from the options menu that we are interested in.
    @Override
    public boolean onOptionsItemSelected(MenuItem mi)
    {
        boolean handled = false;
        switch (mi.getItemId())
        {
        case R.id.stop:
            // Stop playback.
            if (audioService != null)
            {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
            handled = true;
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

            // Opens a sharing intent that lets the user choose which app to use to share the current track.
        case R.id.share:
            {
            String message = "";
            // The service's text is used unless it is empty or equals no_track; ICY streams then
            // get their URI appended. With no loaded track, the selected playlist item is
            // described instead.
            if (audioService != null && audioService.hasTrack())
            {
                String podcastTitle = audioService.getNowPlayingText();
                if (podcastTitle != null && podcastTitle.length() > 0 && !podcastTitle.equals(getString(R.string.no_track)))
                    message = getString(R.string.listening_to, podcastTitle);

                AudioItem item = audioService.getCurrentItem();
                if (item != null && item.isRadioStream())
                {
                    if (message.length() > 0) message += " ";
                    message += item.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                // An item is selected in the playlist but the user has not started playback, so
                // generate the new text from the selected item.
                AudioItem item = playlist.getCurrentItem();
                message = buildNowPlayingText(item);
            }

            // If the message is empty, use the default message.
            if (message.length() == 0)
                message = getString(R.string.listening_to, Labels.get(this, accentColor));

            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(android.content.Intent.EXTRA_TEXT, message);
            startActivity(share);
            handled = true;
            break;
            } // end of case R.id.share:

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

            // Handles selection for repeat single track option.
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

            // Handles selection for repeat all tracks option.
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

            // Handle turning shuffle on and off.
        case R.id.shuffle_mode_off:
            {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            break;
            }

        case R.id.shuffle_mode_on:
            {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            break;
            }

        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            String eventName = getAnalyticsEventName();         // event name for analytics
            String eventValue = getActivityTitleForAnalytics();
            handled = true;
            break;
        }

        // Returns true when the item was handled here or by the superclass.
        if (!handled)
        {
            // Let the super class handle other menu selections.
            if (!super.onOptionsItemSelected(mi))
            {
                // We also made no match in the superclass, so return false.
                return false;
            }
        }
        return true;
    } // end of onOptionsItemSelected()

    // Shows the options menu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set visibility and icon for the share menu item, based on the setting.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            // Remove the share menu item.
            menu.removeItem(R.id.share);
        }

        // Get a reference to the "Refresh" menu item.
        if (needRefreshAction)
        {
            // The menu can be created after expandPlaylist asked for progress. progressWhenReady
            // carries that request until refreshMenuItem exists.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    } // end of onCreateOptionsMenu()

    // Shows the progress state on the "refresh" action, or remembers to do so once the menu is ready.
    private void showRefreshAction()
    {
        // progressWhenReady stays true until a menu item exists, so onCreateOptionsMenu can apply
        // the progress state later.
        boolean waiting = true;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            waiting = false;
        }
        progressWhenReady = waiting;
    }

    // Restores the "refresh" action.
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    // Updates UI elements to display the current playback status.
    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on every call because onStop clears it. Without it, for
        // example when the controls are not inflated, nothing here is updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // If the audio service is playing the current playlist, then sync the
        // state of the UI with the state of the audio service.
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(true);
            // The title is replaced with the service's text only when no title view is cached,
            // nothing has been shown, or the status shows no_track. An error message set by the
            // receiver otherwise stays. The seek bar maximum is the duration, in the same units as
            // getCurrentPosition.
            if (audioService.hasTrack())
            {
                // Tell the seekbar the end point of the item.
                seekBar.setMax(audioService.getDuration());

                // Get the title of the currently playing item.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                // Move the seekbar to the current location.
                String timeString = "0:00";
                int pos = -1;
                pos = audioService.getCurrentPosition();
                // -1 from the service means no position; the bar goes to 0 and the time shows
                // 0:00.
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    timeString = TimeFormat.format(pos);
                }
                else
                    seekBar.setProgress(0);

                // Update the displayed time.
                setCurrentTimeText(timeString);

                // Update the total duration.
                pos = audioService.getDuration();
                // A duration of -1 also shows 0:00. The updater is posted one second ahead only
                // while playing, and progressRunnable reposts itself while isPlaying stays true.
                timeString = pos != -1 ? TimeFormat.format(pos) : "0:00";
                setTotalTimeText(timeString);

                // If the player is in the playing state, start updating the seekbar progress.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
            else
                seekBar.setProgress(0);

            // Add a listener so we can handle seeking as the user moves the seekbar.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                // Each refresh installs a new listener, replacing the old one. Only user drags
                // seek, and only when the service plays this activity's list. The time label
                // follows the thumb whenever the service is connected.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Ignore callbacks that don't result from the user touching the control.
                if (!fromUser)
                    return;

                // Update the current time offset.
                if (audioService != null)
                {
                    // Seek to the given offset if the service is playing our playlist.
                    if (isPlayingCurrentPlaylist())
                        audioService.seekTo(progress);

                    // Update the time on the screen.
                    setCurrentTimeText(TimeFormat.format(progress));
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

            // Set the indicator state based on the state of the audio player service.
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            // The player is idle.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Get the adapter from the list and tell it data has changed.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    private void stopBlinking()
    {
        if (blinkTimer != null)
        {
            if (currentTimeView != null)
            {
                // Make sure the time is not left hidden.
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    // Resets the seekbar and the elapsed time display.
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    // Timer used to blink the time position when the audio player is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Each tick flips the elapsed-time label, so the paused position blinks. blinkState is the
        // visibility applied on the next tick: true shows the label.
        @Override
        public final void run()
        {
            // Update the UI.
            if (currentTimeView != null)
            {
                if (blinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkState = !blinkState;
            }
        } // end of run()
    });

    private final Handler handler = new Handler();

    // Updates the seekbar and elapsed time once a second while playing.
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            // Rescheduling stops once the service reports it is not playing, or when onStop has
            // cleared seekBar.
            if (audioService != null)
            {
                // Update the UI.
                if (seekBar != null)
                {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Schedule the next update.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Registered with the local broadcast manager in onStart and removed in onStop, so it only
     * runs while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Receives state, position, now-playing text and error broadcasts from the
         * audio service and updates the display.
         *
         * @param context current context
         * @param intent current intent
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore events for a playlist other than ours.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            // Check type of intent.
            if ("zenvilio.tini.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("zenvilio.tini.extra.STATE");
                int playerType = intent.getIntExtra("zenvilio.tini.extra.PLAYER_TYPE", 0);
                // The STATE extra holds the name of a PlaybackState constant as sent by the
                // service.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState)
                {
                case Preparing:
                {
                    // Show the title of the current track.
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());

                    // Hide the play button and show the pause button.
                    updatePlayPauseButtons(true);

                    // Make sure the time is not left hidden.
                    stopBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                }

                case Stopped:
                {
                    // Reset the seek position to 0.
                    resetSeekBar();
                    
                    updatePlayPauseButtons(false);

                    // Make sure the time is not left hidden.
                    stopBlinking();

                    // Clear the status area unless it shows the "no track" text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                }

                case Playing:
                {
                    refreshPlaybackUi();

                    // Make sure the Play button is hidden and the Pause button is shown.
                    updatePlayPauseButtons(true);

                    // Make sure the time is not left hidden.
                    stopBlinking();
                    break;
                }

                case Paused:
                {
                    // Show the Play button and hide the Pause button.
                    updatePlayPauseButtons(false);

                    // Start the blinking timer.
                    startBlinking();

                    break;
                }

                default:
                    break;
                }

                // Update the list so we can show the status.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("zenvilio.tini.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Update the time position.
                    int position = intent.getIntExtra("zenvilio.tini.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("zenvilio.tini.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String msg = intent.getStringExtra("zenvilio.tini.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Text that arrives while the service is Stopped is
                // blanked unless the status is null or already shows no_track, so a late update
                // does not bring back a finished title.
                if (msg == null || msg.length() == 0)
                    msg = getString(R.string.no_track);
                else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                    !(statusText == null || statusText.equals(getString(R.string.no_track))))
                {
                    // The text arrived after playback was stopped, so don't show it.
                    msg = "";
                }

                // Set the text in the TextView.
                setTrackTitle(msg);
            }
            else if ("zenvilio.tini.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do.
            }
            else if ("zenvilio.tini.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("zenvilio.tini.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        } // end of onReceive()
    } // end of class AudioServiceReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Receives broadcasts from the SetRingtoneService.
         *
         * @param context current context
         * @param intent the Intent that we got
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Check type of intent.
            if ("zenvilio.tini.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do once the sound has been set.
            }
            else if ("zenvilio.tini.SetRingtoneService.ERROR".equals(action))
            {
                // Errors are not reported.
            }

        } // end of onReceive()
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Receives broadcasts from the PlaylistManager telling us whether it
         * loaded, could not load, expanded or saved the playlist, or whether
         * an error occurred. If the playlist could not be loaded, we start
         * expanding the master playlist.
         *
         * @param context current context
         * @param intent current intent
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Check type of intent.
            if ("zenvilio.tini.Audio598364.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // needsUpdate is computed against the old activity playlist, before it is
                // replaced. It is false with no service or with a service list of another scope,
                // and true when the service has no list.
                boolean needsUpdate = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    // The playlist in the player service does not match the activity's playlist.
                    needsUpdate = false;
                }

                // Make sure we honor the shuffle mode and repeat mode from
                // preferences since they are saved independent of the playlist.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist newPlaylist = Audio598364_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    // Apply repeat mode and shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist may already hand the list to the service. The
                    // needsUpdate step below repeats that, based on the scope check made before
                    // the swap.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // If the mode has changed, the indicators will be outdated.
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Save the updated list.
                    savePlaylist();

                    if (needsUpdate)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Make sure the UI is showing the current state.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        // If the audio service is paused, then start blinking the time positon.
                        if (AudioService.PlaybackState.Paused == audioService.getState())
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("zenvilio.tini.Audio598364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The PlaylistManager could not load the playlist, so expand it.
                expandPlaylist();
            }
            else if ("zenvilio.tini.Audio598364.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean needsUpdate = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    // The playlist in the player service does not match the activity's playlist.
                    needsUpdate = false;
                }

                // Make sure we honor the shuffle mode and repeat mode from
                // preferences since they are saved independent of the playlist.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Replace the active playlist with the new playlist.
                Playlist newPlaylist = Audio598364_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // Unlike PLAYLIST_LOADED, this branch does not call savePlaylist, because the
                    // expand request already asked the manager to save after expanding.
                    playlist = newPlaylist;

                    // Apply repeat mode and shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // If the mode has changed, the indicators will be outdated.
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (needsUpdate)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Progress ends here even when the manager returned no playlist.
                hideRefreshAction();
            }
            else if ("zenvilio.tini.Audio598364.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do.
            }
            else if ("zenvilio.tini.Audio598364.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Check the status field to see which operation reported the error.
                String status = intent.getStringExtra("zenvilio.tini.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf needs an exact PlaylistStatus name. Only an expansion error ends the
                    // refresh progress; save and load errors leave the UI as it is.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                    case ERROR_EXPANDING:
                        // Remove the progress state because expanding failed.
                        hideRefreshAction();
                        break;

                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    default:
                        break;
                    }
                }
            }
        } // end of onReceive()
    } // end of class PlaylistManagerReceiver

    /**
     * Updates the data in the adapter that drives the list, restores the
     * saved scroll position and dispatches any pending auto-play request.
     */
    private void refreshPlaylistAdapter()
    {
        // The adapter is created once, with this activity as its click and context-menu listener.
        // Later calls only swap the playlist.
        if (recyclerView == null)
            return;

        // Update the data in the adapter.
        if (recyclerView.getAdapter() == null)
        {
            AudioListAdapter newAdapter = new AudioListAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio598364);
            recyclerView.setAdapter(newAdapter);
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Restore the index of the first item visible in the list.
            int listIndex = prefs.getInt("listIndex", 0);
            // Scroll position comes from the listIndex that savePlaybackState wrote; it is 0 when
            // never saved.
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play waits until both playlist and service exist; until then the request stays
        // pending for onServiceConnected. It fires only when the service is stopped, or paused on
        // another list, so it never interrupts playback or a paused track of this list.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)     // playlist arrived explicitly from notification
            {
                // See if we are playing the same list as the service.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                // We can now dispatch the autoplay request.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    // Play the item requested.
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;     // mark as processed
            }
            else
            {
                if (!needsAutoPlay)
                    return;

                // See if we are playing the same list as the service.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                // We can now dispatch the autoplay request.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    // Play the first item.
                    playTrackAt(0);
                }
            }
            needsAutoPlay = false;
        }
    }

    // This method is called when the activity is first created or is recreated due to a configuration
    // change.
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Store a reference to the local broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio598364_activity_title);

        // Inflate the bottom player controls.
        ViewStub stubView = (ViewStub) findViewById(R.id.music_controls);
        if (stubView != null)
        {
            stubView.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout instead of taking
            // one from the stub.
            stubView.setInflatedId(View.NO_ID);
            View controlsView = stubView.inflate();
            if (controlsView == null)
                stubView.setVisibility(View.GONE);
        }

        // Assign the event handlers for the click buttons.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Set up the list view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size means adapter changes do not resize the RecyclerView itself, so data updates
        // do not trigger a relayout of it.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = Labels.pickIndex(this);
        }

        boolean trackInfoRequested = false;
        // A saved pending item or an open track info dialog counts as a track info request. It
        // makes the playlist load below use a max age of 0 instead of one day.
        if (savedInstanceState != null)
        {
            // Restore showing of track info
            boolean showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            trackInfoRequested = showingTrackInfo;
            lastBadPageHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                trackInfoRequested = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the intent that launched this activity.
        autoPlayTrack = -1;
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            // -1 when the intent has no AutoPlayTrack, or on a restart. The index is consumed by
            // whichever of refreshPlaylistAdapter or onServiceConnected first runs with both
            // playlist and service present.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        needsAutoPlay = false;

        // Load or build the playlist unless the playlist manager is already loading it.
        if (!Audio598364_PlaylistManager.isLoading(this))
        {
            // Expandable playlists go through the PlaylistManager and arrive later by broadcast.
            // Others are built here from the resource arrays and shown immediately.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio598364_track_types, R.array.Audio598364_track_files);
            if (playlistExpandable)
            {
                // Try to load the playlist on a background thread.
                needRefreshAction = true;
                // Max age is 0 when track info was requested, otherwise one day.
                loadPlaylistWithMaxAge(trackInfoRequested ? 0L : 86400000L);
            }
            else
            {
                // Construct the playlist with the current settings.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio598364/playlist_1038558_798737_598364";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(
                    this,
                    R.array.Audio598364_track_files,
                    R.array.Audio598364_track_titles,
                    R.array.Audio598364_track_descriptions,
                    R.array.Audio598364_track_types
                );
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getSavedShuffleMode();
                tracksBuilder.repeatMode = getSavedRepeatMode();
                tracksBuilder.className = getClass().getName();
                playlist = tracksBuilder.build();

                refreshPlaylistAdapter();
            }
        }
        else
        {
            // On a fresh start while the manager is already busy, the flags are recomputed from
            // resources. After a restart they were already restored from the bundle.
            if (savedInstanceState == null)
            {
                // Reset the flags which indicate if we're expandable or need a refresh action.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio598364_track_types, R.array.Audio598364_track_files);
            }

            if (Audio598364_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Set up the volume control to operate on the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add the ad view.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, layout);

        // Remember the display rotation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Apply the theme colors to the page.
        applyThemeColors(-1);
    }

    int displayRotation = -1;

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Add the ad view.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, layout);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onDestroy()
    {
        // Clear variables related to track info.
        if (trackInfoTask != null)
        {
            // The loader is cancelled so its callback does not post a dialog for a destroyed
            // activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    // Handles clicks on the player control buttons.
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
            case R.id.play:
                if (audioService != null)
                {
                    // Tell the audio service the current playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    // Request play for the currently selected item.
                    Intent i = new Intent(audioService.getPlayAction(), null, Audio598364.this, audioService.getClass());
                    // With no playlist, index 0 is sent; otherwise the playlist's current index is
                    // sent as it is.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    i.putExtra("zenvilio.tini.extra.TRACK_INDEX", index);
                    i.putExtra("zenvilio.tini.extra.PLAYER_TYPE", 0);
                    startService(i);
                    String eventName = getAnalyticsEventName();         // event name for analytics
                    String eventValue = getActivityTitleForAnalytics(); // event value for analytics
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getPauseAction(), null, Audio598364.this, audioService.getClass());
                    startService(i);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getStopAction(), null, Audio598364.this, audioService.getClass());
                    startService(i);
                }
                break;

                // Handle previous button. If the service is not playing our playlist, just move
                // the selection in the list.
            case R.id.prev:
                // A true result implies audioService is non-null. Otherwise only the selection
                // moves and the list is redrawn, and nothing plays.
                if (isPlayingCurrentPlaylist())
                {
                    Intent i = new Intent(audioService.getPrevAction(), null, Audio598364.this, audioService.getClass());
                    startService(i);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

                // Handle next button. If the service is not playing our playlist, just move
                // the selection in the list.
            case R.id.next:
                if (isPlayingCurrentPlaylist())
                {
                    Intent i = new Intent(audioService.getNextAction(), null, Audio598364.this, audioService.getClass());
                    startService(i);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Any saved mode other than SEQUENTIAL toggles to SEQUENTIAL.
            case R.id.indicator_shuffle:
                // Toggle the shuffle setting.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;

            case R.id.indicator_repeat:
                // Cycle through the repeat modes.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                // Cycle: OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the saved mode rather
                // than the playlist's mode.
                switch (mode)
                {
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
            } // end of switch (view.getId())
        } // end of if (view != null)
    } // end of onClick(View)

    // Handle contextual menu actions.
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item ID holds the index of the selected track.
        int index = menuItem.getItemId();
        // Item ids carry the track index set in onCreateItemContextMenu. -1 marks an item that is
        // not a track action, and it goes to the superclass.
        if (index == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        // Switch based on the group ID.
        int groupId = menuItem.getGroupId();
        switch (groupId)
        {
        // Setting a sound needs two grants in order: first write-settings, then storage. Each step
        // saves the request type and track index in fields so the asynchronous callbacks can
        // resume.
        case 1:     // set as ringtone
            if (ringtoneMenuEnabled)
            {
                if (canWriteSettings())
                    handleStoragePermission(REQUEST_SET_RINGTONE, index);
                else
                    handleWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
            }
            break;

        case 2:     // set as notification sound
            if (notificationMenuEnabled)
            {
                if (canWriteSettings())
                    handleStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                else
                    handleWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
            }
            break;

        case 3:     // set as alarm sound
            if (alarmMenuEnabled)
            {
                if (canWriteSettings())
                    handleStoragePermission(REQUEST_SET_ALARM_SOUND, index);
                else
                    handleWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, index);
            }
            break;

        case 4:     // share
            if (shareMenuEnabled)
            {
                Intent shareChooser = null;
                if (playlist != null)
                {
                    AudioItem audio = playlist.getItem(index);
                    if (audio != null)
                    {
                        String message = buildNowPlayingText(audio);
                        if (message.length() == 0)
                            message = getString(R.string.listening_to, Labels.get(this, accentColor));
                        shareChooser = new Intent(android.content.Intent.ACTION_SEND);
                        shareChooser.setType("text/plain");
                        shareChooser.putExtra(android.content.Intent.EXTRA_TEXT, message);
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

                if (shareChooser != null)
                {
                    // Show the chooser.
                    startActivity(shareChooser);
                }
            }
            break;

        // This only records the item and opens the loading dialog; its onPrepareDialog starts the
        // actual loader.
        case 6:     // track info
            {
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(index);
                if (item != null)
                {
                    item.trackType.isLiveStream();

                    // Make a note of the item for which we're getting info.
                    pendingTrackInfoItem = item;

                    // Show the dialog telling the user that we're loading info.
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
            }

        case 11:    // cache the track and play it
            {
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(index);
                // Live streams and items that are not cacheable are ignored without a message.
                // This path downloads first and hands the cache a PendingIntent that starts
                // playback when the download finishes.
                if (item != null && item.isDownloadable() && !item.trackType.isLiveStream())
                {
                    // Generate a new request ID for the audio player's start request.
                    int requestId = RequestCodes.next();

                    Playlist playlist = this.playlist;
                    String trackTitle = item.title;

                    // Create an intent for starting the audio service.
                    Intent playIntent = new Intent("zenvilio.tini.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("zenvilio.tini.extra.TRACK_INDEX", index);
                    playIntent.putExtra("zenvilio.tini.extra.PLAYER_TYPE", 0);

                    // Pass the playlist used to start the player.
                    if (playlist != null)
                        playIntent.putExtra("zenvilio.tini.extra.PLAYLIST_ID", playlist.id);

                    // Set the playlist manager action prefix.
                    String actionPrefix = Audio598364_PlaylistManager.getActionPrefix();
                    playIntent.putExtra("zenvilio.tini.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);

                    // Pass the title so the audio item title can be shown.
                    if (trackTitle != null && !trackTitle.isEmpty())
                        playIntent.putExtra("zenvilio.tini.extra.TITLE", trackTitle);

                    // Pass an intent for reloading the playlist.
                    Intent loadIntent = Audio598364_PlaylistManager.createLoadIntent(this, "Audio598364_playlist.json");
                    // Each PendingIntent gets its own IdGenerator value. The system treats
                    // PendingIntents that differ only in extras as the same, so distinct request
                    // codes keep this load intent and the play intent below from replacing earlier
                    // ones.
                    PendingIntent pendingPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
                    playIntent.putExtra("zenvilio.tini.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistIntent);

                    // Create a PendingIntent for starting playback once the download completes.
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, PendingIntent.FLAG_IMMUTABLE);
                    if (pendingIntent == null)
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // With the cache service connected the download is requested directly.
                    // Otherwise the same request goes to AudioCacheService as an intent carrying
                    // the URI, the autoplay flag and the PendingIntent.
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(item.uri, false, true, pendingIntent);
                    }
                    else
                    {
                        Intent downloadIntent = new Intent("zenvilio.tini.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("zenvilio.tini.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("zenvilio.tini.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("zenvilio.tini.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(downloadIntent);
                    }

                    String eventName = getAnalyticsEventName();         // event name for analytics
                    String eventValue = getActivityTitleForAnalytics(); // event value for analytics
                }
            }
            break;
            }

        case 12:    // cache the track
            {
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(index);
                if (item != null && item.isDownloadable() && !item.trackType.isLiveStream())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.enqueueDownload(item.uri);
                    }
                    else
                    {
                        Intent downloadIntent = new Intent("zenvilio.tini.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("zenvilio.tini.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("zenvilio.tini.extra.AUTOPLAY", false);
                        // Asynchronously start the intent service.
                        startService(downloadIntent);
                    }
                }
            }
            break;
            }

        case 13:    // cancel the download
            {
            if (playlist != null && audioCacheService != null)
            {
                AudioItem item = playlist.getItem(index);
                if (item != null)
                {
                    audioCacheService.cancelDownload(item.uri);
                }
            }
            break;
            }

        case 14:
        case 15:    // play the track
            {
            playTrackAt(index);

            String eventName = getAnalyticsEventName();         // event name for analytics
            String eventValue = getActivityTitleForAnalytics(); // event value for analytics
            break;
            }

        case 16:    // pause the track
            {
            // Pause and stop act only on the track that is current in the service's list of this
            // scope; any other index is ignored.
            if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
                audioService.retryCount = 0;
                audioService.setPlayWhenReady(false);

                // Tell the audio service to pause.
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
            break;
            }

        case 17:    // stop the track
            {
            if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
                audioService.retryCount = 0;
                audioService.setPlayWhenReady(false);

                // Tell the audio service to stop.
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
            break;
            }

        case 18:    // start the track over
            {
            if (audioService != null && playlist != null)
            {
                boolean refresh = false;
                // For the current track the player is rewound and the saved cache position reset.
                // For any other track only the saved position is reset, which needs the cache
                // service.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    // Reset the position to the beginning of the track.
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null)
                        audioCacheService.updateProgress(playlist.getTrackKey(index), 0);

                    refresh = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.updateProgress(playlist.getTrackKey(index), 0);
                    refresh = true;
                }

                if (refresh)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
            }

        case 19:    // remove the cached file
            {
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(index);
                if (item != null)
                {
                    // Deletes through the connected cache service if present, otherwise by an
                    // intent to AudioCacheService with the item's URI.
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCachedFile(item.uri);
                    }
                    else
                    {
                        Intent i = new Intent("zenvilio.tini.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        i.putExtra("zenvilio.tini.extra.FROM_URI", item.uri);
                        startService(i);
                    }
                }
            }
            break;
            }

        default:
            return super.onContextItemSelected(menuItem);
        } // end of switch (groupId)

        return true;
    } // end of onContextItemSelected()

    // Whenever the activity pauses, this method is called.
    @Override
    protected void onPause()
    {
        super.onPause();
        // Saved on every pause so the scroll position, player state and current track are
        // available when the activity is created again.
        savePlaybackState();

        // Clear the retainInstance flag.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            {
            // The view is only refilled while track info is being shown and the inflated layout
            // exists.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            // Reset the title of the dialog.
            TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
            // A null or empty title shows the track_has_no_title text instead.
            if (text != null)
                text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

            // Reset the artist of the dialog.
            int headingId = R.id.artist_heading;
            int lineId = R.id.artist_line;
            int textId = R.id.artist_text;
            View heading = trackInfoView.findViewById(headingId);
            View line = trackInfoView.findViewById(lineId);
            TextView textView = (TextView) trackInfoView.findViewById(textId);

            // Every optional section (artist, album, year, SHOUTcast, description) follows one
            // rule. Heading, divider and text are shown only when the text is non-empty; otherwise
            // all three are GONE.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            // Reset the album of the dialog.
            headingId = R.id.album_heading;
            lineId = R.id.album_line;
            textId = R.id.album_text;
            heading = trackInfoView.findViewById(headingId);
            line = trackInfoView.findViewById(lineId);
            textView = (TextView) trackInfoView.findViewById(textId);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            // Reset the year of the dialog.
            headingId = R.id.year_heading;
            lineId = R.id.year_line;
            textId = R.id.year_text;
            heading = trackInfoView.findViewById(headingId);
            line = trackInfoView.findViewById(lineId);
            textView = (TextView) trackInfoView.findViewById(textId);

            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            // Reset the shoutcast info of the dialog.
            headingId = R.id.shoutcast_heading;
            lineId = R.id.shoutcast_line;
            textId = R.id.shoutcast_text;
            heading = trackInfoView.findViewById(headingId);
            line = trackInfoView.findViewById(lineId);
            textView = (TextView) trackInfoView.findViewById(textId);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            // Reset the description of the dialog.
            headingId = R.id.description_heading;
            lineId = R.id.description_line;
            textId = R.id.description_text;
            heading = trackInfoView.findViewById(headingId);
            line = trackInfoView.findViewById(lineId);
            textView = (TextView) trackInfoView.findViewById(textId);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Restore the saved scroll position.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // The scroll is posted so it runs after the new text is laid out, because
                        // ScrollView clamps scrollTo to the current content height.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }

                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            break;
            } // end of case DIALOG_TRACK_INFO:

        case DIALOG_GETTING_TRACK_INFO:
            {
            // This runs on every show of the loading dialog. The item to load comes from
            // pendingTrackInfoItem, which onSaveInstanceState saves and onCreate restores.
            if (pendingTrackInfoItem != null)
            {
                final AudioItem audioItem = pendingTrackInfoItem;
                // Live streams are queried for stream info unless the URI equals the last page
                // recorded as bad. In that case the dialog shows only what the item itself holds.
                if (audioItem.trackType.isLiveStream())
                {
                    // We have a live stream...
                    if (!isNewErrorPage(audioItem.uri))
                    {
                        // This URI previously returned an error, so we don't bother making
                        // another request.
                        showTrackInfoDialog(audioItem, TrackResult.empty());
                        return;
                    }

                    // Save a reference to the pending track information.
                    pendingTrackInfoItem = audioItem;

                    Audio598364_TrackLoadListener listener = new Audio598364_TrackLoadListener(this, audioItem);

                    // Load the stream information.
                    Downloader task = new Downloader(listener);
                    // trackInfoTask is kept so the cancel listener and onDestroy can stop it;
                    // showTrackInfoDialog clears it once a result or error arrives.
                    trackInfoTask = task;
                    task.execute(new String[] {audioItem.uri});
                }
                else
                {
                    // Save a reference to the pending track information.
                    pendingTrackInfoItem = audioItem;

                    Audio598364_TrackInfoHandler listener = new Audio598364_TrackInfoHandler(this, audioItem);

                    // Assets are opened through the asset manager; any other item is read from its
                    // URI.
                    if (audioItem.isAsset())
                    {
                        // We have an asset file.
                        AssetInfoLoader task = new AssetInfoLoader(listener);
                        trackInfoTask = task;
                        try
                        {
                            // Construct the path to the asset file.
                            String audioFile = audioItem.uri;
                            // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3". A null
                            // or empty folder uses the uri alone as the asset path.
                            String path = playlist != null ? playlist.folder : null;
                            if (path != null && !"".equals(path))
                                audioFile = path + "/" + audioFile;

                            // Open the file, passing the AssetFileDescriptor reference to
                            // the loader, which loads the tags.
                            AssetFileDescriptor afd = getAssets().openFd(audioFile);
                            task.execute(new AssetFileDescriptor[] {afd});
                        }
                        catch (IOException ioe)
                        {
                            // On failure the pending state is cleared and the info dialog still
                            // appears with the item's own fields, so the loading dialog does not
                            // stay up.
                            ioe.printStackTrace();

                            // Reset information on the pending audio item.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio598364_TrackInfoApplier(this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        // We have a remote file.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {audioItem.uri});
                    }
                }
            } // end of if (pendingTrackInfoItem != null)
            else if (handler != null)
            {
                // With no item to load, the loading dialog is removed after this call returns
                // instead of staying on screen.
                handler.post(new Audio598364_TrackInfoErrorNotifier(this));
            }
            break;
            } // end of case DIALOG_GETTING_TRACK_INFO:
        }
    } // end of onPrepareDialog()

    // Prepares the menu for display.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Update the submenu and menu settings for the shuffle mode.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            // Any mode other than SEQUENTIAL checks the "on" item.
            if (shuffleMenu != null)
            {
                // Get the currently saved shuffle mode.
                Playlist.ShuffleMode mode = getSavedShuffleMode();

                // Find the menu item for the current mode.
                int itemId = mode != Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_on : R.id.shuffle_mode_off;

                // Find the menu item for the mode in the shuffle menu.
                MenuItem modeItem = shuffleMenu.findItem(itemId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        // Update the submenu and menu settings for the repeat mode.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                // Get the currently saved repeat mode.
                Playlist.RepeatMode mode = getSavedRepeatMode();

                // Find the menu item for the current mode.
                int itemId = R.id.repeat_mode_off;
                switch (mode)
                {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }

                // Find the menu item for the mode in the repeat menu.
                MenuItem modeItem = repeatMenu.findItem(itemId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    } // end of onPrepareOptionsMenu()

    /**
     * Handles the permission request result after the user chooses to allow or
     * deny the application permission for writing to the external storage.
     *
     * @param requestCode the request code used when requesting the permission
     * @param permissions the array of permissions requested
     * @param grantResults the results for each request
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Handle the user's choice of granting or denying the WRITE_EXTERNAL_STORAGE permission.
        switch (requestCode)
        {
        case REQUEST_SET_RINGTONE:
            // An empty grantResults array means the request was interrupted, and it is treated
            // like a denial. The track index comes from the field saved when the request was made.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setMediaAsSound(permissionTrackIndex, 1);
            }
            break;

        case REQUEST_SET_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setMediaAsSound(permissionTrackIndex, 2);
            }
            break;

        case REQUEST_SET_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setMediaAsSound(permissionTrackIndex, 4);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;

        } // end of switch (requestCode)

        // Clear permission request data.
        permissionRequestType = -1;
        permissionTrackIndex = -1;

    } // end of onRequestPermissionsResult()

    // Returns whether or not the app may modify the system settings.
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        // Before API 23 there is no separate write-settings grant, so it is reported as held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Check if we have access.
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    // Handle result when we ask the user to allow or deny access to the
    // system settings.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        // 50 is the request code handleWriteSettingsPermission passes to startActivityForResult.
        // The screen's result code is ignored and canWriteSettings is checked again instead. On
        // success the flow continues to the storage permission step with the saved track.
        case 50:
            {
            if (canWriteSettings())
            {
                // Handle any pending request.
                if (permissionRequestType != -1 && permissionTrackIndex != -1)
                    handleStoragePermission(permissionRequestType, permissionTrackIndex);
            }
            else
            {
                // The user did not grant the permission, so cancel the pending request.
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
            }
        } // end of switch (requestCode)

        super.onActivityResult(requestCode, resultCode, data);
    } // end of onActivityResult()

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Save the parent state.
        super.onSaveInstanceState(outState);

        // Save the track info details and the scroll y position.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        // Keys written here must match the reads in onCreate exactly.
        outState.putString("LastBad7Html", lastBadPageHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view only while track info is shown.
        // Otherwise no TrackInfoScrollY is written and onCreate falls back to 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                // Save the existing scroll Y position of the scroll view inside the dialog.
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // Save the track info strings.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the refresh action state.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the current status message.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // This is called after onPause in the lifecycle, so the flag stays set until the next
        // onPause clears it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    } // end of onRetainCustomNonConfigurationInstance()

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Get the fully-qualified class names from the array of strings in the resources.
        final String[] parentClassNamesArray = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNamesArray;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.matchesTheme(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio598364_activity_title);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service for playing audio.
        if (!serviceBound && !serviceBinding)
        {
            // serviceBinding prevents a second bind while one is pending. onStop clears both flags
            // after unbinding.
            serviceBinding = true;
            Intent i = new Intent("zenvilio.tini.audio.action.START", null, this, AudioService.class);
            i.putExtra("zenvilio.tini.extra.PLAYER_TYPE", 0);

            // Bind the client component to the service.
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the offline cache.
        if (!cacheBound)
            bindService(new Intent("zenvilio.tini.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Register for audio service Intents that notify us of updates.
        if (audioServiceReceiver == null)
        {
            // A null field means not registered. onStop unregisters and clears each receiver, so
            // every onStart registers exactly once.
            IntentFilter filter = new IntentFilter("zenvilio.tini.broadcast.STATE_CHANGED");
            filter.addAction("zenvilio.tini.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("zenvilio.tini.broadcast.POSITION_CHANGED");
            filter.addAction("zenvilio.tini.broadcast.TRACK_CHANGED");
            filter.addAction("zenvilio.tini.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register for SetRingtoneService Intents.
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("zenvilio.tini.SetRingtoneService.RINGTONE_SET");
            filter.addAction("zenvilio.tini.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register for PlaylistManager Intents that notify us of updates.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("zenvilio.tini.Audio598364.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("zenvilio.tini.Audio598364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("zenvilio.tini.Audio598364.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("zenvilio.tini.Audio598364.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("zenvilio.tini.Audio598364.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the playback UI.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist unless the playlist manager is already saving it.
        if (playlistExpandable && !Audio598364_PlaylistManager.isSaving(this))
        {
            // The save is skipped while the manager is already saving, so a second save of the
            // same file is not started.
            savePlaylist();
        }

        // Cancel the cache synchronization task, if any.
        if (loadTask != null)
        {
            // cancel(true) may interrupt the background pass, and a cancelled AsyncTask does not
            // run onPostExecute, so its result is never applied.
            loadTask.cancel(true);
            loadTask = null;
        }

        // If the component was bound, or a bind is pending, unbind now.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // Unregister the broadcast receiver for the audio service.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the broadcast receiver for the SetRingtoneService.
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the broadcast receiver for the PlaylistManager service.
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear the cached audio track title GUI reference.
        trackTitleView = null;

        // Clear the seekbar reference.
        seekBar = null;

        // This also clears progressWhenReady, so a restart does not resume the progress state
        // unless showRefreshAction is called again.
        hideRefreshAction();
    } // end of onStop()

    @Override
    protected void onToolbarSwatchReady(int color, int secondaryColor)
    {
        // -1 means no toolbar color and leaves the controls background unchanged. Icon colors are
        // still updated, and a secondaryColor of -1 selects the theme colors.
        if (color != -1)
        {
            toolbarColor = color;

            // Use the toolbar color as the music controls background.
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null)
            {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        // Update the theme colors in the music controls buttons.
        applyThemeColors(secondaryColor);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    // Returns true if the given page is not the last error page.
    private boolean isNewErrorPage(String html)
    {
        // null is never new. Any other string that differs from lastBadPageHtml is new, including
        // when lastBadPageHtml is null.
        return html != null && !html.equals(lastBadPageHtml);
    }

    private void handleWriteSettingsPermission(final int requestCode, final int which)
    {
        // Save the request code value.
        permissionRequestType = requestCode;

        // Save item index.
        permissionTrackIndex = which;

        // Show confirm dialog to request permission with explanation
        int msgId = R.string.write_settings_permission_request;
        String message = getString(msgId);
        showConfirmDialog(
            message,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int id)
            {
                // Positive opens the system write-settings screen with request code 50, handled in
                // onActivityResult. Negative or cancel drops the pending operation.
                switch (id)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    // Open the system screen for granting the write settings permission.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package name in this URI is fixed and has to match this app's package.
                    intent.setData(Uri.parse("package:zenvilio.tini"));
                    startActivityForResult(intent, 50);
                    break;

                default:
                    // Clear saved request type value
                    permissionRequestType = -1;
                    permissionTrackIndex = -1;
                }
            }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
            {
                // Clear saved request type value
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
            }
        );
    } // end of handleWriteSettingsPermission()

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony available; only PHONE_TYPE_NONE reports
        // none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
}
