/*
 * Binds one native WebRTC PeerConnection to a numeric id shared with the web page.
 * WebPeerConnectionManager routes page commands here, and they become PeerConnection calls that
 * run on ThreadUtil's single executor. The connection's observer callbacks and SDP results go back
 * as messages with address "peerconn" that carry the same id. The constructor queues the native
 * connection's creation on that executor, so every command queued after it finds the connection
 * already built. Streams that arrive on the connection are registered with the stream manager,
 * which gives them ids that addStream can look up.
 */
package com.tw.beldelio.webviewbridge;

import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class WebPeerConnection implements WebViewMessageListener, PeerConnection.Observer {

    private  WebWebRTCManager webWebRTCManager;
    private int peerConnectionId;
    /**
     * Null until the queued creation job has run, and null again after clear(). Commands rely on
     * queue order, not on a null check, for it to be set.
     */
    private PeerConnection peerConnection;

    private static final String TAG = "WebPeerConnection";

    public WebPeerConnection(int peerConnectionId, JSONObject config,
                             WebWebRTCManager webWebRTCManager) {
        this.webWebRTCManager = webWebRTCManager;
        this.peerConnectionId = peerConnectionId;
        // Creation is deferred, so the constructor returns before peerConnection exists.
        ThreadUtil.runOnExecutor(()->{
            createPeerConnectionAsync(config);

        });
    }

    /**
     * Disposes the native connection and drops the reference, so a second call does nothing.
     */
    public  void clear(){
        if (peerConnection != null){
            peerConnection.dispose();
            peerConnection = null;
        }
    }
    public  void  release(){
        clear();
    }
    public  int getId(){
        return  peerConnectionId;
    }

    private  void  createPeerConnectionAsync(JSONObject config){
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        // Each "iceserver" entry supplies urls, username and credential and becomes one IceServer.
        // A missing array gives an empty server list.
        JSONArray iceServerArray = (JSONArray)config.get("iceserver");
        for (int i = 0 ; iceServerArray != null && i < iceServerArray.size(); i++){
            JSONObject iceServer  = iceServerArray.getJSONObject(i);
            iceServers.add(PeerConnection.IceServer.builder(iceServer.getString("urls"))
            .setUsername(iceServer.getString("username"))
            .setPassword(iceServer.getString("credential"))
            .createIceServer());
        }
        // Registers this object as the observer, so the callbacks below report this connection's
        // own events.
        peerConnection = webWebRTCManager.getPeerConnectionFactory().createPeerConnection(iceServers,this);

    }
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        Log.d(TAG, "onIceConnectionChange:::::::::::" + " " + iceConnectionState);
        Map<String,Object> data = new HashMap<>();
        // The state is stored as the enum value itself, not as a string.
        data.put("type",iceConnectionState);
        WebViewMessage message = constructMsg("onIceConnectionStatechange",data);
        send2Web(message);
    }

    public void onIceCandidate(IceCandidate iceCandidate) {
      onLocalIceCandidate(iceCandidate);
    }

    public void onAddStream(MediaStream mediaStream) {
        Log.d(TAG, "onAddStream:::::::::::" + " ");
        onLocalStreamAdded(mediaStream);
    }
    private void onLocalStreamAdded(MediaStream mediaStream){
            // Registers the stream to obtain its id, then announces it twice. It is sent first to
            // the address "sm" as onNewStream and then as this connection's onAddStream. Both
            // carry {stream:{id}}, and only the second also carries the connection id.
            WebMediaStream webMediaStream = webWebRTCManager.getWebWebRTCStreamManager().createWebRTCStream(mediaStream);

            Map<String,Object> streamConfig  = new HashMap<>();
            streamConfig.put("id",webMediaStream.getId());

            WebViewMessage message = new WebViewMessage();
            message.address = "sm";
            message.action = "onNewStream";
            message.data = new HashMap<>();
            message.data.put("stream",streamConfig);
            send2Web(message);
            Map<String,Object> data = new HashMap<>();
            data.put("stream",streamConfig);
            WebViewMessage message2 = constructMsg("onAddStream",data);
            send2Web(message2);


    }
    private void onLocalIceCandidate(IceCandidate candidate) {
        // A null candidate is ignored and nothing is sent.
        if (candidate == null){
            return;
        }
        Map<String,Object> data = new HashMap<>();
        Map<String,Object> iceConfig = new HashMap<>();
        iceConfig.put("candidate",candidate.sdp);
        iceConfig.put("sdpMid",candidate.sdpMid);
        iceConfig.put("sdpMLineIndex",candidate.sdpMLineIndex);
        data.put("ice",iceConfig);
        WebViewMessage message = constructMsg("onIceCandidate",data);
        send2Web(message);
    }

    /**
     * This and the remaining observer callbacks are empty, so these events send nothing to the
     * page.
     */
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
    }

    public void onIceConnectionReceivingChange(boolean b) {
    }

    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
    }

    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
    }

    public void onRemoveStream(MediaStream mediaStream) {
    }

    public void onDataChannel(DataChannel dataChannel) {
    }

    public void onRenegotiationNeeded() {
    }

    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
    }

    @Override
    public boolean onMessage(WebViewMessage message) {
        // Actions are matched exactly. The setLocalSdp, setRemoteSdp, addIceCandidate and
        // addStream branches read data directly, so it must be present for them.
        Map <String,Object> data = message.data;
        if (message.action.equals("setLocalSdp")){
            // Expects data.sdp to be a map holding "type" and "sdp" strings. The description is
            // built on the caller's thread, and only applying it is queued on the executor.
            Map<String,Object> sdpInfo  = (Map<String,Object>)data.get("sdp");
            String type  = (String)sdpInfo.get("type");
            String sdpText = (String)sdpInfo.get("sdp");
            SessionDescription sdp = new SessionDescription(string2SdpType(type), sdpText);

            ThreadUtil.runOnExecutor(()->{
                // Only the set callbacks report anything. Success sends onSetLocalSdp and failure
                // sends onSetLocalSdpFailed, each carrying just the connection id.
                peerConnection.setLocalDescription(new SdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {

                    }

                    @Override
                    public void onSetSuccess() {
                        WebViewMessage message = constructMsg("onSetLocalSdp",null);
                        send2Web(message);
                    }

                    @Override
                    public void onCreateFailure(String s) {

                    }

                    @Override
                    public void onSetFailure(String s) {
                        WebViewMessage message = constructMsg("onSetLocalSdpFailed",null);
                        send2Web(message);
                    }
                },sdp);
            });

        }else  if (message.action.equals("setRemoteSdp")){
            Map<String,Object> info  = (Map<String,Object>)data.get("sdp");
            String type  = (String)info.get("type");
            String sdpText = (String)info.get("sdp");
            SessionDescription sdp = new SessionDescription(string2SdpType(type), sdpText);

            ThreadUtil.runOnExecutor(()->{
                // Unlike the local case, a failure here sends the native error string under
                // "error".
                peerConnection.setRemoteDescription(new SdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {

                    }

                    @Override
                    public void onSetSuccess() {
                        WebViewMessage message = constructMsg("onSetRemoteSdp",null);
                        send2Web(message);
                    }

                    @Override
                    public void onCreateFailure(String s) {

                    }

                    @Override
                    public void onSetFailure(String s) {
                        Map<String, Object>  data = new HashMap<>();
                        data.put("error",s);
                        WebViewMessage message = constructMsg("onSetRemoteSdpFailed",data);
                        send2Web(message);
                    }
                },sdp);
            });
        }else if (message.action.equals("addIceCandidate")){
            // Here data.ice must be a fastjson JSONObject, not just any Map, holding sdpMid,
            // sdpMLineIndex and candidate.
            JSONObject iceConfig = (JSONObject)data.get("ice");
            IceCandidate iceCandidate  = new IceCandidate(
                    iceConfig.getString("sdpMid"),
                    iceConfig.getInteger("sdpMLineIndex"),
                    iceConfig.getString("candidate")
            );
           ThreadUtil.runOnExecutor(()->{
               // Runs after any setRemoteSdp queued earlier, because the executor keeps submission
               // order.
               peerConnection.addIceCandidate(iceCandidate);
           });
        }else if (message.action.equals("createOffer")){

            ThreadUtil.runOnExecutor(()->{
                // On success the offer is sent as onOfferSdp with {sdp:{type,sdp}}, the type in
                // canonical form such as "offer". A creation failure sends onOfferSdpFailed with
                // the error, and the set callbacks only log.
                peerConnection.createOffer(new SdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {
                        Map<String,Object> sdpConfig = new HashMap<>();

                        sdpConfig.put("type",sessionDescription.type.canonicalForm());
                        sdpConfig.put("sdp",sessionDescription.description);
                        Map<String,Object> data  = new HashMap<>();
                        data.put("sdp", sdpConfig);
                        WebViewMessage  message = constructMsg("onOfferSdp",data);
                        send2Web(message);
                    }
                    @Override
                    public void onSetSuccess() {
                        Log.d(TAG, "onSetSuccess onCreateFailure:::::::::::" + " ");

                    }

                    @Override
                    public void onCreateFailure(String  s) {
                        Map<String,Object> data  = new HashMap<>();
                        data.put("error",s);
                        WebViewMessage message = constructMsg("onOfferSdpFailed",data);
                        send2Web(message);
                        Log.d(TAG, "peerConnection onCreateFailure:::::::::::" + s);
                    }

                    @Override
                    public void onSetFailure(String s) {
                        Log.d(TAG, "peerConnection onSetFailure:::::::::::" + s);
                    }
                },constructMediaConstraints());
            });

        }else if (message.action.equals("createAnswer")){
            ThreadUtil.runOnExecutor(()->{
                // Follows the same shape as createOffer: onAnswerSdp carries the answer, and
                // onAnswerSdpFailed carries the error text.
                peerConnection.createAnswer(new SdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {
                        Map<String,Object> sdpConfig = new HashMap<>();

                        sdpConfig.put("type",sessionDescription.type.canonicalForm());
                        sdpConfig.put("sdp",sessionDescription.description);
                        Map<String,Object> data  = new HashMap<>();
                        data.put("sdp", sdpConfig);
                        WebViewMessage  message = constructMsg("onAnswerSdp",data);
                        send2Web(message);
                    }

                    @Override
                    public void onSetSuccess() {

                    }

                    @Override
                    public void onCreateFailure(String  s) {
                        Map<String,Object> data  = new HashMap<>();
                        data.put("error",s);
                        WebViewMessage message = constructMsg("onAnswerSdpFailed",data);
                        send2Web(message);
                    }

                    @Override
                    public void onSetFailure(String s) {

                    }
                },constructMediaConstraints());
            });
        } else if(message.action.equals("close")){
            // Closes the native connection, then removes this object from the manager's map. After
            // that, messages with this id reach no handler.
            ThreadUtil.runOnExecutor(()->{
                if (peerConnection != null){
                    peerConnection.close();
                }
                webWebRTCManager.getWebPeerConnectionManager().removePeerConnection(this);
            });
        }else if (message.action.equals("addStream")){
            // The id is looked up on the executor, so a stream registered by an earlier queued job
            // is found. An unknown id is logged and skipped.
            String streamId = (String)data.get("stream");
            ThreadUtil.runOnExecutor(()->{
                WebMediaStream  webMediaStream =  webWebRTCManager.getWebWebRTCStreamManager().getStreamById(streamId);
                if (webMediaStream == null){
                    Log.d(TAG, "stream is undefined:::::::" + data.toString());
                    return;
                }
                Log.d(TAG, "stream added success::::::::::::::::" );
                peerConnection.addStream(webMediaStream.getMediaStream());
            });
            // Only this branch returns true. The other handled actions fall through to false, a
            // result the manager does not use.
            return  true;
        }
        return false;
    }
    protected MediaConstraints constructMediaConstraints() {
        // Both offers and answers ask to receive audio and video.
        MediaConstraints mediaConstraints = new MediaConstraints();
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        return mediaConstraints;
    }
    private SessionDescription.Type string2SdpType(String sdpTypeString){
        // Case-insensitive. Any other string, for example "pranswer", becomes ANSWER, and a null
        // type throws NullPointerException.
        if(sdpTypeString.equalsIgnoreCase("offer")){
            return SessionDescription.Type.OFFER;
        }else{
            return SessionDescription.Type.ANSWER;
        }
    }

    final WebViewMessage constructMsg(String action,Map<String,Object> data){
        // Adds the connection id to the caller's map, or to a new map when data is null. For
        // example, constructMsg("onSetLocalSdp", null) on connection 3 yields address "peerconn"
        // with data {id:3}.
        if (data == null){
            data = new HashMap<>();
        }
        data.put("id",this.peerConnectionId);
        WebViewMessage messageResult = new WebViewMessage();
        messageResult.address = "peerconn";
        messageResult.action = action;
        messageResult.data = data;
        return  messageResult;
    }
    /**
     * Every outgoing message from this connection passes through the WebRTC manager.
     */
    final  void send2Web(WebViewMessage message){
        webWebRTCManager.send2Web(message);
    }
}
