/*
 * A FrameLayout that shows a WebRTC stream's video by filling itself with a SurfaceViewRenderer.
 * setStream moves that renderer from the old track to the new one.
 */
package com.tw.beldelio.webviewbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * Shows the first video track of a stream on a SurfaceViewRenderer.
 */
public class WebRTCView extends FrameLayout {
    private SurfaceViewRenderer surfaceViewRenderer;
    private VideoTrack videoTrack;

    public WebRTCView(Context context) {
        this(context, null);
    }

    public WebRTCView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceViewRenderer = new SurfaceViewRenderer(context);
        // The renderer must be initialised with the shared root EGL context from EglUtils before
        // it can draw frames.
        surfaceViewRenderer.init(EglUtils.getRootEglBaseContext());
        addView(surfaceViewRenderer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Null, or a stream without video, shows nothing.
     */
    public void setStream(MediaStream mediaStream) {
        // The old track is detached first, so the renderer never takes frames from two tracks.
        if (videoTrack != null) {
            videoTrack.removeSink(surfaceViewRenderer);
        }
        videoTrack = mediaStream == null || mediaStream.videoTracks.isEmpty() ? null : mediaStream.videoTracks.get(0);
        if (videoTrack != null) {
            videoTrack.addSink(surfaceViewRenderer);
        }
        // Asks the renderer to redraw after the switch, including when the new stream has no
        // video.
        surfaceViewRenderer.requestRender();
    }

    public SurfaceViewRenderer getSurfaceViewRenderer() {
        return surfaceViewRenderer;
    }
}
