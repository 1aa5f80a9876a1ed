/*
 * Wraps both of AudioManager's focus APIs, the AudioFocusRequest form and the stream-type form,
 * and turns focus changes into actions on its AudioService. It writes the service's
 * audioFocusState and waitingForFocus fields directly, which the service's startPlayer reads right
 * after asking for focus, and it calls the service's pause, play and start methods.
 */
package com.valbeto.kicik.sureler;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks AudioManager for focus for an AudioService and acts on its changes: a loss pauses the sound,
 * and a gain starts a sound that waits for focus.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
{
    private final AudioService service;
    private final AudioManager audioManager;

    public AudioFocusHelper(final AudioService service)
    {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Each returns whether AudioManager granted it; a delayed grant arrives later as a gain.
     */
    boolean requestFocus(final AudioFocusRequest request)
    {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestFocus(final int streamType)
    {
        // Asks for transient focus that allows ducking, with this object as the listener.
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(final AudioFocusRequest request)
    {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus()
    {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(final int focusChange)
    {
        // Every other value counts as a loss, the transient and may-duck losses included.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
        {
            service.audioFocusState = AudioService.FocusState.FOCUSED;
            if (service.waitingForFocus)
            {
                // A paused sound resumes through playIfPaused; a sound still waiting from
                // startPlayer goes through startPlayer again, which asks for focus anew.
                if (service.state == AudioService.State.Paused)
                    service.playIfPaused(null);
                else
                    service.startPlayer();
            }
        }
        else
        {
            service.audioFocusState = AudioService.FocusState.NO_FOCUS;
            // Read before pause, because pause clears waitingForFocus.
            final boolean playing = service.state == AudioService.State.Playing || service.waitingForFocus;
            // With true, a stopped service stays stopped and does not become Paused.
            service.pause(true);
            // Only a transient loss gives focus back later, and the sound then goes on.
            service.waitingForFocus = playing && focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }
}
