// Stand-in for Minecraft's Util (not served here): only what the mod calls.
package net.minecraft;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    private Util() {}

    private static final ExecutorService IO_POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "IO-Worker");
        t.setDaemon(true);
        return t;
    });

    public static ExecutorService nonCriticalIoPool() { return IO_POOL; }

    /**
     * Always UNKNOWN here; the game picks the platform from the os.name system property.
     */
    public static OS getPlatform() { return OS.UNKNOWN; }

    public enum OS {
        UNKNOWN;

        /** Would show the file in the system's file browser; the stand-in has none. */
        public void openFile(File file) {}
    }
}
