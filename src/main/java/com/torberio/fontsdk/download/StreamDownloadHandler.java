/*
 * Writes an HTTP response stream to the task's save path and reports through task.handler: what 4
 * for progress, 2 with the path on completion, and 3 with the exception on any failure. On success
 * it also passes the path to task.callback.handleFile. When inputStream is null, only totalBytes
 * is stored and no message is sent.
 */
package com.torberio.fontsdk.download;

import android.os.Environment;
import android.os.Message;

import com.torberio.download.FontDownloadTask;
import com.torberio.fontsdk.SdkConfig;
import com.torberio.fontsdk.http.ResponseCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

final class StreamDownloadHandler implements ResponseCallback {
	private DownloadTask task;

	StreamDownloadHandler(DownloadTask task) {
		this.task = task;
	}

	@Override
	public final void onDataReceived(InputStream inputStream, long totalBytes) {
		try {
			// With no save path, the file goes to Download on external storage, named by the MD5
			// of the url.
			if (task.savePath == null || "".equals(task.savePath)) {
				task.savePath = Environment.getExternalStorageDirectory()
						+ "/Download/" + FontDownloadTask.getMD5Pass(task.url);
			}
			// A path with no "/" makes lastIndexOf return -1, so substring throws and the catch
			// below reports what 3.
			String saveFileFolder = task.savePath.substring(0,
					task.savePath.lastIndexOf("/"));
			File file = new File(saveFileFolder);
			if (!file.exists()) {
				file.mkdirs();
			}

		} catch (Exception e) {
			e.printStackTrace();
			Message msg = new Message();
			msg.what = 3;
			msg.obj = e;
			task.handler.sendMessage(msg);
			return;
		}

		RandomAccessFile saveFile = null;
		ByteArrayOutputStream bos = null;
		task.totalBytes = totalBytes;

		if (inputStream != null) {
			byte[] buffer = new byte[SdkConfig.bufferSize];
			long downloadedBytes = 0l;
			long writeBytes = 0;
			int size = 0;
			try {
				// Mode "rwd" writes file content through to storage on every write. setLength(0)
				// then drops any earlier content, so each download restarts from byte zero.
				saveFile = new RandomAccessFile(task.savePath, "rwd");
				saveFile.setLength(0);
				bos = new ByteArrayOutputStream();

				while ((size = inputStream.read(buffer, 0,
						SdkConfig.bufferSize)) != -1) {
					bos.write(buffer, 0, size);
					downloadedBytes += size;
					writeBytes += size;
					// Data is buffered and written in batches of at least 160 KiB (163840 bytes),
					// each followed by a progress message. With 4096-byte reads, the first flush
					// comes after 40 reads.
					if (writeBytes >= 160 * 1024) {
						saveFile.write(bos.toByteArray());
						bos.reset();
						writeBytes = 0;
						task.downloadedBytes = downloadedBytes;
						task.handler
								.sendEmptyMessage(4);
					}
				}
				// Writes whatever is still buffered after the stream ends, which may be nothing.
				saveFile.write(bos.toByteArray());
				// If fewer than totalBytes arrived, a failure is sent instead of success.
				if (downloadedBytes >= totalBytes) {
					Message msg = new Message();
					msg.what = 2;
					msg.obj = task.savePath;
					task.handler.sendMessage(msg);
					task.callback.handleFile(task.savePath);
				} else {
					throw new IOException("connection closed after " + downloadedBytes + " of " + totalBytes + " bytes");
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 3;
				msg.obj = e;
				task.handler.sendMessage(msg);
			} catch (IOException e) {
				Message msg = new Message();
				msg.what = 3;
				msg.obj = e;
				task.handler.sendMessage(msg);
				e.printStackTrace();
			} finally {
				// Both streams are closed whether the download succeeded or failed, and a close
				// error is only printed.
				try {
					if (saveFile != null) {
						saveFile.close();
					}
					if (bos != null) {
						bos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
