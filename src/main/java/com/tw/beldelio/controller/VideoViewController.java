/*
 * Mirrors the video boxes of the web page onto native views. onMessage takes bridge messages
 * addressed "vc" and parses their data on the calling thread. It posts view changes to the UI
 * thread, except "volume", which it applies at once. One SimpleWebRTCViewController per web view
 * id lives in webrtcViewMap: "show" creates or moves it, and later actions look it up by id and do
 * nothing for unknown ids. Document coordinates become parent pixels through the factor parent
 * width / documentWidth. The "maxsize"/"minsize" messages and admin double clicks share five
 * enlarge slots in isPosTranslated, and double clicks also report back to the web side.
 */
package com.tw.beldelio.controller;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.fqcx.goshboard.beldelio.R;
import com.tw.beldelio.Role;
import com.tw.beldelio.view.SimpleWebRTCViewController;
import com.tw.beldelio.webviewbridge.WebMediaStream;
import com.tw.beldelio.webviewbridge.WebViewBridge;
import com.tw.beldelio.webviewbridge.WebViewMessage;
import com.tw.beldelio.webviewbridge.WebViewMessageListener;
import com.tw.beldelio.webviewbridge.WebWebRTCManager;

import java.io.File;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 控制webrtcView的视频展示
 */
public class VideoViewController implements WebViewMessageListener, SimpleWebRTCViewController.OnWebRTCViewClickListener {
    private static final String TAG = "VideoViewController";
    /**
     * Keyed by the web view id. Runnables on the UI thread write and read it, and the "volume"
     * action reads it directly on the message thread; the synchronized wrapper guards each single
     * get and put across those threads.
     */
    private Map<String, SimpleWebRTCViewController> webrtcViewMap = Collections.synchronizedMap(new HashMap<String, SimpleWebRTCViewController>());

    private Activity activity;
    private WebWebRTCManager webWebRTCManager;
    private WebViewBridge webViewBridge;
    private FrameLayout webRTCViewParent;
    /**
     * Assigned only in createWebRTCView, from the docWidth of the most recent new view, and stays
     * 0 until the first view is created. Later "show" messages for existing views and
     * transformPointToDocumentPoint reuse this stored value.
     */
    private float documentWidth; //文档宽度 随show消息一起传入
    private static final float TOSCALE_VALUE = 1.5F;//放大倍数
    /**
     * Slot i is true while an enlarged view occupies screen slot i, where slot 0 is the centre.
     */
    private Boolean[] isPosTranslated = new Boolean[5]; //各放大位置是否已被占用
    /**
     * Shared by the two volume buttons, which keep it within 0..10; it starts at the maximum.
     */
    private int volume =10;

    public VideoViewController(Activity activity,
                               WebWebRTCManager webWebRTCManager,
                               WebViewBridge webViewBridge,
                               ViewGroup container){
        this.activity = activity;
        this.webWebRTCManager = webWebRTCManager;
        this.webViewBridge = webViewBridge;
        // Every video view is added to this layout, found by id in the activity, and its width is
        // the pixel side of the document-to-screen scale.
        this.webRTCViewParent = this.activity.findViewById(R.id.webrtcview_parent);
        // Elements of a new Boolean array are null, and getTranslateIndex compares them with false
        // by unboxing, so they must be filled with false before the first enlarge.
        for (int i=0;i<isPosTranslated.length;i++){ //初始化填充位置数据
            isPosTranslated[i]=false;
        }
        // The activity layout must contain button_takephoto, volume_add and volume_reduce, or the
        // listener setup throws on a null view.
        testVolume();
    }

    /**
     * Hides every view but keeps the map entries, the slot flags and each view's scale, so a later
     * "show" with the same id reuses the view.
     */
    public void hide(){
        for(Map.Entry<String,SimpleWebRTCViewController> entry: webrtcViewMap.entrySet()){
            entry.getValue().hide();
        }
    }

    /**
     * Frees all five enlarge slots without moving any view back and without touching each view's
     * own translated index, so the next enlarge starts again at slot 0.
     */
    public void clear(){
        for(int i=0;i<isPosTranslated.length;i++){
            isPosTranslated[i]=false;
        }
    }

