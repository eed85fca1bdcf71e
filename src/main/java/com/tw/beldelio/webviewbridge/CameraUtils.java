/*
 * Lists the device's cameras as strings and tests such a string for a front-facing camera. The
 * context overload asks the camera2 service for its camera ids only when the API level is exactly
 * Lollipop. On every other level, and in the no-argument overload, it builds descriptive names
 * through the legacy Camera API, one per camera index.
 */
package com.tw.beldelio.webviewbridge;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.Logging;

public class CameraUtils {
   public  static String[] getCameraNames(Context context){
       // Only API level 21 takes this branch. Callers must handle null, which comes back when the
       // id list throws CameraAccessException, as well as an empty array.
       if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
           CameraManager camManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
           try {
               return   camManager.getCameraIdList();
           } catch (CameraAccessException e) {
               e.printStackTrace();
           }
           return  null;
       } else {
           final List<String> deviceNames = new ArrayList();
           final int numberOfCameras = android.hardware.Camera.getNumberOfCameras();
           // Builds one name per index. For example, index 1 facing front at 270 degrees gives
           // "Camera 1, Facing front, Orientation 270", and any facing other than front is
           // labelled back.
           for (int i = 0; i < numberOfCameras; ++i) {
               android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
               try {
                   android.hardware.Camera.getCameraInfo(i, info);
               } catch (Exception e) {
                   Logging.e("Camera1Enumerator", "getCameraInfo failed on index " + i, e);
                   // Stops at the first index whose info cannot be read, so the result holds only
                   // the cameras before it.
                   break;
               }
               deviceNames.add("Camera " + i + ", Facing " + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back") + ", Orientation "
                       + info.orientation);
           }
           return deviceNames.toArray(new String[deviceNames.size()]);
       }
    }
    public  static  String[] getCameraNames(){
        final List<String> deviceNames = new ArrayList();
        final int numberOfCameras = android.hardware.Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; ++i) {
            android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            try {
                android.hardware.Camera.getCameraInfo(i, info);
            } catch (Exception e) {
                Logging.e("Camera1Enumerator", "getCameraInfo failed on index " + i, e);
                break;
            }
            deviceNames.add("Camera " + i + ", Facing " + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back") + ", Orientation "
                    + info.orientation);
        }
        return deviceNames.toArray(new String[deviceNames.size()]);

    }
    /**
     * True only if the name contains "front" anywhere. The test is case-sensitive, so it fits the
     * names built by the legacy path.
     */
    public boolean isFrontCamera(String cameraName){
        if (cameraName.contains("front")){
            return  true;
        }
        return  false;
    }
}
