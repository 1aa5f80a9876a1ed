/*
 * Test helper that plays out services started by the code under test. run() keeps calling next(),
 * which idles the main looper and then takes the next recorded started-service intent. Each
 * IntentService subclass goes through create, handleIntent and destroy, and the other intents are
 * collected and returned. waitFor polls in the same way for background work.
 */
package com.valbeto.kicik.sureler;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs what the code under test started, as Android would, since Robolectric only records it. */
final class StartedServices {
    private StartedServices() {
    }

    /** Handles each started IntentService's intent until none is left; returns the other intents. */
    @SuppressWarnings("unchecked")
    static List<Intent> run() throws ClassNotFoundException {
        List<Intent> others = new ArrayList<>();
        // The loop ends only when no started service remains, so a handled intent that starts
        // another service keeps it going.
        for (Intent intent; (intent = next()) != null; ) {
            // This expects an explicit component; a class name missing from the test classpath
            // throws ClassNotFoundException.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type))
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
            else
                others.add(intent);
        }
        return others;
    }

    private static Intent next() {
        // Idling first runs posted main-thread work, which may start more services, before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Lets the main looper run until the condition holds, for work done on a background thread. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The loop tries at most 500 times with a 10 ms sleep each, so it gives up after about
        // five seconds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // This fails the test if the condition never held within that time.
        assertTrue(condition.getAsBoolean());
    }
}
