/*
 * Delivers a loader's outcome on the thread whose Looper the handler was built on: 0 passes obj to
 * onSuccess, 1 passes errorMsg to onErr, and other codes or a missing listener drop it. Both
 * fields are read at delivery time.
 */
package com.torberio.fontsdk.loader;

import android.os.Handler;
import android.os.Message;

final class ResultHandler extends Handler {
    private BaseLoader requestor;

    ResultHandler(BaseLoader requestor) {
        this.requestor = requestor;
    }

    @Override
    public final void handleMessage(final Message msg) {
        if (this.requestor.listener == null) {
            return;
        }
        switch (msg.what) {
            case 0:
                requestor.listener.onSuccess(requestor.obj);
                break;
            case 1:
            	requestor.listener.onErr(requestor.errorMsg);
                break;
            default:
                break;
        }
    }
}
