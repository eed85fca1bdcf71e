/* Stand-in for Google's WebRTC media engine (its native code cannot load on the JVM); only the members this app calls. */
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Capture starts and stops synchronously and sends no frames, and the observer given to initialize
 * is ignored; WebRTC opens the camera on its own thread and passes frames to that observer.
 */
public class CameraCapturer implements CameraVideoCapturer {
    private final CameraEnumerator enumerator;
    private final CameraEventsHandler eventsHandler;
    private String cameraName;
    private boolean capturing;

    CameraCapturer(CameraEnumerator enumerator, String cameraName, CameraEventsHandler eventsHandler) {
        this.enumerator = enumerator;
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
    }

    public String getCameraName() {
        return cameraName;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        eventsHandler.onCameraOpening(cameraName);
        capturing = true;
        eventsHandler.onFirstFrameAvailable();
    }

    @Override
    public void stopCapture() {
        if (capturing) {
            capturing = false;
            eventsHandler.onCameraClosed();
        }
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        String[] names = enumerator.getDeviceNames();
        if (names.length < 2) {
            switchEventsHandler.onCameraSwitchError("No camera to switch to");
            return;
        }
        cameraName = names[(Arrays.asList(names).indexOf(cameraName) + 1) % names.length];
        // Always reports a rear camera; WebRTC reports the real facing of the new camera.
        switchEventsHandler.onCameraSwitchDone(false);
    }

    public void takeCameraPhoto(String path, int width, int height, CameraSession.OnTakeCameraPhotoCallback callback) {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        File file = new File(path);
        file.getParentFile().mkdirs();
        boolean written;
        try (FileOutputStream out = new FileOutputStream(file)) {
            written = photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            written = false;
        }
        if (callback == null) {
            return;
        }
        if (written) {
            callback.onTakePhotoSuccess(path);
        } else {
            callback.onTakePhotoFailed();
        }
    }
}
