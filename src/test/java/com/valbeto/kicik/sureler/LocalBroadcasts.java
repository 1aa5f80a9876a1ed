/*
 * Records LocalBroadcastManager broadcasts for the given actions so tests can assert on the order
 * and extras of what a service sent.
 */
package com.valbeto.kicik.sureler;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Records what LocalBroadcastManager delivers for the given actions; close() unregisters it. */
class LocalBroadcasts extends BroadcastReceiver implements AutoCloseable {
    private final List<Intent> received = new ArrayList<>();
    private final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());

    LocalBroadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions)
            filter.addAction(action);
        // Registered in the constructor, so a test must create this before the code under test
        // sends anything.
        manager.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The actions received so far, once the main looper has run, with their common prefix cut. */
    List<String> actions() {
        // Queued local broadcasts are delivered on the main looper; idling first makes sure every
        // pending one is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : received)
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return actions;
    }

    /**
     * Runs actions() only for its looper idle; on an empty record get(-1) throws
     * IndexOutOfBoundsException.
     */
    Intent last() {
        actions();
        return received.get(received.size() - 1);
    }

    @Override
    public void close() {
        // Must run in tearDown, since the manager is shared by the whole application and would
        // keep this receiver.
        manager.unregisterReceiver(this);
    }
}
