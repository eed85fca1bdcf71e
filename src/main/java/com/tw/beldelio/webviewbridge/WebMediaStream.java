/*
 * Wraps one native MediaStream under a string id and applies page commands to its tracks. The
 * commands switch video or audio tracks on or off and set the volume of the audio tracks.
 * changeVolume applies the same volume setting for native callers.
 */
package com.tw.beldelio.webviewbridge;

import java.util.Map;

import org.webrtc.MediaStream;

public class WebMediaStream  implements WebViewMessageListener {
    private  static  final  String TAG ="WebMediaStream";
    private String streamId;
    private MediaStream mediaStream;
    private  WebWebRTCStreamManager streamManager;
    public WebMediaStream(String streamId, WebWebRTCStreamManager webWebRTCStreamManager, Map<String, Object> config,MediaStream mediaStream) {
        this.streamId = streamId;
        streamManager = webWebRTCStreamManager;
        this.mediaStream = mediaStream;
    }

    @Override
    public boolean onMessage(WebViewMessage message) {
        if (message.action.equals("changeEnable")){
            if (message.data == null){
                return  true;
            }
            // The "video" and "audio" keys are each optional and must hold a Boolean, otherwise
            // the cast throws ClassCastException. For example, {video:false} turns off every video
            // track and leaves the audio tracks as they are.
            if (message.data.containsKey("video")){
                Object isEnable =  message.data.get("video");
                if (isEnable != null && mediaStream.videoTracks != null && mediaStream.videoTracks.size() > 0){
                    for (int i = 0; i < mediaStream.videoTracks.size();i++){
                        mediaStream.videoTracks.get(i).setEnabled((boolean)isEnable);
                    }
                }
            }

            if (message.data.containsKey("audio")){
                Object isEnable =  message.data.get("audio");
                if (isEnable != null && mediaStream.audioTracks != null && mediaStream.audioTracks.size() > 0){
                    for (int i = 0; i < mediaStream.audioTracks.size();i++){
                        mediaStream.audioTracks.get(i).setEnabled((boolean)isEnable);
                    }
                }
            }
            return  true;
        }if (message.action.equals("changeVolume")){
            if (message.data == null){
                return  true;
            }
            if (message.data.containsKey("level")){
                // The level must be an Integer, because the cast unboxes it. A null level throws
                // NullPointerException, and a missing "level" key changes nothing.
                int level = (int) message.data.get("level");
                if (mediaStream.audioTracks == null){
                    return  true;
                }
                for (int i = 0; i < mediaStream.audioTracks.size();i++){
                    mediaStream.audioTracks.get(i).setVolume(level);
                }

            }
            return  true;
        }
        return false;
    }
    public MediaStream getMediaStream() {
        return mediaStream;
    }
    public  String  getId(){
        return  this.streamId;
    }

    public  boolean isLocalStream(){
        // A wrapper built without a native stream counts as not local.
        if (mediaStream == null){
            return  false;
        }
        return  this.mediaStream.isLocalStream();
    }
    /**
     * Does nothing when there is no native stream or no audio track list; otherwise every audio
     * track gets the same level.
     */
    public  void changeVolume(int volumeLevel){
        if (mediaStream == null){
            return;
        }
        if (mediaStream.audioTracks == null){
            return;
        }
        for (int i =0; i < mediaStream.audioTracks.size();i++){
            mediaStream.audioTracks.get(i).setVolume(volumeLevel);
        }

    }

}
