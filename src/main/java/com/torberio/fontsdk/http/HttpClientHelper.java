/*
 * Performs HTTP requests with Apache HttpClient or HttpURLConnection, guided by the network state
 * kept in FontSdkConfig. requestBytes loads a whole body into memory, request streams a GET or
 * POST body to a ResponseCallback such as DownloadWriter, and postData sends a form body built by
 * FontDownloadTask. Both HttpClient methods refuse to run when networkType is -1, set a proxy when
 * it is 3 or 4, turn off automatic redirects and follow 301 or 302 themselves by calling again
 * with the Location value, and shut the client down when done, wrapping I/O errors in
 * HttpException.
 */
package com.torberio.fontsdk.http;

import android.content.Context;
import android.net.Proxy;
import android.os.Build;

import com.torberio.download.FontDownloadTask;
import com.torberio.fontsdk.FontSdkConfig;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;

public final class HttpClientHelper
{
  private Context context;

  public HttpClientHelper(Context context)
  {
    this.context = context;
  }

	/**
	 * Returns the body of a 200 response, or null for a 200 without an entity or any status other
	 * than 200, 301 and 302.
	 */
	public final byte[] requestBytes(String url, HashMap headers) throws HttpException{
		HttpClient httpClient = null;
		if (FontSdkConfig.networkType == -1){
			throw new HttpException("Http NoAvailable");
		}
		try
		{
			HttpParams httpParams = new BasicHttpParams();
			if ((FontSdkConfig.networkType == 3) || (FontSdkConfig.networkType == 4)){
				String proxyHost =null;
				int proxyPort = -1;
				// From API level 13 the proxy comes from the JVM properties http.proxyHost and
				// http.proxyPort; older releases ask android.net.Proxy with the Context.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
					proxyHost = System.getProperties().getProperty("http.proxyHost");
					try {
						proxyPort = Integer.parseInt(System.getProperties()
								.getProperty("http.proxyPort"));
					} catch (NumberFormatException e) {
						// A missing or non-numeric port makes parseInt throw, so the port falls
						// back to 80.
						proxyPort = 80;
						e.printStackTrace();
					}
				} else {
					proxyHost = Proxy.getHost(context);
					proxyPort = Proxy.getPort(context);
				}
				
				// With no proxy host the client connects directly even on networkType 3 or 4.
				if (proxyHost != null) {
					HttpHost httpHost = new HttpHost(proxyHost, proxyPort);
					httpParams.setParameter(
							"http.route.default-proxy", httpHost);
				}
			}
			HttpConnectionParams.setConnectionTimeout(httpParams, FontSdkConfig.connectTimeout);
			HttpConnectionParams.setSoTimeout(httpParams, FontSdkConfig.readTimeout);
			HttpConnectionParams.setSocketBufferSize(httpParams, FontSdkConfig.bufferSize);
			// Redirects are followed by hand below, so the client must not follow them itself.
			HttpClientParams.setRedirecting(httpParams, false);
			httpClient = new DefaultHttpClient(httpParams);
			HttpGet requestMethod = new HttpGet(url);
			if ((headers != null) && (headers.size() > 0)){
				Iterator iterator = headers.keySet().iterator();
				while (iterator.hasNext()){
					String name = (String)iterator.next();
					String value= (String)headers.get(name);
					requestMethod.addHeader(name, value);
				}
			}
			BasicHttpContext httpContext = new BasicHttpContext();
			HttpResponse httpResponse = httpClient.execute(requestMethod, httpContext);
			if (httpResponse != null)
				if (httpResponse.getStatusLine().getStatusCode() == 200){
					HttpEntity entity= httpResponse.getEntity();
					if (entity != null){
						return EntityUtils.toByteArray(entity);
					}
				}else if ((httpResponse.getStatusLine().getStatusCode() == 302) ||(httpResponse.getStatusLine().getStatusCode() == 301)){
					// Each hop builds its own client, and this one is shut down in finally only
					// once the recursive call has returned; the header name is matched without
					// regard to case.
					return requestBytes(httpResponse.getHeaders("location")[0].getValue(), headers);
				}
			return null;
		}catch (SocketTimeoutException e){
			// Both catches keep only the message; an HttpException from a redirect hop is not an
			// IOException and passes through unchanged.
			throw new HttpException(e.getMessage());
		}catch (IOException e){
			throw new HttpException(e.getMessage());
		}finally{
			// Shutting down the connection manager closes the connection whether the method
			// returned or threw.
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
	}

