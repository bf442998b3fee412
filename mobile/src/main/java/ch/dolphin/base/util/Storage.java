/*
 * Turns a byte count into a short text in binary units.
 */
package ch.dolphin.base.util;

public class Storage {
    private static final String UNITS = "KMGTPE";

    /**
     * Binary units with one decimal, e.g. 512 -> "512 B", 1536 -> "1.5 KB", 1258291 -> "1.2 MB".
     */
    public static String getHumanReadableByteCount(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        double value = bytes;
        int unit = -1;
        // The loop ends below 1024 or at the last unit, E; for example, 1258291 is divided twice
        // to about 1.2, which is unit M.
        while (value >= 1024 && unit < UNITS.length() - 1) {
            value /= 1024;
            unit++;
        }
        // The format uses the default locale, so the decimal separator may be a comma.
        return String.format("%.1f %sB", value, UNITS.charAt(unit));
    }
}
