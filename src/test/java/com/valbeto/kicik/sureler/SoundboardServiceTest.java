/*
 * Drives SoundboardService's playback actions through intents under Robolectric and checks its
 * state, its MediaPlayer, its foreground notification text and its audio focus. Sounds are raw
 * resources whose media info is registered with ShadowMediaPlayer, so playback runs without real
 * audio. send() delivers an action and idles the main looper so any posted player callbacks run
 * before the asserts. AudioService's static playlist is cleared after each test because the skip
 * test loads one.
 */
package com.valbeto.kicik.sureler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceController<SoundboardService> controller = Robolectric.buildService(SoundboardService.class).create();
    private final SoundboardService service = controller.get();
    /**
     * Shadowed AudioManager, used to script focus answers and to read the focus requests made and
     * abandoned.
     */
    private final ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));

    @After
    public void tearDown() {
        AudioService.onPlaylistLoaded(null);
    }

    private Uri sound(String name) {
        Uri uri = Uri.parse("android.resource://com.valbeto.kicik.sureler/raw/" + name);
        // The media info gives each sound a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return uri;
    }

    private void send(String action, Uri uri) {
        controller.withIntent(new Intent("com.valbeto.kicik.sureler.soundboard.action." + action, uri, app, SoundboardService.class)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String notificationText() {
        // The notification text reads as the track's title followed by "(playing)".
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void playPlaysTheSoundInTheForegroundWithFocusAndRestartsIt() {
        send("PLAY", sound("tone_low"));
        assertEquals(AudioService.State.Playing, service.state);
        assertTrue(service.player.isPlaying());
        assertEquals("tone_low (playing)", notificationText());
        assertNotNull(audio.getLastAudioFocusRequest());

        // Sending PLAY for the same sound after a seek restarts it from position 0.
        service.player.seekTo(600);
        shadowOf(Looper.getMainLooper()).idle();
        send("PLAY", sound("tone_low"));
        assertEquals(0, service.player.getCurrentPosition());
        assertTrue(service.player.isPlaying());
    }

    @Test
    public void pauseAndResumeFollowTheState() {
        // PAUSE with nothing playing leaves the state at Stopped.
        send("PAUSE", null);
        assertEquals(AudioService.State.Stopped, service.state);
        send("PLAY", sound("tone_low"));
        send("PAUSE", null);
        assertEquals(AudioService.State.Paused, service.state);
        assertFalse(service.player.isPlaying());
        // PAUSE_IF_PLAYING then PLAY_IF_PAUSED resumes the paused sound.
        send("PAUSE_IF_PLAYING", null);
        send("PLAY_IF_PAUSED", null);
        assertTrue(service.player.isPlaying());
        send("PAUSE_IF_PLAYING", null);
        // PLAY with no URI resumes the paused sound rather than stopping.
        send("PLAY", null);
        assertEquals(AudioService.State.Playing, service.state);
        assertTrue(service.player.isPlaying());
    }

    @Test
    public void stopAndTheSoundsEndReleaseForegroundAndFocus() {
        send("PLAY", sound("tone_low"));
        send("STOP", null);
        assertEquals(AudioService.State.Stopped, service.state);
        assertTrue(shadowOf(service).isForegroundStopped());
        // STOP abandons the very focus request the service made.
        assertSame(service.getAudioFocusRequest(), audio.getLastAbandonedAudioFocusRequest());

        // Idling 1100 ms runs past the 1000 ms duration, so the sound ends, the state returns to
        // Stopped and focus is given up.
        send("URL", sound("tone_high"));
        assertEquals("tone_high (playing)", notificationText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(AudioService.State.Stopped, service.state);
        assertEquals(AudioService.FocusState.NO_FOCUS, service.audioFocusState);
    }

    @Test
    public void skipAndRewindGoThroughTheLoadedPlaylist() {
        Resources res = app.getResources();
        // Loads the app's own soundboard arrays, so PLAY with no URI starts at the first track,
        // "Low tone".
        AudioService.onPlaylistLoaded(new Playlist.PlaylistExpander("1", "board").addTracks(
                res.getStringArray(R.array.soundboard_files), res.getStringArray(R.array.soundboard_titles),
                res.getStringArray(R.array.soundboard_descriptions), res.getStringArray(R.array.soundboard_track_types)).build());
        sound("tone_low");
        sound("tone_high");
        send("PLAY", null);
        assertEquals("Low tone (playing)", notificationText());
        // Two skips from the first track land on "High tone", and one rewind goes back to "Low
        // tone".
        send("SKIP", null);
        send("SKIP", null);
        assertEquals("High tone (playing)", notificationText());
        send("REWIND", null);
        assertEquals("Low tone (playing)", notificationText());
    }

    @Test
    public void focusLossPausesAndTransientLossResumesOnGain() {
        // A DELAYED focus answer holds playback back until the focus listener gets GAIN.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_DELAYED);
        send("PLAY", sound("tone_low"));
        assertFalse(service.player.isPlaying());
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.player.isPlaying());

        // A transient loss pauses and a later GAIN resumes.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.State.Paused, service.state);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.player.isPlaying());

        // A permanent loss pauses, and a later GAIN does not resume.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.State.Paused, service.state);

        send("PLAY", null);
        // The system's becoming-noisy broadcast pauses playback, shown by the state after the main
        // looper idles.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.State.Paused, service.state);
    }

    @Test
    public void bindingGivesTheServiceAndTheReceiverIsDeclared() {
        assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent(app, SoundboardService.class))).getService());
        // The package manager finds exactly one receiver declared for SoundboardIntentReceiver.
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(new Intent(app, SoundboardIntentReceiver.class), 0).size());
    }
}
