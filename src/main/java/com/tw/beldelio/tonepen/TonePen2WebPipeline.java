/*
 * Forwards events from BluetoothLEService to the web page through WebPipeline. After init
 * registers this object as the data listener, connect and disconnect events become
 * 'connect_state_change' messages with a boolean result and also update the connection flag. Each
 * pen dot becomes one 'receieve_dot' message carrying its coordinates and a numeric stroke type.
 * The offline-data, LED, pen-type and command-result callbacks are accepted but do nothing. start
 * sends a separate 'config_libpath' message that has an empty data map and no action.
 */
package com.tw.beldelio.tonepen;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.midera.tqlpencomm.Dot;
import com.tw.beldelio.webviewbridge.WebPipeline;
import com.tw.beldelio.webviewbridge.WebViewMessage;

import java.util.HashMap;
import java.util.Map;

public class TonePen2WebPipeline implements BluetoothLEService.OnDataReceiveListener{


    private static final String TAG = "TonePen2WebPipeline";
    private BluetoothLEService bluetoothLEService;
    private WebPipeline webPipeline;
    /**
     * Address set on every connection and dot message; start uses its own address instead.
     */
    private static final String WEBVIEW_ADDRESS = "tonepen";
    /**
     * Mirrors the last connect or disconnect callback and is false until the first connect.
     */
    private boolean isPenConnected = false;
    public TonePen2WebPipeline(BluetoothLEService bluetoothLEService,WebPipeline webPipeline){
        this.bluetoothLEService = bluetoothLEService;
        this.webPipeline = webPipeline;
    }

    /**
     * No pen events reach this object until this registration is made.
     */
    public void init(){
        bluetoothLEService.setOnDataReceiveListener(this);
    }

    public boolean isPenConnected(){
        return  isPenConnected;
    }

    public void start(){
        WebViewMessage webViewMessage = new WebViewMessage();
        webViewMessage.address = "config_libpath";
        webViewMessage.data = new HashMap<String,Object>();
        webPipeline.sendMessage2Web(webViewMessage);
    }

    @Override
    public void onReceiveOIDSize(int size) {

    }

    @Override
    public void onPenConnected() {
        Log.d(TAG,"onPenConnected:::::::::::");
        WebViewMessage webViewMessage = new WebViewMessage();
        webViewMessage.address = WEBVIEW_ADDRESS;
        webViewMessage.action = "connect_state_change";
        webViewMessage.data = new HashMap<String,Object>();
        webViewMessage.data.put("result",true);
        webPipeline.sendMessage2Web(webViewMessage);
        isPenConnected = true;
    }

    @Override
    public void onPenDisconnect() {
        Log.d(TAG,"onPenDisconnect:::::::::::");
        WebViewMessage webViewMessage = new WebViewMessage();
        webViewMessage.address = WEBVIEW_ADDRESS;
        webViewMessage.action = "connect_state_change";
        webViewMessage.data = new HashMap<String,Object>();
        webViewMessage.data.put("result",false);
        webPipeline.sendMessage2Web(webViewMessage);
        isPenConnected = false;
    }

    @Override
    public void onOfflineDataNum(int i) {

    }

    @Override
    public void onOfflineDataReceive(Dot dot) {
    }

    @Override
    public void onDataReceive(Dot dot) {
        Log.d(TAG,"onDataReceive:::::::::::"+ JSON.toJSONString(dot));
        WebViewMessage webViewMessage = new WebViewMessage();
        webViewMessage.address = WEBVIEW_ADDRESS;
        webViewMessage.action = "receieve_dot";
        webViewMessage.data = new HashMap<String,Object>();
        Map<String,Object> dotMap = new HashMap<String,Object>();
        dotMap.put("x",dot.x);
        dotMap.put("y",dot.y);
        dotMap.put("fx",dot.fx);
        dotMap.put("fy",dot.fy);
        // Maps the stroke phase to 0 for down, 1 for move and 2 for up; any other type leaves
        // 'type' out of the map.
        if(dot.type.equals(Dot.DotType.PEN_DOWN)){
            dotMap.put("type",0);
        }else if(dot.type.equals(Dot.DotType.PEN_MOVE)){
            dotMap.put("type",1);
        }else if(dot.type.equals(Dot.DotType.PEN_UP)){
            dotMap.put("type",2);
        }
        webViewMessage.data.put("dot",dotMap);
        // count is always 1 because each callback forwards a single dot.
        webViewMessage.data.put("count",1);
        webPipeline.sendMessage2Web(webViewMessage);
    }

    @Override
    public void onReceivePenType(int i) {

    }

    @Override
    public void onWriteCmdResult(int i) {

    }

    @Override
    public void onReceiveOfflineProgress(int i) {

    }

    @Override
    public void onDownOfflineDataCmdResult(boolean b) {

    }

    @Override
    public void onReceivePenLED(byte b) {

    }

    @Override
    public void onOfflineDataNumCmdResult(boolean b) {

    }

    @Override
    public void onFinishedOfflineDown(boolean b) {

    }

    @Override
    public void onDownloadOfflineProgress(int i) {

    }
}
