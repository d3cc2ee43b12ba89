/*
 * Keeps an in-memory map of cached audio items for one "current" cache file, starts separate
 * download, loader, saver and updater services by intent, and listens for their local broadcasts
 * to update item states and send its own results. Maps are shared with those services through a
 * static registry keyed by cache file name, so an intent carries only the name. Each download
 * started by download() is counted in activeDownloads while the service stays in the foreground;
 * the count drops on each terminal event, and at zero the map is saved if changed and the
 * notification removed. Saving and loading each track one running file name, so a repeat request
 * for the same file is dropped until its result arrives. onCreate must run first, since it sets
 * broadcastManager and registers the receivers that every result path depends on.
 */
package zenvilio.tini;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients bound through onBind call the AudioCacheControl methods directly, while intents sent to
 * onStartCommand reach the same download, delete, save and load paths.
 */
public class AudioCacheService extends Service implements AudioCacheControl
{


    /**
     * Name of the cache file whose map is in cache; empty until setCurrentFile or switchCache sets
     * it. Downloads are tagged with it, and receivers compare against it to tell whether a result
     * belongs to the active map.
     */
    private String          currentFile = "";
    /**
     * A file to load once the running save ends; the saver receiver starts it, and startLoading
     * and the loaded handler clear it when that file is loaded.
     */
    private String          pendingFile = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * File a save is running for; startSaver refuses the same name until a SAVED, CANCELLED or
     * ERROR result for it resets this to empty.
     */
    private String          savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File a load is running for; startLoading refuses the same name until the loader receiver
     * resets this on its result.
     */
    private String          loadingFile;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * The active map, reachable from the package. Replaced by switchCache and by a merge load, and
     * set to null in onDestroy, which is why each public accessor checks for null.
     */
    AudioCacheMap cache;
    LocalBroadcastManager broadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URLs whose download this service started or saw start. Created on first use and set back to
     * null when emptied, so isPending treats null as "nothing pending".
     */
    private Set<String> pendingUrls;
    /**
     * Registry shared by all instances and by the helper services, which receive only a file name.
     * It is created as a ConcurrentHashMap on first registration because more than one component
     * reads it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Number of downloads counted by download(); each terminal event of a counted download lowers
     * it, and it is floored at zero.
     */
    private int activeDownloads;
    private AudioCacheControl.StatusListener listener;
    /**
     * Set on every item status change and after a load or merge; compared with lastSaveTime to
     * decide whether a save is needed.
     */
    private long lastChangeTime;
    /**
     * Set only when a SAVED result for savingFile arrives. Both times start at zero, so nothing
     * counts as changed until the first status change.
     */
    private long lastSaveTime;

    /**
     * Field initializers run after super() and before this body, so deleteListener is already set
     * when this map is built. statusListener is attached later, in onCreate.
     */
    public AudioCacheService(){
        super();
        cache = new AudioCacheMap(deleteListener);
    }


    /**
     * Turns the map's delete results into a DELETED broadcast, or an ERROR broadcast whose
     * localized message names the path that could not be removed.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        public void onDeleteResult(final String key, final String path, final boolean success)
        {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Attached to whichever map is active. Each state change stamps lastChangeTime, so the next
     * saveIfChanged sees unsaved work, and is sent as a STATUS_CHANGE broadcast carrying the state
     * name and key before going to the optional external listener.
     */
    private AudioCacheControl.StatusListener statusListener =
            new AudioCacheControl.StatusListener()
    {
        public void onStatusChanged(final String key, final CacheItem.CacheState state)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("zenvilio.tini.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("zenvilio.tini.extra.STATUS", state.name());
            intent.putExtra("zenvilio.tini.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (listener != null)
                listener.onStatusChanged(key, state);
        }

    };


    /**
     * A null or empty name is ignored, a null map removes the entry, and any other map replaces
     * the one stored under that name.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }


    /**
     * Returns null when the registry does not exist yet, the name is empty, or no map is stored
     * under it.
     */
    public static AudioCacheMap getCacheMap(final String filename)
    {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }


    /**
     * Saves the active map under currentFile only when a change came after the last confirmed
     * save. For example, lastChangeTime 5000 and lastSaveTime 4000 starts a save, while two equal
     * times skip it.
     */
    private void saveIfChanged()
    {
        if (isChangedSinceSave()) {
            System.currentTimeMillis();
            startSaver(currentFile, cache);
        }
    }


    /**
     * Stores "notfound_" plus the file name as true in the private "AudioCacheService"
     * preferences; mergeAndDelete reads that key to skip files already merged or found missing.
     * apply() writes the flag asynchronously.
     */
    private static void markNotFound(final android.content.Context context, final String filename)
    {
        if (filename != null && filename.length() > 0){
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null){
                SharedPreferences.Editor spEditor = prefs.edit();
                if (spEditor != null){
                    spEditor.putBoolean("notfound_" + filename, true);
                    spEditor.apply();
                }
            }
        }
    }