    /**
     * Returns true for every "vc" message, including ones dropped for a missing id or stream and
     * unknown actions, and false for any other address.
     */
    @Override
    public boolean onMessage(WebViewMessage message) {
        if(message.address.equals("vc")){
            if(message.action.equals("show")){
                final Map<String,Object> webMessage = message.data;
                String mediastreamId = (String) webMessage.get("stream");
                if(mediastreamId ==null){
                    return  true;
                }
                final WebMediaStream webMediaStream = webWebRTCManager.getWebWebRTCStreamManager().
                        getStreamById(mediastreamId);
                if(webMediaStream == null) {
                    return  true;
                }
                final String viewId = (String) webMessage.get("id");
                if(viewId==null){
                    return  true;
                }
                // pos, size and docmentSize must all be present, with left/top and w/h entries, or
                // the lookups below throw. Each value goes through toString into BigDecimal, so
                // both integer and decimal numbers from the web parse.
                Map<String,Object> pos = (Map<String, Object>) webMessage.get("pos");
                Map<String,Object> size = (Map<String, Object>) webMessage.get("size");
                Map<String,Object> documentSize = (Map<String, Object>) webMessage.get("docmentSize");
                BigDecimal posLeft, posTop, width, height;
                BigDecimal docWidth, docHeight;
                posLeft = new BigDecimal(pos.get("left").toString());
                posTop = new BigDecimal(pos.get("top").toString());
                width = new BigDecimal(size.get("w").toString());
                height = new BigDecimal(size.get("h").toString());

                docWidth = new BigDecimal(documentSize.get("w").toString());
                docHeight = new BigDecimal(documentSize.get("h").toString());
                // View changes are posted to the UI thread; everything inside reads the values
                // parsed above.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SimpleWebRTCViewController simpleWebRTCViewController = null;
                        if(!webrtcViewMap.containsKey(viewId)){ //如果map里没有这个视频控件 则创建他，并添加到view中
                            // The current map size becomes the new controller's index: 0 for the
                            // first view, 1 for the next, and so on, since this class never
                            // removes entries.
                            simpleWebRTCViewController =
                                    createWebRTCView(viewId,webrtcViewMap.size(),
                                            posLeft,posTop, width, height, docWidth,docHeight);
                            webRTCViewParent.addView(simpleWebRTCViewController.getRootView(),
                                    simpleWebRTCViewController.getTargetParams());
                            // createWebRTCView has already stored this controller, so this put
                            // replaces the entry with the same object.
                            webrtcViewMap.put(viewId,simpleWebRTCViewController);

                        }else{
                            simpleWebRTCViewController = webrtcViewMap.get(viewId);
                            // An existing view is scaled with the stored documentWidth, not this
                            // message's docmentSize, and height uses the width ratio as well.
                            // Example: parent width 1920 and documentWidth 1280 give a factor of
                            // 1.5, so left 100 becomes 150 px and a 320x180 box becomes 480x270,
                            // truncated to int.
                            float widthScale =  webRTCViewParent.getWidth() *1.0f / documentWidth *1.0f;
                            float posLeftValue = posLeft.floatValue() * widthScale;
                            float posTopValue = posTop.floatValue() * widthScale;
                            float widthValue = width.floatValue() * widthScale;
                            float heightValue = height.floatValue() * widthScale;
                            simpleWebRTCViewController.changePosition((int)posLeftValue, (int)posTopValue);
                            simpleWebRTCViewController.changeSize((int)widthValue, (int)heightValue);
                            simpleWebRTCViewController.updateViewId(viewId);
                            simpleWebRTCViewController.show();
                        }
                        // Runs for new and existing views alike and passes the whole raw message
                        // data.
                        simpleWebRTCViewController.updateVideoInfo(webMessage);
                        // 显示webMediaStream
                        if(webMediaStream.getMediaStream() !=null) {
                            simpleWebRTCViewController.setMediaStream(webMediaStream.getMediaStream());
                        } else {
                            Log.d(TAG, "media stream is null:::::::::::::::::");
                        }

                    }
                });
            }else if(message.action.equals("hide")){ //hide
                final String id =  (String)message.data.get("id");  //要hide的视频id
                if(id==null){
                    return true;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SimpleWebRTCViewController simpleWebRTCViewController = webrtcViewMap.get(id);
                        if(simpleWebRTCViewController ==null){
                            return;
                        }
                        // The map entry stays. The view is only hidden and detached from its
                        // stream, and a later "show" for the same id attaches a stream again.
                        simpleWebRTCViewController.hide();
                        simpleWebRTCViewController.setMediaStream(null);
                    }
                });
            }
            else if(message.action.equals("changeSize")){
                Map<String, Object> data = message.data;
                final String id = (String) data.get("id");
                if(id ==null){
                    return  true;
                }
                // width and height must arrive as Integer, because any other number type fails
                // this cast. They are applied as pixels directly, without the document scale that
                // "show" uses.
                final int width = (Integer) data.get("width");
                final int height = (Integer) data.get("height");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SimpleWebRTCViewController simpleWebRTCViewController = webrtcViewMap.get(id);
                        if(simpleWebRTCViewController ==null){
                            return;
                        }
                        simpleWebRTCViewController.changeSize(width,height);
                    }
                });
            }
            else if(message.action.equals("changePos")){
                Map<String, Object> data = message.data;
                final String id = (String) data.get("id");
                if(id ==null){
                    return  true;
                }
                // Same rules as changeSize: the values must be Integer and are used as raw pixels.
                final int x = (Integer) data.get("x");
                final int y = (Integer) data.get("y");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SimpleWebRTCViewController simpleWebRTCViewController = webrtcViewMap.get(id);
                        if(simpleWebRTCViewController ==null){
                            return;
                        }
                        simpleWebRTCViewController.changePosition(x,y);
                    }
                });
            }
            else if(message.action.equals("volume")){ // 收到音量调节事件
                Map<String,Object> datas = message.data;
                // Unlike the other actions, this one calls the view controller on the message
                // thread instead of posting to the UI thread, and level must be an Integer.
                String videoId = (String) datas.get("id");
                if(videoId ==null){
                    return  true;
                }
                int level = (Integer) datas.get("level");
                SimpleWebRTCViewController volumeController = webrtcViewMap.get(videoId);
                if(volumeController == null){
                    return true;
                }
                volumeController.changeVolume(level);

            }
            else if(message.action.equals("maxsize")){ // 收到放大事件
                // id is not null-checked. A null or unknown id finds no controller, and the
                // runnable returns.
                final String id = (String) message.data.get("id");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SimpleWebRTCViewController controller = webrtcViewMap.get(id);
                        if(controller == null) return;
                        // The scaled check keeps a view from claiming a second slot. Unlike
                        // onDoubleClick, this path has no admin check and sends nothing back to
                        // the web.
                        if(controller.getIsScaled()) return;
                        playScaleToMaxAnimation(controller);
                    }
                });
            }
            else if(message.action.equals("minsize")){ // 收到还原事件
                final String id = (String) message.data.get("id");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SimpleWebRTCViewController controller = webrtcViewMap.get(id);
                        if(controller == null) return;
                        // Only a scaled view holds a slot that can be released.
                        if(!controller.getIsScaled()) return;
                        playScaleToOriginAnimation(controller);
                    }
                });
            }
            return true;
        }
        return false;
    }

    /**
     * Builds a controller for a new id, routes its clicks to this class, converts position and
     * size from document units to parent pixels, and stores it in the map. It overwrites
     * documentWidth, which all later scaling reads. The parent must already be laid out, because a
     * parent width of 0 turns every value into 0.
     */
    private SimpleWebRTCViewController createWebRTCView(String viewId, int size,BigDecimal left,
                                  BigDecimal top, BigDecimal width,BigDecimal height,
                                  BigDecimal docWidth,BigDecimal docHeight){
        documentWidth = docWidth.floatValue();
        float widthValue, heightValue, posLeftValue, posTopValue;
        SimpleWebRTCViewController simpleWebRTCViewController = new SimpleWebRTCViewController(activity,size,viewId);
        simpleWebRTCViewController.setOnWebRTCViewClickListener(this);
        float widthScale =  webRTCViewParent.getWidth() *1.0f / documentWidth *1.0f;
        posLeftValue = left.floatValue() * widthScale;
        posTopValue = top.floatValue() * widthScale;
        widthValue = width.floatValue() * widthScale;
        heightValue = height.floatValue() * widthScale;
        // Position is passed as float, while size is truncated to int.
        simpleWebRTCViewController.setPosition(posLeftValue, posTopValue);
        simpleWebRTCViewController.setSize((int)widthValue, (int)heightValue);
        simpleWebRTCViewController.initOriginalLayoutParam();
        webrtcViewMap.put(viewId,simpleWebRTCViewController);
        return simpleWebRTCViewController;
    }

    /**
     * Wires three test buttons. The photo path is dir + "1.jpg" with no separator, so the file is
     * Camera1.jpg directly in DCIM, requested at 1280x720.
     */
    private void testVolume() {
        activity.findViewById(R.id.button_takephoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //take photo for test
                String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "Camera";
                String photoPath1 = dir + "1.jpg";
                webWebRTCManager.getWebWebRTCStreamManager().takePhoto(photoPath1, 1280, 720, null);
            }
        });
        activity.findViewById(R.id.volume_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Raises volume by one, up to 10, and applies it to each stream that is local and
                // has a media stream; remote streams are left as they are.
                if(volume<10){
                    volume++;
                    for (Map.Entry<String,WebMediaStream> entry: webWebRTCManager.getWebWebRTCStreamManager().
                            getMediaStreamMap().entrySet()){
                        if(entry.getValue().getMediaStream() ==null){
                            continue;
                        }
                        if(entry.getValue().isLocalStream()){
                            entry.getValue().changeVolume(volume);
                        }
                    }
                }
            }
        });
        activity.findViewById(R.id.volume_reduce).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of volume_add: lowers volume by one, down to 0, on local streams only.
                if(volume>0){
                    volume--;
                    for (Map.Entry<String,WebMediaStream> entry: webWebRTCManager.getWebWebRTCStreamManager().
                            getMediaStreamMap().entrySet()){
                        if(entry.getValue().getMediaStream() ==null){
                            continue;
                        }
                        if(entry.getValue().isLocalStream()){
                            entry.getValue().changeVolume(volume);
                        }
                    }
                }
            }
        });
    }
    /**
     * Single clicks on a video view do nothing.
     */
    @Override
    public void onClick(SimpleWebRTCViewController entity) {
    }

    @Override
    public void onDoubleClick(SimpleWebRTCViewController entity) {
        // Only when Role.isAdmin() holds. The local animation plays first, then the web side is
        // told. Outgoing messages use the key "viewId", whereas incoming ones use "id".
        if(!Role.isAdmin()) return;
        // The scaled flag picks the direction. The "maxsize" message is still sent when
        // playScaleToMaxAnimation finds no free slot and leaves the view unchanged.
        if(entity.getIsScaled()){
            playScaleToOriginAnimation(entity);
            WebViewMessage webViewMessage = new WebViewMessage();
            webViewMessage.address = "vc";
            webViewMessage.action = "minsize";
            webViewMessage.data = new HashMap<>();
            webViewMessage.data.put("viewId",entity.getViewId());
            if(webViewBridge!=null){
                webViewBridge.sendMessage2Web(webViewMessage);
            }
        }else {
            playScaleToMaxAnimation(entity);
            WebViewMessage webViewMessage = new WebViewMessage();
            webViewMessage.address = "vc";
            webViewMessage.action = "maxsize";
            webViewMessage.data = new HashMap<>();
            webViewMessage.data.put("viewId",entity.getViewId());
            if(webViewBridge!=null){
                webViewBridge.sendMessage2Web(webViewMessage);
            }
        }
    }

    /**
     * Claims the lowest free slot, stores it on the entity, and animates translation and a 1.5x
     * scale together over 500 ms. When all five slots are taken, it returns before changing
     * anything.
     */
    private void playScaleToMaxAnimation(SimpleWebRTCViewController entity) {
        float originX = entity.getRootView().getTranslationX();
        float originY = entity.getRootView().getTranslationY();
        Point point = new Point();
        WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getSize(point);
        PointF  size = entity.getSize();
        PointF position = entity.getPosition();
        int index = getTranslateIndex();
        if(index == -1){  //目前放大操作只支持同时显示5路
            return;
        }
        // The slot is marked taken before the animation starts, so an enlarge that arrives
        // mid-animation gets the next slot.
        setTranslated(index, true);
        entity.setTranslatedIndex(index);
        float endX = 0F,endY=0F;
        // endX and endY are translations from the laid-out place, and the scale works about the
        // view's pivot. Example with screen width 1920, size.x 200 and position.x 100 as the
        // laid-out left: slot 0 gives 760 (centre 960), slots 1 and 2 give 460 and 1060 (centres
        // 660 and 1260), and slots 3 and 4 give 160 and 1360 (centres 360 and 1560). Every slot
        // moves down by 0.75 of the height.
        if(0 == index){
            endX = (point.x - size.x)/2 - position.x;
            endY = size.y*TOSCALE_VALUE/2;
        }
        else if(1 == index ){
            endX = point.x/2.0F - position.x - size.x*TOSCALE_VALUE*1 - size.x*0.5F;
            endY = size.y*TOSCALE_VALUE/2;
        }
        else if(2 == index ){
            endX = point.x/2.0F - position.x + size.x*TOSCALE_VALUE*1 - size.x*0.5F;
            endY = size.y*TOSCALE_VALUE/2;
        }
        else if(3 == index ){
            endX = point.x/2.0F - position.x - size.x*TOSCALE_VALUE*2 - size.x*0.5F;
            endY = size.y*TOSCALE_VALUE/2;
        }
        else if(4 == index ){
            endX = point.x/2.0F - position.x + size.x*TOSCALE_VALUE*2 - size.x*0.5F;
            endY = size.y*TOSCALE_VALUE/2;
        }
        // Translation starts from the current values, while scale always starts from 1.0.
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(entity.getRootView(),
                "translationX" , originX, endX);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(entity.getRootView(),
                "translationY" , originY, endY);
        ObjectAnimator animatorScaleX = ObjectAnimator.ofFloat(entity.getRootView(),
                "scaleX" , 1.0F, TOSCALE_VALUE);
        ObjectAnimator animatorScaleY = ObjectAnimator.ofFloat(entity.getRootView(),
                "scaleY" , 1.0F, TOSCALE_VALUE);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animatorX).with(animatorY).with(animatorScaleX).with(animatorScaleY);
        animatorSet.setDuration(500);
        animatorSet.start();

    }

    /**
     * Animates translation back to 0 and scale from 1.5 down to 1 over 500 ms. The entity's slot
     * is freed immediately, before the animation ends.
     */
    private void playScaleToOriginAnimation(SimpleWebRTCViewController entity) {
        float originX = entity.getRootView().getTranslationX();
        float originY = entity.getRootView().getTranslationY();
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(entity.getRootView(),
                "translationX" , originX, 0);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(entity.getRootView(),
                "translationY" , originY, 0);
        ObjectAnimator animatorScaleX = ObjectAnimator.ofFloat(entity.getRootView(),
                "scaleX" , TOSCALE_VALUE, 1.0F);
        ObjectAnimator animatorScaleY = ObjectAnimator.ofFloat(entity.getRootView(),
                "scaleY" , TOSCALE_VALUE, 1.0F);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animatorX).with(animatorY).with(animatorScaleX).with(animatorScaleY);
        animatorSet.setDuration(500);
        animatorSet.start();
        setTranslated(entity.getTranslatedIndex(),false);
        entity.unTranslatedIndex();
    }

    /**
     * Returns the lowest free slot, so the first enlarged view goes to the centre, and -1 once all
     * five are taken.
     */
    private int getTranslateIndex(){
        for (int i=0;i<isPosTranslated.length;i++){
            if(isPosTranslated[i] ==false){
                return  i;
            }
        }
        return  -1;
    }

    private void setTranslated(int index,boolean value){
        isPosTranslated[index] = value;
    }

    /**
     * Null when no "show" has created a view for the id.
     */
    public SimpleWebRTCViewController getSimpleWebRTCViewControllerByid(String id){
        return webrtcViewMap.get(id);
    }

    /**
     * Inverse of the show scaling, using the width ratio on both axes: with documentWidth 1280 and
     * parent width 1920, the point (150, 90) maps to (100, 60).
     */
    public PointF transformPointToDocumentPoint(PointF pointF){
        float widthScale =   documentWidth*1.0f /webRTCViewParent.getWidth() *1.0f ;
        PointF pointFTarget = new PointF();
        pointFTarget.x = pointF.x * widthScale;
        pointFTarget.y = pointF.y * widthScale;
        return pointFTarget;
    }
}
