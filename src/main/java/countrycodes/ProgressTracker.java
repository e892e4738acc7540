package countrycodes;

import java.util.Hashtable;

/**
 * The playback position of each audio file (by its key), kept while the app runs so that a row
 * shows it again when rebound, and the listener of the row that shows each key.
 */
public class ProgressTracker {

    /** Told a key's position and whether the key is now idle (not playing). */
    public interface ProgressListener {
        void update(int progress, boolean idle);
    }

    private static final Hashtable<String, Integer> progress = new Hashtable<>();
    private static final Hashtable<String, ProgressListener> listeners = new Hashtable<>();

    public static int getProgress(String key) {
        Integer value = progress.get(key);
        return value == null ? 0 : value;
    }

    public static void setProgress(String key, int value) {
        progress.put(key, value);
    }

    public static ProgressListener getListener(String key) {
        return listeners.get(key);
    }

    public static void setListener(String key, ProgressListener listener) {
        listeners.put(key, listener);
    }
}
