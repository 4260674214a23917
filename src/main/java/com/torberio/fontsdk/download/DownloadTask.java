/*
 * Thread that downloads one url to savePath. It fails at once, with a what=3 message carrying an
 * exception, when there is no connected network or storage is not mounted. Otherwise it sends
 * what=1 to mark the start and hands the response body to a DownloadWriter through
 * HttpClientHelper. Status reaches DownloadHandler only as Handler messages, with the exception as
 * obj on failure. Every exit path removes its url from DownloadManager.
 */
package com.torberio.fontsdk.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.torberio.download.FontDownloadTask;
import com.torberio.fontsdk.callback.FileDownloadCallBack;
import com.torberio.fontsdk.http.HttpClientHelper;

import java.util.HashMap;

import org.apache.http.HttpException;

public final class DownloadTask extends Thread
{
  
  String url;

  String savePath;

  FileDownloadCallBack callback;

  /**
   * Built in the field initializer, so it is created on the thread that constructs the task, not
   * in run.
   */
  Handler handler = new DownloadHandler(this);
  long totalBytes;
  long downloadedBytes;
  private Context context;

  DownloadTask(Context context, String url, String savePath, FileDownloadCallBack callback)
  {
	this.context=context;
    this.url = url;
    this.savePath = savePath;
    this.callback = callback;
  }
  
  @Override
  public final void run()
  {
    // -1 means no connected active network; the failure's exception then has an empty message.
    if(FontDownloadTask.getNetworkType(context)==-1){
      Message message=new Message();
      message.what=3;
      message.obj=new Exception("");
      handler.sendMessage(message);
      // Removal is needed on this early path too, because the finally block below is not reached
      // from here.
      DownloadManager.getInstance(context).removeTask(this.url);
      return;
    }
    if(!FontDownloadTask.isExternalStorageWritable()){
      Message message=new Message();
      message.what=3;
      message.obj=new RuntimeException("SDCard can not use");
      handler.sendMessage(message);
      DownloadManager.getInstance(context).removeTask(this.url);
      return;
    }
    //通知下载开始
    handler.sendEmptyMessage(1);
    try
    {
      // Raw map of request headers handed to HttpClientHelper.request.
      HashMap header=new HashMap();
      header.put("Accept", "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
      header.put("Accept-Language", "zh-CN");
      header.put("Charset", "UTF-8");
      header.put("Connection", "Keep-Alive");
      //通过 http 访问获取网络数据
      HttpClientHelper httpClientHelper = new HttpClientHelper(context);
      //将下载数据写入到文件 保存文件并通知下载完成 or 下载失败
      httpClientHelper.request(this.url, header, new DownloadWriter(this), true);
    }
    catch (HttpException e)
    {
      e.printStackTrace();
      Message message=new Message();
      message.what=3;
      message.obj=e;
      // The return still passes through finally, so removeTask runs exactly once on this path too.
      handler.sendMessage(message);
      return;
    } finally{
      //移除下载任务
      DownloadManager.getInstance(context).removeTask(this.url);
    }
  }
}
