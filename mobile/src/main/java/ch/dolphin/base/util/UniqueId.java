package ch.dolphin.base.util;

/**
 * Generate unique Ids.
 */
public class UniqueId {
    private static int id = 0;

    public UniqueId() {
    }

    /**
     * Returns the next id; each call increments it.
     */
    public static int getId() {
        // Post-increment: the first call returns 0. The counter restarts at 0 in each new process.
        return id++;
    }
}
