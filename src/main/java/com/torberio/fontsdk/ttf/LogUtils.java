/*
 * Offers an enableLog switch whose body leaves all state unchanged.
 */
package com.torberio.fontsdk.ttf;

public final class LogUtils {

    public static void enableLog(boolean enableLog) {
    }
}
