/*
 * Tests the install prompt UpgradeActivity, opened with message, apkUrl and isForce extras.
 * Confirming is expected to start a VIEW intent for the APK through the app's FileProvider, set
 * the application's finish flag and finish. Cancelling finishes, and a forced prompt hides cancel
 * and swallows Back so that it stays open.
 */
package com.tw.beldelio;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.fqcx.goshboard.beldelio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {

    private UpgradeActivity open(boolean isForce) {
        // Only a path in the cache dir; no file is written there.
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "new.apk");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpgradeActivity.class)
                .putExtra("message", "update please").putExtra("apkUrl", apk.getAbsolutePath())
                .putExtra("isForce", isForce);
        return Robolectric.buildActivity(UpgradeActivity.class, intent).setup().get();
    }

    @Test
    public void installOpensTheApkThroughTheFileProviderAndFinishes() {
        UpgradeActivity activity = open(false);
        assertEquals("update please", ((TextView) activity.findViewById(R.id.textview_message)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_cancel).getVisibility());

        activity.findViewById(R.id.button_sure).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("content://com.fqcx.goshboard.beldelio.fileprovider/apk/new.apk", started.getData().toString());
        assertEquals("application/vnd.android.package-archive", started.getType());
        // This is the same static flag that MainActivity acts on in onResume, as MainActivityTest
        // shows.
        assertTrue(TWApplication.is2Finish());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelFinishesAndForceHidesCancelAndBackIsSwallowed() {
        UpgradeActivity activity = open(false);
        activity.findViewById(R.id.button_cancel).performClick();
        assertTrue(activity.isFinishing());

        // A second, separate activity, this time with isForce true.
        UpgradeActivity forced = open(true);
        assertEquals(View.GONE, forced.findViewById(R.id.button_cancel).getVisibility());
        // true from both key calls means the forced prompt consumes Back rather than letting it
        // finish the activity.
        assertTrue(forced.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(forced.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(forced.isFinishing());
    }
}
