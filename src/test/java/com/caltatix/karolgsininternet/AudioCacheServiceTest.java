/*
 * Runs AudioCacheService from start to finish against a local HttpServer: downloads through
 * FileDownloader, saving and loading through the saver, loader and updater services, cancelling,
 * and refusal by content type or missing network. Robolectric does not run started services, so
 * runUntil takes each started intent off the shadow application and hands it to the matching
 * instance made in setUp. It then idles the main looper, and repeats until a condition holds or 10
 * s pass. Caches are held statically by file name and shared between service instances, so
 * tearDown clears them and destroys every controller, newest first.
 */
package com.caltatix.karolgsininternet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.caltatix.karolgsininternet.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Every action and extra name is built from this prefix, for example PREFIX +
     * "AudioCache.action.DOWNLOAD".
     */
    private static final String PREFIX = "com.caltatix.karolgsininternet.";
    private static final String NAME = "audio_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled with (byte) i, so the content repeats every 256 bytes and any shifted or missing byte
     * fails assertArrayEquals.
     */
    private final byte[] song = new byte[30000];
    private HttpServer server;
    private String base;
    private AudioCacheService service;
    private FileDownloader downloader;
    private AudioCacheSaver saver;
    private AudioCacheLoader loader;
    private AudioCacheUpdater updater;
    private int plays;
    private int startId;
    private final List<ServiceController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws IOException
    {
        for (int i = 0; i < song.length; i++) {
            song[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, so base is read back from the server after it
        // starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> send(exchange, "audio/mpeg", song));
        // The same bytes, but sent with an HTML content type, so a test can check that the type
        // alone makes the download fail.
        server.createContext("/page.mp3", exchange -> send(exchange, "text/html; charset=utf-8", song));
        // Sends 1 KB every 20 ms, for up to 4 s, until the client goes away.
        server.createContext("/slow.mp3", exchange -> {
            // The length 0 given to sendResponseHeaders means chunked, so the client gets no total
            // size. Once the client closes the connection, the next write throws and the handler
            // ends quietly in the catch.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 200; i++) {
                    out.write(song, 0, 1024);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the download was stopped
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // NetworkChecker needs a context before any download decides whether the network allows
        // it.
        NetworkChecker.setContext(app);
        // Each helper service is created once, so runUntil can keep handing intents to the same
        // instance.
        downloader = create(FileDownloader.class);
        saver = create(AudioCacheSaver.class);
        loader = create(AudioCacheLoader.class);
        updater = create(AudioCacheUpdater.class);
    }

    @After
    public void tearDown()
    {
        // Destroyed services leave no receivers on the shared LocalBroadcastManager.
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
        server.stop(0);
        for (String name : new String[] {NAME, "other.dat"}) {
            // Clearing the static map for each name means no cache loaded in one test is seen by
            // the next.
            AudioCacheService.putCache(name, null);
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The length is sent up front, so the downloader can report a total; the first test
        // expects that total to equal song.length.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private <T extends Service> T create(Class<T> type)
    {
        // Adding at index 0 keeps the newest controller first: tearDown destroys in reverse
        // creation order, and controllers.remove(0) takes the latest service.
        ServiceController<T> controller = Robolectric.buildService(type).create();
        controllers.add(0, controller);
        return controller.get();
    }

    private AudioCacheService startCacheService()
    {
        // The binder's serviceReference gives the live instance. It is also stored in the field
        // that runUntil and inForeground use, so this must run before either.
        AudioCacheService created = create(AudioCacheService.class);
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) created.onBind(new Intent());
        service = binder.serviceReference.get();
        return service;
    }

    private Intent cacheIntent(String action, String extra, String value)
    {
        // An explicit intent to AudioCacheService carrying one string extra, named PREFIX +
        // "extra." + extra.
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
        return intent.putExtra(PREFIX + "extra." + extra, value);
    }

    private boolean inForeground()
    {
        // The tests use the presence of the last foreground notification as the sign that the
        // service is still busy.
        return shadowOf(service).getLastForegroundNotification() != null;
    }

    /**
     * Hands the started intents to their services and runs the main looper until done holds.
     */
    private void runUntil(BooleanSupplier done) throws InterruptedException
    {
        // The 10 s deadline makes a hung download fail with "timed out" instead of blocking the
        // run.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Intent intent;
            // All queued intents are handled before idling, because handling one may start others.
            // FileDownloader and AudioCacheService get rising start ids, the other services are
            // run on this thread through onHandleIntent, and starts of AudioService are only
            // counted.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (name.equals(FileDownloader.class.getName())) {
                    downloader.onStartCommand(intent, 0, ++startId);
                } else if (name.equals(AudioCacheSaver.class.getName())) {
                    saver.onHandleIntent(intent);
                } else if (name.equals(AudioCacheLoader.class.getName())) {
                    loader.onHandleIntent(intent);
                } else if (name.equals(AudioCacheUpdater.class.getName())) {
                    updater.onHandleIntent(intent);
                } else if (name.equals(AudioCacheService.class.getName())) {
                    service.onStartCommand(intent, 0, ++startId);
                } else if (name.equals(AudioService.class.getName())) {
                    plays++;
                }
            }
            // Idling delivers posted callbacks and local broadcasts before done is checked.
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep gives the download thread and the HTTP server time to make progress.
            Thread.sleep(10);
        }
    }

    @Test
    public void downloadIsCachedSavedLoadedBackAndDeleted() throws Exception
    {
        final String key = base + "/song.mp3";
        final File saved = app.getFileStreamPath(NAME);
        // Selecting the file starts a load of the saved cache. Waiting until the service leaves
        // the foreground lets that load finish.
        startCacheService().selectFile(NAME);
        runUntil(() -> ! inForeground());

        // Keeps the last progress broadcast: bytes so far in [0], total bytes in [1].
        final long[] progress = new long[2];
        IntentFilter filter = new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                progress[0] = intent.getLongExtra(PREFIX + "extra.PROGRESS_BYTES", -1);
                progress[1] = intent.getLongExtra(PREFIX + "extra.TOTAL_BYTES", -1);
            }
        }, filter);
        // When the download completes, the service sends this PendingIntent to AudioService PLAY;
        // runUntil counts it in plays, and exactly 1 play is expected.
        PendingIntent autoplay = PendingIntent.getService(app, 0,
                new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class), 0);
        service.onStartCommand(cacheIntent("DOWNLOAD", "FROM_URI", key)
                .putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        // The service is in the foreground as soon as the command returns, before any started
        // intent has run.
        assertTrue(inForeground());
        runUntil(() -> saved.exists() && ! inForeground());
        final String path = service.getCachePath(key);
        // The file is stored under files/audio with the URL's last path segment as its name.
        assertEquals(new File(app.getFilesDir(), "audio/song.mp3").getAbsolutePath(), path);
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheState.DOWNLOADED, service.getCacheItem(key).state);
        assertEquals(1, plays);
        assertTrue(progress[0] > 0);
        assertEquals(song.length, progress[1]);

        // Already in the cache: nothing is fetched and the service leaves no foreground behind.
        assertTrue(service.startDownload(key));
        // startDownload still answers true for a key already downloaded.
        assertFalse(inForeground());

        // A new service loads the saved state back.
        controllers.remove(0).destroy();
        // One pass handles any intents still pending and idles the main looper once.
        runUntil(() -> true);
        // Dropping the static map makes the new service read the saved file instead of reusing the
        // map in memory.
        AudioCacheService.putCache(NAME, null);
        startCacheService().selectFile(NAME);
        runUntil(() -> service.isDownloaded(key));
        CacheItem item = service.getCacheItem(key);
        assertTrue(item.cached);
        assertEquals(path, item.fileName);

        // DELETE removes the file but keeps the entry, whose state goes back to READY.
        service.onStartCommand(cacheIntent("DELETE", "FROM_URI", key), 0, 2);
        runUntil(() -> ! service.isDownloaded(key));
        assertFalse(new File(path).exists());
        assertEquals(CacheState.READY, service.getCacheItem(key).state);

        // SAVE_CACHE writes the change; LOAD_CACHE puts a freshly loaded map in use.
        saved.delete();
        // saved was deleted just before, so waiting for it to exist proves SAVE_CACHE wrote it
        // again.
        service.onStartCommand(cacheIntent("SAVE_CACHE", "FILENAME", ""), 0, 3);
        runUntil(saved::exists);
        AudioCacheMap file = AudioCacheMap.load(saved);
        // The saved map still holds the key, but no longer marks it downloaded.
        assertTrue(file.contains(key) && ! file.isDownloaded(key));
        // Compared by reference: LOAD_CACHE must put a new map object both in the static cache and
        // in service.cacheMap.
        final AudioCacheMap before = AudioCacheService.getCache(NAME);
        service.onStartCommand(cacheIntent("LOAD_CACHE", "FILENAME", NAME), 0, 4);
        runUntil(() -> AudioCacheService.getCache(NAME) != before && service.cacheMap != before);
        assertEquals(CacheState.READY, service.getCacheItem(key).state);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception
    {
        String key = base + "/song.mp3";
        startCacheService().selectFile("other.dat");
        runUntil(() -> ! inForeground());
        service.startDownload(key);
        // The download started while other.dat was selected. It is recorded in other.dat's map and
        // file, even though NAME is selected before it ends.
        service.selectFile(NAME);
        runUntil(() -> ! inForeground());
        assertFalse(service.isTracked(key));
        AudioCacheMap other = AudioCacheService.getCache("other.dat");
        assertTrue(other.isDownloaded(key) && new File(other.getPath(key)).exists());
        assertTrue(AudioCacheMap.load(app.getFileStreamPath("other.dat")).isDownloaded(key));
    }

    @Test
    public void entriesSetBeforeTheFirstSelectionSurviveItsLoad() throws Exception
    {
        // "saved" exists only in the file, and "early" is set before the first selection. Both
        // being tracked afterwards shows that the load merges into the live map.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setCached("saved", true);
        saved.save(app.getFileStreamPath(NAME));
        startCacheService().setStatus("early", CacheState.READY);
        service.selectFile(NAME);
        runUntil(() -> service.isTracked("saved"));
        assertTrue(service.isTracked("early"));
    }

    @Test
    public void refusedTypeAndNoNetworkStoreNothing() throws Exception
    {
        String key = base + "/page.mp3";
        startCacheService().selectFile(NAME);
        // The download is accepted at first. The refusal shows only later as the ERROR state, and
        // the empty audio folder shows that no partial file is kept.
        assertTrue(service.startDownload(key));
        runUntil(() -> service.getCacheItem(key).state == CacheState.ERROR && ! inForeground());
        assertFalse(service.isDownloaded(key));
        assertEquals(0, new File(app.getFilesDir(), "audio").list().length);

        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, startDownload answers false, enters no foreground and starts no
        // intent.
        shadowOf(manager).setActiveNetworkInfo(null);
        runUntil(() -> true);
        assertFalse(service.startDownload(base + "/song.mp3"));
        assertFalse(inForeground());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception
    {
        // The slow endpoint keeps the download running for up to 4 s, so the cancel arrives while
        // the state is DOWNLOADING and must leave no file behind.
        String key = base + "/slow.mp3";
        startCacheService().selectFile(NAME);
        service.startDownload(key);
        runUntil(() -> service.getCacheItem(key).state == CacheState.DOWNLOADING);
        service.cancelDownload(key);
        runUntil(() -> service.getCacheItem(key).state == CacheState.CANCELLED && ! inForeground());
        assertFalse(service.isDownloaded(key));
        assertEquals(0, new File(app.getFilesDir(), "audio").list().length);
    }
}
