/*
 * Mirrors MediaPlayer's state in a volatile field. The field is updated after each overridden call
 * returns and inside the wrapped prepared, completion and error listeners, so canPerform answers
 * from the last known state. The wrapped listeners set the state before calling the caller's
 * listener. That means a listener must be registered through these overrides for preparation,
 * completion and errors to be tracked; without one, the state stays at PREPARING or STARTED.
 */
package com.valbeto.kicik.sureler;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * A MediaPlayer that follows its place in MediaPlayer's state diagram, through the calls made on it
 * and the callbacks it makes, so a caller can ask whether a call is allowed before making it.
 */
public class StatefulMediaPlayer extends MediaPlayer
{
    enum Operation { SEEK_TO, START, PAUSE, STOP }

    private enum PlayerState { IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETED, ERROR, END }

    /**
     * Volatile so that a state written inside a listener is seen by canPerform on another thread.
     */
    private volatile PlayerState playerState = PlayerState.IDLE;

    boolean canPerform(final Operation operation)
    {
        final PlayerState s = playerState;
        switch (operation)
        {
            case SEEK_TO:
            case START:
                // Example: after prepareAsync the state is PREPARING, so START is refused until
                // onPrepared sets PREPARED.
                return s == PlayerState.PREPARED || s == PlayerState.STARTED || s == PlayerState.PAUSED || s == PlayerState.PLAYBACK_COMPLETED;
            case PAUSE:
                return s == PlayerState.STARTED || s == PlayerState.PAUSED;
            case STOP:
                // STOP is also allowed from STOPPED, so a repeated stop passes this check.
                return s == PlayerState.PREPARED || s == PlayerState.STARTED || s == PlayerState.STOPPED || s == PlayerState.PAUSED || s == PlayerState.PLAYBACK_COMPLETED;
        }
        // Reached only for an Operation value that has no case above.
        return false;
    }

    @Override
    public void setDataSource(final Context context, final Uri uri) throws IOException
    {
        super.setDataSource(context, uri);
        // The state changes only after super returns; if super throws, the previous state stays.
        playerState = PlayerState.INITIALIZED;
    }

    @Override
    public void prepareAsync()
    {
        super.prepareAsync();
        playerState = PlayerState.PREPARING;
    }

    @Override
    public void start()
    {
        super.start();
        playerState = PlayerState.STARTED;
    }

    @Override
    public void pause()
    {
        super.pause();
        playerState = PlayerState.PAUSED;
    }

    @Override
    public void stop()
    {
        super.stop();
        playerState = PlayerState.STOPPED;
    }

    @Override
    public void reset()
    {
        super.reset();
        // reset is the only override that returns the state to IDLE from any state, including
        // ERROR.
        playerState = PlayerState.IDLE;
    }

    @Override
    public void release()
    {
        super.release();
        playerState = PlayerState.END;
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener)
    {
        super.setOnPreparedListener(new OnPreparedListener()
        {
            @Override
            public void onPrepared(final MediaPlayer mp)
            {
                // Set before the caller's listener runs, so that listener can start playback and
                // canPerform will allow it.
                playerState = PlayerState.PREPARED;
                listener.onPrepared(mp);
            }
        });
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener)
    {
        super.setOnCompletionListener(new OnCompletionListener()
        {
            @Override
            public void onCompletion(final MediaPlayer mp)
            {
                playerState = PlayerState.PLAYBACK_COMPLETED;
                listener.onCompletion(mp);
            }
        });
    }

    @Override
    public void setOnErrorListener(final OnErrorListener listener)
    {
        super.setOnErrorListener(new OnErrorListener()
        {
            @Override
            public boolean onError(final MediaPlayer mp, final int what, final int extra)
            {
                // ERROR holds until another tracked call or callback changes it, and canPerform
                // refuses every operation while it holds.
                playerState = PlayerState.ERROR;
                return listener.onError(mp, what, extra);
            }
        });
    }
}
