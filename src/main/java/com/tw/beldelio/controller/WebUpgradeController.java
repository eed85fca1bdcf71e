/*
 * Tracks two upgrade checks, one UpgradeWebViewController for "login" and one for "conference",
 * and tells a single listener when both have ended. Each check reports through its own inner
 * callback. On no-need, success or failure, that callback marks its own atomic state finished and
 * fires onUpgradeFinish only if the other check is already finished, so whichever ends second
 * triggers it. A need-to-upgrade report is forwarded at once and changes no state. The listener
 * must be set before the checks report, because reports that arrive while it is null are dropped.
 */
package com.tw.beldelio.controller;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

public class WebUpgradeController {
    /**
     * States only move from CHECKING to CHECKFINISH and nothing resets them, so once both have
     * finished, any further finishing report fires onUpgradeFinish again.
     */
    private static final int UPGRADE_STATE_CHECKING = 0 ;
    private static final int UPGRADE_STATE_CHECKFINISH = 1 ;
    private UpgradeWebViewController loginUpgradeWebViewController;
    private UpgradeWebViewController conferenceUpgradeWebViewController;
    /**
     * AtomicInteger makes a set in one check's callback visible to the get in the other check's
     * callback.
     */
    private AtomicInteger conferenceUpGradeState = new AtomicInteger(UPGRADE_STATE_CHECKING);
    private AtomicInteger loginUpgradeState = new AtomicInteger(UPGRADE_STATE_CHECKING);

    private OnUpgradeCallback onUpgradeCallback;
    public WebUpgradeController(){
        loginUpgradeWebViewController = new UpgradeWebViewController("login");
        loginUpgradeWebViewController.setWebUpgradeCallback(new OnLoginUpgradeCallback());
        conferenceUpgradeWebViewController = new UpgradeWebViewController("conference");
        conferenceUpgradeWebViewController.setWebUpgradeCallback(new OnConferenceUpgradeCallback());
    }

    public void init(Context context){
        loginUpgradeWebViewController.init(context);
        conferenceUpgradeWebViewController.init(context);
    }

    private class OnLoginUpgradeCallback implements  WebUpgradeCallback{

        @Override
        public void onNoNeedToUpgrade() {
            // Example: if conference has already reported success, this call sees CHECKFINISH and
            // fires onUpgradeFinish; otherwise the conference callback fires it when that check
            // ends.
            loginUpgradeState.set(UPGRADE_STATE_CHECKFINISH);
            if(conferenceUpGradeState.get() == UPGRADE_STATE_CHECKFINISH && onUpgradeCallback !=null){
                onUpgradeCallback.onUpgradeFinish();
            }
        }

        @Override
        public void onNeedToUpgrade(boolean isBackgroundUpgrade) {
            // Does not mark the login check finished. It counts as finished only after a success,
            // failure or no-need report.
            if(onUpgradeCallback !=null){
                onUpgradeCallback.onNeed2Upgrade(isBackgroundUpgrade);
            }
        }

        @Override
        public void onUpgradeSuccess() {
            loginUpgradeState.set(UPGRADE_STATE_CHECKFINISH);
            if(conferenceUpGradeState.get() == UPGRADE_STATE_CHECKFINISH && onUpgradeCallback !=null){
                onUpgradeCallback.onUpgradeFinish();
            }
        }

        @Override
        public void onUpgradeFailed() {
            loginUpgradeState.set(UPGRADE_STATE_CHECKFINISH);
            if(conferenceUpGradeState.get() == UPGRADE_STATE_CHECKFINISH && onUpgradeCallback !=null){
                onUpgradeCallback.onUpgradeFinish();
            }
        }
    }



    private class OnConferenceUpgradeCallback implements  WebUpgradeCallback{
        @Override
        public void onNoNeedToUpgrade() {
            // Same order as the login side: set this state first, then read the other.
            conferenceUpGradeState.set(UPGRADE_STATE_CHECKFINISH);
            if(loginUpgradeState.get() == UPGRADE_STATE_CHECKFINISH && onUpgradeCallback !=null){
                onUpgradeCallback.onUpgradeFinish();
            }
        }

        @Override
        public void onNeedToUpgrade(boolean isBackgroundUpgrade) {
            // Forwarded without touching conferenceUpGradeState, just as on the login side.
            if(onUpgradeCallback !=null){
                onUpgradeCallback.onNeed2Upgrade(isBackgroundUpgrade);
            }
        }

        @Override
        public void onUpgradeSuccess() {
            conferenceUpGradeState.set(UPGRADE_STATE_CHECKFINISH);
            if(loginUpgradeState.get() == UPGRADE_STATE_CHECKFINISH && onUpgradeCallback !=null){
                onUpgradeCallback.onUpgradeFinish();
            }
        }

        @Override
        public void onUpgradeFailed() {
            conferenceUpGradeState.set(UPGRADE_STATE_CHECKFINISH);
            if(loginUpgradeState.get() == UPGRADE_STATE_CHECKFINISH && onUpgradeCallback !=null){
                onUpgradeCallback.onUpgradeFinish();
            }
        }

    }

    public interface OnUpgradeCallback{
        public void onUpgradeFinish();
        public void onNeed2Upgrade(boolean isBackgroundUpgrade); //是否为后台更新
    }

    /**
     * Replaces any earlier listener; with null, every report is dropped.
     */
    public void setOnUpgradeCallback(OnUpgradeCallback onUpgradeCallback) {
        this.onUpgradeCallback = onUpgradeCallback;
    }
}
