package com.torberio.fontsdk.callback;

public interface FileDownloadCallBack {

    void onStart();

    void onLoading(long count, long current);

    void onSuccess(String path);

    void onFailure(Throwable t);

    /**
     * Runs on the download thread once the whole file is saved.
     */
    void handleFile(String path);
}
