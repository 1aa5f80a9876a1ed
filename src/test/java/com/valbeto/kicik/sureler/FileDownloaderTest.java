/*
 * Runs AudioCacheService's DOWNLOAD command against a local JDK HttpServer and checks the files,
 * item statuses, autoplay intent and foreground state that follow. The server answers ".mp3" paths
 * with SOUND as audio/mpeg, other paths with an HTML page, and any path starting "/missing" with
 * 404. download() starts the command, StartedServices.run() then runs the FileDownloader it
 * queues, and LocalBroadcasts records the DOWNLOADING, DOWNLOADED, ALREADY_IN_CACHE and ERROR
 * replies. The server is stopped in tearDown so each test gets a new port.
 */
package com.valbeto.kicik.sureler;

import static com.valbeto.kicik.sureler.AudioCacheServiceTest.AUDIO_CACHE;
import static com.valbeto.kicik.sureler.AudioCacheServiceTest.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.valbeto.kicik.sureler.CacheItem.CacheStatus;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * 20000 bytes, filled with 7 in the constructor, so a downloaded file can be compared byte for
     * byte.
     */
    private static final byte[] SOUND = new byte[20000];
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    private final AudioCacheService service = controller.get();
    private final LocalBroadcasts broadcasts = new LocalBroadcasts(AUDIO_CACHE + "broadcast.DOWNLOADING",
            AUDIO_CACHE + "broadcast.DOWNLOADED", AUDIO_CACHE + "broadcast.ALREADY_IN_CACHE", AUDIO_CACHE + "broadcast.ERROR");
    /**
     * Port 0 lets the system pick a free loopback port; url() reads it back from getAddress().
     */
    private final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);

    public FileDownloaderTest() throws Exception {
        Arrays.fill(SOUND, (byte) 7);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".mp3") ? SOUND : "<html></html>".getBytes();
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            // The length is sent even for the 404, so the client receives a full body in both
            // cases.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        broadcasts.close();
        controller.destroy();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * AUTOPLAY is true only when a PendingIntent is given, and that intent travels in
     * AUTOPLAY_INTENT.
     */
    private void download(String url, PendingIntent autoplay) {
        controller.withIntent(new Intent(AUDIO_CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", autoplay != null).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay)).startCommand(0, 1);
    }

    @Test
    public void downloadPutsBothFilesOnDiskThenLeavesTheForeground() throws Exception {
        // Both URLs end in "a.mp3", so the two distinct paths asserted below show a clash of names
        // is avoided.
        download(url("/x/a.mp3"), null);
        download(url("/y/a.mp3"), null);
        StartedServices.run();
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "DOWNLOADING", "DOWNLOADED"), broadcasts.actions());
        assertNotEquals(service.getFilePath(url("/x/a.mp3")), service.getFilePath(url("/y/a.mp3")));
        assertArrayEquals(SOUND, Files.readAllBytes(new File(service.getFilePath(url("/x/a.mp3"))).toPath()));
        assertArrayEquals(SOUND, Files.readAllBytes(new File(service.getFilePath(url("/y/a.mp3"))).toPath()));
        // The service leaves the foreground once both downloads are done.
        assertTrue(shadowOf(service).isForegroundStopped());

        // An item already on disk is answered at once with ALREADY_IN_CACHE, the fifth reply, and
        // no worker is started.
        download(url("/x/a.mp3"), null);
        assertEquals("ALREADY_IN_CACHE", broadcasts.actions().get(4));
        assertTrue(StartedServices.run().isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHttpErrorOrAnHtmlAnswerEndsInErrorWithNoFileKept() throws Exception {
        // A 404 and an HTML answer both end in ERROR; the second's message names the text/html
        // content type.
        download(url("/missing.mp3"), null);
        download(url("/page"), null);
        StartedServices.run();
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), broadcasts.actions());
        assertTrue(broadcasts.last().getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(url("/page"), broadcasts.last().getStringExtra(EXTRA + "FILE"));
        // getFilePath still returns a path for a failed item, so no file there shows that the
        // partial file was removed.
        assertFalse(new File(service.getFilePath(url("/missing.mp3"))).exists());
        assertFalse(new File(service.getFilePath(url("/page"))).exists());
        assertFalse(service.hasFile(url("/page")));
        assertEquals(CacheStatus.ERROR, service.getCacheItem(url("/missing.mp3")).status);
    }

    @Test
    public void autoplaySendsItsIntentOnceTheFileIsThere() throws Exception {
        Intent play = new Intent("com.valbeto.kicik.sureler.soundboard.action.PLAY", null, app, SoundboardService.class);
        // FLAG_IMMUTABLE is set when the PendingIntent is made, and the intent targets
        // SoundboardService's PLAY action.
        download(url("/c.mp3"), PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
        // run() returns the intents of other services it saw started; here that is only the
        // autoplay PLAY.
        List<Intent> others = StartedServices.run();
        assertEquals(1, others.size());
        assertEquals(play.getAction(), others.get(0).getAction());
        assertTrue(new File(service.getFilePath(url("/c.mp3"))).exists());
    }

    @Test
    public void aDownloadWhoseServiceIsStoppedIsCancelled() throws Exception {
        download(url("/d.mp3"), null);
        Intent request = shadowOf(app).getNextStartedService();
        // The downloader is created and destroyed before it handles the request, so it finds
        // itself stopped and ends CANCELLED.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().destroy().get();
        downloader.onHandleIntent(request);
        StartedServices.run();
        assertEquals(CacheStatus.CANCELLED, service.getCacheItem(url("/d.mp3")).status);
        assertFalse(new File(service.getFilePath(url("/d.mp3"))).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        AudioCacheService.registerCache("a", new AudioCacheMap(9, null));
        // The download is queued while cache "a" is current, and then "b" is switched to before it
        // runs.
        service.switchCache("a", false);
        download(url("/e.mp3"), null);
        AudioCacheService.registerCache("b", new AudioCacheMap(9, null));
        service.switchCache("b", false);
        StartedServices.run();
        // Only DOWNLOADED is recorded, and the item ends up in the file of cache "a", not in the
        // current map.
        assertEquals(Arrays.asList("DOWNLOADED"), broadcasts.actions());
        AudioCacheMap saved = new AudioCacheMap(9, null);
        try (InputStream in = app.openFileInput("a")) {
            saved.read(in);
        }
        assertTrue(saved.hasFile(url("/e.mp3")));
        assertArrayEquals(SOUND, Files.readAllBytes(new File(saved.getFilePath(url("/e.mp3"))).toPath()));
        assertFalse(service.isTracked(url("/e.mp3")));
    }
}
