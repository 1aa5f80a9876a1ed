/*
 * Drives one StatefulMediaPlayer through the states Stopped, Preparing, Playing and Paused, with a
 * playlist and a track index that every instance shares. Every play request ends in prepare, which
 * resets the player and starts an asynchronous prepare. The prepared callback reports the track
 * and then hands on to the subclass's onPrepared. Completion and errors both end in stop, which
 * gives up focus and leaves the foreground. Subclasses supply the action names, hooks and focus
 * requests, and AudioFocusHelper writes the focus fields.
 */
package com.valbeto.kicik.sureler;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays one sound at a time, in the foreground while it plays, and goes through the playlist that
 * the playlist service loaded or expanded. A subclass names its actions and asks for audio focus.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    enum State { Stopped, Preparing, Playing, Paused }

    enum FocusState { NO_FOCUS, FOCUSED }

    /**
     * Set by the playlist service on its worker thread, and shared by every instance.
     */
    static volatile Playlist playlist = null;
    /**
     * Index into playlist.tracks; reset to 0 when a playlist arrives, and changed only after the
     * bounds check in playTrack.
     */
    private static volatile int trackIndex = 0;

    /**
     * No code in this class sets Playing; this class only reads it.
     */
    State state = State.Stopped;
    StatefulMediaPlayer player = null;
    AudioFocusHelper audioFocusHelper = null;
    FocusState audioFocusState = FocusState.NO_FOCUS;
    /**
     * A sound waits for focus: a delayed grant, or a pause that a transient loss made.
     */
    boolean waitingForFocus = false;
    /**
     * The URI last given to prepare, cleared on error; play, prepare and getTrackTitle compare
     * against it.
     */
    private Uri source = null;

    public abstract String getPlayAction();
    public abstract String getPauseAction();
    public abstract String getStopAction();
    public abstract String getSkipAction();
    public abstract String getRewindAction();

    abstract int getPrimaryState();
    abstract int getSecondaryState();
    protected abstract void onDataSourceChanged(String path);
    protected abstract void onTrackChanged(String path, long length);
    protected abstract void onPlayCompleted();
    protected abstract void onPlayStopped();
    protected abstract void onPlayPaused();
    protected abstract void onPlayError();

    abstract AudioFocusRequest getAudioFocusRequest();
    abstract void requestAudioFocus();
    abstract void abandonAudioFocus();

    static void onPlaylistLoaded(final Playlist loaded)
    {
        // Only the playlist and the index change; a sound that is playing goes on.
        playlist = loaded;
        trackIndex = 0;
    }

    static void onPlaylistExpanded(final Playlist expanded)
    {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        player = new StatefulMediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(final MediaPlayer mp)
            {
                // The track and its duration in milliseconds are reported before the subclass's
                // onPrepared runs.
                onTrackChanged(String.valueOf(source), mp.getDuration());
                AudioService.this.onPrepared(mp);
            }
        });
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        audioFocusHelper = new AudioFocusHelper(this);
        // Notification channels exist only from Android 8 on; updateNotification posts to this id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel("audio_service", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public void onDestroy()
    {
        // Focus is given up before the player is released.
        abandonAudioFocus();
        player.release();
        super.onDestroy();
    }

    /**
     * The intent's data names the sound. Without it, or with the paused sound, a paused sound goes
     * on; else the playlist's current track plays.
     */
    void play(final Intent intent)
    {
        final Uri uri = intent != null ? intent.getData() : null;
        // Example: paused on A, a play with A or with no data resumes A; a play with B prepares B.
        if (state == State.Paused && (uri == null || uri.equals(source)))
            // A paused player is still prepared: it goes on as a sound that has just been prepared.
            onPrepared(player);
        else if (uri != null)
            prepare(uri);
        else
            playTrack(trackIndex);
    }

    void playUrl(final Intent intent)
    {
        // Without data nothing happens; a paused sound with the same URI is prepared again from
        // the start rather than resumed.
        if (intent.getData() != null)
            prepare(intent.getData());
    }

    private void prepare(final Uri uri)
    {
        // The sound already playing keeps playing.
        if (uri.equals(source) && state == State.Playing)
            return;

        // MediaPlayer accepts a data source only after a reset has returned it to its idle state.
        player.reset();
        player.setAudioAttributes(getAudioAttributes());
        // Set before the source is tried, so the prepared callback reports this URI.
        source = uri;
        try
        {
            player.setDataSource(this, uri);
        }
        catch (IOException e)
        {
            // A source that can't be set takes the same path as a player error: the hook, a reset,
            // a cleared source and stop.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        onDataSourceChanged(uri.toString());
        setState(State.Preparing);
        // Returns at once; the prepared listener or onError continues from here.
        player.prepareAsync();
    }

    private void playTrack(final int index)
    {
        final Playlist current = playlist;
        // An index out of range does nothing, so skip on the last track or rewind on the first
        // leaves playback and trackIndex as they are.
        if (current == null || index < 0 || index >= current.tracks.size())
            return;
        trackIndex = index;
        prepare(Uri.parse(current.tracks.get(index).file));
    }

    void skip()
    {
        playTrack(trackIndex + 1);
    }

    void rewind()
    {
        playTrack(trackIndex - 1);
    }

    /**
     * With ignoreIfStopped, a pause while stopped changes nothing.
     */
    void pause(final boolean ignoreIfStopped)
    {
        if (ignoreIfStopped && state == State.Stopped)
            return;
        // The player is paused only when canPerform allows it, but the state becomes Paused either
        // way.
        if (player.canPerform(StatefulMediaPlayer.Operation.PAUSE))
            player.pause();
        waitingForFocus = false;
        setState(State.Paused);
        onPlayPaused();
    }

    void pauseIfPlaying()
    {
        if (state == State.Playing)
            pause(true);
    }

    void playIfPaused(final Intent intent)
    {
        if (state == State.Paused)
            play(intent);
    }

    void stop()
    {
        // As with pause, the state becomes Stopped even when the player is not stopped.
        if (player.canPerform(StatefulMediaPlayer.Operation.STOP))
            player.stop();
        waitingForFocus = false;
        setState(State.Stopped);
        abandonAudioFocus();
        // true also removes the notification.
        stopForeground(true);
        onPlayStopped();
    }

    /**
     * Starts the player once focus is held; without focus the sound waits for the helper.
     */
    void startPlayer()
    {
        requestAudioFocus();
        // If the state is not FOCUSED yet, AudioFocusHelper's gain callback calls startPlayer
        // again.
        waitingForFocus = audioFocusState != FocusState.FOCUSED;
        if (!waitingForFocus && player.canPerform(StatefulMediaPlayer.Operation.START))
            player.start();
    }

    void setState(final State state)
    {
        this.state = state;
    }

    void updateNotification(final String text)
    {
        // Each call enters the foreground again under the same id and replaces the shown text.
        startForeground(R.id.audio_notification, new NotificationCompat.Builder(this, "audio_service")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setOngoing(true)
            .setShowWhen(false)
            .build());
    }

    /**
     * The playlist track's title when the sound is that track, else the sound's last path segment.
     */
    String getTrackTitle()
    {
        final Playlist current = playlist;
        final int index = trackIndex;
        // playlist and trackIndex are read once, so a playlist swapped in between can't split the
        // check from the lookup.
        if (current != null && index < current.tracks.size() && Uri.parse(current.tracks.get(index).file).equals(source))
            return current.tracks.get(index).title;
        return source != null ? source.getLastPathSegment() : "";
    }

    AudioAttributes getAudioAttributes()
    {
        return new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build();
    }

    @Override
    public void onCompletion(final MediaPlayer mp)
    {
        onPlayCompleted();
        // Completion ends playback; the next track is not started here.
        stop();
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra)
    {
        onPlayError();
        // After the reset and the cleared source, the next play prepares afresh instead of
        // resuming.
        player.reset();
        source = null;
        stop();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }
}
