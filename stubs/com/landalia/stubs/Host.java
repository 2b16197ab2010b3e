/*
 * Stand-in for the part of the Android host that, on a device, runs the library's work to its
 * end: Robolectric's main looper is paused, so this runs an action on the main thread, lets the
 * looper deliver what it posted, waits for the threads the action started, then delivers again.
 */
package com.landalia.stubs;

import android.os.Looper;

import java.time.Duration;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

    public static void run(Runnable action) throws InterruptedException {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        action.run();
        idle(Duration.ZERO);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                // Each new thread gets at most 20 seconds; one still running then is left
                // unjoined.
                thread.join(20000);
            }
        }
        idle(Duration.ZERO);
    }

    // Delivers what the main looper holds, including what is posted up to the given time ahead
    public static void idle(Duration ahead) {
        shadowOf(Looper.getMainLooper()).idleFor(ahead);
    }
}
