/*
 * Handles the font-change broadcast. It needs all four extras. It decrypts the "right" extra with
 * a DesCipher keyed by the app's package name to get a font key. The request is accepted only if
 * an MD5 of appkey + package name + font key equals the "MD5" extra and the font parsed from
 * "json" carries that same key. It then reads an implementation class name from the fontsdk.config
 * asset, creates that class through its no-arg constructor and hands it the font. Any failure
 * along the way prints the stack trace and stops.
 */
package com.torberio.fontsdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torberio.download.FontDownloadTask;
import com.torberio.fontsdk.bean.Font;
import com.torberio.fontsdk.callback.IChangeFont;
import com.torberio.fontsdk.ttf.DesCipher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 校验换字体广播后，交给 fontsdk.config 中配置的 IChangeFont 实现处理。
 */
public class ChangeFontBroadcastReceiver extends BroadcastReceiver {
    private static String ACTION = "com.torberio.fontsdk.change";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION.equals(action)){
            String MD5 = intent.getStringExtra("MD5");
            String appkey = intent.getStringExtra("appkey");
            String json = intent.getStringExtra("json");
            String right = intent.getStringExtra("right");
            String password = context.getPackageName();
            if (MD5 != null && appkey != null && json != null && right!=null && password!=null){
                Font font;
                try {
                    DesCipher des = new DesCipher(password);
                    // A decrypt error, a parse error or a mismatch in either check returns before
                    // the config is read, so no IChangeFont is created for a request that fails
                    // verification.
                    String fontKey = des.decrypt(right);
                    String mmd5 = FontDownloadTask.getMD5Pass(appkey + password + fontKey);
                    if (!MD5.equals(mmd5)) {
                        return;
                    }
                    font = FontDownloadTask.parseFont(json);
                    if (!fontKey.equals(font.getFontKey())){
                        return;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    return;
                }

                String className = null;
                InputStream inputSream = null;
                try {
                    inputSream = context.getAssets().open("fontsdk.config");
                    BufferedReader br = new BufferedReader(new InputStreamReader(inputSream));
                    String line = null;
                    // Each non-comment line is split on '=', and the value from the last such line
                    // wins. For example, "impl=com.a.B" yields "com.a.B". A line with no '=' is
                    // skipped, "a=b=c" yields "b", and no trimming is done.
                    while((line=br.readLine())!=null){
                        if (!line.startsWith("#")){
                            String [] s = line.split("=");
                            if (s.length>1){
                                className = s[1];
                            }
                        }
                    }
                }catch (IOException e) {
                    e.printStackTrace();
                    return;
                } finally {
                    FontDownloadTask.closeQuietly(inputSream);
                }
                if (className!=null){
                    try {
                        Class<?> changeFontClass =  Class.forName(className);
                        IChangeFont changeFont = (IChangeFont) changeFontClass.newInstance();
                        changeFont.ChangeFont(font);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
