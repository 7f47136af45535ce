/*
 * Runs AudioCacheService against a local HttpServer on a free port. Tests send intents the way the
 * screens do, and await then polls until a condition holds. On each round await starts every
 * queued service, idles the main looper and sleeps. Each service class keeps one instance in the
 * services map, so AudioCacheService and the FileDownloader it starts keep their state from one
 * intent to the next. broadcasts collects the suffixes of the AudioCache broadcast actions so
 * tests can check their order.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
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
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Sent as the body of every response and compared byte for byte with the cached file.
     */
    private static final byte[] AUDIO = {'I', 'D', '3', 4, 0, 0, 1, 2, 3};
    private final Application app = RuntimeEnvironment.getApplication();
    /** The running services, by class, as Android keeps one instance of each. */
    private final HashMap<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Holds the slow.mp3 response half sent until a test or stopServer counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 takes any free port, and url reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pooled executor keeps a handler blocked on slow.mp3 from holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html are sent as text/html and everything else as audio/mpeg, and
            // missing.mp3 gets a 404. slow.mp3 sends the body once, flushes, and sends it again
            // only after release.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 makes HttpServer send a chunked body of any length.
            exchange.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
                if (path.endsWith("slow.mp3")) {
                    out.flush();
                    release.await();
                    out.write(AUDIO);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Counting down first frees a handler still waiting on slow.mp3 before the server stops.
        release.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Sends AudioCacheService an intent as the screens do. */
    private void send(String action, String extra, String value) {
        Intent intent = new Intent(action, null, app, AudioCacheService.class);
        intent.putExtra(extra, value);
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
        app.startService(intent);
    }

    private AudioCacheService cacheService() {
        // The service is created on first use. Its instance is reached through the binder's
        // service reference, so this returns the same object that await drives.
        if (!services.containsKey(AudioCacheService.class.getName()))
            services.put(AudioCacheService.class.getName(), Robolectric.buildService(AudioCacheService.class).create());
        ServiceBinder<?> binder = (ServiceBinder<?>) services.get(AudioCacheService.class.getName()).get().onBind(new Intent());
        return (AudioCacheService) binder.service.get();
    }

    /** Starts the services that were started, delivers broadcasts, until the condition holds. */
    private void await(BooleanSupplier condition) throws Exception {
        // Allows up to 1000 rounds of about 10 ms each, roughly 10 s, before the final assertion
        // decides.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (!services.containsKey(name))
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
                // An intent for a service not yet in the map creates that service first, and the
                // round number serves as the start id.
                services.get(name).withIntent(intent).startCommand(0, i);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (intent.getAction().contains(".AudioCache.broadcast."))
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return actions;
    }

    private void download(String url, CacheItem.CacheStatus status) throws Exception {
        send(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, url);
        await(() -> cacheService().getStatus(url) == status);
    }

    @Test
    public void downloadPutsTheFileInTheCacheOnce() throws Exception {
        String url = url("a.mp3");
        download(url, CacheItem.CacheStatus.DOWNLOADED);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cacheService().getPath(url)).toPath()));
        assertTrue(cacheService().getItem(url).pinned);
        // One successful download broadcasts this exact sequence, and the file is pinned.
        assertEquals(List.of("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"), broadcasts());

        // Downloading a URL that is already cached ends READY, with ALREADY_IN_CACHE as the last
        // broadcast.
        download(url, CacheItem.CacheStatus.READY);
        assertEquals("ALREADY_IN_CACHE", broadcasts().get(broadcasts().size() - 1));
    }

    @Test
    public void refusedTypeOrErrorStatusEndsInErrorWithNoFile() throws Exception {
        // The HTML page and the 404 both end in ERROR and leave no temp file.
        for (String name : new String[]{"page.html", "missing.mp3"}) {
            String url = url(name);
            download(url, CacheItem.CacheStatus.ERROR);
            assertFalse(new File(cacheService().getTempPath(url)).exists());
        }
        assertEquals(List.of("STATUS_CHANGE", "STATUS_CHANGE", "ERROR"), broadcasts().subList(0, 3));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = url("a.mp3");
        download(url, CacheItem.CacheStatus.DOWNLOADED);
        File file = new File(cacheService().getPath(url));
        send(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, url);
        await(() -> broadcasts().contains("DELETED"));
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheStatus.READY, cacheService().getStatus(url));
        assertFalse(cacheService().getItem(url).pinned);
    }

    @Test
    public void savedCacheLoadsInANewService() throws Exception {
        String url = url("a.mp3");
        download(url, CacheItem.CacheStatus.DOWNLOADED);
        String path = cacheService().getPath(url);
        send(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "Audio347949_cache.dat");
        await(() -> broadcasts().contains("SAVED"));
        // Removing and destroying the controller makes cacheService build a new instance, which
        // knows nothing about the URL until LOAD_CACHE reads the file saved under that name.
        services.remove(AudioCacheService.class.getName()).destroy();

        assertFalse(cacheService().isCached(url));
        send(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "Audio347949_cache.dat");
        await(() -> broadcasts().contains("LOADED"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cacheService().getStatus(url));
        assertEquals(path, cacheService().getPath(url));
        assertTrue(cacheService().getItem(url).pinned);
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        String url = url("slow.mp3");
        // DOWNLOADING is reached while the server holds the second half back.
        download(url, CacheItem.CacheStatus.DOWNLOADING);
        cacheService().cancelDownload(url);
        // Waits until the FileDownloader exists and no started intent is left, so the cancel
        // reaches a running download.
        await(() -> services.get(FileDownloader.class.getName()) != null && shadowOf(app).peekNextStartedService() == null);
        // Only now does the server finish the response, and the download ends CANCELLED with no
        // file at the final path.
        release.countDown();
        await(() -> cacheService().getStatus(url) == CacheItem.CacheStatus.CANCELLED);
        assertFalse(new File(cacheService().getPath(url)).exists());
    }
}
