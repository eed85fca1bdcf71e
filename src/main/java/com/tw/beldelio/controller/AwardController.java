/*
 * Routes "award" messages from a web view bridge to the video and overlay views. An "update"
 * message passes its data to the video view whose id matches "vid". A "playanim" message takes the
 * centre of that view, converts it to document coordinates and asks the overlay controller to play
 * the award animation there. Each view change is posted to the activity's UI thread. onMessage
 * returns true only for these two actions and false for anything else.
 */
package com.tw.beldelio.controller;

import android.app.Activity;
import android.graphics.PointF;
import android.util.Log;
import android.view.ViewGroup;

import com.tw.beldelio.view.SimpleWebRTCViewController;
import com.tw.beldelio.webviewbridge.WebViewMessage;
import com.tw.beldelio.webviewbridge.WebViewMessageListener;

public class AwardController implements WebViewMessageListener{

    private static final String TAG="AwardController";
    private OverlayWebViewController overlayWebViewController;
    private Activity mainActivity;
    private VideoViewController videoViewController;
    /**
     * The overlay web view is initialised right here, so contentView must already hold the
     * overlay_webview view. Because WebView settings are touched, construct this on the UI thread.
     */
    public AwardController(Activity activity,ViewGroup contentView,VideoViewController videoViewController){
        mainActivity=activity;
        this.overlayWebViewController=new OverlayWebViewController(activity,contentView);
        this.overlayWebViewController.initWebView();
        this.videoViewController=videoViewController;
    }

    @Override
    public boolean onMessage(final WebViewMessage message) {
        // address and action must not be null here. Both are compared ignoring case, so "Award" or
        // "PLAYANIM" also match.
        if(message.address.equalsIgnoreCase("award")){
            Log.d(TAG,"got award message::::::::::::::::::::::"+message.action);
            if(message.action.equalsIgnoreCase("update")){
                // The data map must hold "vid" as a String, otherwise the cast throws. A missing
                // key gives null, so no view is found and the message is only logged.
                final String vid=(String)message.data.get("vid");
                // The lookup and update run later on the UI thread, so the true returned below
                // only means the message was accepted, not that a view was updated.
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SimpleWebRTCViewController view=videoViewController.getSimpleWebRTCViewControllerByid(vid);
                        // A vid with no matching video view is dropped after logging. No error
                        // goes back to the page.
                        if(view==null){
                            Log.d(TAG,"got award message but view is null::::::::::::::::::::::"+message.action);
                            return;
                        }
                        view.updateAward(message.data);
                    }
                });
                return true;
            }else if(message.action.equalsIgnoreCase("playanim")){
                final String vid=(String)message.data.get("vid");
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SimpleWebRTCViewController view=videoViewController.getSimpleWebRTCViewControllerByid(vid);
                        if(view==null){
                            Log.d(TAG,"got award message but view is null::::::::::::::::::::::"+message.action);
                            return;
                        }
                        // The target is the centre of the video view. Example: position (100,200)
                        // and size (300,150) give (100+150, 200+75) = (250,275) before conversion.
                        PointF point= view.getCurrentViewPosition();
                        PointF size=view.getCurrentViewSize();
                        PointF toPoint=new PointF();
                        toPoint.x=point.x+0.5f*size.x;
                        toPoint.y=point.y+0.5f*size.y;
                        // The overlay page places the animation in its own document coordinates,
                        // so the view-space centre is converted before it is sent.
                        toPoint=videoViewController.transformPointToDocumentPoint(toPoint);
                        overlayWebViewController.requestWebViewPlayAnim(toPoint);
                    }
                });
               return true;
            }
        }

        return false;
    }
}
