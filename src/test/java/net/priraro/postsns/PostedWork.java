package net.priraro.postsns;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Set;

/** Runs on the main looper what postsns posts from its new threads, until nothing is left. */
final class PostedWork {
    private PostedWork() {}

    /**
     * Idles the main looper until no thread started since {@code before} is alive and no posted
     * work is due, or five seconds have passed.
     */
    static void run(Set<Thread> before) throws InterruptedException {
        // The five-second cap keeps a hung thread from hanging the test. It returns silently, so
        // the asserts that follow fail instead.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean running = false;
            // Any thread missing from the snapshot counts, whoever started it.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                running |= thread.isAlive() && !before.contains(thread);
            }
            // A thread that has ended has already posted its work, so the looper sees it here.
            if (!running && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            // The short sleep gives the new threads time to post before the looper idles again.
            Thread.sleep(5);
        }
    }

    /** The threads alive now, to pass to {@link #run} after the call. */
    static Set<Thread> threads() {
        // getAllStackTraces builds a new map on each call, so this set is a snapshot that later
        // threads never join.
        return Thread.getAllStackTraces().keySet();
    }
}
