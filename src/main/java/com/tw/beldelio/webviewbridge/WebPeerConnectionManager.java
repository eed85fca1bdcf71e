/*
 * Keeps the live WebPeerConnection objects by id and routes page messages to them. Messages with
 * address "pm" carry newPeer commands that create connections. Messages with address "peerconn"
 * carry commands for an existing connection, chosen by data.id. The map is concurrent because it
 * is changed both on the calling thread and on ThreadUtil's executor.
 */
package com.tw.beldelio.webviewbridge;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebPeerConnectionManager   {
   private ConcurrentHashMap<Integer, WebPeerConnection> peerConnectionHashMap = new ConcurrentHashMap();
   private  WebWebRTCManager webWebRTCManager;
    private static final String TAG = "WebPeerConnectionManager";

    public WebPeerConnectionManager(WebWebRTCManager webWebRTCManager) {
        this.webWebRTCManager = webWebRTCManager;
    }
    public void removePeerConnection(WebPeerConnection peerConnection){
        peerConnectionHashMap.remove(peerConnection.getId());
    }
    public  void clear(){
        // Runs on the executor after any jobs already queued, disposing every connection and then
        // emptying the map.
        ThreadUtil.runOnExecutor(new Runnable() {
            @Override
            public void run() {
                for(Map.Entry<Integer,WebPeerConnection> entry : peerConnectionHashMap.entrySet()) {
                    entry.getValue().clear();

                }
                peerConnectionHashMap.clear();
            }
        });
    }
    public  void  release(){
        clear();
    }

    public  void  send2Web(WebViewMessage message){
        webWebRTCManager.send2Web(message);
    }

    public boolean onMessage(WebViewMessage message) {
        // Returns false only for other addresses. Both handled addresses return true whatever
        // becomes of the message.
        if (!message.address.equals("pm") && !message.address.equals("peerconn") ){
            return  false;
        }
        if (message.address.equals("pm")){
            doingWithPmAddress(message);
        }
        if (message.address.equals("peerconn")){
            doingWithPeerConnectionAddress(message);
        }
        return  true;
    }
    private boolean doingWithPeerConnectionAddress(WebViewMessage message) {
        // The id must be an Integer for the cast. A message for an unknown or already removed id
        // is dropped silently.
        int peerConnectionId =  (int)message.data.get("id");
        WebPeerConnection peerConnection = peerConnectionHashMap.get(peerConnectionId);
        if (peerConnection != null){
            peerConnection.onMessage(message);
        }
        return  true;
    }

    private boolean doingWithPmAddress(WebViewMessage message) {
        // Other "pm" actions are ignored. A newPeer whose data lacks "config" builds a connection
        // whose queued creation job fails when it reads the config.
        if (message.action.equals("newPeer")){
            int peerConnectionId =  (int)message.data.get("id");
            JSONObject connectionSetting = (JSONObject)message.data.get("config");
            WebPeerConnection webPeerConnection = new WebPeerConnection(peerConnectionId,connectionSetting,webWebRTCManager);
            // An existing entry with the same id is replaced in the map and cleared on the executor.
            WebPeerConnection replacedPeerConnection = peerConnectionHashMap.put(peerConnectionId,webPeerConnection);
            if (replacedPeerConnection != null){
                ThreadUtil.runOnExecutor(()->{ replacedPeerConnection.clear(); });
            }
        }
        return  true;

    }

}
