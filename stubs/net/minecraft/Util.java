// Stand-in for the Minecraft/Forge type net.minecraft.Util, written from StageBox's calls.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class Util {
    /**
     * A fixed pool of daemon threads, one to seven of them, takes the place of the ForkJoinPool
     * that Minecraft builds for this executor.
     */
    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(
            Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 7)), daemonFactory("Worker-Main-"));

    private Util() {
    }

    private static ThreadFactory daemonFactory(String prefix) {
        AtomicInteger count = new AtomicInteger(1);
        return runnable -> {
            Thread thread = new Thread(runnable, prefix + count.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        };
    }

    public static ExecutorService backgroundExecutor() {
        return BACKGROUND;
    }
}
