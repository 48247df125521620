/*
 * Keeps an in-memory audio cache map, selected by a cache file name, and drives downloads into it
 * by starting downloader, saver, loader and updater services with intents and listening for their
 * local broadcasts. download queues an item, records its URL as pending, raises
 * activeDownloadCount and shows a foreground notification; FileDownloaderReceiver turns each
 * downloader result into a status change and an AudioCache broadcast, and once the count falls to
 * zero it saves the map if it changed and leaves the foreground. Maps are shared with other
 * classes through a static registry keyed by file name, read and written by registerCache and
 * getCache. When a name is already selected, selectCache saves the current map before switchCache
 * makes another name current; loads, saves and merges finish only when their matching broadcast
 * arrives. Change tracking rests on two timestamps: status changes and loads move lastChangeTime,
 * and a SAVED broadcast moves lastSaveTime.
 */
package com.lanvenia.lagubrunomarsoffline;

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
 * A service that manages the audio cache selected by file name and the downloads into it.
 */
public class AudioCacheService extends Service
        implements AudioCacheController
{
    /**
     * Name of the selected cache file, empty until selectCache picks one. It is stamped as
     * AUDIO_CACHE_FILENAME on each download request, so a result can later be matched against the
     * selection that was current when it started.
     */
    private String currentFileName = "";
    /**
     * Name the saver is currently writing, or empty. startSaver skips a second save of the same
     * name, and saver broadcasts for any other name are ignored; onCreate sets it to empty once
     * the saver receiver is registered.
     */
    private String savingFileName;
    /**
     * Name the loader is currently reading, or empty. startLoader drops a repeated request for it,
     * and cancel, not-found and error broadcasts for other names are ignored.
     */
    private String loadingFileName;
    /**
     * Name whose load is started once the running save ends, whether it ends in SAVED, CANCELLED
     * or ERROR. startLoader and a completed load of that name clear it again.
     */
    private String pendingFileName = "";
    /**
     * Given to every map this service uses. A successful delete becomes a DELETED broadcast; a
     * failed one becomes an ERROR broadcast carrying a formatted message with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String key, String path, boolean success) {
            if(success) {
                // delete succeeded
                broadcastDeleted(key, path);
            }
            else
                // delete failed
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Built at construction, before onCreate runs. onCreate replaces it only when it is null or
     * the shared EMPTY map. onDestroy sets it to null, which is why most methods below check for
     * null first.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Wall-clock milliseconds of the last SAVED broadcast for the file being saved; compared
     * against lastChangeTime by isChangedSinceSave.
     */
    private long lastSaveTime;
    /**
     * Wall-clock milliseconds of the last status change or completed load. Any value later than
     * lastSaveTime makes saveIfChanged write the map.
     */
    private long lastChangeTime;
    /**
     * Downloads started through showForegroundNotification and not yet ended. Each end of a
     * pending download lowers it; reaching zero or below clamps it to zero, saves if changed and
     * leaves the foreground.
     */
    private int activeDownloadCount;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Source URLs of downloads in flight. It is created on first use and reset to null when
     * emptied, so null simply means nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Carries every broadcast this service receives and sends; all of them stay inside the app
     * process.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Static, so it outlives any one service instance and survives onDestroy. Created on first
     * registerCache as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> registeredCaches;
    /**
     * When set, receives each status change right after the STATUS_CHANGE broadcast has been sent.
     */
    private StatusListener statusCallback;

    /**
     * Sets up connectivity checking, the notification channel, the map's status listener and the
     * four broadcast receivers. Each receiver is created and registered only while its field is
     * null, so it is registered at most once per instance; onDestroy unregisters them and nulls
     * the fields.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // set up broadcast manager and receivers
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // download and deleteCache both call ConnectivityChecker.isConnected, so it has to be
        // initialised before either can run.
        ConnectivityChecker.init(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26 on. The id here must match the "audio_cache" id used by
        // getNotificationBuilder, or the download notifications would have no channel to post to.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // set up notification channel on Android 8+
            String channelId = "audio_cache";
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
            // Low importance and hidden on the lock screen, with no badge, lights or vibration,
            // because progress updates arrive often.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map, so this only replaces a missing one or
        // the shared EMPTY sentinel.
        if(currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Attaching the listener here makes every status change on this map update lastChangeTime
        // and reach broadcast listeners.
        currentCache.statusListener = statusListener;

        IntentFilter filter;
        // register downloader broadcast receiver
        if(downloaderReceiver == null) {
            // subscribe to notification of download progress, succeeded or failed downloads
            filter = new IntentFilter("com.lanvenia.lagubrunomarsoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lanvenia.lagubrunomarsoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lanvenia.lagubrunomarsoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lanvenia.lagubrunomarsoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lanvenia.lagubrunomarsoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // register file saver broadcast receiver
        if(saverReceiver == null) {
            // subscribe to notification of succeeded or failed saves
            filter = new IntentFilter("com.lanvenia.lagubrunomarsoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lanvenia.lagubrunomarsoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lanvenia.lagubrunomarsoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // With the receiver now listening, no save is regarded as running, so startSaver
                // will accept any name.
                savingFileName = "";
            }
        }

        // register file loader broadcast receiver
        if(loaderReceiver == null) {
            // subscribe to notification of succeeded or failed loads
            filter = new IntentFilter("com.lanvenia.lagubrunomarsoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lanvenia.lagubrunomarsoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lanvenia.lagubrunomarsoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lanvenia.lagubrunomarsoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        // register cached updater broadcast receiver
        if(updaterReceiver == null) {
            // subscribe to notification of updated cache entries
            filter = new IntentFilter("com.lanvenia.lagubrunomarsoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lanvenia.lagubrunomarsoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lanvenia.lagubrunomarsoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Stamps lastChangeTime, so the next saveIfChanged writes the map, then broadcasts
     * STATUS_CHANGE with the enum constant's name before passing the change on to statusCallback.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            // notify audio cache controllers
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status.name());

            if(statusCallback != null) {
                statusCallback.onStatusChanged(key, status);
            }
        }
    };

    /**
     * The FILE extra holds the item key, usually a source URL, rather than a cache file name.
     */
    void broadcastStatusChange(String key, String status) {
        Intent intent = new Intent();
        intent.setAction("com.lanvenia.lagubrunomarsoffline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.STATUS", status);
        intent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Maps downloader broadcasts onto the current map. A broadcast counts when its cache file name
     * equals currentFileName or its source URL is already a key of the current map; finished
     * downloads for other files are handed on to the updater service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // determine intent action and file name
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.lanvenia.lagubrunomarsoffline.extra.AUDIO_CACHE_FILENAME");
            // A missing extra gives false. Before any selection both sides are empty, so a
            // download requested then still matches: download stamps "" and "".equals("") is true.
            boolean isCurrentCache = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);

            if("com.lanvenia.lagubrunomarsoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // file download started
                String sourceUrl = intent.getStringExtra("com.lanvenia.lagubrunomarsoffline.extra.FROM_URI");
                if(sourceUrl != null && sourceUrl.length() > 0 && (isCurrentCache || currentCache.contains(sourceUrl))) {
                    // notify audio cache broadcasters
                    String localPath = intent.getStringExtra("com.lanvenia.lagubrunomarsoffline.extra.TO_PATH");
                    // Marks the URL as pending here too, so that its later end lowers the counter
                    // and a repeat download request returns early.
                    currentCache.setStatus(sourceUrl, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingDownload(sourceUrl);
                    broadcastDownloading(sourceUrl, localPath);
                }
            }
            if("com.lanvenia.lagubrunomarsoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // file download completed
                String sourceUrl = intent.getStringExtra("com.lanvenia.lagubrunomarsoffline.extra.FROM_URI");
                if(sourceUrl == null || sourceUrl.length() == 0)
                    return;
                if(isCurrentCache || currentCache.contains(sourceUrl)) {
                    // download to current cache or to a cache that's already loaded
                    String localPath = intent.getStringExtra("com.lanvenia.lagubrunomarsoffline.extra.TO_PATH");
                    // Marks the item as cached and then reports DOWNLOADED, so listeners see both
                    // changes.
                    currentCache.setFlag(sourceUrl, true);
                    currentCache.setStatus(sourceUrl, CacheItem.CacheStatus.DOWNLOADED);

                    // notify any waiting autoplay action
                    if(intent.getBooleanExtra("com.lanvenia.lagubrunomarsoffline.extra.AUTOPLAY", false)) {
                        // Fired only after the status update, so whatever runs on autoplay finds
                        // the item already downloaded. A cancelled PendingIntent is ignored.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lanvenia.lagubrunomarsoffline.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null)
                            try {
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException cex) {
                                // the autoplay target is gone: ignore
                            }
                    }
                    // determine whether the download is still pending
                    boolean wasPending = isCurrentCache || isPendingDownload(sourceUrl);
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(sourceUrl);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    // Sent after the pending set is updated, so a receiver calling
                    // isPendingDownload already gets false.
                    broadcastDownloaded(sourceUrl, localPath);

                    // end foreground download service
                    if(wasPending) {
                        // The clamp keeps the count at zero if more ends than starts arrive.
                        // saveIfChanged writes only after the last download ends, and
                        // stopForeground(true) also removes the notification.
                        if(--activeDownloadCount <= 0) {
                            // no more downloads active: stop
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // This runs even when the block above handled the URL through the current map, as
                // long as the broadcast names another cache file. All three values must be
                // non-empty before the updater is started.
                if(!isCurrentCache) {
                    // the download belongs to another cache file: let the updater record it there
                    String localPath = intent.getStringExtra("com.lanvenia.lagubrunomarsoffline.extra.TO_PATH");
                    if(audioCacheFileName != null && !audioCacheFileName.isEmpty() && sourceUrl != null && !sourceUrl.isEmpty() && localPath != null && !localPath.isEmpty()) {
                        // start audio cache updater service
                        Intent updateIntent = new Intent("com.lanvenia.lagubrunomarsoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        // copy all extras provided by the file downloader
                        if(intent != null)
                            updateIntent.putExtras(intent.getExtras());
                        // add file name to identify the audio cache
                        updateIntent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                        // add mandatory properties
                        updateIntent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.KEY", sourceUrl);
                        updateIntent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.PATH", localPath);
                        // start updater service in foreground
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }
            else if("com.lanvenia.lagubrunomarsoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // file download progress
                String sourceUrl = intent.getStringExtra("com.lanvenia.lagubrunomarsoffline.extra.FROM_URI");
                // Progress only updates the notification; the map and the pending bookkeeping are
                // left as they are.
                if(sourceUrl == null || sourceUrl.length() == 0)
                    return;
                if(isCurrentCache || currentCache.contains(sourceUrl)) {
                    // download to current cache or to a cache that's already loaded
                    long bytesSoFar = intent.getLongExtra("com.lanvenia.lagubrunomarsoffline.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("com.lanvenia.lagubrunomarsoffline.extra.TOTAL_BYTES", 0);
                    String localPath = intent.getStringExtra("com.lanvenia.lagubrunomarsoffline.extra.TO_PATH");
                    // Only the last path segment is shown, for example "song.mp3" from
                    // "/files/audio/song.mp3".
                    String name = localPath != null ? fileNameOf(localPath) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int)bytesTotal, (int)bytesSoFar, false)
                            .build();
                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if("com.lanvenia.lagubrunomarsoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // file download cancelled
                String sourceUrl = intent.getStringExtra("com.lanvenia.lagubrunomarsoffline.extra.FROM_URI");
                if(sourceUrl == null || sourceUrl.length() == 0)
                    return;
                // The same bookkeeping as a finished download, but without autoplay and without a
                // DOWNLOADED broadcast; the CANCELLED status change is the only signal listeners
                // get.
                if(isCurrentCache || currentCache.contains(sourceUrl)) {
                    // download to current cache or to a cache that's already loaded
                    currentCache.setStatus(sourceUrl, CacheItem.CacheStatus.CANCELLED);

                    // determine whether the download is still pending
                    boolean wasPending = isCurrentCache || isPendingDownload(sourceUrl);
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(sourceUrl);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // end foreground download service
                    if(wasPending) {
                        if(--activeDownloadCount <= 0) {
                            // no more downloads active: stop
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.lanvenia.lagubrunomarsoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                // file download failed
                String sourceUrl = intent.getStringExtra("com.lanvenia.lagubrunomarsoffline.extra.FROM_URI");
                if(sourceUrl == null || sourceUrl.length() == 0)
                    return;
                if(isCurrentCache || currentCache.contains(sourceUrl)) {
                    // download to current cache or to a cache that's already loaded
                    currentCache.setStatus(sourceUrl, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.lanvenia.lagubrunomarsoffline.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0) {
                        // notify audio cache broadcasters with message
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.lanvenia.lagubrunomarsoffline.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The downloader's message travels in the FILE extra of the AudioCache
                        // ERROR broadcast.
                        errorIntent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        // notify audio cache broadcasters
                        broadcastError();

                    // determine whether the download is still pending
                    boolean wasPending = isCurrentCache || isPendingDownload(sourceUrl);
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(sourceUrl);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // end foreground download service
                    if(wasPending) {
                        if(--activeDownloadCount <= 0) {
                            // no more downloads active: stop
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to results for savingFileName. Every outcome clears that name, so the same file
     * can be saved again, and then starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // determine intent action and file name
            String action = intent.getAction();
            if("com.lanvenia.lagubrunomarsoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // file was saved successfully
                String fileName = intent.getStringExtra("com.lanvenia.lagubrunomarsoffline.extra.FILENAME");
                // A result for another name, such as one from an earlier save, is ignored without
                // touching any state.
                if(fileName == null || !fileName.equals(savingFileName))
                    return;
                // notify audio cache broadcasters
                lastSaveTime = System.currentTimeMillis();
                broadcastSaved(fileName);
                savingFileName = "";

                // start loading another audio cache (if pending)
                if(pendingFileName != null && pendingFileName.length() > 0) {
                    // Starting the deferred load only after the save has ended keeps the loader
                    // from running while the saver is still writing.
                    startLoader(pendingFileName);
                    pendingFileName = "";
                }
            }
            else if("com.lanvenia.lagubrunomarsoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // file saving was cancelled
                String fileName = intent.getStringExtra("com.lanvenia.lagubrunomarsoffline.extra.FILENAME");
                if(fileName == null || !fileName.equals(savingFileName))
                    return;
                // notify audio cache broadcasters
                broadcastCancelled(fileName);
                savingFileName = "";

                // start loading another audio cache (if pending)
                if(pendingFileName != null && pendingFileName.length() > 0) {
                    startLoader(pendingFileName);
                    pendingFileName = "";
                }
            }
            else if("com.lanvenia.lagubrunomarsoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // file saving failed
                String fileName = intent.getStringExtra("com.lanvenia.lagubrunomarsoffline.extra.FILENAME");
                if(fileName == null || !fileName.equals(savingFileName))
                    return;
                // notify audio cache broadcasters
                broadcastError();
                savingFileName = "";

                // start loading another audio cache (if pending)
                if(pendingFileName != null && pendingFileName.length() > 0) {
                    startLoader(pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Handles two kinds of load. A merge load, requested by mergeCache, folds another file's
     * entries into the current map and then deletes that file; a plain load completes the
     * selection of currentFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // determine intent action and file name
            String action = intent.getAction();
            if("com.lanvenia.lagubrunomarsoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // file was loaded successfully
                String fileName = intent.getStringExtra("com.lanvenia.lagubrunomarsoffline.extra.FILENAME");
                if(fileName == null || fileName.length() == 0)
                    return;

                // determine whether we loaded data to be merged
                boolean mergeCache = intent.getBooleanExtra("com.lanvenia.lagubrunomarsoffline.extra.MERGE_AND_DELETE", false);
                if(mergeCache) {
                    boolean loadedAndDeleted = false;
                    // data was loaded. Try to merge it into the current cache
                    if(fileName.length() > 0 && !fileName.equals(currentFileName)) {
                        // get cache registered with the given name
                        AudioCacheMap cache = AudioCacheService.getCache(fileName);
                        if (cache != null) {
                            if (cache != null) {
                                // got a valid cache: start using it
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusListener;

                                // merge the previous current cache into the loaded one
                                if (cache != currentCache && currentCache != null)
                                    cache.mergeFrom(currentCache);

                                // replace the current cache
                                currentCache = cache;
                                // Re-registers the selected name so that it now resolves to the
                                // merged map; registerCache ignores an empty name.
                                AudioCacheService.registerCache(currentFileName, currentCache);
                            }
                            loadedAndDeleted = true;
                        }
                        if (loadedAndDeleted) {
                            // the merged file is no longer needed: delete it
                            File loadedFile = getFileStreamPath(fileName);
                            String loadedPath = loadedFile.getAbsolutePath();
                            if (loadedFile.exists())
                                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public final void onResult(boolean success) {
                                    }    // ignore
                                }).execute(loadedPath);
                            // Once marked, the name is skipped by mergeCache from then on; no
                            // method of this class clears the mark.
                            markNotFound(AudioCacheService.this, fileName);
                            // Dropped from the registry so the merged file's name no longer points
                            // at the map that is now current.
                            if (fileName.length() > 0 && registeredCaches != null)
                                registeredCaches.remove(fileName);
                        }
                    }
                    if(loadedAndDeleted) {
                        // notify audio cache broadcasters
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                }
                else if(fileName.equals(currentFileName)) {
                    // populate the current cache from file
					switchCache(fileName, true);

                    if(fileName.equals(pendingFileName))
                        pendingFileName = "";

                    // notify audio cache broadcasters
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    // Cleared last, so startLoader will accept this name again.
                    loadingFileName = "";
                }
            }
            else if("com.lanvenia.lagubrunomarsoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // file loading was cancelled
                String fileName = intent.getStringExtra("com.lanvenia.lagubrunomarsoffline.extra.FILENAME");
                if(fileName == null || !fileName.equals(loadingFileName))
                    return;
                // notify audio cache broadcasters
                broadcastCancelled(fileName);
                loadingFileName = "";
            }
            else if("com.lanvenia.lagubrunomarsoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // cache file was not found
                String fileName = intent.getStringExtra("com.lanvenia.lagubrunomarsoffline.extra.FILENAME");
                boolean mergeCache = intent.getBooleanExtra("com.lanvenia.lagubrunomarsoffline.extra.MERGE_AND_DELETE", false);
                // The mark stops mergeCache from asking for this name again. markNotFound ignores
                // a null or empty name.
                if(mergeCache) {
                    // file to be merged couldn't be loaded
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if(fileName == null || !fileName.equals(loadingFileName))
                        return;
                    // notify audio cache broadcasters
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if("com.lanvenia.lagubrunomarsoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // cache file loading failed
                String fileName = intent.getStringExtra("com.lanvenia.lagubrunomarsoffline.extra.FILENAME");
                boolean mergeCache = intent.getBooleanExtra("com.lanvenia.lagubrunomarsoffline.extra.MERGE_AND_DELETE", false);
                // Merge failures are dropped without marking the name, so a later mergeCache call
                // tries again.
                if(!mergeCache) {
                    // ignore if file was to be merged
                    if (fileName == null || !fileName.equals(loadingFileName))
                        return;
                    // notify audio cache broadcasters
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles updater results for downloads that finished into another cache file. The key and
     * path come from KEY and PATH instead of the downloader extras.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // determine intent action and file name
            String action = intent.getAction();
            if("com.lanvenia.lagubrunomarsoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // audio cache updated with downloaded file
                String sourceUri = intent.getStringExtra("com.lanvenia.lagubrunomarsoffline.extra.KEY");
                if(sourceUri == null || sourceUri.length() == 0)
                    return;

                String targetPath = intent.getStringExtra("com.lanvenia.lagubrunomarsoffline.extra.PATH");

                // notify any waiting autoplay action
                if(intent.getBooleanExtra("com.lanvenia.lagubrunomarsoffline.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.lanvenia.lagubrunomarsoffline.extra.AUTOPLAY_INTENT");
                    if(autoplayIntent != null)
                        try {
                            autoplayIntent.send();
                        }
                        catch(PendingIntent.CanceledException cex) {
                            // the autoplay target is gone: ignore
                        }
                }
                // determine whether the download is still pending
                boolean wasPending = isPendingDownload(sourceUri);
                if(!wasPending) {
                    broadcastDownloaded(sourceUri, targetPath);
                    return;
                }
                if(pendingDownloads != null) {
                    pendingDownloads.remove(sourceUri);
                    if(pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }
                broadcastDownloaded(sourceUri, targetPath);

                // end foreground download service
                if(--activeDownloadCount <= 0) {
                    // no more downloads active: stop
                    activeDownloadCount = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
            else if("com.lanvenia.lagubrunomarsoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // audio cache updater cancelled
                String sourceUri = intent.getStringExtra("com.lanvenia.lagubrunomarsoffline.extra.KEY");
                if(sourceUri == null || sourceUri.length() == 0)
                    return;
                // Cancelled or failed updates for URLs that are not pending need no bookkeeping
                // and produce no broadcast.
                boolean wasPending = isPendingDownload(sourceUri);
                if(!wasPending)
                    return;

                if(pendingDownloads != null) {
                    pendingDownloads.remove(sourceUri);
                    if(pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }

                // end foreground download service
                if(--activeDownloadCount <= 0) {
                    // no more downloads active: stop
                    activeDownloadCount = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
            else if("com.lanvenia.lagubrunomarsoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // audio cache updater failed
                String sourceUri = intent.getStringExtra("com.lanvenia.lagubrunomarsoffline.extra.KEY");
                if(sourceUri == null || sourceUri.length() == 0)
                    return;
                boolean wasPending = isPendingDownload(sourceUri);
                if(!wasPending)
                    return;

                if(pendingDownloads != null) {
                    pendingDownloads.remove(sourceUri);
                    if(pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }

                // end foreground download service
                if(--activeDownloadCount <= 0) {
                    // no more downloads active: stop
                    activeDownloadCount = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * False for a null set or a null URL, so callers need no null checks of their own.
     */
    final boolean isPendingDownload(String sourceUrl) {
        if(pendingDownloads == null || sourceUrl == null)
            return false;
        return pendingDownloads.contains(sourceUrl);
    }

    /**
     * The set is created on first use; adding a URL that is already present changes nothing.
     */
    private void addPendingDownload(String sourceUri) {
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(sourceUri);
    }

    /**
     * Queues a download with no overwrite and no autoplay, returning whatever download returns.
     */
    public final boolean queueDownload(String sourceUrl) {
        // download the file asynchronously
        return download(sourceUrl, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already cached with its file on disk, or newly
     * started. Returns false without a map, with an empty URL, or when offline. The pending check
     * comes first, so a repeated request adds no second notification and no second count.
     */
    public final boolean download(String sourceUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if(isPendingDownload(sourceUrl))
            return true;

        if(currentCache == null || sourceUrl == null || sourceUrl.length() <= 0)
            return false;

        // An item flagged as cached whose file is missing falls through and is downloaded again;
        // with overwrite set, the check is skipped entirely.
        if(!overwrite && currentCache.isCached(sourceUrl)) {
            String cachePath = currentCache.getFilePath(sourceUrl);
            if(new File(cachePath).exists()) {
                // notify audio cache broadcasters
                currentCache.setStatus(sourceUrl, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(sourceUrl, cachePath);
                return true;
            }
        }
        // Checked after the cache lookup, so an item that is already cached is still reported
        // while offline.
        if(!ConnectivityChecker.isConnected())
            return false;

        // The foreground notification is shown and activeDownloadCount is raised only for a
        // download that starts, whose end lowers the count again.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Raises activeDownloadCount. From here on, the matching end broadcast must lower it
        // again.
        showForegroundNotification(notification);

        currentCache.setStatus(sourceUrl, CacheItem.CacheStatus.QUEUED);

        // ensure local directory is present
        new File(currentCache.getDirectory()).mkdirs();

        // update local file path
        String localPath = currentCache.newTempPath(sourceUrl);
        currentCache.setPath(sourceUrl, localPath);

        // get a file downloader for an asynchronous download
        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.FROM_URI", sourceUrl);
        intent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.TO_PATH", currentCache.getFilePath(sourceUrl));
        intent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.AUTOPLAY", autoplay);
        // If the selection changes before the download ends, this name no longer matches
        // currentFileName and the result is routed to the updater.
        intent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.TIMESTAMP", System.currentTimeMillis());
        if(autoplayIntent != null)
            intent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
        // don't overwrite a file that already exists locally
        intent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.OVERWRITE", false);
        // reject HTML responses
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.lanvenia.lagubrunomarsoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        // start downloader service executing the intent
        startService(intent);
        // remember the pending download
        addPendingDownload(sourceUrl);

        return true;
    }

    /**
     * Every call uses the same id, so several downloads share one notification while each raises
     * the count.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloadCount;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The builder is created once and reused, so content text and progress set by one caller carry
     * into the next build unless they are overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * This and the accessors below forward to the current map. After onDestroy has nulled it they
     * return "", false or CacheItem.empty(), or do nothing.
     */
    @Override
    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    @Override
    public final boolean hasItem(String sourceUrl) {
        return currentCache != null && currentCache.contains(sourceUrl);
    }

    @Override
    public final boolean isCached(String sourceUrl) {
        return currentCache != null && currentCache.isCached(sourceUrl);
    }

    @Override
    public final void setProgress(String sourceUrl, int progress) {
        if(currentCache != null)
            currentCache.setProgress(sourceUrl, progress);
    }

    @Override
    public final void setFlag(String sourceUrl, boolean isCached) {
        if(currentCache != null)
            currentCache.setFlag(sourceUrl, isCached);
    }

    @Override
    public final String getFilePath(String sourceUrl) {
        return currentCache != null ? currentCache.getFilePath(sourceUrl) : "";
    }

    @Override
    public final String getTempPath(String sourceUrl) {
        return currentCache != null ? currentCache.getTempPath(sourceUrl) : "";
    }

    @Override
    public final CacheItem getCacheItem(String sourceUrl) {
        return currentCache != null ? currentCache.getItem(sourceUrl) : CacheItem.empty();
    }

    @Override
    public final void setStatus(String sourceUrl, CacheItem.CacheStatus status) {
        // notify status broadcast listeners
        if(currentCache != null)
            currentCache.setStatus(sourceUrl, status);
    }

    @Override
    public final void setProgressStatus(String sourceUrl, int progress, CacheItem.CacheStatus status) {
        // notify status broadcast listeners
        if(currentCache != null)
            currentCache.setProgressStatus(sourceUrl, progress, status);
    }

    @Override
    public final void selectCache(String fileName) {
        // name must be valid
        if(fileName.length() <= 0)
            return;
        // check whether cache is existing or in the process of being loaded
        if(currentCache != null) {
            if(fileName.equals(currentFileName))
                // already have the appropriate cache
                return;
            if(currentFileName == null || currentFileName.length() <= 0) {
                // no cache file selected yet: keep the current entries in the selected cache
                switchCache(fileName, true);
                return;
            }
            // need to save the existing cache
            saveCurrentCache();
        }
        // load cache from file
        switchCache(fileName, false);
    }

    /**
     * Requires a map, a non-empty URL, connectivity and an item flagged as cached, or returns
     * false. An empty path returns true with nothing changed. A missing file only clears the flag
     * and resets the status to READY, with no broadcast. Otherwise the file is deleted
     * asynchronously and the callback updates the item and broadcasts.
     */
    @Override
    public final boolean deleteCache(final String sourceUrl) {
        if(currentCache == null || sourceUrl == null || sourceUrl.length() <= 0 || !ConnectivityChecker.isConnected()
                || !currentCache.isCached(sourceUrl))
            return false;
        final String localPath = currentCache.getFilePath(sourceUrl);
        if(localPath == null || localPath.length() <= 0)
            return true;
        if(!new File(localPath).exists()) {
            currentCache.setFlag(sourceUrl, false);
            currentCache.setStatus(sourceUrl, CacheItem.CacheStatus.READY);
            return true;
        }

        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
            @Override
            public void onResult(boolean success) {
                if(success) {
                    // delete succeeded
                    currentCache.setFlag(sourceUrl, false);
                    currentCache.setStatus(sourceUrl, CacheItem.CacheStatus.READY);
                    broadcastDeleted(sourceUrl, localPath);
                }
                else
                    // delete failed
                    broadcastErrorMessage(sourceUrl, getString(R.string.unable_to_delete_file, localPath));
            }
        });
        deleteTask.execute(localPath);
        return true;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. This only sends the request; the pending set
     * and counter are released by the receiver of the downloader's CANCELLED broadcast.
     */
    @Override
    public final void cancelDownload(String sourceUrl) {
        // need a valid source URL that is queued or downloading
        if(currentCache == null || sourceUrl == null || sourceUrl.length() <= 0)
            return;
        CacheItem.CacheStatus status = currentCache.getStatus(sourceUrl);
        if(status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING)
            return;

        Intent cancelIntent = new Intent("com.lanvenia.lagubrunomarsoffline.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
        cancelIntent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.FROM_URI", sourceUrl);
        cancelIntent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.TIMESTAMP", System.currentTimeMillis());
        cancelIntent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(cancelIntent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lanvenia.lagubrunomarsoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.lanvenia.lagubrunomarsoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.FROM_URI", uri);
        intent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.lanvenia.lagubrunomarsoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.FROM_URI", uri);
        intent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The key goes in FILE and the text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.lanvenia.lagubrunomarsoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is sent empty and no message is attached.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lanvenia.lagubrunomarsoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.lanvenia.lagubrunomarsoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.FROM_URI", uri);
        intent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.lanvenia.lagubrunomarsoffline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.FROM_URI", uri);
        intent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads; FILENAME tells them apart only by name.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lanvenia.lagubrunomarsoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lanvenia.lagubrunomarsoffline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unregisters all receivers, so results of later saves or loads are no longer seen here.
     * saveIfChanged must run before currentCache is nulled, since startSaver skips a null map.
     */
    @Override
    public void onDestroy()
    {
        // unregister broadcast receivers
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save current cache
        saveIfChanged();

        // release resources
        if(currentCache != null) {
            // The map stays in the static registry, so its listeners are detached to keep it from
            // calling back into the destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the action string. Requests for saving, loading, downloading and deleting map
     * onto the methods below; START and SET_ITEM do nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // determine intent action
        String action = intent.getAction();
        if(action.equals("com.lanvenia.lagubrunomarsoffline.AudioCache.action.START")) {
            // service started: nothing to do
        }
        else if(action.equals("com.lanvenia.lagubrunomarsoffline.AudioCache.action.SAVE_CACHE")) {
            // save current cache in file
            // get name of cache file
            String fileName = intent.getStringExtra("com.lanvenia.lagubrunomarsoffline.extra.FILENAME");
            // Without a FILENAME extra the save falls back to the selected name. If neither is
            // set, startSaver does nothing.
            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            // save only if requested regardless of changes or if there are unsaved changes
            boolean onlyIfChanged = intent.getBooleanExtra("com.lanvenia.lagubrunomarsoffline.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save runs only if something changed since the last SAVED
            // broadcast.
            if(!onlyIfChanged || isChangedSinceSave())
                saveCache(fileName);
        }
        else if(action.equals("com.lanvenia.lagubrunomarsoffline.AudioCache.action.LOAD_CACHE")) {
            // load audio cache from file
            // get name of cache file
            String fileName = intent.getStringExtra("com.lanvenia.lagubrunomarsoffline.extra.FILENAME");
            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            startLoader(fileName);
        }
        else if(action.equals("com.lanvenia.lagubrunomarsoffline.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else if(action.equals("com.lanvenia.lagubrunomarsoffline.AudioCache.action.DOWNLOAD")) {
            // download file to local storage
            String sourceUrl = intent.getStringExtra("com.lanvenia.lagubrunomarsoffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lanvenia.lagubrunomarsoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lanvenia.lagubrunomarsoffline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lanvenia.lagubrunomarsoffline.extra.AUTOPLAY_INTENT");
            // The result is ignored; failures appear only as the absence of any broadcast.
            download(sourceUrl, overwrite, autoplay, autoplayIntent);
        }
        else if(action.equals("com.lanvenia.lagubrunomarsoffline.AudioCache.action.DELETE")) {
            // delete item from the current cache
            String key = intent.getStringExtra("com.lanvenia.lagubrunomarsoffline.extra.FROM_URI");
            deleteCache(key);
        }
        // service is not restarted if it's killed
        return START_NOT_STICKY;
    }

    /**
     * Each bind gets a new binder that wraps this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // create a typed service binder
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    // get the name of a file (with extension, but without path)
    private static String fileNameOf(String path) {
        if(path == null)
            return "";

        int index = path.lastIndexOf('/');
        if(index < 0)
            index = path.lastIndexOf('\\');
        return index < 0 ? path : path.substring(index + 1);
    }

    /**
     * Skips an empty name and the name already being loaded. loadingFileName is set before the
     * service starts, so further requests for that name are dropped until a LOADED, CANCELLED,
     * FILE_NOT_FOUND or ERROR result clears it. Starting the load also removes that name from the
     * deferred slot.
     */
    final void startLoader(String fileName) {
        String existingName = loadingFileName;
        if(fileName == null || fileName.length() <= 0 || fileName.equals(existingName)) {
            // there's no file to be loaded, or we're already loading that file
        }
        else {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if(fileName.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    /**
     * If a map is registered for the name, it is reused, and the previous map may be merged into
     * it. Otherwise a fresh map, holding the previous entries when merging, is registered and
     * filled by the loader. Either way the name becomes the selection at once, before any load
     * completes.
     */
    private void switchCache(String fileName, boolean mergeExistingCache) {
        // look up a cache already registered under this name
        AudioCacheMap cache = getCache(fileName);
        // A registered map is reused, whether it was registered by an earlier switch, a save or a
        // load, and gets this service's listeners back.
        if(cache != null) {
            // got a valid cache: start using it
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if(mergeExistingCache && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        else {
            // didn't get a cache: start with a new cache, holding the previous entries if they are
            // to be merged, and load map from file
            AudioCacheMap previousCache = currentCache;
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = statusListener;
            if(mergeExistingCache && previousCache != null)
                currentCache.mergeFrom(previousCache);
            // Registered before the load starts, so getCache for this name resolves to the new map
            // while the file is still being read.
            registerCache(fileName, currentCache);
            startLoader(fileName);
        }
        // Set in both branches, so the selection changes at once even though a load may still be
        // running.
        currentFileName = fileName;
    }

    /**
     * Looks up the key "notfound_" plus the name in the private "AudioCacheService" preferences;
     * for example, "a.cache" is stored as "notfound_a.cache". An empty name is never marked.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        boolean notFound = false;
        if(fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(preferences != null)
                notFound = preferences.getBoolean("notfound_" + fileName, false);
        }
        return notFound;
    }

    /**
     * apply() writes asynchronously, but the in-memory preferences already return the mark to the
     * next isMarkedNotFound call.
     */
    private static void markNotFound(Context context, String fileName) {
        if(fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Skips a name marked as not found and the selected name. Otherwise it asks the loader for a
     * merge load, handled by AudioCacheLoaderReceiver. loadingFileName is not set, so a merge does
     * not block a plain load. A null name throws at length().
     */
    public final void mergeCache(String fileName) {
        // check if the file name has been used before
        if(fileName.length() <= 0 || isMarkedNotFound(this, fileName)) {
            // don't proceed if a file with this name can't be found
        }
        else if(fileName.equals(currentFileName)) {
            // doesn't make sense to merge the currently selected and loaded cache into itself
        }
        else {
            // load the cache from file and merge it into the current cache
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.FILENAME", fileName);
            intent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    private void saveCache(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * Does nothing for an empty name or a null map, and does nothing while the same name is
     * already being saved. Otherwise it registers the map under the name and marks the save as
     * running, so the result broadcast is accepted; startForegroundService is used so the saver
     * can start from the background.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if(fileName == null || fileName.length() <= 0 || cache == null) {
            // there's no cache to be saved
        }
        else if(fileName.equals(savingFileName)) {
            // we're already saving this cache
        }
        else {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            intent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A null map removes the name instead of storing it, and an empty name is ignored.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if(fileName == null || fileName.length() <= 0)
            // not valid
            return;
        if(registeredCaches == null)
            registeredCaches = new ConcurrentHashMap<>();
        if(registeredCaches != null) {
            if(cache != null)
                // update or add file with cache
                registeredCaches.put(fileName, cache);
            else
                // remove file with cache
                registeredCaches.remove(fileName);
        }
    }

    /**
     * Returns null for an empty name or before anything has been registered.
     */
    public static AudioCacheMap getCache(String fileName) {
        // name must be valid
        if(fileName == null || fileName.length() <= 0 || registeredCaches == null)
            // no cache to return
            return null;
        // find a cache with the given name
        return registeredCaches.get(fileName);
    }

    /**
     * Equal timestamps count as unchanged. For example, a change at 5000 ms after a save at 4000
     * ms gives true, and a SAVED broadcast at 6000 ms turns it back to false.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentFileName; when no name is selected, startSaver does nothing.
     */
    private void saveIfChanged() {
        if(isChangedSinceSave()) {
            saveCache(currentFileName);
        }
    }

    /**
     * Registers first so the old name points at this map even when startSaver skips because that
     * name is already being saved.
     */
    private void saveCurrentCache() {
        registerCache(currentFileName, currentCache);
        saveCache(currentFileName);
    }
}
