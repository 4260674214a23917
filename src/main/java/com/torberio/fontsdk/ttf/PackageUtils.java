/*
 * Queries PackageManager about installed apps by package name, logging each query under
 * "FontSDKLOG" with the context and package name.
 */
package com.torberio.fontsdk.ttf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class PackageUtils {    
    /**
     * Returns true only when getPackageInfo finds the package; NameNotFoundException maps to
     * false.
     */
    public static boolean isPackageInstalled(Context context,String packageName){        
        PackageInfo packageInfo = null;        
        try {
            Log.i("FontSDKLOG","the applicaton is "+context.toString()+", the package name is " +packageName);
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);        
        } catch (PackageManager.NameNotFoundException e) {            
            packageInfo = null;
        }        
        if(packageInfo ==null){            
            return false;        
        }else{            
            return true;        
        }    
    } 
    
    /**
     * Returns 0 when the package is not installed, so 0 cannot tell a missing app from one whose
     * versionCode is 0.
     */
    public static int getVersionCode(Context context,String packageName){
        PackageInfo packageInfo;        
        try {
            Log.i("FontSDKLOG","the applicaton is "+context.toString()+", the package name is " +packageName);
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {            
            
        }
        return 0;
    }
}
