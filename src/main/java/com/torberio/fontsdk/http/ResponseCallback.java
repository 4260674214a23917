package com.torberio.fontsdk.http;

import java.io.InputStream;

/**
 * Receives a response body from HttpClientHelper.request; a redirect first calls it with a null
 * stream.
 */
public interface ResponseCallback {

    void onDataReceived(InputStream stream, long contentLength);
}
