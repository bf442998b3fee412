package com.parse;

/**
 * Test helper: Robolectric creates the application (which initialises Parse) for every test in
 * one JVM, while Parse keeps static state; resetting it after each test lets the next start again.
 */
public final class ParseReset {
    public static void reset() {
        Parse.eventuallyQueue = null;
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
