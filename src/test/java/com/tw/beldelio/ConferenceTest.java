/*
 * Robolectric tests that drive the conference through the same JavaScript interface the page uses.
 * login starts MainActivity, posts a login success through ReactNativeWebView, and then takes the
 * WebPipeline that openConference installs under that name. post sends JSON messages, and reply
 * scans the messages recorded by the RecordingWebView shadow, consuming the first match. The tests
 * cover local media and camera switching, peer offer and answer exchange, stream controls and
 * photos, video view layout and gestures, awards, and pen forwarding.
 */
package com.tw.beldelio;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.fqcx.goshboard.beldelio.R;
import com.midera.tqlpencomm.Dot;
import com.midera.tqlpencomm.PenCommAgent;
import com.midera.tqlpencomm.listener.TQLPenSignal;
import com.tw.beldelio.view.SimpleWebRTCViewController;
import com.tw.beldelio.controller.VideoViewController;
import com.tw.beldelio.webviewbridge.WebPipeline;
import com.tw.beldelio.webviewbridge.WebViewBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.CameraCapturer;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ConferenceTest {
    /**
     * Set again by login before each test.
     */
    private MainActivity activity;
    private RecordingWebView page;
    private WebPipeline pipeline;

    @Before
    public void login() {
        activity = Host.startMainActivity();
        // Shadow.extract returns the RecordingWebView shadow, which records the JavaScript
        // interfaces and the messages sent to the page.
        page = Shadow.extract(activity.findViewById(R.id.login_webview));
        ((WebViewBridge) page.getJavascriptInterface("ReactNativeWebView"))
                .postMessage("{\"address\":\"login\",\"action\":\"success\",\"data\":{\"role\":\"admin\"}}");
        // Idling lets the UI-thread openConference run, which replaces the interface with the
        // WebPipeline.
        Host.idle(0);
        // After login the ReactNativeWebView interface is the WebPipeline, not the login bridge.
        pipeline = (WebPipeline) page.getJavascriptInterface("ReactNativeWebView");
    }

    /**
     * Builds the page's message by concatenation, so data must already be valid JSON text.
     */
    private void post(String address, String action, String data) {
        pipeline.postMessage("{\"address\":\"" + address + "\",\"action\":\"" + action + "\",\"data\":" + data + "}");
    }

    private JSONObject reply(String address, String action) {
        // Polls up to 500 times and idles between scans, so replies produced on other threads have
        // time to arrive. Removing an element inside the for-each is only possible because the
        // method returns right after it. The removal also lets a later call find the next message
        // with the same address and action.
        for (int i = 0; i < 500; i++) {
            for (JSONObject message : page.sent) {
                if (address.equals(message.getString("address")) && action.equals(message.getString("action"))) {
                    page.sent.remove(message);
                    return message.getJSONObject("data");
                }
            }
            Host.idle(10);
        }
        throw new AssertionError("no " + address + " " + action + " in " + page.sent);
    }

    /**
     * Registers fake cameras with the shadow CameraManager; each id is also the camera's name.
     */
    private void addCameras(String... ids) {
        CameraManager cameras = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        for (String id : ids) {
            shadowOf(cameras).addCamera(id, ShadowCameraCharacteristics.newCameraCharacteristics());
        }
    }

    /**
     * Looks up the native MediaStream behind a stream id that was handed to the page.
     */
    private MediaStream stream(String id) {
        return pipeline.getWebWebRTCManager().getWebWebRTCStreamManager().getStreamById(id).getMediaStream();
    }

    /**
     * Reads the private videoCapturer field; null means no camera capturer was created.
     */
    private CameraCapturer capturer() {
        return ReflectionHelpers.getField(pipeline.getWebWebRTCManager().getWebWebRTCStreamManager(), "videoCapturer");
    }

    /** getUserMedia for video and audio; returns the local stream's id. */
    private String getUserMedia() {
        post("sm", "getUserMedia", "{\"video\":true,\"audio\":true}");
        return reply("sm", "onGetUserMediaSuccess").getJSONObject("stream").getString("id");
    }

    @Test
    public void getUserMediaMakesALocalStreamAndSwitchCameraMovesToTheNextCamera() {
        addCameras("0", "1");
        String id = getUserMedia();
        MediaStream local = stream(id);
        assertTrue(local.isLocalStream());
        assertEquals(1, local.videoTracks.size());
        assertEquals(1, local.audioTracks.size());
        // With cameras 0 and 1 the capturer starts on camera 1, and switchCamera moves it to
        // camera 0.
        assertEquals("1", capturer().getCameraName());
        post("sm", "switchCamera", "{}");
        assertEquals("0", capturer().getCameraName());
    }

    @Test
    public void getUserMediaWithoutACameraGivesAudioOnly() {
        // No cameras are added here, so the stream info reports video false and no capturer
        // exists.
        post("sm", "getUserMedia", "{\"video\":true,\"audio\":true}");
        JSONObject info = reply("sm", "onGetUserMediaSuccess").getJSONObject("stream");
        assertFalse(info.getBooleanValue("video"));
        assertTrue(info.getBooleanValue("audio"));
        MediaStream local = stream(info.getString("id"));
        assertEquals(0, local.videoTracks.size());
        assertEquals(1, local.audioTracks.size());
        assertNull(capturer());
    }

    /**
     * Waits for a peerconn reply and checks that it belongs to the given peer id.
     */
    private JSONObject peerReply(int id, String action) {
        JSONObject data = reply("peerconn", action);
        assertEquals(id, data.getIntValue("id"));
        return data;
    }

    /**
     * Rebuilds an sdp object for posting back. toJSONString quotes the sdp text and escapes its
     * line breaks.
     */
    private String sdp(JSONObject sdp) {
        return "{\"type\":\"" + sdp.getString("type") + "\",\"sdp\":" + JSONObject.toJSONString(sdp.getString("sdp")) + "}";
    }

    @Test
    public void twoPeersExchangeOfferAnswerCandidatesAndStreams() {
        addCameras("0");
        String local = getUserMedia();
        // Peers 1 and 2 both get the local stream and the same TURN config.
        for (int id = 1; id <= 2; id++) {
            post("pm", "newPeer", "{\"id\":" + id + ",\"config\":{\"iceserver\":[{\"urls\":\"turn:127.0.0.1\",\"username\":\"u\",\"credential\":\"c\"}]}}");
            post("peerconn", "addStream", "{\"id\":" + id + ",\"stream\":\"" + local + "\"}");
        }
        // Answering before any remote offer has been set fails with an error.
        post("peerconn", "createAnswer", "{\"id\":1}");
        assertNotNull(peerReply(1, "onAnswerSdpFailed").getString("error"));

        post("peerconn", "createOffer", "{\"id\":1}");
        String offer = sdp(peerReply(1, "onOfferSdp").getJSONObject("sdp"));
        post("peerconn", "setLocalSdp", "{\"id\":1,\"sdp\":" + offer + "}");
        peerReply(1, "onSetLocalSdp");
        // Peer 1's first ICE candidate is kept so it can be given to peer 2 later.
        JSONObject ice = peerReply(1, "onIceCandidate").getJSONObject("ice");

        // Applying peer 1's offer to peer 2 produces onNewStream and onAddStream with the same
        // remote stream id.
        post("peerconn", "setRemoteSdp", "{\"id\":2,\"sdp\":" + offer + "}");
        peerReply(2, "onSetRemoteSdp");
        String remote = reply("sm", "onNewStream").getJSONObject("stream").getString("id");
        assertEquals(remote, peerReply(2, "onAddStream").getJSONObject("stream").getString("id"));
        assertFalse(stream(remote).isLocalStream());
        assertEquals(1, stream(remote).videoTracks.size());
        post("peerconn", "addIceCandidate", "{\"id\":2,\"ice\":" + ice + "}");

        post("peerconn", "createAnswer", "{\"id\":2}");
        String answer = sdp(peerReply(2, "onAnswerSdp").getJSONObject("sdp"));
        post("peerconn", "setLocalSdp", "{\"id\":2,\"sdp\":" + answer + "}");
        // Peer 2 reaches CONNECTED once its answer is set locally, and peer 1 reaches it once that
        // answer is its remote description.
        assertEquals("CONNECTED", peerReply(2, "onIceConnectionStatechange").getString("type"));
        post("peerconn", "setRemoteSdp", "{\"id\":1,\"sdp\":" + answer + "}");
        assertEquals("CONNECTED", peerReply(1, "onIceConnectionStatechange").getString("type"));
        // The private peer map shows that peer 2 holds exactly the one candidate it was given.
        java.util.Map<Integer, Object> peers = ReflectionHelpers.getField(
                pipeline.getWebWebRTCManager().getWebPeerConnectionManager(), "peerConnectionHashMap");
        PeerConnection peer2 = ReflectionHelpers.getField(peers.get(2), "peerConnection");
        assertEquals(1, peer2.getRemoteCandidates().size());

        // A bare v=0 body is rejected both as a remote offer and as a local answer.
        post("peerconn", "setRemoteSdp", "{\"id\":2,\"sdp\":{\"type\":\"offer\",\"sdp\":\"v=0\"}}");
        assertNotNull(peerReply(2, "onSetRemoteSdpFailed").getString("error"));
        post("peerconn", "setLocalSdp", "{\"id\":2,\"sdp\":{\"type\":\"answer\",\"sdp\":\"v=0\"}}");
        peerReply(2, "onSetLocalSdpFailed");
        // Closing peer 1 reports CLOSED and removes it from the peer map.
        post("peerconn", "close", "{\"id\":1}");
        assertEquals("CLOSED", peerReply(1, "onIceConnectionStatechange").getString("type"));
        assertFalse(peers.containsKey(1));

        // A viewer that adds no stream offers to receive; the sender's answer brings its stream.
        page.sent.clear();
        // Peer 3 has no stream added and an empty config.
        post("pm", "newPeer", "{\"id\":3,\"config\":{}}");
        post("peerconn", "createOffer", "{\"id\":3}");
        post("peerconn", "setRemoteSdp", "{\"id\":2,\"sdp\":" + sdp(peerReply(3, "onOfferSdp").getJSONObject("sdp")) + "}");
        peerReply(2, "onSetRemoteSdp");
        post("peerconn", "createAnswer", "{\"id\":2}");
        post("peerconn", "setRemoteSdp", "{\"id\":3,\"sdp\":" + sdp(peerReply(2, "onAnswerSdp").getJSONObject("sdp")) + "}");
        peerReply(3, "onSetRemoteSdp");
        String viewed = reply("sm", "onNewStream").getJSONObject("stream").getString("id");
        assertEquals(viewed, peerReply(3, "onAddStream").getJSONObject("stream").getString("id"));
    }

    @Test
    public void streamControlsEnableVolumeAndPhotos() throws Exception {
        addCameras("0");
        String id = getUserMedia();
        MediaStream local = stream(id);
        // changeEnable turns both local tracks off, and changeVolume sets the audio track's volume
        // to the level.
        post("stream", "changeEnable", "{\"id\":\"" + id + "\",\"video\":false,\"audio\":false}");
        assertFalse(local.videoTracks.get(0).enabled());
        assertFalse(local.audioTracks.get(0).enabled());
        post("stream", "changeVolume", "{\"id\":\"" + id + "\",\"level\":3}");
        assertEquals(3, local.audioTracks.get(0).getVolume(), 0);

        post("stream", "takephoto", "{\"id\":\"" + id + "\"}");
        JSONObject photo = reply("stream", "takephotoSuccess");
        assertEquals(id, photo.getString("id"));
        File file = new File(photo.getString("path"));
        assertTrue(file.length() > 0);
        // The file name is eight digits, an underscore and six digits, under DCIM/Camera.
        assertTrue(file.getPath().matches(".*/DCIM/Camera/\\d{8}_\\d{6}\\.jpg"));

        // A stream created straight from a new MediaStream, not through getUserMedia, answers
        // takephoto with takephotoFailed.
        String remote = pipeline.getWebWebRTCManager().getWebWebRTCStreamManager().createWebRTCStream(new MediaStream("r")).getId();
        post("stream", "takephoto", "{\"id\":\"" + remote + "\"}");
        assertEquals(remote, reply("stream", "takephotoFailed").getString("id"));
    }

    private SimpleWebRTCViewController show(String stream) {
        int parentWidth = activity.findViewById(R.id.webrtcview_parent).getWidth();
        // docmentSize is twice the parent width, so page units are halved. Position 100,50 with
        // size 320x240 becomes margins 50,25 with size 160x120.
        post("vc", "show", "{\"id\":\"v1\",\"stream\":\"" + stream + "\",\"uname\":\"Tom\",\"pos\":{\"left\":100,\"top\":50},"
                + "\"size\":{\"w\":320,\"h\":240},\"docmentSize\":{\"w\":" + 2 * parentWidth + ",\"h\":900}}");
        Host.idle(0);
        // Finds the VideoViewController among the pipeline's private listeners to fetch the view
        // created for v1.
        for (Object listener : ReflectionHelpers.<List<?>>getField(pipeline, "listeners")) {
            if (listener instanceof VideoViewController) {
                return ((VideoViewController) listener).getSimpleWebRTCViewControllerByid("v1");
            }
        }
        return null;
    }

    /**
     * A down and an up at 5,5 make one tap, and two of these in a row make the double tap the
     * tests use.
     */
    private static void tap(SimpleWebRTCViewController view) {
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void videoViewsShowHideResizeMoveVolumeAndEnlarge() {
        addCameras("0");
        String id = getUserMedia();
        SimpleWebRTCViewController view = show(id);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getRootView().getLayoutParams();
        assertEquals(50, params.leftMargin);
        assertEquals(25, params.topMargin);
        assertEquals(160, params.width);
        assertEquals(120, params.height);
        assertEquals("Tom", ((TextView) view.getRootView().findViewById(R.id.textview_videoname)).getText().toString());
        List<?> sinks = stream(id).videoTracks.get(0).getSinks();
        assertTrue(sinks.contains(view.getWebRTCView().getSurfaceViewRenderer()));

        // changeSize and changePos are applied unscaled, unlike show, so the asserts below read
        // 200x100 at 10,20.
        post("vc", "changeSize", "{\"id\":\"v1\",\"width\":200,\"height\":100}");
        post("vc", "changePos", "{\"id\":\"v1\",\"x\":10,\"y\":20}");
        post("vc", "volume", "{\"id\":\"v1\",\"level\":4}");
        post("vc", "maxsize", "{\"id\":\"v1\"}");
        params = (FrameLayout.LayoutParams) view.getRootView().getLayoutParams();
        assertEquals(200, params.width);
        assertEquals(100, params.height);
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(4, stream(id).audioTracks.get(0).getVolume(), 0);
        assertTrue(view.getIsScaled());
        post("vc", "minsize", "{\"id\":\"v1\"}");
        assertFalse(view.getIsScaled());

        // hide removes the renderer from the track's sinks. Showing v1 again reuses the same
        // controller and restores its layout and its sink.
        post("vc", "hide", "{\"id\":\"v1\"}");
        assertEquals(View.GONE, view.getRootView().getVisibility());
        assertTrue(sinks.isEmpty());
        assertEquals(view, show(id));
        assertEquals(View.VISIBLE, view.getRootView().getVisibility());
        assertEquals(50, ((FrameLayout.LayoutParams) view.getRootView().getLayoutParams()).leftMargin);
        assertEquals(1, sinks.size());
    }

    @Test
    public void doubleTapByAnAdminEnlargesAndTellsThePageButNotByAnotherRole() {
        addCameras("0");
        SimpleWebRTCViewController view = show(getUserMedia());
        // The role is admin from login, so the double tap enlarges the view and sends maxsize for
        // v1.
        tap(view);
        tap(view);
        assertTrue(view.getIsScaled());
        assertEquals("v1", reply("vc", "maxsize").getString("viewId"));
        // Role.role is static. After it is switched to student, another tap leaves the scaled
        // state as it was.
        Role.role = "student";
        tap(view);
        assertTrue(view.getIsScaled());
    }

    @Test
    public void volumeButtonsStayWithin0To10AndThePhotoButtonTakesAPhoto() {
        addCameras("0");
        MediaStream local = stream(getUserMedia());
        // Eleven presses each way go past the 0 to 10 range, so the volume stops at 0 and at 10.
        for (int i = 0; i < 11; i++) {
            activity.findViewById(R.id.volume_reduce).performClick();
        }
        assertEquals(0, local.audioTracks.get(0).getVolume(), 0);
        for (int i = 0; i < 11; i++) {
            activity.findViewById(R.id.volume_add).performClick();
        }
        assertEquals(10, local.audioTracks.get(0).getVolume(), 0);
        activity.findViewById(R.id.button_takephoto).performClick();
        // The photo button writes Camera1.jpg directly under DCIM.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera1.jpg").length() > 0);
    }

    @Test
    public void awardsShowTheTrophyCountAndPlayTheOverlay() {
        addCameras("0");
        SimpleWebRTCViewController view = show(getUserMedia());
        View trophy = view.getRootView().findViewById(R.id.view_awardtrophy);
        // totalCount 3 shows the trophy with x3, and totalCount 0 hides it again.
        post("award", "update", "{\"vid\":\"v1\",\"info\":{\"totalCount\":3}}");
        Host.idle(0);
        assertEquals(View.VISIBLE, trophy.getVisibility());
        assertEquals("x3", ((TextView) trophy.findViewById(R.id.textview_trophycount)).getText().toString());
        post("award", "update", "{\"vid\":\"v1\",\"info\":{\"totalCount\":0}}");
        Host.idle(0);
        assertEquals(View.GONE, trophy.getVisibility());

        post("award", "playanim", "{\"vid\":\"v1\"}");
        Host.idle(0);
        View overlay = activity.findViewById(R.id.overlay_webview);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        RecordingWebView overlayPage = Shadow.extract(overlay);
        // onPageStarted is called by hand so that the overlay sends its show message.
        overlayPage.getWebViewClient().onPageStarted((android.webkit.WebView) overlay, overlayPage.getLastLoadedUrl(), null);
        assertFalse("a release build allows no remote debugging", RecordingWebView.debugging);
        JSONObject show = overlayPage.sent.get(0);
        assertEquals("award", show.getString("address"));
        assertEquals("show", show.getString("action"));
        assertEquals(1, show.getJSONObject("data").getIntValue("type"));
        // toPos matches the video view's centre in page units: (50 + 160/2) × 2 = 260 and (25 +
        // 120/2) × 2 = 170.
        assertEquals(260, show.getJSONObject("data").getJSONObject("toPos").getFloatValue("x"), 0);
        assertEquals(170, show.getJSONObject("data").getJSONObject("toPos").getFloatValue("y"), 0);
        ((WebViewBridge) overlayPage.getJavascriptInterface("ReactNativeWebView"))
                .postMessage("{\"address\":\"award\",\"action\":\"hide\",\"data\":{}}");
        // The overlay's own hide message makes it GONE again.
        Host.idle(0);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void penCallbacksReachThePageAndConfigLibpathFollowsTheConferencePage() {
        // Calling onPageFinished after login makes the pen pipeline send config_libpath as the
        // latest message.
        page.getWebViewClient().onPageFinished(activity.findViewById(R.id.login_webview), page.getLastLoadedUrl());
        Host.idle(0);
        assertEquals("config_libpath", page.sent.get(page.sent.size() - 1).getString("address"));

        // The listener that BluetoothLEService registered is called directly to feed in pen
        // events.
        TQLPenSignal pen = PenCommAgent.getInstance().getTQLPenSignalListener();
        pen.onConnected();
        assertTrue(reply("tonepen", "connect_state_change").getBoolean("result"));
        for (Dot.DotType type : Dot.DotType.values()) {
            Dot dot = new Dot();
            dot.x = 1;
            dot.y = 2;
            dot.fx = 3;
            dot.fy = 4;
            dot.type = type;
            pen.onReceiveDot(dot);
            JSONObject data = reply("tonepen", "receieve_dot");
            assertEquals(1, data.getIntValue("count"));
            // Using type.ordinal() as the expected code ties this check to the enum declaring only
            // PEN_DOWN, PEN_MOVE and PEN_UP, in that order. MapSortField sorts the keys so the
            // string comparison is stable.
            assertEquals("{\"fx\":3,\"fy\":4,\"type\":" + type.ordinal() + ",\"x\":1,\"y\":2}",
                    JSONObject.toJSONString(data.getJSONObject("dot"), com.alibaba.fastjson.serializer.SerializerFeature.MapSortField));
        }
        pen.onDisconnected();
        assertFalse(reply("tonepen", "connect_state_change").getBoolean("result"));
    }
}