	//正式下载文件
  public final void request(String url, HashMap headers, ResponseCallback callback, boolean useGet) throws HttpException
  {
    // Unlike requestBytes, the body goes to callback.onDataReceived inside the try, so the
    // callback must read the stream fully before returning, because finally then shuts the
    // connection down.
    HttpClient httpClient = null;
    if (FontSdkConfig.networkType == -1){
    	throw new HttpException("Http NoAvailable");
    }
    try{
    		HttpParams httpParams = new BasicHttpParams();
    		if ((FontSdkConfig.networkType == 3) || (FontSdkConfig.networkType == 4)){
    			String proxyHost =null;
    			int proxyPort = -1;
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
    				proxyHost = System.getProperties().getProperty("http.proxyHost");
    				try {
    					proxyPort = Integer.parseInt(System.getProperties().getProperty("http.proxyPort"));
    				} catch (NumberFormatException e) {
    					proxyPort = 80;
    					e.printStackTrace();
    				}
    			} else {
    				proxyHost = Proxy.getHost(context);
    				proxyPort = Proxy.getPort(context);
    			}
    			if (proxyHost != null) {
    				HttpHost httpHost = new HttpHost(proxyHost, proxyPort);
    				httpParams.setParameter("http.route.default-proxy", httpHost);
    			}
    		}
    	HttpConnectionParams.setConnectionTimeout(httpParams, FontSdkConfig.connectTimeout);
    	HttpConnectionParams.setSoTimeout(httpParams, FontSdkConfig.readTimeout);
    	HttpConnectionParams.setSocketBufferSize(httpParams, FontSdkConfig.bufferSize);
    	HttpClientParams.setRedirecting(httpParams, false);
    	httpClient = new DefaultHttpClient(httpParams);
    	BasicHttpContext httpContext = new BasicHttpContext();
    	if (useGet){
    		HttpGet requestMethod = new HttpGet(url);
    		if ((headers != null) && (headers.size() > 0)){
    				Iterator iterator = headers.keySet().iterator();
    				while (iterator.hasNext()){
    					String name = (String)iterator.next();
    					String value= (String)headers.get(name);
    					requestMethod.addHeader(name, value);
    				}
    	    }
    		HttpResponse httpResponse = httpClient.execute(requestMethod, httpContext);
    		// A 206 partial response is accepted like 200; contentLength is negative when the
    		// server gives no length.
    		if ((httpResponse.getStatusLine().getStatusCode() == 200) || (httpResponse.getStatusLine().getStatusCode() == 206)){
	    		HttpEntity entity = httpResponse.getEntity();
	            InputStream content = entity.getContent();
	            long contentLength = entity.getContentLength();
	            callback.onDataReceived(content, contentLength);
    		}else if ((httpResponse.getStatusLine().getStatusCode() == 301) || (httpResponse.getStatusLine().getStatusCode() == 302)){
    			String location = httpResponse.getHeaders("location")[0].getValue();
    			// Before following the redirect the callback gets a null stream and a length of
    			// -1, which lets it tell a hop from the body.
    			callback.onDataReceived(null, -1L);
    			request(location, headers, callback, useGet);
    		}else if (httpResponse.getStatusLine().getStatusCode()==404){
    			// A 404 becomes FileNotFoundException, which the IOException catch below turns
    			// into an HttpException with the message "'url' file not found".
    			throw new FileNotFoundException("'" + url + "'" + " file not found");
    		}else{
    			// Any other status, for example 500, is reported as "'url' answered 500".
    			throw new IOException("'" + url + "'" + " answered " + httpResponse.getStatusLine().getStatusCode());
    		}
    	}else{
    		// The POST branch sends only the headers, with no request body, and treats statuses
    		// exactly as the GET branch does.
    		HttpPost postMethod = new HttpPost(url);
    		if (headers != null && headers.size() > 0) {
	    		Iterator iterator = headers.keySet().iterator();
	    		while (iterator.hasNext()) {
		    			String name = (String) iterator.next();
		    			String value= (String)headers.get(name);
		    			postMethod.addHeader(name, value);
		    	}

    		} 
    		HttpResponse httpResponse=httpClient.execute(postMethod, httpContext);
    		if ((httpResponse.getStatusLine().getStatusCode() == 200) || (httpResponse.getStatusLine().getStatusCode() == 206)){
	    		HttpEntity entity = httpResponse.getEntity();
	            InputStream content = entity.getContent();
	            long contentLength = entity.getContentLength();
	            callback.onDataReceived(content, contentLength);
    		}else if ((httpResponse.getStatusLine().getStatusCode() == 301) || (httpResponse.getStatusLine().getStatusCode() == 302)){
	    		String location = httpResponse.getHeaders("location")[0].getValue();
	    		callback.onDataReceived(null, -1L);
	    		request(location, headers, callback, useGet);
    		}else if (httpResponse.getStatusLine().getStatusCode()==404){
    			throw new FileNotFoundException("'" + url + "'" + " file not found");
    		}else{
    			throw new IOException("'" + url + "'" + " answered " + httpResponse.getStatusLine().getStatusCode());
    		}
    	}
     }catch (SocketTimeoutException e){
    	 throw new HttpException(e.getMessage());
     }catch (IOException e){
    	 throw new HttpException(e.getMessage());
     }catch (Exception e){
    	 throw new HttpException(e.getMessage());
     }finally{
    	 if (httpClient != null)
    		 httpClient.getConnectionManager().shutdown();
    }
  }

  /**
   * Returns "success" when the server answers 200 and null for any other status; I/O errors reach
   * the caller as IOException after the disconnect.
   */
  public final String postData(String url, String data)
		    throws IOException
  {
		byte[] body = FontDownloadTask.buildRequestBody(this.context, data);
		URL postUrl = new URL(url);
		HttpURLConnection dataConn = (HttpURLConnection)postUrl.openConnection();
		dataConn.setRequestMethod("POST");
		dataConn.setConnectTimeout(15000);
		dataConn.setDoOutput(true);
		dataConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// Content-Length is the byte count of the built body, not the length of data.
		dataConn.setRequestProperty("Content-Length", String.valueOf(body.length));
		String result = null;
		try {
			// The body must be written and closed before getResponseCode, which sends the request
			// and reads the status line.
			OutputStream outputStream=dataConn.getOutputStream();
			outputStream.write(body);
			outputStream.flush();
			outputStream.close();
			if (dataConn.getResponseCode() == 200){
				InputStream inputStream = dataConn.getInputStream();
				BufferedReader reader=new BufferedReader(new InputStreamReader(inputStream));
			    StringBuffer buffer=new StringBuffer();
			    while (true){
			    		String line=reader.readLine();
			    		if (line==null) 
			    			break;
			    		buffer.append(line);
			    }
			   reader.close();
			   result=buffer.toString();
			   result = "success";
			}
		} finally {
			// closes the socket and its streams, also when writing or reading failed
			dataConn.disconnect();
		}
		return result;
  }
}
