/*
 * Drives AudioCacheService's save and load commands through Robolectric and checks the resulting
 * files, broadcasts and item state. Each command runs in a started worker service, so every test
 * sends an intent and then calls StartedServices.run() before it asserts. LocalBroadcasts records
 * the SAVED, LOADED and ERROR replies in order. The cache names are registered in
 * AudioCacheService's static registry, so a test that registers one clears it again.
 */
package com.valbeto.kicik.sureler;

import static com.valbeto.kicik.sureler.AudioCacheServiceTest.AUDIO_CACHE;
import static com.valbeto.kicik.sureler.AudioCacheServiceTest.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.valbeto.kicik.sureler.CacheItem.CacheStatus;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only create() is called, so each command is delivered later through startCommand on this
     * same controller.
     */
    private final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    private final AudioCacheService service = controller.get();
    /**
     * The replies are recorded from construction onward, so actions() indexes count from the start
     * of each test.
     */
    private final LocalBroadcasts broadcasts = new LocalBroadcasts(AUDIO_CACHE + "broadcast.SAVED", AUDIO_CACHE + "broadcast.LOADED",
            AUDIO_CACHE + "broadcast.ERROR");

    @After
    public void tearDown() {
        broadcasts.close();
        controller.destroy();
    }

    /**
     * The startCommand arguments 0 and 1 are the flags and the start id; the service does not look
     * at them here.
     */
    private void saveCache(String filename, boolean onlyIfChanged) {
        controller.withIntent(new Intent(AUDIO_CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", onlyIfChanged)).startCommand(0, 1);
    }

    @Test
    public void aSavedCacheLoadsBackWhenSwitchedToAndAMissingOneIsAnError() throws Exception {
        // A kept, downloaded item with a path gives the saved file something to hold.
        service.setStatus("k", CacheStatus.DOWNLOADED);
        service.cacheMap.setPath("k", "/music/k.mp3");
        service.setKeep("k", true);
        saveCache("one", false);
        StartedServices.run();
        assertEquals(Collections.singletonList("SAVED"), broadcasts.actions());
        assertTrue(app.getFileStreamPath("one").exists());
        // Nothing has changed since the first save, so an ONLY_IF_CHANGED save starts no worker at
        // all.
        saveCache("one", true);
        assertNull(shadowOf(app).getNextStartedService());

        // Registering null under the name leaves no in-memory map for "one", so the switch must
        // read the saved file.
        AudioCacheService.registerCache("one", null);
        service.switchCache("one", false);
        // The path stays empty until the started loader has run; the switch itself does not fill
        // it.
        assertEquals("", service.getFilePath("k"));
        StartedServices.run();
        assertEquals(Arrays.asList("SAVED", "LOADED"), broadcasts.actions());
        assertEquals("/music/k.mp3", service.getFilePath("k"));
        assertEquals(CacheStatus.DOWNLOADED, service.getCacheItem("k").status);
        assertTrue(service.hasFile("k"));

        // A name with no saved file still starts a loader, and it answers ERROR as the third reply
        // (index 2).
        service.switchCache("missing", false);
        StartedServices.run();
        assertEquals("ERROR", broadcasts.actions().get(2));
    }

    @Test
    public void aLoadOfAFileThatIsNotCurrentIsReportedAndCanRunAgain() throws Exception {
        service.setKeep("k", true);
        saveCache("two", false);
        StartedServices.run();
        // Loading the same file twice gives two LOADED replies, so a finished load does not block
        // a later one.
        for (int i = 0; i < 2; i++) {
            controller.withIntent(new Intent(AUDIO_CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "two")).startCommand(0, 1);
            StartedServices.run();
        }
        assertEquals(Arrays.asList("SAVED", "LOADED", "LOADED"), broadcasts.actions());
        assertTrue(AudioCacheService.getCache("two").hasFile("k"));
        // The registry is static, so this entry is removed here to keep later tests from seeing
        // it.
        AudioCacheService.registerCache("two", null);
    }

    @Test
    public void aLoadToMergeJoinsTheCurrentCacheAndDeletesItsFile() throws Exception {
        // Writes a second map straight to an app file, without the service, to stand in for a
        // cache to merge.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        other.setPath("m", "/music/m.mp3");
        other.setKeep("m", true);
        try (OutputStream out = app.openFileOutput("other", Context.MODE_PRIVATE)) {
            other.write(out);
        }
        service.setKeep("k", true);
        // MERGE_AND_DELETE asks the loader to add the file's items to the current cache rather
        // than switch to it.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        StartedServices.run();
        File file = app.getFileStreamPath("other");
        // The file is removed after the LOADED reply may already be sent, so this polls until it
        // is gone.
        StartedServices.waitFor(() -> !file.exists());
        assertEquals(Collections.singletonList("LOADED"), broadcasts.actions());
        assertEquals("/music/m.mp3", service.getFilePath("m"));
        assertTrue(service.hasFile("m") && service.hasFile("k"));
        // After the merge no cache is registered under the file's name.
        assertNull(AudioCacheService.getCache("other"));
    }
}
