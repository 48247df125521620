/*
 * Exercises AudioCacheService against a local TestServer. The server serves a 40000-byte song and
 * an HTML page under an .mp3 path. A LocalBroadcastManager receiver records each cache broadcast
 * by the last segment of its action, with the status appended for status changes, such as
 * "STATUS_CHANGE:DOWNLOADING". Tests drive the service by intents and direct calls, then check
 * cached flags, item statuses, files on disk and the JSON cache files.
 */
package com.lanvenia.lagubrunomarsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The audio cache: downloads, cache files, and the player screen's cache sync. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    static final String PKG = "com.lanvenia.lagubrunomarsoffline";
    /**
     * Only the length matters: a finished download must produce a file of exactly this many bytes.
     */
    static final byte[] SONG = new byte[40000];

    Host host;
    AudioCacheService cache;
    TestServer server;
    String url;
    /**
     * Entries are action suffixes in arrival order, so a test can check the latest one or whether
     * one occurred at all.
     */
    final List<String> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        cache = host.service(AudioCacheService.class);
        // The page has an HTML content type although its path ends in .mp3, and downloading it is
        // expected to end in ERROR.
        server = new TestServer().serve("/song.mp3", 200, "audio/mpeg", SONG, null)
                .serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"), null);
        url = server.url("/song.mp3");
        IntentFilter filter = new IntentFilter();
        // Each action is the package name plus ".AudioCache.broadcast." and one of these suffixes.
        for (String b : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(PKG + ".AudioCache.broadcast." + b);
        }
        // An IntentFilter matches only if it lists every category the intent carries, so the
        // default category must be listed for broadcasts that carry it to arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Keeps the text after the last dot, e.g. "DOWNLOADED". For STATUS_CHANGE, it
                // appends ":" and the status extra.
                received.add(action.substring(action.lastIndexOf('.') + 1)
                        + (action.endsWith("STATUS_CHANGE") ? ":" + intent.getStringExtra(PKG + ".extra.STATUS") : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Closes the server after each test, so the next setUp starts a fresh one.
        server.close();
    }

    private void select(String fileName) {
        cache.selectCache(fileName);
        host.settle();
    }

    /** Whether a cache file records a URL as cached. */
    private boolean recorded(String name, String key) throws Exception {
        // Parses the saved cache file as a JSON object keyed by URL and reads that entry's
        // "cached" flag. A URL with no entry makes getJSONObject throw.
        String text = new String(java.nio.file.Files.readAllBytes(host.app.getFileStreamPath(name).toPath()), "UTF-8");
        return new org.json.JSONObject(text).getJSONObject(key).getBoolean("cached");
    }

    @Test
    public void aDownloadByIntentIsCachedAndTheCacheSaved() throws Exception {
        // A cache file is selected first, so the finished download has a file to be saved into.
        select("test_cache.dat");
        host.app.startService(new Intent(PKG + ".AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(PKG + ".extra.FROM_URI", url));
        host.settle();
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheItem(url).status);
        assertEquals(SONG.length, new File(cache.getFilePath(url)).length());
        assertTrue(received.contains("STATUS_CHANGE:DOWNLOADING") && received.contains("DOWNLOADED"));
        assertTrue(recorded("test_cache.dat", url));

        // A second download of a URL already cached broadcasts ALREADY_IN_CACHE and leaves the
        // item READY. The service is no longer in the foreground afterwards.
        cache.download(url, false, false, null);
        host.settle();
        assertEquals("ALREADY_IN_CACHE", received.get(received.size() - 1));
        assertEquals(CacheItem.CacheStatus.READY, cache.getCacheItem(url).status);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aBoundDownloadSendsItsAutoplayIntent() {
        List<Intent> autoplay = new ArrayList<>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                autoplay.add(intent);
            }
        }, new IntentFilter("test.AUTOPLAY"));
        // The third argument true with a PendingIntent makes the finished download send that
        // intent exactly once. A PendingIntent broadcast is a system broadcast, so it is caught
        // with registerReceiver rather than the local manager.
        assertTrue(cache.download(url, false, true, PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), 0)));
        host.settle();
        assertTrue(cache.isCached(url));
        assertEquals(1, autoplay.size());
    }

    @Test
    public void withoutConnectivityOrWithAPageTheDownloadFails() {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo connected = cm.getActiveNetworkInfo();
        // With no active network, download returns false and no item is created for the URL. The
        // original network is restored so the rest of the test can download.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(cache.download(url, false, false, null));
        assertFalse(cache.hasItem(url));
        shadowOf(cm).setActiveNetworkInfo(connected);

        String page = server.url("/page.mp3");
        cache.queueDownload(page);
        host.settle();
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(page).status);
        assertFalse(cache.isCached(page));
        assertTrue(received.contains("ERROR"));
    }

    @Test
    public void aRunningDownloadCanBeCancelled() throws Exception {
        // The latch is passed to the server with the slow response and is counted down only after
        // the cancel has been delivered, so the cancel arrives while the download is running.
        CountDownLatch gate = new CountDownLatch(1);
        String slow = server.serve("/slow.mp3", 200, "audio/mpeg", SONG, gate).url("/slow.mp3");
        FileDownloader downloader = host.service(FileDownloader.class);
        cache.queueDownload(slow);
        // The downloader's commands are delivered by hand with start ids 1 and 2. First comes the
        // download intent queueDownload started, then the cancel intent cancelDownload started.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        cache.cancelDownload(slow);
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        gate.countDown();
        host.settle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(slow).status);
        // A cancelled download ends in CANCELLED and leaves no partial file at its path.
        assertFalse(new File(cache.getFilePath(slow)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndTheMark() {
        cache.queueDownload(url);
        host.settle();
        File file = new File(cache.getFilePath(url));
        host.app.startService(new Intent(PKG + ".AudioCache.action.DELETE", null, host.app, AudioCacheService.class)
                .putExtra(PKG + ".extra.FROM_URI", url));
        // Settles until DELETED has been received, rather than relying on a single settle pass.
        host.settleUntil(() -> received.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void cacheFilesAreSavedLoadedAndSwitched() {
        // a download made before any file is selected is kept by the first selection
        cache.queueDownload(url);
        host.settle();
        // The first selection keeps the earlier download. Switching to b.dat shows an empty cache,
        // and a.dat must exist on disk after the switch.
        select("a.dat");
        assertTrue(cache.isCached(url));
        select("b.dat");
        assertFalse(cache.isCached(url));
        assertTrue(host.app.getFileStreamPath("a.dat").exists());

        // The SAVE_CACHE action writes the selected file, b.dat, even though it holds no items.
        host.app.startService(new Intent(PKG + ".AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.settle();
        assertTrue(host.app.getFileStreamPath("b.dat").exists());

        // After a.dat is registered and selected again, the URL saved there reads as cached once
        // more. Reloading the file by the LOAD_CACHE intent then broadcasts LOADED.
        AudioCacheService.registerCache("a.dat", null);
        select("a.dat");
        assertTrue(cache.isCached(url));
        host.app.startService(new Intent(PKG + ".AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(PKG + ".extra.FILENAME", "a.dat"));
        host.settle();
        assertTrue(received.contains("LOADED"));
        assertTrue(cache.isCached(url));
    }

    @Test
    public void anotherCacheFileIsMergedAndDeleted() throws Exception {
        // Builds and saves a separate cache file holding one cached entry, which merging must
        // bring into the selected cache.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("http://other/x.mp3", "/somewhere/x.mp3");
        other.setFlag("http://other/x.mp3", true);
        other.save(host.app, "podcast.dat");
        select("own.dat");
        cache.mergeCache("podcast.dat");
        // Merging ends with the merged file deleted, so the test waits for that before checking
        // the entry and the LOADED broadcast.
        host.settleUntil(() -> !host.app.getFileStreamPath("podcast.dat").exists());
        assertTrue(cache.isCached("http://other/x.mp3"));
        assertTrue(received.contains("LOADED"));
    }

    @Test
    public void aDownloadForACacheFileNotSelectedIsRecordedThere() throws Exception {
        select("a.dat");
        // The download intent is captured while a.dat is selected and delivered only after b.dat
        // is selected. The result must be recorded in a.dat, both in memory and on disk, and not
        // in b.dat.
        cache.queueDownload(url);
        Intent download = shadowOf(host.app).getNextStartedService();
        select("b.dat");
        host.app.startService(download);
        host.settle();
        assertFalse(cache.isCached(url));
        assertTrue(AudioCacheService.getCache("a.dat").isCached(url));
        assertTrue(recorded("a.dat", url));
    }

    @Test
    public void thePlayerScreenBindsTheCacheAndClearsMarksOfMissingFiles() throws Exception {
        String track4 = "https://www.example.com/audio/track4.mp3";
        // Saves, in the player's cache file, a mark that Track 4 is cached at a path that does not
        // exist.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setPath(track4, "/gone/track4.mp3");
        saved.setFlag(track4, true);
        saved.save(host.app, "Audio630070_cache.dat");
        AudioServiceTest.registerMedia();
        ActivityController<Audio630070> c = host.launch(Audio630070.class);
        // Launching the player makes the service hold that entry. After a stop and a start, the
        // mark must be cleared because its file is missing.
        assertTrue(cache.hasItem(track4));
        c.pause().stop();
        c.start();
        host.settleUntil(() -> !cache.isCached(track4));
    }
}