    /**
     * Registers the map first so the saver, which gets only the FILENAME extra, can look it up
     * through getCacheMap. Two quick requests for file "a" start one save, because the second
     * finds savingFile already equal to "a".
     */
    private void startSaver(final String filename, final AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)){
            Intent intent = new Intent(this, AudioCacheSaver.class);
            this.registerCacheMap(filename, map);
            intent.putExtra("zenvilio.tini.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }


    /**
     * With no map registered under filename, a fresh map takes over, optionally merging the old
     * map's items, and is registered and filled by a loader run. The loader's LOADED result then
     * calls this again, and that time the registered branch adopts whatever map is stored under
     * the name, merging the interim items in.
     */
    private void switchCache(final String filename, boolean merge)
    {
            AudioCacheMap map = getCacheMap(filename);
            if (map == null) {
                // Keeps the outgoing map so items gathered before a file was chosen can be merged
                // into the new one.
                AudioCacheMap gathered = cache;
                cache = new AudioCacheMap(deleteListener);
                if (merge && gathered != null) {
                    cache.mergeFrom(gathered);
                }
                cache.statusListener = statusListener;
                registerCacheMap(filename, cache);
                startLoading(filename);
            }
            else {
                // The adopted map may come from the registry without listeners, so both are
                // attached to make its changes reach the broadcasts.
                map.deleteListener = deleteListener;
                map.statusListener = statusListener;
                // Skipping the merge when map is already the active one keeps a map from merging
                // into itself.
                if (merge && cache != null && map != cache) {
                    map.mergeFrom(cache);
                }
                cache = map;
            }
            // Set in both branches, so receivers judge later results against the new file even
            // before its load finishes.
            currentFile = filename;
    }


    /**
     * Ignores an empty name or a file whose load is already running. If the file was waiting in
     * pendingFile, starting it here clears that slot.
     */
    final void startLoading(final String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("zenvilio.tini.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
}


    /**
     * Strict comparison: a change stamped in the same millisecond as the save counts as saved.
     */
    private boolean isChangedSinceSave()
    {
        return lastChangeTime > lastSaveTime;
    }


    /**
     * Built once and reused, so each progress update edits the same notification on channel
     * "audio_cache". Ongoing and alert-once keep it pinned and silent across repeated updates.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat
                    .Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    /**
     * Saves the active map under the given name, whichever file that map was loaded from.
     */
    private void saveFile(final String filename)
    {
        startSaver(filename, cache);
    }


    /**
     * ArraySet keeps one entry per URL, so a key added by download() and again on DOWNLOADING is
     * still a single entry and needs one removal.
     */
    private void addPendingUrl(final String key)
    {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(key);
    }


    /**
     * Error without a message and with an empty FILE extra, used for saver and loader failures and
     * for download errors that carry no text.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("zenvilio.tini.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("zenvilio.tini.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * All broadcasts here go through LocalBroadcastManager, so only this process receives them.
     * CATEGORY_DEFAULT is added so filters that list that category match.
     */
    final void broadcastErrorMessage(final String key, final String message)
    {
        Intent intent = new Intent();
        intent.setAction("zenvilio.tini.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("zenvilio.tini.extra.ERROR_MESSAGE", message);
        intent.putExtra("zenvilio.tini.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Sent for a finished download of key to path, both from the downloader and from the updater
     * receiver.
     */
    final void broadcastDownloaded(final String key, final String path)
    {
        Intent intent = new Intent();
        intent.setAction("zenvilio.tini.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("zenvilio.tini.extra.FROM_URI", key);
        intent.putExtra("zenvilio.tini.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Tells listeners that a load or merge for filename finished and the active map has its items.
     */
    final void broadcastLoaded(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction("zenvilio.tini.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("zenvilio.tini.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Shared by the saver and loader receivers when a save or load for the tracked file is
     * cancelled.
     */
    final void broadcastCancelled(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction("zenvilio.tini.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("zenvilio.tini.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Same extras as DOWNLOADED, so listeners can clear the path they had stored for the key.
     */
    final void broadcastDeleted(final String key, final String path)
    {
        Intent intent = new Intent();
        intent.setAction("zenvilio.tini.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("zenvilio.tini.extra.FROM_URI", key);
        intent.putExtra("zenvilio.tini.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * False for a null URL or while no download is pending.
     */
    final boolean isPending(final String url)
    {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }


    /**
     * Each bind gets a new binder wrapping this service, through which clients reach the
     * AudioCacheControl methods.
     */
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }


    /**
     * The null checks on each receiver keep a receiver from being registered twice for the same
     * instance. All four receivers listen only on the local broadcast manager set here.
     */
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        CacheSettings.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from API 26. Low importance, a hidden lock-screen entry, and no
        // badge, light or vibration keep download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A map built in the constructor is kept, but the shared EMPTY_MAP sentinel is replaced so
        // that edits never land in it.
        if (cache == null || cache == AudioCacheMap.EMPTY_MAP) {
            cache = new AudioCacheMap(deleteListener);
        }
        // The constructor attaches only deleteListener; status changes reach broadcasts only after
        // this line.
        cache.statusListener = statusListener;

        if (downloaderReceiver == null)
        {
            // Downloader results for every download, including ones tagged with another cache
            // file, arrive through this filter.
            IntentFilter intentFilter = new IntentFilter("zenvilio.tini.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("zenvilio.tini.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("zenvilio.tini.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("zenvilio.tini.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("zenvilio.tini.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null){
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }

        }

        if (saverReceiver == null)
        {
            // Saver results are matched against savingFile in the receiver.
            IntentFilter intentFilter = new IntentFilter("zenvilio.tini.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("zenvilio.tini.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("zenvilio.tini.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null){
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save running, so the first startSaver call for any name is
                // accepted.
                savingFile = "";
            }

        }

        if (loaderReceiver == null)
        {
            // FILE_NOT_FOUND is listed so merge requests for missing files can be flagged.
            IntentFilter intentFilter = new IntentFilter("zenvilio.tini.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("zenvilio.tini.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("zenvilio.tini.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("zenvilio.tini.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null){
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Starts with no load running, so the first startLoading call is accepted.
                loadingFile = "";
            }

        }

        if (updaterReceiver == null)
        {
            // Updater results settle downloads that were recorded into a cache file other than the
            // current one.
            IntentFilter intentFilter = new IntentFilter("zenvilio.tini.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("zenvilio.tini.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("zenvilio.tini.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null){
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }

        }

    }


    /**
     * Receivers are unregistered first, so no result runs against a map that is being detached.
     */
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null){
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before cache is set to null because startSaver needs the map; the saver finds it
        // through the registry, but its SAVED result is no longer received here.
        saveIfChanged();

        if (cache != null){
            // The map may stay in the static registry after this service dies, so its listeners
            // are cleared to stop it calling back into this instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }


    public void onLowMemory()
    {
        super.onLowMemory();
    }


    /**
     * Dispatches on the intent action. START and SET_ITEM only make sure the service is running.
     * START_NOT_STICKY means the system does not restart the service after killing it unless
     * intents are still waiting.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();

        if (action.equals("zenvilio.tini.AudioCache.action.START")) {

        }

        else if (action.equals("zenvilio.tini.AudioCache.action.SAVE_CACHE")) {
            // A missing FILENAME falls back to currentFile; if both are empty, startSaver ignores
            // the request.
            String filename = intent.getStringExtra("zenvilio.tini.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0){
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED set, a save happens only when isChangedSinceSave is true;
            // without it, the save always runs.
            boolean onlyIfChanged = intent.getBooleanExtra("zenvilio.tini.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChangedSinceSave()) {
                saveFile(filename);
            }
        }

        else if (action.equals("zenvilio.tini.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("zenvilio.tini.extra.FILENAME");
            // Same fallback as the save action; an empty name leaves startLoading doing nothing.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0){
                filename = currentFile;
            }
            startLoading(filename);
        }

        else if (action.equals("zenvilio.tini.AudioCache.action.SET_ITEM")) {

        }

        else if (action.equals("zenvilio.tini.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE only bypasses the already-cached check inside download; AUTOPLAY_INTENT is
            // sent once the download completes.
            final String fromUri = intent.getStringExtra("zenvilio.tini.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("zenvilio.tini.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("zenvilio.tini.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("zenvilio.tini.extra.AUTOPLAY_INTENT");

            download(fromUri, overwrite, autoplay, pendingIntent);
        }

        else if (action.equals("zenvilio.tini.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("zenvilio.tini.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        return Service.START_NOT_STICKY;
    }


    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }


    public boolean onUnbind(Intent intent)
    {
        return true;
    }



    /*
     * INTERFACE FUNCTIONS (AudioCacheControl)
     */

    public final void mergeAndDelete(String filename)
    {
        boolean notFound;
        if (filename.length() > 0) {
            notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null){
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            if (!notFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("zenvilio.tini.extra.FILENAME", filename);
                intent.putExtra("zenvilio.tini.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }


    /**
     * The same name does nothing. With no current file yet, the switch merges, so items gathered
     * before a file was chosen are kept. Otherwise the old map is registered and saved under its
     * own name, and the new file starts without those items. With cache null, the code goes
     * straight to a non-merging switch.
     */
    public final void setCurrentFile(String filename)
    {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // Registering before the switch keeps the old map reachable by name once cache is
                // replaced, so switching back later finds it through getCacheMap instead of
                // loading it again.
                this.registerCacheMap(currentFile, cache);
                saveFile(currentFile);
            }
            switchCache(filename, false);
        }
    }


    /**
     * Each accessor below delegates to the active map and returns a neutral default when there is
     * none: false, CacheItem.empty() or an empty path.
     */
    public final boolean containsItem(String key)
    {
        if (cache != null) {
            return cache.containsItem(key);
        }
        return false;

    }


    public final CacheItem getItem(String key)
    {
        if (cache != null){
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }


    public final boolean isCached(String key)
    {
        if (cache != null){
            return cache.isCached(key);
        }
        return false;
    }


    public final String getFilePath(String key)
    {
        if (cache != null){
            return cache.getFilePath(key);
        }
        return "";
    }


    /**
     * Plain download: an existing cached file is reused, and there is no autoplay.
     */
    public final boolean enqueueDownload(String url)
    {
        return download(url, false, false, null);
    }


    /**
     * Returns true when the URL is already pending, when a cached file still exists (status READY
     * plus an ALREADY_IN_CACHE broadcast), or when a new download starts. It returns false with no
     * map, an empty URL, or cache storage unavailable.
     */
    public final boolean download(final String fromUrl, final boolean overwrite,
                            final boolean autoplay, final PendingIntent pendingIntent)
    {
        if (isPending(fromUrl))
            return true;

        if (cache == null){
            return false;
        }

        if (fromUrl != null && fromUrl.length() > 0) {
            // A cached entry whose file is missing on disk falls through and is downloaded again.
            if (!overwrite && cache.isCached(fromUrl)) {
                File file;
                String filePath = cache.getFilePath(fromUrl);
                if ((file = new File(filePath)).exists()) {
                    cache.setItemStatus(fromUrl, CacheItem.CacheState.READY);
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction("zenvilio.tini.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    intentBroadcast.putExtra("zenvilio.tini.extra.FROM_URI", fromUrl);
                    intentBroadcast.putExtra("zenvilio.tini.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(intentBroadcast);
                    return true;
                }
            }
            if (CacheSettings.isCacheAvailable()) {
                File dirPath;
                // Status, directory and temp path are set before the intent is built, because
                // TO_PATH is read back from the map.
                cache.setItemStatus(fromUrl, CacheItem.CacheState.QUEUED);
                (dirPath = new File(cache.getDirectory())).mkdirs();
                String filename = cache.createTempPath(fromUrl);
                cache.setFilePath(fromUrl, filename);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("zenvilio.tini.extra.FROM_URI", fromUrl);
                intent.putExtra("zenvilio.tini.extra.TO_PATH", cache.getFilePath(fromUrl));
                // The downloader is asked for audio types and given text/html as a type to refuse.
                intent.putExtra("zenvilio.tini.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("zenvilio.tini.extra.AUTOPLAY", autoplay);
                // Tags the download with the current cache file; the receiver compares the tag
                // with currentFile to decide whether the result updates the active map or goes to
                // the updater.
                intent.putExtra("zenvilio.tini.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("zenvilio.tini.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("zenvilio.tini.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // The downloader always gets OVERWRITE false; the caller's overwrite only skips
                // the cached-file check above.
                intent.putExtra("zenvilio.tini.extra.OVERWRITE", false);
                ArrayList<String> extra = new ArrayList<>();
                extra.add("text/html");
                intent.putStringArrayListExtra("zenvilio.tini.extra.UNACCEPTABLE_MIME_TYPES", extra);
                // Counted only now, so every counted download ends in a terminal event.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                ++activeDownloads;
                // Calling startForeground on every download reposts the same notification id, so
                // there is one notification however many downloads run.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // Marking the URL pending makes a second request return true early, and tells
                // terminal handlers that this download was counted.
                addPendingUrl(fromUrl);
                return true;
            }
        }
        return false;
    }


    /**
     * Progress goes into the map's item; the notification is updated separately by the PROGRESS
     * broadcast handler.
     */
    public final void updateProgress(final String key, final int progress)
    {
        if (cache != null){
            cache.updateProgress(key, progress);
        }
    }


    public final void setItemStatus(final String key, final CacheItem.CacheState state)
    {
        if (cache != null){
            cache.setItemStatus(key, state);
        }
    }


    public final void setItemFlag(final String key, final boolean flag)
    {
        if (cache != null){
            cache.setItemFlag(key, flag);
        }
    }




    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast then
     * sets the state and settles the count.
     */
    public final void cancelDownload(String fromUrl)
    {
        if (cache != null && fromUrl != null && fromUrl.length() > 0)
        {
            CacheItem.CacheState itemStatus = cache.getItemStatus(fromUrl);

            if (itemStatus == CacheItem.CacheState.QUEUED
                    || itemStatus == CacheItem.CacheState.DOWNLOADING)
            {
                Intent intent = new Intent("zenvilio.tini.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("zenvilio.tini.extra.FROM_URI", fromUrl);
                intent.putExtra("zenvilio.tini.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("zenvilio.tini.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }


    /**
     * Returns false with no map, an empty key, storage unavailable, or an uncached key; otherwise
     * true, even when there was no file to delete. An existing file is removed asynchronously and
     * the callback updates the item. A missing file is cleared at once, and an empty stored path
     * changes nothing.
     */
    public final boolean deleteCachedFile(final String key)
    {
        if (cache != null && key != null && key.length() > 0
                && CacheSettings.isCacheAvailable()
                && cache.isCached(key)) {
            final String path = cache.getFilePath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        public void onResult(boolean success) {
                            if (success) {
                                // The downloaded flag is cleared and the status reset to READY
                                // only after the file is really gone.
                                cache.setItemFlag(key, false);
                                cache.setItemStatus(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            }
                            else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    fileDeleteTask.execute(path);
                    return true;
                }
                // There is no file left to remove, so the item is reset at once without
                // broadcasting DELETED.
                cache.setItemFlag(key, false);
                cache.setItemStatus(key, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }


    /*
     * INTERNAL CLASSES
     */

    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * sameFile is true when the download was tagged with currentFile; an untagged result is
         * still handled when its key exists in the active map. Only one action block can match
         * each broadcast.
         */
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            final String audioCacheFile = intent.getStringExtra("zenvilio.tini.extra.AUDIO_CACHE_FILENAME");
            boolean sameFile = false;
            if (audioCacheFile != null && audioCacheFile.equals(currentFile)){
                sameFile = true;
            }

            if
            (
                "zenvilio.tini.FileDownloader.broadcast.DOWNLOADING".equals(action)
            )
            {
                final String key = intent.getStringExtra("zenvilio.tini.extra.FROM_URI");
                if (key != null && key.length() > 0 && (sameFile || cache.containsItem(key))) {
                    final String path = intent.getStringExtra("zenvilio.tini.extra.TO_PATH");
                    cache.setItemStatus(key, CacheItem.CacheState.DOWNLOADING);
                    // Marks the key pending, so its terminal handler also treats it as counted.
                    addPendingUrl(key);

                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction("zenvilio.tini.AudioCache.broadcast.DOWNLOADING");
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    intentBroadcast.putExtra("zenvilio.tini.extra.FROM_URI", key);
                    intentBroadcast.putExtra("zenvilio.tini.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intentBroadcast);
                }
            }

            if
            (
                "zenvilio.tini.FileDownloader.broadcast.DOWNLOADED".equals(action)
            )
            {
                final String key = intent.getStringExtra("zenvilio.tini.extra.FROM_URI");
                if (key != null && key.length() > 0
                        && (sameFile || cache.containsItem(key))) {
                    final String path = intent.getStringExtra("zenvilio.tini.extra.TO_PATH");

                    // Flag true marks the file as present, and status DOWNLOADED moves the item
                    // out of the in-progress states.
                    cache.setItemFlag(key, true);
                    cache.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay;
                    autoplay = intent.getBooleanExtra("zenvilio.tini.extra.AUTOPLAY", false);
                    // A cancelled autoplay target throws CanceledException, which is swallowed so
                    // the bookkeeping below still runs.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("zenvilio.tini.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Read before the removal below, which would otherwise make isPending false.
                    boolean pending = isPending(key);

                    // Counted when tagged with the current file or started here. For example, with
                    // activeDownloads 2 one completion leaves 1 and the service stays in the
                    // foreground; the next reaches 0, saves if changed, and stopForeground(true)
                    // removes the notification.
                    boolean decrementActiveDownloads = sameFile || pending;

                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    broadcastDownloaded(key, path);

                    if (decrementActiveDownloads) {

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // the download belongs to another cache file: let the updater record it there
                if (!sameFile) {

                    // Reached for any download tagged with another file, even when the key also
                    // updated the active map above.
                    String path = intent.getStringExtra("zenvilio.tini.extra.TO_PATH");

                    // Without a tag, key or path the updater could not record anything, so nothing
                    // is forwarded.
                    if (audioCacheFile == null || audioCacheFile.isEmpty() || key == null
                            || key.isEmpty() || path == null || path.isEmpty())
                        return;

                    Intent updateIntent = new Intent("zenvilio.tini.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        // Copying all extras carries AUTOPLAY and its PendingIntent along, and the
                        // updater's SAVED result reads them back.
                        updateIntent.putExtras(intent.getExtras());
                    }
                    updateIntent.putExtra("zenvilio.tini.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
                    updateIntent.putExtra("zenvilio.tini.extra.KEY", key);
                    updateIntent.putExtra("zenvilio.tini.extra.PATH", path);
                    // Started as a foreground service; its SAVED, CANCELLED and ERROR results
                    // reach AudioCacheUpdaterReceiver.
                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                }
            }

            if
            (
                "zenvilio.tini.FileDownloader.broadcast.PROGRESS".equals(action)
            )
            {
                final String key = intent.getStringExtra("zenvilio.tini.extra.FROM_URI");
                if (key != null && key.length() > 0
                        && (sameFile || cache.containsItem(key))) {
                    // Byte counts are cast to int for setProgress. The path is cut to its last
                    // segment after '/' or, failing that, '\', so "/files/cache/abc.tmp" shows as
                    // "abc.tmp".
                    long progressBytes = intent.getLongExtra("zenvilio.tini.extra.PROGRESS_BYTES", 0);
                    long length = intent.getLongExtra("zenvilio.tini.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("zenvilio.tini.extra.TO_PATH");
                    if (path == null) {
                        path = "";
                    } else {
                        int sep = path.lastIndexOf('/');
                        if (sep < 0) {
                            sep = path.lastIndexOf('\\');
                        }
                        if (sep >= 0) {
                            path = path.substring(sep + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(path)
                            .setProgress((int) length, (int) progressBytes, false)
                            .build();
                    // Uses the id given to startForeground, so this replaces the foreground
                    // notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if
            (
                "zenvilio.tini.FileDownloader.broadcast.CANCELLED".equals(action)
            )
            {
                final String key = intent.getStringExtra("zenvilio.tini.extra.FROM_URI");
                if (key != null && key.length() > 0
                        && (sameFile || cache.containsItem(key))) {
                    // Unlike DOWNLOADED, the key leaves pendingUrls only when the download was
                    // counted.
                    cache.setItemStatus(key, CacheItem.CacheState.CANCELLED);

                    boolean decrementActiveDownloads = sameFile || isPending(key);

                    if (decrementActiveDownloads) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }


            if
            (
                "zenvilio.tini.FileDownloader.broadcast.ERROR".equals(action)

            )
            {
                final String key = intent.getStringExtra("zenvilio.tini.extra.FROM_URI");
                if (key != null && key.length() > 0
                        && (sameFile || cache.containsItem(key))) {
                    cache.setItemStatus(key, CacheItem.CacheState.ERROR);

                    final String error = intent.getStringExtra("zenvilio.tini.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        // The downloader's own message is passed on when present; otherwise a
                        // generic error is sent.
                        broadcastErrorMessage(key, error);
                    }
                    else {
                        broadcastError();
                    }

                    // The count is settled the same way as for a cancel, so a failed download also
                    // ends foreground mode once it reaches zero.
                    boolean decrementActiveDownloads = sameFile || isPending(key);

                    if (decrementActiveDownloads) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Accepts only results for savingFile, so a result for another name does not disturb the
     * running save. Each outcome clears savingFile and starts any load waiting in pendingFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("zenvilio.tini.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra("zenvilio.tini.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)){
                    // Only a successful save advances lastSaveTime; after a cancel or error the
                    // change still counts, so the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("zenvilio.tini.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("zenvilio.tini.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0){
                        // startLoading clears pendingFile itself when the names match; the reset
                        // after it covers the case where it refused the load.
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ("zenvilio.tini.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("zenvilio.tini.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)){
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0){
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ("zenvilio.tini.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("zenvilio.tini.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)){
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0){
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }



    /**
     * Handles loader results in two modes: a normal load of the current file, and merge mode
     * requested by mergeAndDelete.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("zenvilio.tini.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                boolean status = false;
                final String filename = intent.getStringExtra("zenvilio.tini.extra.FILENAME");
                if (filename != null && filename.length() > 0){
                    boolean merge = intent.getBooleanExtra("zenvilio.tini.extra.MERGE_AND_DELETE", false);
                    // Merge example: current "a", merged "b". The map for "b" gets a's items and
                    // becomes cache, the registry maps "a" to it and drops "b", the file "b" is
                    // deleted, and "notfound_b" stops later merges of "b".
                    if (merge) {

                        if (filename.length() > 0) {
                            if (!filename.equals(currentFile)) {

                                        AudioCacheMap map = getCacheMap(filename);
                                        if (map != null) {
                                            map.deleteListener = deleteListener;
                                            map.statusListener = statusListener;
                                            if (map != cache && cache != null) {
                                                map.mergeFrom(cache);
                                            }
                                            cache = map;
                                            // Re-registering under currentFile makes the merged
                                            // map the one saved and found for the current file.
                                            registerCacheMap(currentFile, cache);

                                            status = true;

                                            // the merged cache file is no longer needed
                                            java.io.File f = getFileStreamPath(filename);
                                            // getFileStreamPath resolves the name inside the app's
                                            // private files directory; the delete result is
                                            // ignored.
                                            final String file = f.getAbsolutePath();
                                            if (f.exists()){
                                                FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                                    public void onResult(boolean success) {
                                                    }
                                                });
                                                fileDeleteTask.execute(file);
                                            }

                                            markNotFound(AudioCacheService.this, filename);
                                            if (cacheMaps != null) {
                                                cacheMaps.remove(filename);
                                            }
                                        }
                              }
                        }

                        // LOADED is broadcast only when a merge happened, and the stamped change
                        // time makes the merged result count as unsaved.
                        if (status) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // A load that finishes after the current file changed is ignored.
                        if (filename.equals(currentFile)) {
                            // Takes the registered branch of switchCache, adopting the loaded map
                            // and merging in items added while the load ran.
                            switchCache(filename, true);
                            if (filename.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            }

            if ("zenvilio.tini.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("zenvilio.tini.extra.FILENAME");
                // Only the load being tracked reports a cancel; loadingFile is then free for
                // another request.
                if (filename != null && filename.equals(loadingFile)){
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }

            if ("zenvilio.tini.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("zenvilio.tini.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("zenvilio.tini.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is flagged so mergeAndDelete stops asking for
                // it; a normal load of the tracked file reports an error instead.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

            if ("zenvilio.tini.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("zenvilio.tini.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("zenvilio.tini.extra.MERGE_AND_DELETE", false);
                // Merge failures are silent; only the tracked normal load reports an error.
                if (!merge && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }



    /**
     * Settles downloads that the updater recorded into a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("zenvilio.tini.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("zenvilio.tini.extra.KEY");
                if (key != null && key.length() > 0){

                    String path = intent.getStringExtra("zenvilio.tini.extra.PATH");

                    boolean autoplay;
                    // Autoplay is read from the extras copied from the downloader result when the
                    // update was started.
                    autoplay = intent.getBooleanExtra("zenvilio.tini.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("zenvilio.tini.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Pending here means the download was counted and the downloader receiver has
                    // not settled it, so this completion lowers activeDownloads and clears the
                    // key. Otherwise only DOWNLOADED is broadcast.
                    boolean pending = isPending(key);

                    if (pending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                        return;
                    }

                    broadcastDownloaded(key, path);

                }
            }

            if ("zenvilio.tini.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("zenvilio.tini.extra.KEY");
                if (key != null && key.length() > 0){

                    // A cancelled update settles the count for a counted key, with no broadcast.
                    boolean decrementActiveDownloads = isPending(key);

                    if (decrementActiveDownloads) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("zenvilio.tini.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("zenvilio.tini.extra.KEY");
                if (key != null && key.length() > 0){

                    // An update error is settled the same way as a cancel, again without a
                    // broadcast.
                    boolean decrementActiveDownloads = isPending(key);

                    if (decrementActiveDownloads) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
