/*
 * Request answer: an untyped result on success, or a message on error.
 */
package com.torberio.fontsdk.callback;

public interface IHttpCallBack {

    void onSuccess(Object result);

    void onErr(String msg);
}
