/*
 * Uploads the SDK's operation log once per run. It reads the whole log file as text and posts it
 * with the device key as duid. The file is deleted only when the server answers exactly "success",
 * so a failed upload keeps the log for a later run.
 */
package com.torberio.fontsdk.loader;

import android.content.Context;

import com.torberio.download.FontDownloadTask;
import com.torberio.fontsdk.FontSdkLogger;
import com.torberio.fontsdk.http.HttpClientHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public final class OperateReportThread extends Thread {

	    private Context context;
	    private String url;

	    public OperateReportThread(Context context) {
	        this.context = context;
	    }

	    @Override
	    public final void run() {
	        url = "http://dc.stats.example/api.php?type=operate" + "&duid=" + FontDownloadTask.getDeviceKey(context);

	        // read log file
	        String logPath = FontSdkLogger.getLogPath();
	        StringBuffer result = new StringBuffer();
	        File file = new File(logPath);
			if (!file.exists()) {
				// we only upload logs when the log file exists
				return;
			}
	        BufferedReader in = null;
	        try {
				in = new BufferedReader(
						new InputStreamReader(new FileInputStream(logPath)));
				String line = null;
				while ((line = in.readLine()) != null) {
					// Every line gets a trailing "\n", so the posted text ends in a newline even
					// if the file did not; a read error still leads to an upload of whatever was
					// read, possibly an empty string.
					result.append(line).append("\n");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				FontDownloadTask.closeQuietly(in);
			}
	        //upload
	        try {
	        	HttpClientHelper client = new HttpClientHelper(context);
	            String ret = client.postData(url, result.toString());
	            if ("success".equals(ret)) {
	                file.delete();
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        
	    }



}
