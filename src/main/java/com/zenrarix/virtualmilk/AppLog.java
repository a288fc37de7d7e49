/*
 * Provides a static log hook whose empty body makes every call a no-op.
 */
package com.zenrarix.virtualmilk;

public class AppLog {

    public static final void log(String msg) {
        // Logging is disabled.
    }

}
