/*
 * Callback for one font download; each event carries the font key, and onUpgrade also carries the
 * total and downloaded sizes.
 */
package com.torberio.fontsdk.callback;

public interface FontDownloadCallBack {

    void waited(String fontKey);

    void onUpgrade(String fontKey, long totalSize, long downloadedSize);

    void onFailed(String fontKey, int code, String msg);

    void paused(String fontKey);

    void canceled(String fontKey);

    void onSuccessed(String fontKey, String path);
}
