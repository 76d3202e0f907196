/*
 * Drives AudioCacheService under Robolectric through start intents and a bound CacheStore. It then
 * runs by hand each FileDownloader, AudioCacheSaver or AudioCacheLoader the service asked Android
 * to start, because Robolectric only records such starts. Some results arrive as broadcasts only
 * after work on another thread, so the helpers idle the main looper until the expected broadcast
 * appears. Downloads come from a local HttpServer whose body can be held back to catch a download
 * midway. Every helper service a test runs is destroyed afterwards.
 */
package com.gartefen.Hillsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService as Android runs it: start intents, a bound client, and each download, save
 * or load service it starts run in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Action and broadcast names are these prefixes plus a suffix such as DOWNLOAD or DOWNLOADED.
     * The service broadcasts under its own prefix, not the helpers' prefixes.
     */
    private static final String ACTION = "com.gartefen.Hillsongs.AudioCache.action.";
    private static final String BROADCAST = "com.gartefen.Hillsongs.AudioCache.broadcast.";
    private static final String FROM_URI = "com.gartefen.Hillsongs.extra.FROM_URI";
    private static final String TO_PATH = "com.gartefen.Hillsongs.extra.TO_PATH";
    private static final String FILENAME = "com.gartefen.Hillsongs.extra.FILENAME";
    private static final String FILE = "com.gartefen.Hillsongs.extra.FILE";
    private static final String STATUS = "com.gartefen.Hillsongs.extra.STATUS";
    private static final String ERROR_MESSAGE = "com.gartefen.Hillsongs.extra.ERROR_MESSAGE";
    private static final String URI = "http://example.org/song.mp3";
    /**
     * The file a save or load uses when the intent carries no FILENAME.
     */
    private static final String DEFAULT_CACHE_FILE = "com.gartefen.Hillsongs_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collected so stopStartedServices can destroy each one after the test.
     */
    private final List<ServiceController<?>> started = new ArrayList<>();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void createService() {
        // Created but not started, so each test sends its own first intent. One test calls this
        // again to get a fresh service.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void stopStartedServices() {
        // Destroying sets each helper's stopped flag and ends its worker, so no download or file
        // work carries over into the next test.
        for (ServiceController<?> each : started) each.destroy();
    }

    private void send(Intent intent) {
        // Delivers the intent to the service's onStartCommand on the main thread.
        controller.withIntent(intent).startCommand(0, 1);
    }

    // Runs the service that AudioCacheService started next, as Android would.
    private ServiceController<?> runStarted(Class<? extends Service> type) {
        // getNextStartedService removes the oldest recorded start, so each call consumes one.
        return run(type, shadowOf(app).getNextStartedService());
    }

    private ServiceController<?> run(Class<? extends Service> type, Intent intent) {
        // Fails the test when the service started some class other than the expected one.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // create and then startCommand hand the intent to the IntentService, whose worker thread
        // does the work; the caller awaits the reply.
        ServiceController<?> run = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        started.add(run);
        return run;
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks from the newest broadcast, so a repeated action returns its latest instance;
        // returns null when none was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }

    // Work off the main thread replies through the main looper: idle it until the reply is in.
    private void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after at most 1000 rounds of about 10 ms each, roughly ten seconds. Idling
        // first runs anything posted to the main looper, such as receivers handling a helper's
        // broadcast, before the condition is checked.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private Intent awaitBroadcast(String action) throws InterruptedException {
        // Broadcasts from earlier steps also match, which is why some tests clear the list before
        // awaiting.
        await(() -> null != lastBroadcast(action));
        return lastBroadcast(action);
    }

    // Serves the body's first byte, then the rest once release is counted down.
    private HttpServer serve(String contentType, byte[] body, CountDownLatch release) throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The declared length is the full body, so the client keeps reading until all of it
            // arrives or the server stops.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Writing one byte first means the body needs at least one byte. The flush gets
                // the headers and that byte out, so the downloader passes its checks and sends
                // DOWNLOADING while the rest of the body waits.
                out.write(body, 0, 1);
                out.flush();
                // A latch of 0 never waits; otherwise the rest is sent on countdown or after ten
                // seconds.
                release.await(10, TimeUnit.SECONDS);
                out.write(body, 1, body.length - 1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        return server;
    }

    //--------------------------------------------------------------------------------
    // Start, bind and DOWNLOAD from the cache
    //--------------------------------------------------------------------------------

    @Test
    public void startRegistersReceiversUntilDestroyed() {
        // START makes the service register three receivers, and destroy unregisters every one of
        // them.
        send(new Intent(ACTION + "START"));
        assertEquals(3, shadowOf(app).getRegisteredReceivers().size());
        controller.destroy();
        assertEquals(0, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientHearsEachStatusChangeOnce() {
        // onBind returns a ServiceBinder holding the service itself, which acts as the CacheStore.
        CacheStore store = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        List<String> heard = new ArrayList<>();
        store.setListener((fileName, status) -> heard.add(fileName + " " + status));

        store.setItemStatus(URI, CacheItem.CacheItemStatus.QUEUED);
        // Setting the same status again is no change, so neither the listener nor a broadcast
        // hears of it.
        store.setItemStatus(URI, CacheItem.CacheItemStatus.QUEUED);

        assertEquals(List.of(URI + " QUEUED"), heard);
        Intent change = lastBroadcast(BROADCAST + "STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(STATUS));
        assertEquals(URI, change.getStringExtra(FILE));
        // The only broadcast is the STATUS_CHANGE for the first call, carrying the status name and
        // the URI as FILE.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void downloadOfFileOnDiskAnswersAlreadyInCache() throws Exception {
        File song = File.createTempFile("song", ".mp3");
        // A real file at the item path plus downloaded set to true is what lets DOWNLOAD be
        // answered from the cache.
        service.setItemPath(URI, song.getPath());
        service.setItemDownloaded(URI, true);

        send(new Intent(ACTION + "DOWNLOAD").putExtra(FROM_URI, URI)
                .putExtra("com.gartefen.Hillsongs.extra.AUTOPLAY", true));

        Intent answer = lastBroadcast(BROADCAST + "ALREADY_IN_CACHE");
        assertEquals(URI, answer.getStringExtra(FROM_URI));
        assertEquals(song.getPath(), answer.getStringExtra(TO_PATH));
        assertTrue(answer.getBooleanExtra("com.gartefen.Hillsongs.extra.AUTOPLAY", false));
        // AUTOPLAY is passed back, the item is marked READY, and no FileDownloader is started.
        assertEquals(CacheItem.CacheItemStatus.READY, service.getItemStatus(URI));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadStartsNothingWithoutUriOrNetwork() {
        // An empty URI is refused even though a network is available.
        assertFalse(service.startDownload("", false, false));
        // A null active network makes NetworkUtils report that no network is available.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.startDownload(URI, false, false));
        assertNull(shadowOf(app).getNextStartedService());
        // A refused download leaves no entry behind.
        assertFalse(service.hasItem(URI));
    }

    //--------------------------------------------------------------------------------
    // FileDownloader
    //--------------------------------------------------------------------------------

    @Test
    public void downloadFetchesFileIntoCache() throws Exception {
        byte[] audio = {1, 2, 3, 4, 5};
        // A latch of 0 serves the whole body at once.
        HttpServer server = serve("audio/mpeg", audio, new CountDownLatch(0));
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        try {
            send(new Intent(ACTION + "DOWNLOAD").putExtra(FROM_URI, url));
            // The DOWNLOAD intent has started a FileDownloader; this runs it.
            runStarted(FileDownloader.class);
            Intent downloaded = awaitBroadcast(BROADCAST + "DOWNLOADED");

            assertEquals(url, lastBroadcast(BROADCAST + "DOWNLOADING").getStringExtra(FROM_URI));
            String path = downloaded.getStringExtra(TO_PATH);
            // The downloaded file sits at the item's path and holds the served bytes, and the
            // entry is cached with status DOWNLOADED.
            assertEquals(service.getItemPath(url), path);
            assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
            assertTrue(service.isCached(url));
            assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getItemStatus(url));

            // A second DOWNLOAD of a cached URI starts nothing.
            send(new Intent(ACTION + "DOWNLOAD").putExtra(FROM_URI, url));
            assertNotNull(lastBroadcast(BROADCAST + "ALREADY_IN_CACHE"));
            assertNull(shadowOf(app).getNextStartedService());

            // OVERWRITE fetches it again over the file on disk.
            Files.write(new File(path).toPath(), new byte[] {9});
            // Cleared so the await below cannot return the earlier DOWNLOADED.
            shadowOf(app).clearBroadcastIntents();
            send(new Intent(ACTION + "DOWNLOAD").putExtra(FROM_URI, url)
                    .putExtra("com.gartefen.Hillsongs.extra.OVERWRITE", true));
            runStarted(FileDownloader.class);
            awaitBroadcast(BROADCAST + "DOWNLOADED");
            // The byte 9 written over the file is replaced by the served body.
            assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void downloadRefusesHtml() throws Exception {
        // The charset parameter is stripped before the type is compared, so text/html is still
        // refused.
        HttpServer server = serve("text/html; charset=utf-8", "<html></html>".getBytes(), new CountDownLatch(0));
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        try {
            send(new Intent(ACTION + "DOWNLOAD").putExtra(FROM_URI, url));
            runStarted(FileDownloader.class);
            Intent error = awaitBroadcast(BROADCAST + "ERROR");

            // The message names the refused type, which shows the list the service passes includes
            // text/html. The service's ERROR broadcast gives the URI as FILE.
            assertTrue(error.getStringExtra(ERROR_MESSAGE).contains("text/html"));
            assertEquals(url, error.getStringExtra(FILE));
            assertEquals(CacheItem.CacheItemStatus.ERROR, service.getItemStatus(url));
            // Neither the target file nor the .tmp file remains.
            assertFalse(new File(service.getItemPath(url)).exists());
            assertFalse(new File(service.getItemTempPath(url)).exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void stoppedDownloadIsCancelledAndLeavesNoFile() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // A latch of 1 holds back all but the first byte, keeping the download inside its copy
        // loop.
        HttpServer server = serve("audio/mpeg", new byte[] {1, 2, 3}, release);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        try {
            send(new Intent(ACTION + "DOWNLOAD").putExtra(FROM_URI, url));
            ServiceController<?> downloader = runStarted(FileDownloader.class);
            // DOWNLOADING means the response has been accepted and the copy loop has begun or is
            // about to begin.
            awaitBroadcast(BROADCAST + "DOWNLOADING");
            // Destroy first, then release: the read blocked on the second byte returns, the loop
            // sees stopped, and the temp file is deleted.
            downloader.destroy();
            release.countDown();

            // The service turns the downloader's CANCELLED into status CANCELLED; no file is left
            // behind and no DOWNLOADED is sent.
            await(() -> CacheItem.CacheItemStatus.CANCELLED == service.getItemStatus(url));
            assertFalse(new File(service.getItemPath(url)).exists());
            assertFalse(new File(service.getItemTempPath(url)).exists());
            assertNull(lastBroadcast(BROADCAST + "DOWNLOADED"));
        } finally {
            server.stop(0);
        }
    }

    //--------------------------------------------------------------------------------
    // SAVE_CACHE and LOAD_CACHE
    //--------------------------------------------------------------------------------

    @Test
    public void savedCacheLoadsIntoNewServiceAndIsSavedBackOnDestroy() throws Exception {
        service.setItemPath(URI, "/music/song.mp3");
        service.setItemDownloaded(URI, true);
        service.setItemStatus(URI, CacheItem.CacheItemStatus.READY);
        // With no FILENAME extra, the default cache file is written.
        send(new Intent(ACTION + "SAVE_CACHE"));
        runStarted(AudioCacheSaver.class);
        assertEquals(DEFAULT_CACHE_FILE, awaitBroadcast(BROADCAST + "SAVED").getStringExtra(FILENAME));
        // Destroyed right after the SAVED reply, the service starts no further save.
        controller.destroy();
        assertNull(shadowOf(app).getNextStartedService());

        // A new service starts empty, and LOAD_CACHE reads the saved file into it.
        createService();
        send(new Intent(ACTION + "LOAD_CACHE"));
        runStarted(AudioCacheLoader.class);
        assertEquals(DEFAULT_CACHE_FILE, awaitBroadcast(BROADCAST + "LOADED").getStringExtra(FILENAME));
        assertEquals("/music/song.mp3", service.getItemPath(URI));
        assertTrue(service.isCached(URI));
        assertEquals(CacheItem.CacheItemStatus.READY, service.getItemStatus(URI));
        // A status change on the loaded map still produces the service's STATUS_CHANGE broadcast,
        // so the loaded map carries the service's listener.
        service.setItemStatus(URI, CacheItem.CacheItemStatus.QUEUED);
        assertEquals("QUEUED", lastBroadcast(BROADCAST + "STATUS_CHANGE").getStringExtra(STATUS));

        // After that change, destroying the service starts an AudioCacheSaver for the default
        // file.
        controller.destroy();
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals(DEFAULT_CACHE_FILE, save.getStringExtra(FILENAME));
    }

    @Test
    public void failedSaveOrLoadSendsErrorAndKeepsMap() throws Exception {
        service.setItemPath(URI, "/music/song.mp3");
        // A name with a path separator cannot be opened as an app-private file, so the save fails.
        send(new Intent(ACTION + "SAVE_CACHE").putExtra(FILENAME, "no/such/folder.dat"));
        runStarted(AudioCacheSaver.class);
        awaitBroadcast(BROADCAST + "ERROR");
        shadowOf(app).clearBroadcastIntents();

        // Loading a file that was never written fails.
        send(new Intent(ACTION + "LOAD_CACHE").putExtra(FILENAME, "never-saved.dat"));
        runStarted(AudioCacheLoader.class);
        awaitBroadcast(BROADCAST + "ERROR");
        assertNull(lastBroadcast(BROADCAST + "LOADED"));
        // The failed load leaves the current map in place.
        assertEquals("/music/song.mp3", service.getItemPath(URI));
    }

    @Test
    public void loadDuringSaveStartsAfterSaved() throws Exception {
        // LOAD_CACHE arrives while the save of the same file is still pending.
        send(new Intent(ACTION + "SAVE_CACHE").putExtra(FILENAME, "songs.dat"));
        send(new Intent(ACTION + "LOAD_CACHE").putExtra(FILENAME, "songs.dat"));
        Intent save = shadowOf(app).getNextStartedService();
        // Only the saver has been started; the load waits.
        assertNull(shadowOf(app).peekNextStartedService());

        run(AudioCacheSaver.class, save);
        awaitBroadcast(BROADCAST + "SAVED");
        // The load starts only once SAVED has come in.
        runStarted(AudioCacheLoader.class);
        assertEquals("songs.dat", awaitBroadcast(BROADCAST + "LOADED").getStringExtra(FILENAME));
    }

    //--------------------------------------------------------------------------------
    // DELETE, SET_ITEM and item paths
    //--------------------------------------------------------------------------------

    @Test
    public void deleteRemovesFileOfCachedItemOnly() throws Exception {
        File song = File.createTempFile("song", ".mp3");
        service.setItemPath(URI, song.getPath());
        service.setItemDownloaded(URI, true);
        // Deleting a local file needs no network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send(new Intent(ACTION + "DELETE").putExtra(FROM_URI, URI));

        // Deletion runs off the main thread, so the DELETED broadcast is awaited.
        Intent deleted = awaitBroadcast(BROADCAST + "DELETED");
        assertEquals(URI, deleted.getStringExtra(FROM_URI));
        assertEquals(song.getPath(), deleted.getStringExtra(TO_PATH));
        assertFalse(song.exists());
        assertFalse(service.isCached(URI));
        // The file is gone and the entry is no longer cached, but its status stays READY.
        assertEquals(CacheItem.CacheItemStatus.READY, service.getItemStatus(URI));

        // No longer cached: a second DELETE changes nothing and sends nothing.
        shadowOf(app).clearBroadcastIntents();
        send(new Intent(ACTION + "DELETE").putExtra(FROM_URI, URI));
        // Idling lets any deletion result arrive before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void deleteThatFailsSendsErrorWithPath() throws Exception {
        // File.delete cannot remove a folder that still holds a file, so this delete fails.
        File folder = Files.createTempDirectory("song").toFile();
        assertTrue(new File(folder, "inside").createNewFile());
        service.setItemPath(URI, folder.getPath());
        service.setItemDownloaded(URI, true);
        send(new Intent(ACTION + "DELETE").putExtra(FROM_URI, URI));

        Intent error = awaitBroadcast(BROADCAST + "ERROR");
        // The message is the unable_to_delete_file string formatted with the path, and the item
        // stays cached.
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                error.getStringExtra(ERROR_MESSAGE));
        assertEquals(URI, error.getStringExtra(FILE));
        assertTrue(service.isCached(URI));
    }

    @Test
    public void setItemSetsPathAndStatusOfNamedItem() {
        // Without FROM_URI, the SET_ITEM request is ignored and nothing is broadcast.
        send(new Intent(ACTION + "SET_ITEM").putExtra(TO_PATH, "/music/song.mp3").putExtra(STATUS, "READY"));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        send(new Intent(ACTION + "SET_ITEM").putExtra(FROM_URI, URI)
                .putExtra(TO_PATH, "/music/song.mp3").putExtra(STATUS, "READY"));
        // With a URI, the path and status are set and the status change is broadcast.
        assertEquals("/music/song.mp3", service.getItemPath(URI));
        assertEquals(CacheItem.CacheItemStatus.READY, service.getItemStatus(URI));
        assertEquals(URI, lastBroadcast(BROADCAST + "STATUS_CHANGE").getStringExtra(FILE));
    }

    @Test
    public void eachUriGetsItsOwnPathUnderCacheDir() {
        String path = service.createItemPath(URI);
        // The same URI always gives the same path and a different query gives a different one,
        // always directly inside the cache folder.
        assertEquals(path, service.createItemPath(URI));
        assertNotEquals(path, service.createItemPath(URI + "?take=2"));
        assertEquals(new File(service.getCacheDirPath()), new File(path).getParentFile());
    }
}
