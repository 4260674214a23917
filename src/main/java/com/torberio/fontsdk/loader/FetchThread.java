/*
 * Runs one load off the calling thread: the loader's cached bytes are used when present, otherwise
 * the URL is fetched over HTTP and the reply handed to saveCache. The bytes then go to
 * handleResponse, or, when none were obtained, the error message goes to onErr.
 */
package com.torberio.fontsdk.loader;

import com.torberio.fontsdk.http.HttpClientHelper;

import org.apache.http.HttpException;

final class FetchThread extends Thread {


    private BaseLoader loader;

    FetchThread(BaseLoader loader) {
        this.loader = loader;
      
    }

    @Override
    public final void run() {
        byte[] responseByteArray = loader.readCache();
        String errMsg="";
        if (responseByteArray == null) { // 无缓存，先做网络请求
            HttpClientHelper requestor = new HttpClientHelper(this.loader.getContext());
            try {

                // Only HttpException is caught, so a null return without an exception reaches
                // onErr with an empty message.
                responseByteArray = requestor.requestBytes(this.loader.url, null);

            } catch (HttpException e) {
                loader.deleteCache();
                e.printStackTrace();
                errMsg=e.getMessage();
            }
            loader.saveCache(responseByteArray);
        }
        if (responseByteArray == null) { // 网络错误,处理错误
            loader.onErr(errMsg);
        } else { // 得到数据，做进一步解析
        	loader.handleResponse(responseByteArray);
        }
        
    }
}
