/*
 * Writes an HTTP response body to the task's file, serving as the ResponseCallback that
 * HttpClientHelper.request calls, and reports through the task's handler. It ensures the target
 * directory exists, collects reads in memory and flushes them in 160 KiB batches, then sends
 * success or failure.
 */
package com.torberio.fontsdk.download;

import android.os.Environment;
import android.os.Message;

import com.torberio.download.FontDownloadTask;
import com.torberio.fontsdk.FontSdkConfig;
import com.torberio.fontsdk.http.ResponseCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

final class DownloadWriter implements ResponseCallback
{
	private DownloadTask task;

	DownloadWriter(DownloadTask task)
	{
		this.task = task;
	}

	@Override
	public final void onDataReceived(InputStream stream, long contentLength){
		try
		{
				if(this.task.savePath==null||"".equals(this.task.savePath)){
					this.task.savePath = Environment.getExternalStorageDirectory() + "/Download/"+FontDownloadTask.getMD5Pass(this.task.url);
				}
				// A savePath without any '/' makes lastIndexOf return -1 and substring throw,
				// which ends in the failure message below.
				String dir = this.task.savePath.substring(0, this.task.savePath.lastIndexOf("/"));
				File dirFile = new File(dir);
				if (!dirFile.exists()){
					dirFile.mkdirs();
				}
		}
		catch (Exception e)
		{
			e.printStackTrace();
	    	Message message=new Message();
	        message.what=3;
	        message.obj=e;
	        task.handler.sendMessage(message);
	        return;
		} 
		
		this.task.totalBytes = contentLength;
		// A null stream comes from a redirect hop in HttpClientHelper.request: only the directory
		// step and a totalBytes of -1 take effect, and the next hop calls again with the body.
		if (stream != null){
			
			byte[] buffer = new byte[FontSdkConfig.bufferSize];
			RandomAccessFile file = null;
			ByteArrayOutputStream cache = null;
			try
			{
				long threshold = 0L;//每chache到1024*160字节即写入文件一次
				long downloaded = 0L;
				file = new RandomAccessFile(this.task.savePath, "rwd");
				// Truncates any earlier file at this path; "rwd" makes each write reach the
				// storage device synchronously.
				file.setLength(0);
				cache = new ByteArrayOutputStream();
				int index = 0;
				while ((index = stream.read(buffer, 0, FontSdkConfig.bufferSize)) != -1){
					cache.write(buffer, 0, index);
					downloaded += index;
					threshold += index;
					//如果缓存的数据达到1024*160，那么写入文件，并且通知下载进度
					if (threshold >= 163840L){
						//写文件
						file.write(cache.toByteArray());
						cache.reset();
						threshold = 0L;
						this.task.downloadedBytes = downloaded;
	                    // Progress is reported only at flushes, so onLoading sees downloadedBytes
	                    // lag by up to one batch.
	                    task.handler.sendEmptyMessage(4);
					}
				}
				//写文件
				file.write(cache.toByteArray());
				// An unknown length arrives as -1, so any finished read counts as success; 400000
				// of 500000 bytes throws, and the IOException catch turns that into a failure
				// message.
				if (downloaded >= contentLength){
	                Message message=new Message();
	                message.what=2;
	                message.obj=this.task.savePath;
	                task.handler.sendMessage(message);
	                // handleFile runs on this download thread right away, not through the handler.
	                task.callback.handleFile(task.savePath);
				} else {
					throw new IOException("connection closed after " + downloaded + " of " + contentLength + " bytes");
				}
			
			}catch (FileNotFoundException e){
				e.printStackTrace();
	            Message message=new Message();
	            message.what=3;
	            message.obj=e;
	            task.handler.sendMessage(message);
			}catch (IOException e){
				Message message=new Message();
                message.what=3;
                message.obj=e;
                task.handler.sendMessage(message);
				e.printStackTrace();
			}finally{
				FontDownloadTask.closeQuietly(file);
				FontDownloadTask.closeQuietly(cache);
			}
		}
	}
}
