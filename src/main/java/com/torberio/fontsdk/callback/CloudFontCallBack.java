/*
 * Callback receiving either the loaded Typeface or a FailureInfo describing the failure.
 */
package com.torberio.fontsdk.callback;

import android.graphics.Typeface;

import com.torberio.fontsdk.bean.FailureInfo;

public interface CloudFontCallBack {

    void onSuccess(Typeface fontFace);

    void onFailure(FailureInfo failureInfo);
}
