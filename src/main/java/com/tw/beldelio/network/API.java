/*
 * Collects device and app details into a JSON string kept in the static DEVICEINFO, next to the
 * host prefix and tags that requests use. loadDeviceInfo must run with a Context before DEVICEINFO
 * is read. Until then DEVICEINFO stays empty, and each later call overwrites it.
 */
package com.tw.beldelio.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

public class API {

    public final static String API_HOST = "http://api.lessons.example/";
    public final static String PLATFORM="a";//产品APK的平台标识
    public final static String USER_TAG="class";//软件用户标签

    public static String DEVICEINFO="";//设备信息


    /**
     * The "v" entry comes from getAPPVersionCode, so it is 0 when the package lookup fails.
     * sdkversion is stored as a string, not a number.
     */
    public static void loadDeviceInfo(Context context){
        Map<String,Object> deviceInfoMap=new HashMap<>();
        deviceInfoMap.put("apkTag",USER_TAG);
        deviceInfoMap.put("v",getAPPVersionCode(context));
        deviceInfoMap.put("model",Build.MODEL);
        deviceInfoMap.put("platform",PLATFORM);
        deviceInfoMap.put("sdkversion",Build.VERSION.SDK_INT+"");
        deviceInfoMap.put("productName",Build.PRODUCT);
        deviceInfoMap.put("deviceName",Build.DEVICE);
        API.DEVICEINFO=JSON.toJSONString(deviceInfoMap);

    }
    //APP versionCode
    public static int getAPPVersionCode(Context mContext) {
        // Looks up this app's own package with flags 0. versionName is read only for the stdout
        // print, and a NameNotFoundException leaves the result at 0.
        PackageManager packageManager = mContext.getPackageManager();
        PackageInfo packageInfo;
        int versionCode=0;
        try {
            packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            String versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
            System.out.println(versionCode+" "+versionName);
            return versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }


}
