/*
 * Keeps a downloaded copy of the web files for one tag current and points URLS at it. init
 * resolves paths under the app's files directory and reads the local version. That comes from the
 * saved version file when its unpacked folder exists, otherwise from the bundled asset. init then
 * asks the server for its version. A higher server version is downloaded as a zip on ExecutorPool,
 * unzipped, recorded in the version file and published through URLS. The callback hears about each
 * outcome. currentVersionData is shared by the response handler, the download listener and
 * saveUpdatedFilesVersion.
 */
package com.tw.beldelio.controller;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tw.beldelio.URLS;
import com.tw.beldelio.network.RequestCallback;
import com.tw.beldelio.network.ResponseData;
import com.tw.beldelio.network.WebUpgradeCheckRequest;
import com.tw.beldelio.network.data.WebUpgradeData;
import com.tw.beldelio.utils.ExecutorPool;
import com.tw.beldelio.utils.FileDownLoader;
import com.tw.beldelio.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class UpgradeWebViewController  {

    //升级检查接口
    private WebUpgradeCheckRequest webUpgradeCheckRequest;

    /**
     * Holds the last known version. It is null when neither the version file nor the bundled asset
     * could be read.
     */
    private WebUpgradeData currentVersionData;
    /**
     * The tag "login" selects the login file path in URLS. Any other tag selects the conference
     * path.
     */
    private String upgradeWebViewTag="";


    
    private static final String TAG = "WebUpgradeController";


    //更新根目录路径
    private String UPDATE_ROOT_PATH = "";

    private WebUpgradeCallback webUpgradeCallback;

    //Web版本文件
    private String VERSION_FILEPATH = "/version";

    /**
     * The versionCode of the unpacked folder currently in use. It stays empty while only the
     * bundled files are used, and getVersion returns it.
     */
    private String upgradedVersion="";

    /**
     * Both paths start out relative and only become absolute in init. init must therefore run
     * exactly once, since each call prefixes them again.
     */
    public UpgradeWebViewController(String tag){
        upgradeWebViewTag=tag;
        UPDATE_ROOT_PATH="/"+upgradeWebViewTag;
    }

    public void init(Context context){
        UPDATE_ROOT_PATH=context.getFilesDir().getAbsolutePath()+UPDATE_ROOT_PATH;
        // Example: tag "login" gives root "<files>/login" and version file
        // "<files>/login//version". java.io.File collapses the double separator.
        VERSION_FILEPATH=UPDATE_ROOT_PATH+"/"+VERSION_FILEPATH;
        // This only succeeds when the file parses and the folder it names exists. If the folder is
        // missing, loadOriginVersion replaces whatever was read with the bundled version.
        if(!loadUpdatedFilesVersion()){
            //没有更新过的文件，读取内置版本
            loadOriginVersion(context);
        }else{
            upgradedVersion=currentVersionData.versionCode;
            // Example: tag "login" with versionCode "1.2" sets the login path to
            // "<files>/login/login-1.2".
            if(upgradeWebViewTag.equals("login"))
            {
                URLS.getInstance().updateLoginFilePath(UPDATE_ROOT_PATH+"/"+upgradeWebViewTag+"-"+upgradedVersion);
            }else
            {
                URLS.getInstance().updateConferenceFilePath(UPDATE_ROOT_PATH+"/"+upgradeWebViewTag+"-"+upgradedVersion);
            }

        }

        webUpgradeCheckRequest=new WebUpgradeCheckRequest("webupgrade/"+upgradeWebViewTag+"/version");
        webUpgradeCheckRequest.request(new RequestCallback() {
            @Override
            public void onResponse(ResponseData responseData) {
                // A non-zero code or missing data is treated the same as being up to date.
                if(responseData.code!=0|| responseData.data==null){
                    if(webUpgradeCallback!=null){
                        webUpgradeCallback.onNoNeedToUpgrade();
                    }
                    return;
                }
                WebUpgradeData currentServerData=(WebUpgradeData)responseData.data;

                // A null local version counts as 0. Example: local 3 and server 5 give diff 2,
                // which forces the update. Server 4 gives diff 1, and the server's own flag
                // decides.
                int diff=currentServerData.version-(currentVersionData==null?0:currentVersionData.version);
                if(diff<=0){
                    if(webUpgradeCallback!=null){
                        webUpgradeCallback.onNoNeedToUpgrade();
                    }
                    return;
                }

                boolean isForceUpdate=currentServerData.isForceUpdate;
                if(diff>1){
                    isForceUpdate=true;
                }

                // The in-memory version is advanced now. The version file is only rewritten after
                // a successful unzip.
                if(currentVersionData==null){
                    currentVersionData=currentServerData;
                }else{
                    currentVersionData.version=currentServerData.version;
                    currentVersionData.versionCode=currentServerData.versionCode;
                }
                if(webUpgradeCallback!=null){
                    webUpgradeCallback.onNeedToUpgrade(isForceUpdate);
                }
                // onNeedToUpgrade is called before the download starts. The later outcome arrives
                // through onUpgradeSuccess or onUpgradeFailed.
                downLoadNewVersion(currentServerData.versionCode);
            }
        });

    }
    private void downLoadNewVersion(final String versionCode){
        // The download runs on ExecutorPool, off the calling thread. The listener methods run on
        // whatever thread FileDownLoader uses to call them.
        ExecutorPool.submit(new Runnable() {
            @Override
            public void run() {
                FileDownLoader downLoader=new FileDownLoader();
                // The archive is saved into the update root as tag-versionCode.zip. Example: tag
                // "conference" and versionCode "2.0" give "conference-2.0.zip".
                downLoader.download("http://class.example//webupgrade/"+upgradeWebViewTag+"/"+upgradeWebViewTag+"-"+versionCode+".zip",UPDATE_ROOT_PATH,upgradeWebViewTag+"-"+versionCode+".zip",new OnWebDownLoadListener());
            }
        });
    }


    //升级回调
    public void setWebUpgradeCallback(WebUpgradeCallback webUpgradeCallback){
        // Only the callback set when an event fires receives it. Without one, every outcome passes
        // silently.
        this.webUpgradeCallback=webUpgradeCallback;
    }

    private class OnWebDownLoadListener implements FileDownLoader.OnDownloadListener{

        @Override
        public void onDownloading(int percent) {
        }

        @Override
        public void onDownloadSuccess(File file) {
            //下载完成 解压
            try{
                // Unzipping into the root must produce a folder named tag-versionCode. That is the
                // folder loadUpdatedFilesVersion checks and the path published below.
                ZipUtils.UnZipFolder(file.getAbsolutePath(),UPDATE_ROOT_PATH);
                file.delete();
                upgradedVersion=currentVersionData.versionCode;
                // The version file is written only after the unzip succeeded, so on the next start
                // it names a folder that is present.
                saveUpdatedFilesVersion();
                if(upgradeWebViewTag.equals("login")){
                    URLS.getInstance().updateLoginFilePath(UPDATE_ROOT_PATH+"/"+upgradeWebViewTag+"-"+upgradedVersion);
                }else
                {
                    URLS.getInstance().updateConferenceFilePath(UPDATE_ROOT_PATH+"/"+upgradeWebViewTag+"-"+upgradedVersion);
                }
                if(webUpgradeCallback!=null){
                    webUpgradeCallback.onUpgradeSuccess();
                }

            }catch(Exception e){
                // Any exception from unzipping or updating the path is reported as a failed
                // upgrade. The callback gets no detail.
                e.printStackTrace();
                if(webUpgradeCallback!=null){
                    webUpgradeCallback.onUpgradeFailed();
                }
            }
        }

        @Override
        public void onDownloadFailed(Exception e) {
            if(webUpgradeCallback!=null){
                webUpgradeCallback.onUpgradeFailed();
            }
        }
    }

    /**
     * Both fields are written as strings, for example {"version":"5","versionCode":"2.0"}. The
     * loader parses "version" back with Integer.parseInt.
     */
    private boolean saveUpdatedFilesVersion(){
        File file=new File(VERSION_FILEPATH);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }

            FileOutputStream outputStream= new FileOutputStream(file);
            Map<String,String> dataMap=new HashMap<String,String>();
            dataMap.put("version",""+currentVersionData.version);
            dataMap.put("versionCode",""+currentVersionData.versionCode);
            String data= JSON.toJSONString(dataMap);
            outputStream.write(data.getBytes());
            outputStream.flush();
            outputStream.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
    private boolean loadUpdatedFilesVersion() {
        File file = new File(VERSION_FILEPATH);
        if (!file.exists()) {
            return false;
        }
        // The parent is the update root, where each unpacked version folder sits next to the
        // version file.
        String rootFilePath=file.getParent();
        try {
            FileInputStream inputStream = new FileInputStream(file);
            // available() is taken as the whole file length and read in a single call.
            int buffer = inputStream.available();
            byte[] buf = new byte[buffer];
            inputStream.read(buf);
            inputStream.close();
            // Malformed JSON or a non-numeric version throws an unchecked exception. These are not
            // caught here and leave init.
            JSONObject versionJson=JSON.parseObject(new String(buf,"utf8"));
            currentVersionData = new WebUpgradeData();
            currentVersionData.version = (Integer.parseInt(versionJson.getString("version")));
            currentVersionData.versionCode = versionJson.getString("versionCode");

            // Example: versionCode "1.2" under tag "login" checks for the directory
            // "<files>/login/login-1.2".
            File versionCodeFileRoot=new File(rootFilePath+"/"+upgradeWebViewTag+"-"+currentVersionData.versionCode);
            return versionCodeFileRoot.exists()&&versionCodeFileRoot.isDirectory();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void loadOriginVersion(Context context){
        InputStream in = null;
        // The bundled version is read from the asset "web/<tag>/version" in the same JSON form as
        // the saved file.
        try {
            in = context.getAssets().open("web/"+upgradeWebViewTag+"/version");
            int buffer = in.available();
            byte[] buf = new byte[buffer];
            in.read(buf);
            in.close();
            JSONObject versionJson=JSON.parseObject(new String(buf,"utf8"));
            currentVersionData = new WebUpgradeData();
            currentVersionData.version = (Integer.parseInt(versionJson.getString("version")));
            currentVersionData.versionCode = versionJson.getString("versionCode");

        } catch (IOException e) {
            // An unreadable asset leaves the version null. The first server response then compares
            // against 0, so any positive server version starts a download.
            e.printStackTrace();
            currentVersionData=null;
        }
    }

    /**
     * Returns the empty string until an unpacked folder has been found at init or installed by a
     * download.
     */
    public String getVersion(){
        return upgradedVersion;
    }


}
