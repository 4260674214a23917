/*
 * Delivers a font's thumbnail Typeface, or a failure message, keyed by font.
 */
package com.torberio.fontsdk.callback;

import android.graphics.Typeface;

public interface ThumbnailCallBack {

    void onSuccessed(String fontKey, Typeface typeface);

    void onFailed(String fontKey, String msg);
}
