/*
 * Records SDK events as JSON lines appended to fontlog.txt in the app's internal files directory,
 * and starts an upload of that log after a download succeeds or fails. The public methods build an
 * inner JSON object holding the app key, an event name, a type and an optional message. logEvent
 * then stores that object as a string inside an outer record that also carries the device key, a
 * timestamp and a digest of the event group (iid), and appendLogLine writes the record. Cloud
 * events go to group cloud, list and download events to list, and SDK init to all. getLogPath
 * returns null until initLogPath has run, but writing does not depend on it.
 */
package com.torberio.fontsdk;

import android.content.Context;

import com.torberio.download.FontDownloadTask;
import com.torberio.fontsdk.bean.Font;
import com.torberio.fontsdk.loader.OperateReportThread;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 字体的日志
 */
public final class FontSdkLogger {

    /**
     * Set only by initLogPath and null before that.
     */
    private static String logPath;

    protected static void initLogPath(Context context) {
        logPath = context.getFilesDir() + "/fontlog.txt";
    }

    public static String getLogPath() {
        return logPath;
    }

    /**
     * The inner record is written with type 2 and the message, under group list.
     */
    private static void logEventWithMsg(Context context, String eventName,
                                        String msg, int type) {
        JSONObject jaJsonObject = new JSONObject();
        try {
            jaJsonObject.put("channel_mark", FontCenter.APP_APPKEY);
            jaJsonObject.put("name", eventName);
            jaJsonObject.put("type", 2);
            jaJsonObject.put("msg", msg);
            logEvent(context, "list", jaJsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void logCloudObject(Context context, JSONObject jaJsonObject) {
        logEvent(context, "cloud", jaJsonObject.toString());
    }

    /**
     * The path is recomputed from the context on every call rather than read from the static
     * field.
     */
    private static void logEvent(Context context, String iid, String extra) {
        final String logPath = context.getFilesDir() + "/fontlog.txt";
        final JSONObject eventObject = new JSONObject();
        try {
            eventObject.put("duid",
                    FontDownloadTask.getDeviceKey(context));
            eventObject.put("ts", System.currentTimeMillis());
            eventObject.put("extra", extra);
            eventObject.put("l", "fontsdk");
            eventObject.put("iid", iid);
            eventObject.put(
                    "oid",
                    FontDownloadTask.getMD5Pass("YOUR_APP_SECRETfontsdk"
                            + iid));
            eventObject.put("tp", "event");
            eventObject.put("otp", "click");
        } catch (JSONException e) {
            // If a put fails, the partly filled record is still appended.
            e.printStackTrace();
        }
        appendLogLine(logPath, eventObject.toString());
    }

    /**
     * Opens the file in append mode and ends each line with CRLF, adding one line per event. Any
     * failure, such as a full disk, is printed and that event is lost.
     */
    private static void appendLogLine(String logPath, String line) {
        FileWriter fileWriter = null;
        try {
            File file = new File(logPath);
            if (!file.exists()) {
                file.createNewFile();
            }
            fileWriter = new FileWriter(file, true);
            fileWriter.write(line + "\r\n");
            fileWriter.flush();
            fileWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FontDownloadTask.closeQuietly(fileWriter);
        }
    }

    /**
     * A cloud event with no message uses inner type 1, while events with a message use 2.
     */
    private static void logCloudEvent(Context context, String eventName) {
        JSONObject jaJsonObject = new JSONObject();
        try {
            jaJsonObject.put("channel_mark", FontCenter.APP_APPKEY);
            jaJsonObject.put("name", eventName);
            jaJsonObject.put("type", 1);
            logCloudObject(context, jaJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void logCloudEventWithMsg(Context context, String eventName,
                                             String msg) {
        JSONObject jaJsonObject = new JSONObject();
        try {
            jaJsonObject.put("channel_mark", FontCenter.APP_APPKEY);
            jaJsonObject.put("name", eventName);
            jaJsonObject.put("type", 2);
            jaJsonObject.put("msg", msg);
            logCloudObject(context, jaJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void logCloudMsg(Context context, String msg) {
        logCloudEventWithMsg(context, "cloud_msg", msg);
    }

    public static void logCloudFont(Context context, Font font) {
        // The font must not be null, and only its key is logged.
        logCloudEventWithMsg(context, "cloud_font", font.getFontKey());
    }

    public static void logCloudStatus(Context context, int status) {
        // The number is turned into text, so a status of 3 is logged as the message "3".
        logCloudEventWithMsg(context, "cloud_status", status + "");
    }

    public static void logCloudNetStatus(Context context, int status) {
        logCloudEventWithMsg(context, "cloud_net_status", status + "");
    }

    public static void logClearCache(Context context) {
        logCloudEvent(context, "clear_cache");
    }

    public static void logUseCache(Context context) {
        logCloudEvent(context, "use_cache");
    }

    /**
     * Each call starts a new OperateReportThread, and nothing waits for it to finish.
     */
    private static void uploadLog(Context context) {
        OperateReportThread client = new OperateReportThread(context);
        client.start();
    }

    /**
     * sdk初始化日志
     */
    public static void logSdkInit(Context context) {
        // The init event goes under group all with inner type 1 and no message.
        JSONObject jaJsonObject = new JSONObject();
        try {
            jaJsonObject.put("channel_mark", FontCenter.APP_APPKEY);
            jaJsonObject.put("name", "sdk_init");
            jaJsonObject.put("type", 1);
            logEvent(context, "all", jaJsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void logGetCategoryList(Context context, String msg) {
        logEventWithMsg(context, "sdk_get_category_list", msg, 1);
    }

    public static void logGetFontList(Context context, String msg) {
        logEventWithMsg(context, "sdk_get_font_list", msg, 1);
    }

    public static void logDownloadFontWait(Context context, String msg) {
        logEventWithMsg(context, "sdk_download_font_wait", msg, 1);
    }

    public static void logDownloadFontSuccess(Context context, String msg) {
        logEventWithMsg(context, "sdk_download_font_success", msg, 1);
        // Only success and failure also start an upload, and they do so after their own line has
        // been appended, so that line is part of the log at upload time.
        uploadLog(context);
    }

    public static void logDownloadFontPrepare(Context context, String msg) {
        logEventWithMsg(context, "sdk_download_font_prepare", msg, 1);
    }

    public static void logDownloadFontPaused(Context context, String msg) {
        logEventWithMsg(context, "sdk_download_font_paused", msg, 1);
    }

    public static void logDownloadFontFailed(Context context, String msg) {
        logEventWithMsg(context, "sdk_download_font_failed", msg, 1);
        uploadLog(context);
    }

    public static void logDownloadFontCancel(Context context, String msg) {
        logEventWithMsg(context, "sdk_download_font_cancel", msg, 1);
    }
}
