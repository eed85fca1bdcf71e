/*
 * Coordinates WebRTC for the web bridge by owning the PeerConnectionFactory and two helpers, a
 * stream manager and a peer connection manager. Both helpers receive this object, so they can
 * reach the factory, the context and send2Web. As a message listener, it offers each incoming
 * message to the peer connection manager first, then to the stream manager. Factory creation and
 * disposal both run on ThreadUtil's executor, so getPeerConnectionFactory can return null before
 * init has finished or after release.
 */
package com.tw.beldelio.webviewbridge;

import android.content.Context;
import android.media.MediaRecorder;

import org.webrtc.PeerConnectionFactory;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.audio.JavaAudioDeviceModule;

public class WebWebRTCManager implements WebViewMessageListener {
    private static final String TAG = "WebWebRTCManager";

    private WebPipeline webPipeline;

    private WebWebRTCStreamManager webWebRTCStreamManager;
    private WebPeerConnectionManager webPeerConnectionManager;

    private PeerConnectionFactory peerConnectionFactory;


    public WebWebRTCManager(WebPipeline pipeline) {
        this.webPipeline = pipeline;

        this.webWebRTCStreamManager = new WebWebRTCStreamManager(this);
        this.webPeerConnectionManager = new WebPeerConnectionManager(this);
    }

    public void init(Context context) {
        // Building the audio module and the factory happens off the calling thread.
        ThreadUtil.runOnExecutor(() -> {
            initPeerConnectionFactoryAsync(context);
        });
    }

    public void clear() {
        webWebRTCStreamManager.clear();
        webPeerConnectionManager.clear();
    }

    public void release() {
        clear();

        // clear runs at once on the caller's thread, while disposal of the factory is deferred to
        // the executor.
        ThreadUtil.runOnExecutor(new Runnable() {
            @Override
            public void run() {
                // The null check makes release harmless when init never ran or release is called
                // twice.
                if (peerConnectionFactory != null) {
                    peerConnectionFactory.dispose();
                    peerConnectionFactory = null;
                }
            }
        });
    }

    public Context getContext() {
        return webPipeline.getContext();
    }

    private void initPeerConnectionFactoryAsync(Context context) {
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        options.disableEncryption = false;
        options.disableNetworkMonitor = false;
        options.networkIgnoreMask = PeerConnectionFactory.Options.ADAPTER_TYPE_UNKNOWN;

        // A repeated init keeps the existing factory and builds no second audio module.
        if (peerConnectionFactory == null) {
            // Records from the microphone with hardware echo cancellation and noise suppression
            // turned off.
            JavaAudioDeviceModule audioDeviceModule = JavaAudioDeviceModule.builder(context)
                    .setAudioSource(MediaRecorder.AudioSource.MIC)
                    .setSamplesReadyCallback(null)
                    .setUseHardwareAcousticEchoCanceler(false)
                    .setUseHardwareNoiseSuppressor(false)
                    .createAudioDeviceModule();
            // Software codec factories are used for both video encoding and decoding.
            peerConnectionFactory = PeerConnectionFactory.builder()
                    .setOptions(options)
                    .setVideoEncoderFactory(new SoftwareVideoEncoderFactory())
                    .setVideoDecoderFactory(new SoftwareVideoDecoderFactory())
                    .setAudioDeviceModule(audioDeviceModule)
                    .createPeerConnectionFactory();
            // The factory holds its own reference to the module.
            audioDeviceModule.release();
        }
    }

    public WebWebRTCStreamManager getWebWebRTCStreamManager() {
        return webWebRTCStreamManager;
    }

    public WebPeerConnectionManager getWebPeerConnectionManager() {
        return webPeerConnectionManager;
    }

    public PeerConnectionFactory getPeerConnectionFactory() {
        return peerConnectionFactory;
    }


    @Override
    public boolean onMessage(WebViewMessage message) {
        // Returning true here also stops WebViewBridge from offering the message to its later
        // listeners.
        if (webPeerConnectionManager.onMessage(message)) {
            return true;
        }

        if (webWebRTCStreamManager.onMessage(message)) {
            return true;
        }

        return false;
    }

    /**
     * Outgoing messages go through the pipeline rather than directly to a WebView.
     */
    public void send2Web(WebViewMessage webViewMessage) {
        webPipeline.send2Web(webViewMessage);
    }
}
