/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in shared
 * preferences, so other components can poll progress through readStatus, isLoading, isSaving and
 * isExpanding. The last loaded or expanded playlist is kept in the static currentPlaylist field.
 * Expand uses it as its base and save writes it out, so a playlist must be set or loaded before
 * either is requested. Cancel requests are caught in onStartCommand on the main thread and reach
 * the worker through volatile fields that it checks at fixed points.
 */
package com.valbeto.kicik.sureler;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
    /**
     * These are the actions accepted by onStartCommand and onHandleIntent. Only ACTION_LOAD has a
     * factory method here; the others are private, so code outside this class must repeat the
     * literal strings to send them.
     */
    private static final String ACTION_CANCEL = "com.example.kicik.sureler.Audioplayer_1593547190_2a6a26c7c1.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.example.kicik.sureler.Audioplayer_1593547190_2a6a26c7c1.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.example.kicik.sureler.Audioplayer_1593547190_2a6a26c7c1.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.example.kicik.sureler.Audioplayer_1593547190_2a6a26c7c1.PlaylistManager.action.SAVE";
    /**
     * These are the actions of the broadcasts sent back. Every one adds the default category, so a
     * receiver's IntentFilter must include that category to match.
     */
    private static final String BROADCAST_ACTION_ERROR = "com.example.kicik.sureler.Audioplayer_1593547190_2a6a26c7c1.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.example.kicik.sureler.Audioplayer_1593547190_2a6a26c7c1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.example.kicik.sureler.Audioplayer_1593547190_2a6a26c7c1.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.example.kicik.sureler.Audioplayer_1593547190_2a6a26c7c1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.example.kicik.sureler.Audioplayer_1593547190_2a6a26c7c1.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Extra keys use a shorter prefix than the actions, and getKeyPrefix returns the action
     * prefix, not this one.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.kicik.sureler.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.example.kicik.sureler.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.example.kicik.sureler.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.kicik.sureler.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.kicik.sureler.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.example.kicik.sureler.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.example.kicik.sureler.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.kicik.sureler.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.kicik.sureler.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives each service instance. The service stops once its queue is empty, but
     * the playlist remains for the next request in the same process.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set by a cancel intent and never cleared by this class, so it holds for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * The worker thread writes this field and the main thread reads it in onStartCommand and
     * onDestroy. loader is shared the same way and is used for both loading and saving.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;
    private volatile Playlist.PlaylistStore loader;
    /**
     * In-memory copy of the status. broadcastError and the not-loaded broadcast report this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * The max age is 0, so loadPlaylist accepts a stored playlist however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // Names this class explicitly, so the intent is delivered only to this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null for a stale, missing, unreadable, cancelled or failed store. A cancelled or
     * failed store leaves the status at whatever it was before, usually LOADING.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // A new store is created for each load and kept in the field, so onStartCommand and
        // onDestroy can cancel it while it reads.
        this.loader = new Playlist.PlaylistStore();
        try {
            long startLoad = System.currentTimeMillis();
            this.loader.load(this, playlistFilename);
            // Only a store that finished without cancel or failure is checked for age.
            boolean noReusable = this.loader.isCancelled() || this.loader.state == Playlist.PlaylistStore.StoreState.FAILED;
            if (!noReusable) {
                // Age is measured from when the load started. Example: maxAgeMillisecs
                // 86400000 (24 hours) and a timestamp 25 hours before startLoad gives STALE.
                long ageMillisecs = startLoad - this.loader.timestamp;
                // A non-positive maximum age accepts a stored playlist of any age
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    // Also reached when the saved timestamp is later than startLoad, because that
                    // gives a negative age.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Only a store that ended in DONE reaches this point, so its track list is
                    // complete.
                    playlist = new Playlist(this.loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent checks for cancellation, so it
                    // can receive a playlist that a late cancel then discards.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException one because FileNotFoundException is a
            // subclass of IOException.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * The status is read back from shared preferences so that callers outside this service can see
     * the worker's progress. Without a stored value the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Uses the same preferences file and key as saveStatus. A stored name that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.example.kicik.sureler.Audioplayer_1593547190_2a6a26c7c1.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getKeyPrefix() {
        // Equals the preferences file name and the action prefix, followed by a dot.
        return "com.example.kicik.sureler.Audioplayer_1593547190_2a6a26c7c1.PlaylistManager.";
    }

    /**
     * Lets a caller seed the playlist that expand and save act on. No status is changed.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING with an error intent. The
     * saved intent is built only after SAVED has been stored.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // Example: with a playlist and the filename "list.json", the status goes from SAVING to
        // SAVED and a saved broadcast follows. With a null playlist, nothing is written and the
        // status goes straight to ERROR_SAVING.
        if (!(playlist == null || playlistFilename == null)) {
            if (!"".equals(playlistFilename)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves reuse the loader field, which is why onDestroy checks for SAVING before it
                // cancels the loader.
                this.loader = new Playlist.PlaylistStore(playlist);
                try {
                    this.loader.save(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFilename);
                    return;
                } catch (IOException e) {
                    // An IOException from writing, or a JSONException wrapped by save, falls
                    // through to the error status below.
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The error intent carries the filename, which may be null, and no playlist id.
        broadcastError(playlistFilename, null);
    }

    /**
     * Every change is written through to shared preferences, so readStatus, isLoading and isSaving
     * reflect it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field and the stored value are updated together, so every status change costs a
        // synchronous disk write.
        saveStatus("STATUS", this.status);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // Local broadcasts are delivered only within this app's process.
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        // commit() writes synchronously, so the stored status is current before the next step
        // runs.
        SharedPreferences sharedPreferences = getSharedPreferences("com.example.kicik.sureler.Audioplayer_1593547190_2a6a26c7c1.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries this.status, so callers set the failure status before calling this.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        // Each extra is added only when it is present, so receivers must allow either one to be
        // missing.
        if (playlistFilename != null)
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading and as saving in the checks below as well.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the stored status rather than the field, so it works from any context without binding
     * to the service.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per instance, before any intent is handled. Every broadcast method depends
        // on it being set.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Also runs when the queue empties after normal work. By then the loader is DONE or FAILED and
     * the expander is DONE, so nothing is cancelled.
     */
    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a save that has started runs to
        // completion. Otherwise a pending or running load is marked CANCELLED.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (this.loader.state != Playlist.PlaylistStore.StoreState.PENDING && this.loader.state != Playlist.PlaylistStore.StoreState.RUNNING)))
            this.loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        // The expander gets the same test: only a PENDING or RUNNING expander is cancelled.
        if (!(this.expander == null || (this.expander.state != Playlist.PlaylistExpander.ExpandState.PENDING && this.expander.state != Playlist.PlaylistExpander.ExpandState.RUNNING)))
            this.expander.cancel();
        // The cancel states are set before super.onDestroy, so a step that is still running can
        // see them.
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, one intent at a time in arrival order. All three actions
     * share currentPlaylist, so a save queued after an expand writes the expanded playlist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent matches no action and is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a failed check still passes
                // through LOADING on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents built by createLoadIntent always carry 0. This 24-hour default applies
                // only to intents that omit the extra.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                // Cancellation is checked after loading finishes, so a playlist loaded under a
                // cancel is dropped and currentPlaylist stays as it was.
                Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                // Example: a cancel arrives while the file is being read. The store stops at the
                // next track, loadPlaylist returns null, and this branch reports CANCELLED_LOADING
                // rather than a not-loaded broadcast.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                } else if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // currentPlaylist changes only on this success path of a load.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.localBroadcastManager.sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
                    // the store failed.
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                    this.localBroadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion keeps the current playlist's id, name and settings, and its tracks
                // become exactly the contents of the resource arrays.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // The id is taken before expansion so the error intents can name the playlist
                    // whatever the outcome.
                    String currentPlaylistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // All four resource ids must be supplied. 0 is not a valid resource id, and
                    // getStringArray throws for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpanding = false;
                    String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still reads the flag, and saving then ends in ERROR_SAVING.
                    if (!"".equals(playlistFilename))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that was already received ends the request here, before any
                    // resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        // If resources are null, expandedPlaylist stays null and the branch below
                        // reports ERROR_EXPANDING.
                        if (resources != null) {
                            // Stored in the field before the arrays are read, so a cancel from the
                            // main thread can reach it.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = this.expander;
                            // These values are copied so the expanded playlist keeps the
                            // settings of the one it replaces.
                            expander.metadata = playlist.metadata;
                            expander.extras = playlist.extras;
                            expander.options = playlist.options;
                            expander.flags = playlist.flags;
                            // Example: arrays of 5, 5, 5 and 4 entries make build return null,
                            // which leads to ERROR_EXPANDING.
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel that arrives during expansion discards the result, and
                    // currentPlaylist is left unchanged.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the new playlist before currentPlaylist is
                            // replaced and the broadcast is sent.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is replaced only after a successful expansion,
                            // just before the expanded intent goes out.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.localBroadcastManager.sendBroadcast(broadcast);
                            // The save runs right away on the same thread, moving the status from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                                savePlaylist(expandedPlaylist, playlistFilename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // Reports the id captured at the start, since there is no expanded
                            // playlist.
                            broadcastError(null, currentPlaylistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist there is nothing to expand, so neither a filename
                    // nor an id is sent.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and set again inside savePlaylist when its inputs are valid.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; a null playlist ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Cancel is handled here, not in onHandleIntent, because this runs on the main thread while
     * the worker thread may still be busy with an earlier intent. That is why the shared fields
     * are volatile.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The cancel intent also reaches onHandleIntent later, where it matches no action and
            // does nothing.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // The worker reads this flag only at fixed checkpoints, so a step already past
                // them finishes before the cancel takes effect.
                this.cancelled = true;
                if (this.loader != null)
                    this.loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();
                // Stopping leads to onDestroy, which cancels any pending or running loader or
                // expander.
                stopSelf();
            }
        }
        // The intent is still passed to super so it is queued like any other.
        return super.onStartCommand(intent, flags, startId);
    }
}
