/*
 * Holds one process-wide slot for a FontPackChangeFontCallBack, created lazily on the first
 * getInstance call, so one part of the SDK can store the callback and another can fetch it later.
 * A new set replaces the old callback, and a read before any set returns null.
 */
package com.torberio.fontsdk;

import com.torberio.fontsdk.callback.FontPackChangeFontCallBack;

public final class FontPackCallBackHolder {

    private FontPackChangeFontCallBack changeFontCallBack;

    private FontPackCallBackHolder() {
    }

    private static FontPackCallBackHolder instance = null;

    public final static FontPackCallBackHolder getInstance() {
        if (instance == null) {
            instance = new FontPackCallBackHolder();
        }
        return instance;
    }

    /**
     * 存储callback
     */
    public final void setFontPackChangeFontCallBack(FontPackChangeFontCallBack changeFontCallBack) {
        this.changeFontCallBack = changeFontCallBack;
    }

    /**
     * 主动取出callback
     */
    public final FontPackChangeFontCallBack getFontPackChangeFontCallBack() {
        return changeFontCallBack;
    }

}
