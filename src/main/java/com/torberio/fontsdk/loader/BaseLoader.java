/*
 * Base for list requests. request creates a ResultHandler on the calling thread and starts a
 * FetchThread that is given this loader. The cache helpers read, write and delete one file,
 * cacheDir plus fileName. A response goes through the subclass's parseResponse before message 0
 * for success or 1 for error is sent to that handler. Subclasses fill url, fileName and cacheTime,
 * and report a failure through errorMsg.
 */
package com.torberio.fontsdk.loader;

import android.content.Context;

import com.torberio.download.FontDownloadTask;
import com.torberio.fontsdk.FontSdkConfig;
import com.torberio.fontsdk.callback.IHttpCallBack;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 列表请求：在 FetchThread 中读缓存或请求网络，解析后通过 ResultHandler 回到调用线程
 */
public abstract class BaseLoader {

    protected Context context;
    protected String url;
    protected String fileName; // 缓存文件名，位于 FontSdkConfig.cacheDir
    protected long cacheTime; // 缓存有效时间，毫秒
    protected Object obj;
    /**
     * handleResponse sends 0 only while this stays null, so a subclass marks a parse failure by
     * setting it.
     */
    protected String errorMsg;
    IHttpCallBack listener;
    private ResultHandler handler;

    public abstract void parseResponse(byte[] in);

    public abstract void recordError(String msg);

    public final void setHttpCallBack(IHttpCallBack callBack) {
        this.listener = callBack;
    }

    public final Context getContext() {
        return context;
    }

    /**
     * 必须在有 Looper 的线程调用，结果回调到该线程
     */
    public final void request() {
        // The handler is made before the thread starts, so handleResponse and onErr have a target;
        // calling either before request would find the handler null.
        handler = new ResultHandler(this);
        new FetchThread(this).start();
    }

    final byte[] readCache() {
        File file = new File(FontSdkConfig.cacheDir + fileName);
        // Example: with cacheTime 3600000, a file modified exactly 3600000 ms ago is stale, since
        // the test is >=. A cacheTime of 0 makes every cache stale.
        if (!file.exists() || System.currentTimeMillis() - file.lastModified() >= cacheTime) {
            return null;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(file));
            // Reads the whole file into one array.
            byte[] data = new byte[(int) file.length()];
            in.readFully(data);
            return data;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            FontDownloadTask.closeQuietly(in);
        }
    }

    final void saveCache(byte[] data) {
        // A null response is not cached, and any existing cache file is left as it is.
        if (data == null) {
            return;
        }
        File file = new File(FontSdkConfig.cacheDir + fileName);
        // Creates the parent directories first, so the first write into a fresh cacheDir succeeds.
        file.getParentFile().mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FontDownloadTask.closeQuietly(out);
        }
    }

    final void deleteCache() {
        new File(FontSdkConfig.cacheDir + fileName).delete();
    }

    final void handleResponse(byte[] response) {
        parseResponse(response);
        handler.sendEmptyMessage(errorMsg == null ? 0 : 1);
    }

    final void onErr(String msg) {
        recordError(msg);
        // recordError runs before the message is sent, so the handler sees the recorded error.
        handler.sendEmptyMessage(1);
    }
}
