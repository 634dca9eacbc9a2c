/*
 * Process-wide static state shared by callers: an id base, two lock objects, integer-keyed
 * concurrent maps of status listeners and objects, and a timeout.
 */
package app.network;

import com.milatro.listener.StatusListener;
import com.milatro.messaging.MilatroObject;

import java.util.concurrent.ConcurrentHashMap;

public class GlobalState {
    /**
     * Seconds since the epoch minus a fixed offset, worked out once when the class loads.
     */
    public static int idBase = (int) (System.currentTimeMillis() / 1000L) - 1394583259;
    public static final Object sessionLock = new Object();
    public static final Object listenerLock = new Object();
    public static ConcurrentHashMap<Integer, StatusListener> statusListeners = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<Integer, MilatroObject> milatroObjects;
    /**
     * 45000 ms is 45 seconds.
     */
    public static Integer timeoutMs = 45000;

    static {
        // created and not kept
        new ConcurrentHashMap<>();
        milatroObjects = new ConcurrentHashMap<>();
    }
}
