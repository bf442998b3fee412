/*
 * Lists the reserved system numbers and tests a number against them, or against the test alarm
 * number, by exact string match.
 */
package ch.dolphin.model;

public class PhoneNumber {

    public final static String SIKADO_EXPRESS = "+41795550100";
    public final static String TESTALARM = "+41790000000";

    private final static String[] SYSTEM_NUMBERS = {TESTALARM};

    public static boolean isSystemNumber(String number) {
        boolean result = false;

        for (String s: SYSTEM_NUMBERS) {
            if (s.equals(number)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static String[] getSystemNumbers() {
        // Returns the internal array itself, so callers must not modify it.
        return SYSTEM_NUMBERS;
    }

    public static boolean isTestalarm(String number) {
        return TESTALARM.equals(number);
    }

}
