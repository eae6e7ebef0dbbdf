package com.parse;

/**
 * The app's Application initialises Parse and ParseFacebookUtils, which keep their state in
 * statics. Robolectric reuses one class loader for the tests of a configuration, so each test
 * clears that state when it ends. Parse.destroy() is package-private, hence this package.
 */
public final class ParseTestReset {

    private ParseTestReset() {
    }

    public static void destroy() {
        Parse.destroy();
        ParseFacebookUtils.isInitialized = false;
        ParseFacebookUtils.controller = null;
    }
}
