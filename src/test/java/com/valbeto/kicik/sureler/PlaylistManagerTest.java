/*
 * Calls PlaylistManager's onHandleIntent directly for EXPAND, LOAD, SAVE and CANCEL, so each
 * request finishes on the test thread before its assertions run. Results are checked three ways:
 * the broadcasts recorded by LocalBroadcasts, the status that PlaylistManager.readStatus stores
 * for the app, and the static current playlist that is also handed to AudioService. That static
 * state outlives a test, so tearDown clears both the current playlist and AudioService's copy.
 */
package com.valbeto.kicik.sureler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts are named from PLAYLIST_MANAGER, and extras from EXTRA, which is a
     * separate prefix.
     */
    private static final String PLAYLIST_MANAGER = "com.example.kicik.sureler.Audioplayer_1593547190_2a6a26c7c1.PlaylistManager.";
    private static final String EXTRA = "com.example.kicik.sureler.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocalBroadcasts broadcasts = new LocalBroadcasts(PLAYLIST_MANAGER + "broadcast.ERROR",
            PLAYLIST_MANAGER + "broadcast.PLAYLIST_EXPANDED", PLAYLIST_MANAGER + "broadcast.PLAYLIST_LOADED",
            PLAYLIST_MANAGER + "broadcast.PLAYLIST_NOT_LOADED", PLAYLIST_MANAGER + "broadcast.PLAYLIST_SAVED");
    /**
     * Only created, never started, so intents reach onHandleIntent only through handle() below.
     */
    private final PlaylistManager service =
            Robolectric.buildIntentService(PlaylistManager.class).create().get();

    @After
    public void tearDown() {
        broadcasts.close();
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
    }

    private Intent intent(String action, String filename) {
        return new Intent(PLAYLIST_MANAGER + "action." + action, null, app, PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * The four resource arrays must line up one entry per track; trackTypes is the one the tests
     * vary to break that.
     */
    private Intent expandIntent(int trackTypes) {
        return intent("EXPAND", "board.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.soundboard_files).putExtra(EXTRA + "TITLES_RES_ID", R.array.soundboard_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.soundboard_descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackTypes);
    }

    private void handle(Intent intent) {
        service.onHandleIntent(intent);
    }

    private PlaylistStatus status() {
        return PlaylistManager.readStatus(app);
    }

    @Test
    public void expandWithTheAppsArraysSavesAPlaylistThatLoadsBack() {
        // Expand works on the current playlist, so an empty one with an id and name is set first.
        PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("board", "Soundboard").addTracks(new String[0], new String[0], new String[0], new String[0]).build());
        handle(expandIntent(R.array.soundboard_track_types));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.actions());
        // Expanding also passes the playlist on, so AudioService now holds the very same object.
        assertSame(PlaylistManager.getCurrentPlaylist(), AudioService.playlist);

        PlaylistManager.setCurrentPlaylist(null);
        // The current playlist is cleared first, so the checks below can only pass from what was
        // read back from board.json.
        handle(PlaylistManager.createLoadIntent(app, "board.json"));
        assertEquals("PLAYLIST_LOADED", broadcasts.actions().get(2));
        assertEquals("board", broadcasts.last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertSame(loaded, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("Soundboard", loaded.name);
        assertEquals("High tone", loaded.tracks.get(1).title);
        // Track files from the arrays come back as android.resource URIs in this package's raw
        // folder.
        assertEquals("android.resource://com.valbeto.kicik.sureler/raw/tone_low", loaded.tracks.get(0).file);
    }

    @Test
    public void loadOfAMissingStaleOrUnnamedFileIsNotLoaded() throws Exception {
        handle(PlaylistManager.createLoadIntent(app, "missing.json"));
        assertEquals("NOT_FOUND", broadcasts.last().getStringExtra(EXTRA + "STATUS"));

        try (FileOutputStream out = app.openFileOutput("old.json", Context.MODE_PRIVATE)) {
            // A timestamp of 0 makes the file too old, so loading it reports STALE rather than
            // loading.
            out.write("{\"timestamp\":0,\"tracks\":[]}".getBytes("UTF-8"));
        }
        handle(intent("LOAD", "old.json"));
        assertEquals("STALE", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"), broadcasts.actions());

        // An empty filename fails outright with ERROR and the stored status ERROR_LOADING, not
        // PLAYLIST_NOT_LOADED.
        handle(intent("LOAD", ""));
        assertEquals("ERROR", broadcasts.actions().get(2));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void saveWithoutANameOrPlaylistEndsInErrorSaving() {
        // No current playlist is set, so saving fails; the second save has a playlist but an empty
        // name and fails too.
        handle(intent("SAVE", "none.json"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("a", "A").addTracks(new String[0], new String[0], new String[0], new String[0]).build());
        handle(intent("SAVE", ""));
        assertEquals(Arrays.asList("ERROR", "ERROR"), broadcasts.actions());
        assertEquals("ERROR_SAVING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
        assertFalse(app.getFileStreamPath("none.json").exists());
    }

    @Test
    public void cancelBeforeAQueuedLoadEndsInCancelledLoading() {
        assertEquals(PlaylistStatus.UNKNOWN, status());
        // A CANCEL sent through onStartCommand before the load is handled makes that load end
        // CANCELLED_LOADING with one ERROR reply.
        service.onStartCommand(intent("CANCEL", null), 0, 1);
        handle(PlaylistManager.createLoadIntent(app, "missing.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals(Collections.singletonList("ERROR"), broadcasts.actions());
        assertFalse(PlaylistManager.isLoading(app));
    }

    @Test
    public void expandOfArraysThatDontLineUpEndsInErrorExpanding() {
        Playlist playlist = new Playlist.PlaylistExpander("a", "A").addTracks(new String[0], new String[0], new String[0], new String[0]).build();
        PlaylistManager.setCurrentPlaylist(playlist);
        // A system array used as track types does not line up with the app's arrays, so expanding
        // fails and the current playlist is kept.
        handle(expandIntent(android.R.array.emailAddressTypes));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals(Collections.singletonList("ERROR"), broadcasts.actions());
        assertSame(playlist, PlaylistManager.getCurrentPlaylist());
    }
}
