package com.tw.beldelio;

public class URLS {
    private static final String TAG = URLS.class.getSimpleName();
    private static URLS urls;

    private String updatedLoginFilePath = "";
    /**
     * This field is public, so it can be written directly as well as through
     * updateConferenceFilePath. getConferenceURL reads it either way.
     */
    public String updatedConferenceFilePath = "";

    private static String ORIGIN_CONFERENCE = "file:///android_asset/web/conference/origin/index.html";
    private final static String ORIGIN_LOGIN_FORPAD = "file:///android_asset/web/login/origin/index.html";
    private final static String ORIGIN_LOGIN_FORPHONE = "file:///android_asset/web/login/origin/wap.html";

    public static URLS getInstance(){
        if(urls != null){
            return urls;
        }
        urls = new URLS();
        return urls;
    }

    public void updateLoginFilePath(String filePath){
        updatedLoginFilePath = filePath;
    }

    public void updateConferenceFilePath(String filePath) {
        updatedConferenceFilePath = filePath;
    }

    public String getLoginURLForPhone(){
        String loginURL = this.updatedLoginFilePath;
        // Null and empty strings both fall back to the bundled page.
        if(loginURL == null || loginURL.equals("")){
            return ORIGIN_LOGIN_FORPHONE;
        }

        return "file://" + this.updatedLoginFilePath + "/wap.html";
    }

    public String getLoginURLForPad(){
        String loginURL = this.updatedLoginFilePath;
        if(loginURL == null || loginURL.equals("")){
            return ORIGIN_LOGIN_FORPAD;
        }

        return "file://" + this.updatedLoginFilePath + "/index.html";
    }

    public String getConferenceURL() {
       String conferenceURL = this.updatedConferenceFilePath;
        if(conferenceURL == null || conferenceURL.equals("")) {
            return ORIGIN_CONFERENCE;
        }

        // The conference directory is independent of the login one, so either can be updated
        // alone.
        return "file://" + this.updatedConferenceFilePath + "/index.html";
    }

    public String getOverLayURL() {
        return "file:///android_asset/web/overlay/index.html";
    }


}
