/*
 * A soundboard audio service built on AudioService. It supplies the base class with its action
 * strings and leaves the track and playback event hooks empty. Start intents go through
 * onStartCommand, which picks a playback method by action. A play request while a sound is already
 * playing first seeks back to the start. Audio focus is a transient, duckable grant, taken and
 * released through audioFocusHelper with separate paths for API 26+ and older releases. A receiver
 * registered in onCreate and removed in onDestroy pauses playback when audio output is about to
 * become noisy.
 */
package com.valbeto.kicik.sureler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
    /**
     * Built on first use and then cached, so the same request object is passed when focus is
     * requested and when it is abandoned. On API 26+ abandoning needs the request that was
     * granted.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    @Override public final String getPlayAction() { return "com.valbeto.kicik.sureler.soundboard.action.PLAY"; }
    @Override public final String getPauseAction() { return "com.valbeto.kicik.sureler.soundboard.action.PAUSE"; }
    @Override public final String getStopAction() { return "com.valbeto.kicik.sureler.soundboard.action.STOP"; }
    @Override public final String getSkipAction() { return "com.valbeto.kicik.sureler.soundboard.action.SKIP"; }
    @Override public final String getRewindAction() { return "com.valbeto.kicik.sureler.soundboard.action.REWIND"; }

    @Override final int getPrimaryState() { return 1; }
    @Override final int getSecondaryState() { return 2; }
    /**
     * The soundboard does not react to these playback events, so every hook is left empty.
     */
    @Override protected final void onDataSourceChanged(final String path) {}
    @Override protected final void onTrackChanged(final String path, final long length) {}
    @Override protected final void onPlayCompleted() {}
    @Override protected final void onPlayStopped() {}
    @Override protected final void onPlayPaused() {}
    @Override protected final void onPlayError() {}

    @Override final void play(final Intent i)
    {
        // Restart the sound from the beginning if it is already playing
        if (state == State.Playing && player != null && player.canPerform(StatefulMediaPlayer.Operation.SEEK_TO)) player.seekTo(0);
        super.play(i);
    }

    @Override final AudioFocusRequest getAudioFocusRequest()
    {
        if (audioFocusRequest == null)
        {
            // With setWillPauseWhenDucked(true), a duck is not applied by the system. The listener
            // is told instead, and the request asks for short-lived focus.
            audioFocusRequest = new AudioFocusRequest
                    .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    @Override final void requestAudioFocus()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {// To get focus for API26+
            // The state only becomes FOCUSED when the helper reports success, so a failed request
            // can be retried. A call made while already FOCUSED does nothing.
            if (audioFocusState != FocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestFocus(getAudioFocusRequest()))
                audioFocusState = FocusState.FOCUSED;
        }
        else
        {// To get focus for APIs < 26
            if (audioFocusState != FocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC))
                audioFocusState = FocusState.FOCUSED;
        }
    }

    @Override final void abandonAudioFocus()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {// To abandon focus for API26+
            // Focus is only given up when it is held, and the cached request is passed so it
            // matches the one granted.
            if (audioFocusState == FocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocus(getAudioFocusRequest()))
                audioFocusState = FocusState.NO_FOCUS;
        }
        else
        {// To abandon focus for APIs < 26
            if (audioFocusState == FocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocus())
                audioFocusState = FocusState.NO_FOCUS;
        }
    }

    /**
     * Each bind returns a new binder that wraps this service.
     */
    @Override public IBinder onBind(final Intent intent) { return new ServiceBinder<>(this); }

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
    {
        @Override
        public final void onReceive(final Context context, final Intent intent)
        {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            {
                // The intent is passed straight to this service's onStartCommand rather than being
                // sent, so it reaches pause(true) at once.
                final Intent i = new Intent("com.valbeto.kicik.sureler.soundboard.action.PAUSE", null, context, AudioService.class);
                i.putExtra("com.valbeto.kicik.sureler.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(i, 0, 0);
            }
        }
    };

    @Override public void onCreate()
    {
        super.onCreate();
        // Registered on the application context. Any exception is swallowed so a failed
        // registration does not stop the service from starting.
        try { getApplicationContext().registerReceiver(noisyReceiver,
                new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)); } catch (Exception ignored){}
    }

    @Override public void onDestroy()
    {
        super.onDestroy();
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // which is swallowed here.
        try { getApplicationContext().unregisterReceiver(noisyReceiver); } catch (Exception ignored){}
    }

    @Override
    public void onPrepared(final MediaPlayer mp)
    {
        setState(State.Playing);
        // The notification shows the track title with the playing label in parentheses, for
        // example "Title (Playing)".
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // A null intent is ignored, and so is any action not listed below. Only the play variants
        // and URL get the intent itself.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.valbeto.kicik.sureler.soundboard.action.PLAY".equals(action)) { play(intent); }
            else if ("com.valbeto.kicik.sureler.soundboard.action.PAUSE".equals(action)) { pause(true); }
            else if ("com.valbeto.kicik.sureler.soundboard.action.SKIP".equals(action)) { skip(); }
            else if ("com.valbeto.kicik.sureler.soundboard.action.STOP".equals(action)) { stop(); }
            else if ("com.valbeto.kicik.sureler.soundboard.action.REWIND".equals(action)) { rewind(); }
            else if ("com.valbeto.kicik.sureler.soundboard.action.URL".equals(action)) { playUrl(intent); }
            else if ("com.valbeto.kicik.sureler.soundboard.action.PAUSE_IF_PLAYING".equals(action)) { pauseIfPlaying(); }
            else if ("com.valbeto.kicik.sureler.soundboard.action.PLAY_IF_PAUSED".equals(action)) { playIfPaused(intent); }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }
}
