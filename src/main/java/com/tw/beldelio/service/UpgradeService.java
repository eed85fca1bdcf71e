/*
 * Runs once when the service is created and hands the work to ExecutorPool. That work clears stale
 * copies of this app's APK from the cache directory, asks the server whether there is a newer
 * version, downloads it into the cache directory, and then opens UpgradeActivity with the file
 * path and a force flag. The worker never starts the activity itself. It stores the path and the
 * flag in the service's fields and posts a message to the handler, which starts the activity and
 * stops the service. Each branch that ends with nothing to install calls stopSelf directly.
 */
package com.tw.beldelio.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import com.tw.beldelio.UpgradeActivity;
import com.tw.beldelio.network.APKUpgradeCheckRequest;
import com.tw.beldelio.network.DownloadAPKRequest;
import com.tw.beldelio.network.ResponseData;
import com.tw.beldelio.network.data.APKUpgradeCheckResponseData;
import com.tw.beldelio.utils.ExecutorPool;

import java.io.File;
import java.io.IOException;

public class UpgradeService  extends Service {

    private static final String TAG = "UpgradeService";
    /**
     * Absolute path of the cache directory, set in onCreate before the worker starts; the cleanup
     * scans it and downloads are saved into it.
     */
    private String saveAPKPath = "";
    /**
     * Local path of the APK to install, written by the worker in toUpgradeAPK and read by the
     * handler.
     */
    private String upgradeAPKURL = "";
    /**
     * The server's forceUpdate flag, set only after a successful download; it stays false when a
     * cached file is installed instead.
     */
    private boolean isForce2Update = false;
    private static final int HANDLERMSG_UPGRADEAPK = 0x0001;
    /**
     * Built with no Looper argument, so the handler binds to the thread that constructs the
     * service, which is the main thread for a Service; messages from the worker therefore start
     * the activity on that thread. The two branches differ only in the message text and the
     * isForce extra, and both stop the service after starting the activity.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == HANDLERMSG_UPGRADEAPK){
                if(isForce2Update){
                    Intent upgradeIntent = new Intent(UpgradeService.this,UpgradeActivity.class);
                    upgradeIntent.putExtra("message","当前应用有新版本，请更新后使用!!!");
                    upgradeIntent.putExtra("isForce",true);
                    upgradeIntent.putExtra("apkUrl",upgradeAPKURL);
                    // NEW_TASK is required because the activity is started from a Service context,
                    // not from an Activity.
                    upgradeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    UpgradeService.this.startActivity(upgradeIntent);
                    UpgradeService.this.stopSelf();
                }else{
                    Intent upgradeIntent = new Intent(UpgradeService.this,UpgradeActivity.class);
                    upgradeIntent.putExtra("message","当前应用有新版本，需要更新后重新使用");
                    upgradeIntent.putExtra("isForce",false);
                    upgradeIntent.putExtra("apkUrl",upgradeAPKURL);
                    upgradeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    UpgradeService.this.startActivity(upgradeIntent);
                    UpgradeService.this.stopSelf();
                }
            }
            super.handleMessage(msg);
        }
    };
    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG,"upgradeService onCreate:::::::::::::::::::::::::::::::");
        // This must be set before the runnable is submitted, because the runnable reads it as soon
        // as it runs.
        this.saveAPKPath = getCacheDir().getAbsolutePath();
        ExecutorPool.submit(new CheckAndUpgradeAPKRunnable());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reads the installed versionCode and returns 0 if the package lookup fails, in which case any
     * cached APK of this app counts as newer.
     */
    private int getAPPVersionCode(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo;
        int versionCode = 0;
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            String versionName = packInfo.versionName;
            versionCode = packInfo.versionCode;
            System.out.println(versionCode+" "+versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    private class CheckAndUpgradeAPKRunnable implements Runnable{
        /**
         * Set only by requestDownLoadAPK when a download succeeds; an empty value means no local
         * APK is ready, and requestUpgradeAPK then stops the service.
         */
        private String biggestVersionApkPath = "";
        @Override
        public void run() {
            Log.d(TAG,"CheckAndUpgradeAPKRunnable start:::::::::::::::::::::::::::::::start");
            int versionCode = getAPPVersionCode(UpgradeService.this);
            String packageName = getPackageName();
            File rootFolder = new File(saveAPKPath);
            File[] childFiles = rootFolder.listFiles();
            // listFiles returns null when the directory is missing or cannot be read, so the
            // cleanup is skipped but the server is still asked.
            if (childFiles == null) {
                requestUpgradeAPK(versionCode);// 缓存目录无法列出时不检查本地安装包
                return;
            }
            File file;
            // Cleanup pass: files that do not end in .apk are skipped, unparsable APKs are
            // deleted, other apps' APKs are left alone, and this app's APKs at or below the
            // installed version are deleted. For example, with version 5 installed and cached
            // copies of versions 5 and 7, the version 5 file is removed and the version 7 file
            // stays.
            for (int i = 0; i < childFiles.length; i++) {
                file = childFiles[i];
                if (!file.getName().endsWith(".apk"))
                    continue;
                PackageManager packageManager = getPackageManager();
                PackageInfo packageinfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(),
                        PackageManager.GET_ACTIVITIES);
                if (packageinfo == null) {
                    file.delete();
                } else {// 是apk
                    String pkName = packageinfo.packageName;// 名字
                    int versionCodeTmp = packageinfo.versionCode;// 版本号
                    if(!pkName.equals(packageName)){//不是这款软件的安装包
                    }else{//是这款软件的安装包
                        if(versionCodeTmp <= versionCode){
                            file.delete();
                        }
                    }
                }
            }
            requestUpgradeAPK(versionCode);
        }
        /**
         * The request is synchronous, so it blocks the worker thread. An error reply or an empty
         * file field both fall back to biggestVersionApkPath when it is set and stop the service
         * otherwise; a non-empty file name starts a download.
         */
        private void requestUpgradeAPK(int versionCode){
            APKUpgradeCheckRequest apkUpgradeCheckRequest = new APKUpgradeCheckRequest(versionCode);
            ResponseData responseData = apkUpgradeCheckRequest.syncRequest();
            if(responseData.data == null || responseData.code != 0) {
                if(biggestVersionApkPath == null || biggestVersionApkPath.equals("")){
                    stopSelf();
                }else {
                    toUpgradeAPK(biggestVersionApkPath);
                }
            }else if(((APKUpgradeCheckResponseData)responseData.data).file == null || ((APKUpgradeCheckResponseData)responseData.data).file.equals("")) {//已经是最新版本
                if(biggestVersionApkPath == null || biggestVersionApkPath.equals("")){
                    stopSelf();
                }else {
                    toUpgradeAPK(biggestVersionApkPath);
                }
            }else{
                // On success, requestDownLoadAPK has already set biggestVersionApkPath to the
                // downloaded file.
                if(requestDownLoadAPK(((APKUpgradeCheckResponseData)responseData.data).file)){
                    // The flag is stored before toUpgradeAPK posts its message, so the handler
                    // reads the new value when it runs.
                    isForce2Update = ((APKUpgradeCheckResponseData)responseData.data).forceUpdate;
                    toUpgradeAPK(biggestVersionApkPath);
                }else{
                    stopSelf();
                }
            }
        }
        /**
         * Downloads into the cache directory and accepts the result only if the reply has code 0,
         * names a file, that file resolves inside the cache directory and it is an APK of this
         * package. An APK of another package is deleted. It returns true only after recording the
         * file's path.
         */
        private boolean requestDownLoadAPK(String file){
            DownloadAPKRequest apkDownReq = new DownloadAPKRequest(file,saveAPKPath);
            ResponseData data = apkDownReq.syncRequest();
            if(data == null || data.code != 0){
                return false;
            }
            String resFile = (String)data.data;
            if(resFile == null){
                return false;
            }
            // The name comes from the download reply, so it is checked against the folder before
            // it is used.
            File apkFile = new File(saveAPKPath, resFile);
            if(!isInsideFolder(apkFile, saveAPKPath)){
                return false;
            }
            if(!isPackageOfThisApp(apkFile)){
                apkFile.delete();
                return false;
            }
            biggestVersionApkPath = saveAPKPath +"/"+ resFile;

            return true;
        }
        /**
         * Compares canonical paths, which resolve '..' and symbolic links. The separator is
         * appended so that a sibling path such as /cache2/a.apk does not pass for the base /cache.
         * Any IOException counts as outside the folder.
         */
        private boolean isInsideFolder(File file, String folder){
            try {
                String base = new File(folder).getCanonicalPath();
                String target = file.getCanonicalPath();
                return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
            } catch (IOException e) {
                return false;
            }
        }
        /**
         * Flags of 0 are enough because only packageName is read; a null result means the file
         * could not be parsed as an APK.
         */
        private boolean isPackageOfThisApp(File apkFile){
            PackageInfo packageinfo = getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
            return packageinfo != null && getPackageName().equals(packageinfo.packageName);
        }
        /**
         * Runs on the worker thread; the path is written before the message is sent so the handler
         * reads the new path.
         */
        private void toUpgradeAPK(String fileUrl){
            upgradeAPKURL = fileUrl;
            handler.sendEmptyMessage(HANDLERMSG_UPGRADEAPK);
        }
    }
}
