/*
 * Relays a DownloadTask's events to its callback on the thread whose Looper this Handler uses:
 * codes 1 to 4 mean start, success with a path, failure with an exception, and progress.
 */
package com.torberio.fontsdk.download;

import android.os.Handler;
import android.os.Message;

final class DownloadHandler extends Handler
{
  private DownloadTask task;

  DownloadHandler(DownloadTask task)
  {
    this.task = task;
  }

  public final void handleMessage(Message message)
  {
	  	switch(message.what){
	  	case 1:
	  		task.callback.onStart();
	  		break;
	  	case 2:
	  		task.callback.onSuccess((String)message.obj);
	  		break;
	  	case 3:
	  		task.callback.onFailure((Exception)message.obj);
	  		break;
	  	case 4:
	  		task.callback.onLoading(task.totalBytes, task.downloadedBytes);
	  		break;
	  	}
  }
}
