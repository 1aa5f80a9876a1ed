/*
 * Exercises AudioCacheService's bound API and its DELETE command under Robolectric: status
 * changes, keep flags, file paths, deletion and the size limit of an AudioCacheMap. The keep()
 * helper gives an item a real empty file in the service's cache directory, so deletions can be
 * seen on disk. File deletion finishes off the calling thread, so the tests poll with
 * StartedServices.waitFor on the recorded DELETED broadcast or the file's absence. AUDIO_CACHE and
 * EXTRA are the shared prefixes that the other cache tests import statically.
 */
package com.valbeto.kicik.sureler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.valbeto.kicik.sureler.CacheItem.CacheStatus;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String AUDIO_CACHE = "com.exampledev.kicik.sureler.AudioCache.";
    static final String EXTRA = "com.exampledev.kicik.sureler.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    @SuppressWarnings("unchecked")
    private final AudioCacheService service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(null)).getService();
    private final LocalBroadcasts broadcasts = new LocalBroadcasts(AUDIO_CACHE + "broadcast.DELETED",
            AUDIO_CACHE + "broadcast.STATUS_CHANGE");

    @After
    public void tearDown() {
        broadcasts.close();
        controller.destroy();
    }

    /**
     * The file is created empty; createNewFile must return true, so a leftover file from another
     * test fails here.
     */
    private File keep(String key, String name) throws Exception {
        File file = new File(service.getCacheDirectory(), name);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        service.cacheMap.setPath(key, file.getPath());
        service.setKeep(key, true);
        return file;
    }

    @Test
    public void deleteOfAKeptItemRemovesItsFile() throws Exception {
        File file = keep("http://h/a.mp3", "a.mp3");
        controller.withIntent(new Intent(AUDIO_CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", "http://h/a.mp3")).startCommand(0, 1);
        // DELETED arrives only after the file is gone, so waiting on the broadcast is enough
        // before checking the disk.
        StartedServices.waitFor(() -> broadcasts.actions().contains("DELETED"));
        assertFalse(file.exists());
        assertEquals(file.getPath(), broadcasts.last().getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.hasFile("http://h/a.mp3"));
        // The item is already deleted, so a second delete returns false.
        assertFalse(service.delete("http://h/a.mp3"));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedIsStillRecorded() throws Exception {
        File file = keep("http://h/b.mp3", "b.mp3");
        // The map is taken before destroy(), so the test can still check it after the service is
        // gone.
        AudioCacheMap map = service.cacheMap;
        assertTrue(service.delete("http://h/b.mp3"));
        controller.destroy();
        StartedServices.waitFor(() -> !file.exists() && broadcasts.actions().contains("DELETED"));
        assertFalse(map.hasFile("http://h/b.mp3"));
    }

    @Test
    public void theBoundApiAnswersForTheItem() {
        assertFalse(service.isTracked("k"));
        service.setStatus("k", CacheStatus.DOWNLOADING);
        assertEquals("DOWNLOADING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
        assertEquals("k", broadcasts.last().getStringExtra(EXTRA + "FILE"));
        service.setProgressAndStatus("k", 40, CacheStatus.DOWNLOADED);
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE"), broadcasts.actions());
        assertEquals(40, service.getCacheItem("k").progress);
        assertFalse(service.hasFile("k"));
        service.setKeep("k", true);
        assertTrue(service.hasFile("k"));
        // Setting keep makes hasFile true, but no path was ever set, so the path is the empty
        // string.
        assertEquals("", service.getFilePath("k"));
        assertTrue(service.delete("k"));
        assertEquals("a_b.mp3", service.getCacheFileName("http://h/x/a%20b.mp3?q=1"));
    }

    @Test
    public void aMapPastItsSizeDeletesTheLeastRecentlyUsedFile() throws Exception {
        // A map that holds two items, registered and switched to so that the next keeps go into
        // it.
        AudioCacheService.registerCache("small", new AudioCacheMap(2, null));
        service.switchCache("small", false);
        File first = keep("1", "1.mp3");
        File second = keep("2", "2.mp3");
        // Reading "1" makes it the most recently used, so "2" is the oldest when "3" goes past the
        // size of 2.
        service.hasFile("1");
        keep("3", "3.mp3");
        StartedServices.waitFor(() -> broadcasts.actions().contains("DELETED"));
        assertEquals("2", broadcasts.last().getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(second.exists());
        assertTrue(first.exists());
        assertFalse(service.isTracked("2"));
        AudioCacheService.registerCache("small", null);
    }

    @Test
    public void withoutANetworkDownloadReturnsFalseButDeleteRemovesTheFile() throws Exception {
        File file = keep("http://h/c.mp3", "c.mp3");
        // A null active network means no connection, so download returns false and starts no
        // downloader.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service.download("http://h/d.mp3", false, false, null));
        assertTrue(service.delete("http://h/c.mp3"));
        StartedServices.waitFor(() -> !file.exists());
        // The delete also starts no service; it removes the file without one.
        assertSame(null, shadowOf(app).getNextStartedService());
    }
}
