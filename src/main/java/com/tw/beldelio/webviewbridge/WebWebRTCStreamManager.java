/*
 * Bridges WebView messages to native WebRTC media streams: messages addressed "sm" drive stream
 * management (getUserMedia, camera switching) and messages addressed "stream" target one
 * registered WebMediaStream by id. getUserMedia runs on the ThreadUtil executor, builds audio and
 * video tracks from a single shared capturer and sources, wraps them in a local MediaStream,
 * registers it under a new numeric id and replies to the web side with that id. The capturer,
 * video source and audio source are shared by every stream, so creating new tracks disposes the
 * previous ones, and clear() releases them all. Photo capture reuses the active capturer and
 * reports success or failure back through send2Web.
 */
package com.tw.beldelio.webviewbridge;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraCapturer;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraSession;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.ContextUtils;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * WebRTC MediaStream管理
 */
public class WebWebRTCStreamManager implements WebViewMessageListener {

    private static final String PATTERN = "yyyyMMdd_HHmmss";
    /**
     * Photos are written under the public DCIM directory in its Camera subfolder; the file name
     * comes from DATE_FORMAT.
     */
    private static final String TAKEPHOTO_ORIGINPATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            + File.separator + "Camera";

    /**
     * Formats the capture time as date digits, an underscore and time digits; ".jpg" is appended
     * when a photo is taken.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(PATTERN);
    /**
     * Maps the string form of a numeric id to its stream; entries are added by newStream and
     * removed only all at once by clear().
     */
    private ConcurrentHashMap<String, WebMediaStream> webMediaStreamMap = new ConcurrentHashMap<>();
    private WebWebRTCManager webWebRTCManager;
    private EglBase eglBase;
    private SurfaceTextureHelper surfaceTextureHelper;
    /**
     * The single camera capturer shared by all local streams; createVideoTrack replaces it, and
     * clear() or takePhoto may find it null.
     */
    private VideoCapturer videoCapturer;
    private VideoSource videoSource;
    private AudioSource audioSource;
    private CameraEnumerator cameraEnumerator;
    /**
     * Static, so ids keep rising across manager instances; it is incremented before use, so the
     * first stream gets id "2".
     */
    private static int GStreamId = 1;
    /**
     * Created lazily on the first switchCamera request and then reused.
     */
    private WebRTCCameraSwitchHandler webRTCCameraSwitchHandler;

    public WebWebRTCStreamManager(WebWebRTCManager webWebRTCManager) {
        this.webWebRTCManager = webWebRTCManager;
        // The EGL context, texture helper and Camera2 enumerator must exist before
        // createVideoTrack can build a capturer.
        initCamera();
    }

