/*
 * Robolectric checks that the Bluetooth chooser activity is still running after setup, and that
 * camera names built from Robolectric's registered camera infos spell out index, facing and
 * orientation, so the front camera can be told from the back by its name alone.
 */
package com.tw.beldelio;

import android.hardware.Camera;

import com.tw.beldelio.webviewbridge.CameraUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    @Test
    public void bluetoothChooserOpens() {
        // setup() runs create, start and resume; isFinishing false means the activity did not
        // finish itself along the way.
        assertFalse(Robolectric.buildActivity(ChooseBluetoothActivity.class).setup().get().isFinishing());
    }

    @Test
    public void cameraNamesTellFrontFromBack() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        // Ids 0 and 1 set the order of the expected names, front first.
        ShadowCamera.addCameraInfo(0, front);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(1, back);

        String[] names = CameraUtils.getCameraNames(RuntimeEnvironment.getApplication());
        assertArrayEquals(new String[] {"Camera 0, Facing front, Orientation 270", "Camera 1, Facing back, Orientation 90"}, names);
        assertArrayEquals(names, CameraUtils.getCameraNames());
        assertTrue(new CameraUtils().isFrontCamera(names[0]));
        assertFalse(new CameraUtils().isFrontCamera(names[1]));
    }
}
