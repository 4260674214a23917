/*
 * Receives a font file path and package name for a font change.
 */
package com.torberio.fontsdk.callback;

public interface FontPackChangeFontCallBack {

    void changeFont(String filePath, String packageName);
}