    /**
     * 清理本地MediaStream的track，对应GetUserMedia
     */
    public void clear() {
        // Runs on the same executor as getUserMedia, so the capturer and sources are released in
        // order with respect to track creation.
        ThreadUtil.runOnExecutor(new Runnable() {
            @Override
            public void run() {
                webMediaStreamMap.clear();
                if (videoCapturer != null) {
                    try {
                        // Capture is stopped before dispose; stopCapture can be interrupted, in
                        // which case the trace is printed and dispose still runs.
                        videoCapturer.stopCapture();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    videoCapturer.dispose();
                    videoCapturer = null;
                }

                if (videoSource != null) {
                    videoSource.dispose();
                }
                if (audioSource != null) {
                    audioSource.dispose();
                }
                // Both sources are nulled even when they were already null, so later track
                // creation starts without an old source to dispose.
                videoSource = null;
                audioSource = null;
            }
        });
    }

    @Override
    public boolean onMessage(WebViewMessage message) {
        // Only the "stream" and "sm" addresses are handled; anything else is left for other
        // listeners.
        if (!message.address.equals("stream") && !message.address.equals("sm")) {
            return false;
        }
        if (message.address.equals("sm")) {//stream的管理器
            doingWithStreamManagerAddress(message);
        }

        if (message.address.equals("stream")) {//stream
            doingWithStreamAddress(message);
        }
        // Returns false on every path, including handled messages; the helpers' return values are
        // ignored.
        return false;
    }

    public void send2Web(WebViewMessage message) {
        webWebRTCManager.send2Web(message);
    }

    /**
     * 根据ID查找对应的Stream
     */
    public WebMediaStream getStreamById(String id) {
        return webMediaStreamMap.get(id);
    }

    /**
     * 创建Web端WebRTCStream
     */
    public WebMediaStream createWebRTCStream(MediaStream mediaStream) {
        return newStream(mediaStream);
    }

    /**
     * Shared by external callers and by getUserMedia; each call registers the wrapper under a
     * fresh id from GStreamId.
     */
    private WebMediaStream newStream(MediaStream mediaStream) {
        GStreamId++;
        WebMediaStream webMediaStream = new WebMediaStream(GStreamId + "", this, null, mediaStream);
        webMediaStreamMap.put(GStreamId+"",webMediaStream);
        return webMediaStream;
    }

    /**
     * Stream请求处理
     * 自行使用回调
     */
    private boolean doingWithStreamAddress(WebViewMessage message) {
        // An id that is missing or unknown ends handling here with false and no reply to the web
        // side.
        String streamId = (String) message.data.get("id");
        final WebMediaStream mediaStream = webMediaStreamMap.get(streamId);

        if (mediaStream == null) {
            Log.d("Constraints", "mediaStream is null::::::::::::::::");

            return false;
        }
        if (message.action.equals("takephoto")) {
            // Remote streams cannot take photos, so the web side gets "takephotoFailed" at once
            // with the stream id.
            if (!mediaStream.isLocalStream()) {
                WebViewMessage message1 = new WebViewMessage();
                message1.address = "stream";
                message1.action = "takephotoFailed";
                message1.data = new HashMap<>();
                message1.data.put("id",mediaStream.getId());
                send2Web(message1);
            } else {
                String filename = DATE_FORMAT.format(new Date(System.currentTimeMillis())) + ".jpg";
                // Requests a 1280x720 capture into the DCIM Camera path; the callbacks reply with
                // "takephotoSuccess" plus the saved path, or with "takephotoFailed".
                takePhoto(TAKEPHOTO_ORIGINPATH + File.separator + filename, 1280, 720, new CameraSession.OnTakeCameraPhotoCallback() {

                    @Override
                    public void onTakePhotoSuccess(String path) {
                        Log.d("Constraints", "takePhotoSuccess::::::::::::::::");

                        WebViewMessage message = new WebViewMessage();
                        message.address = "stream";
                        message.action = "takephotoSuccess";
                        message.data = new HashMap<>();
                        message.data.put("id", mediaStream.getId());
                        message.data.put("path",path);
                        send2Web(message);

                    }

                    @Override
                    public void onTakePhotoFailed() {
                        Log.d("Constraints", "takePhotoFailed::::::::::::::::");

                        WebViewMessage message = new WebViewMessage();
                        message.address = "stream";
                        message.action = "takephotoFailed";
                        message.data = new HashMap<>();
                        message.data.put("id", mediaStream.getId());
                        send2Web(message);

                    }
                });
            }

        }
        // Every message, including "takephoto", is still passed to the stream's own handler.
        return mediaStream.onMessage(message);
    }

    /**
     * Stream管理器请求
     * 自行使用回调
     */
    private boolean doingWithStreamManagerAddress(final WebViewMessage message) {
        if (message.action.equals("getUserMedia")) {
            // Track creation and capture start run off the caller's thread on the shared executor.
            ThreadUtil.runOnExecutor(new Runnable() {
                @Override
                public void run() {
                    doingGetUserMediaAsync(message);
                }
            });

        } else if (message.action.equals("switchCamera")) {

            // Without an active capturer, a camera switch is silently ignored.
            if (videoCapturer == null) {
                return true;
            }

            // Only camera-based capturers support switching; other capturer types are left
            // untouched.
            if (videoCapturer instanceof CameraVideoCapturer) {
                if (webRTCCameraSwitchHandler == null) {
                    webRTCCameraSwitchHandler = new WebRTCCameraSwitchHandler();
                }
                ((CameraVideoCapturer) videoCapturer).switchCamera(webRTCCameraSwitchHandler);
            }
        }

        return true;
    }

    /**
     * 音视频采集处理
     */
    private void doingGetUserMediaAsync(WebViewMessage message) {
        AudioTrack audioTrack = null;
        VideoTrack videoTrack = null;

        //创建视频
        Map<String, Object> audioVideoOptions = message.data;
        // Only the presence of the "video" or "audio" key is checked, not its value, so any value
        // requests that track.
        if (audioVideoOptions.containsKey("video")) {
            videoTrack = createVideoTrack();
        }

        //创建音频
        if (audioVideoOptions.containsKey("audio")) {
            audioTrack = createAudioTrack();
        }

        String mediaStreamId = UUID.randomUUID().toString();
        // The native stream gets a random UUID, which is separate from the numeric id registered
        // for the web side.
        MediaStream mediaStream = webWebRTCManager.getPeerConnectionFactory().createLocalMediaStream(mediaStreamId);
        mediaStream.setIsLocalStream(true);

        if (audioTrack != null) {
            mediaStream.addTrack(audioTrack);
        }
        if (videoTrack != null) {
            mediaStream.addTrack(videoTrack);
        }

        // Every track added above is enabled before capture starts, so the stream carries media as
        // soon as frames arrive.
        for (int i = 0; i < mediaStream.videoTracks.size(); i++) {
            mediaStream.videoTracks.get(i).setEnabled(true);
        }

        for (int i = 0; i < mediaStream.audioTracks.size(); i++) {
            mediaStream.audioTracks.get(i).setEnabled(true);
        }

        // Capture starts at 160x120 at 15 fps, and the source is adapted to the same format so its
        // output matches.
        if (videoCapturer != null) {
            videoCapturer.startCapture(160, 120, 15);
            videoSource.adaptOutputFormat(160, 120, 15);
        }

        // Registers the stream through the manager returned by the owning WebWebRTCManager rather
        // than calling this instance directly.
        WebMediaStream webMediaStream = webWebRTCManager.getWebWebRTCStreamManager().newStream(mediaStream);

        WebViewMessage successMessage = new WebViewMessage();
        successMessage.address = "sm";
        successMessage.action = "onGetUserMediaSuccess";
        successMessage.data = new HashMap<>();
        Map<String, Object> streamInfo = new HashMap<>();
        streamInfo.put("id", webMediaStream.getId());
        // The reply flags tell the web side which tracks were actually created; video is false
        // when no camera was found.
        streamInfo.put("video", videoTrack != null);
        streamInfo.put("audio", audioTrack != null);
        successMessage.data.put("stream", streamInfo);

        send2Web(successMessage);
    }

    private void initCamera() {
        // The EGL base and texture helper are created once; the texture helper is given to every
        // capturer that createVideoTrack initializes.
        if (eglBase == null) {
            eglBase = EglUtils.getRootEglBase();
            //获取视频采集的SurfaceTextureHelper，后续用于VideoCapture的初始化
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread_Camera", eglBase.getEglBaseContext());
        }

        Log.d("Constraints", "Creating video capturer using Camera2 API.");
        // The enumerator is rebuilt on each call; createVideoTrack uses it to build the capturer.
        cameraEnumerator = new Camera2Enumerator(webWebRTCManager.getContext());
    }

    /**
     * 创建音频Track
     */
    private AudioTrack createAudioTrack() {
        String audioTrackId = UUID.randomUUID().toString();
        // Only one audio source is kept, so the previous one is disposed before it is replaced.
        if (audioSource != null) {
            audioSource.dispose();
        }
        //音频 ；用于采集声音
        audioSource = webWebRTCManager.getPeerConnectionFactory().createAudioSource(createDefaultAudioConstraints());
        //创建音频Track
        AudioTrack audioTrack = webWebRTCManager.getPeerConnectionFactory().createAudioTrack(audioTrackId, audioSource);
        return audioTrack;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private VideoTrack createVideoTrack() {
        String[] deviceNames = null;
        //获取系统相机服务，强转为为CameraManager
        CameraManager cameraManager = (CameraManager) webWebRTCManager.getContext().getSystemService(Context.CAMERA_SERVICE);
        try {
            //获取当前可用相机deviceId列表
            deviceNames = cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        // With no camera id, or when listing failed, no video track is created and getUserMedia
        // reports video as false.
        if (deviceNames == null || deviceNames.length == 0) {
            return null;
        }

        // Any earlier capturer is stopped and disposed before a new one replaces it.
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            videoCapturer.dispose();
        }

        // The second listed camera is used when there is more than one; for ids "0" and "1" the
        // capturer opens "1", and for a single id "0" it opens "0".
        if (deviceNames.length > 1) {
            videoCapturer = cameraEnumerator.createCapturer(deviceNames[1], new WebRTCLocalCameraEventHandler());
        } else {
            //根据deviceId创建相机 并设置回调
            videoCapturer = cameraEnumerator.createCapturer(deviceNames[0], new WebRTCLocalCameraEventHandler());
        }

        String videoTrackId = UUID.randomUUID().toString();
        if (videoSource != null) {
            videoSource.dispose();
        }

        //创建可用于采集数据，并向MediaStreamTrack传递数据的VideoSource

        videoSource = webWebRTCManager.getPeerConnectionFactory().createVideoSource(videoCapturer.isScreencast());
        //初始化videoCapture
        videoCapturer.initialize(surfaceTextureHelper, ContextUtils.getApplicationContext(), videoSource.getCapturerObserver());

        VideoTrack videoTrack = webWebRTCManager.getPeerConnectionFactory().createVideoTrack(videoTrackId, videoSource);

        return videoTrack;
    }

    /**
     * Returns the live map, not a copy, so callers see later additions and clears.
     */
    public Map<String, WebMediaStream> getMediaStreamMap() {
        return webMediaStreamMap;
    }

    private MediaConstraints createDefaultAudioConstraints() {
        // Create audio constraints.
        MediaConstraints audioConstraints = new MediaConstraints();
        // Noise suppression and several echo cancellation keys are requested as optional
        // constraints.
        audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        audioConstraints.optional.add(new MediaConstraints.KeyValuePair("echoCancellation", "true"));
        audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation2", "true"));
        audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googDAEchoCancellation", "true"));

        return audioConstraints;
    }

    public void takePhoto(String filePath, int width, int height, CameraSession.OnTakeCameraPhotoCallback callback) {
        // Without a capturer, the failure callback runs immediately when one is given.
        if(videoCapturer == null){
            if(callback != null){
                callback.onTakePhotoFailed();
            }

            return;
        }
        // Photos are taken only through a CameraCapturer; for any other capturer type neither
        // callback is invoked.
        if (videoCapturer instanceof CameraCapturer) {
            ((CameraCapturer) videoCapturer).takeCameraPhoto(filePath, width, height, callback);
        }
    }

    /**
     * One new handler is attached to each capturer created in createVideoTrack; it only logs
     * camera lifecycle events.
     */
    private class WebRTCLocalCameraEventHandler implements CameraVideoCapturer.CameraEventsHandler {

        @Override
        public void onCameraError(String s) {
            Log.e("Constraints", "onCameraError:::::::::");
        }

        @Override
        public void onCameraDisconnected() {
            Log.e("Constraints", "onCameraDisconnected:::::::::");
        }

        @Override
        public void onCameraFreezed(String errorDescription) {

        }

        @Override
        public void onCameraOpening(String s) {
            Log.e("Constraints", "onCameraOpening:::::::::");
        }

        @Override
        public void onFirstFrameAvailable() {
            Log.e("Constraints", "onFirstFrameAvailable:::::::::");
        }

        @Override
        public void onCameraClosed() {
            Log.e("Constraints", "onFirstFrameAvailable:::::::::");
        }
    }

    /**
     * 摄像头切换回调
     */
    private class WebRTCCameraSwitchHandler implements CameraVideoCapturer.CameraSwitchHandler {

        @Override
        public void onCameraSwitchDone(boolean b) {

        }

        @Override
        public void onCameraSwitchError(String s) {

        }
    }

}
