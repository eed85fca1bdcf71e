/*
 * A Robolectric run that launches the app through Host.startMainActivity and prints what happened
 * instead of asserting. After the launch it reports the welcome layout, the tip and the login
 * WebView's last URL, and draws the window into a PNG under target. It then builds UpgradeService
 * from the recorded start intent and idles until the service stops itself, before reading any
 * activity it launched.
 */
package com.tw.beldelio;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fqcx.goshboard.beldelio.R;
import com.tw.beldelio.service.UpgradeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): the host creates TWApplication and MainActivity from the manifest;
 * this prints what the screen shows once both web page checks have ended and saves a screenshot. It then
 * creates the UpgradeService that MainActivity started and prints the upgrade prompt it opens, if any.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = Host.startMainActivity();
        TextView tip = activity.findViewById(R.id.tip_textview);
        System.out.println("welcome shown: " + (activity.findViewById(R.id.layout_loading).getVisibility() == View.VISIBLE));
        System.out.println("tip: " + (tip.getVisibility() == View.VISIBLE ? tip.getText() : "(hidden)"));
        System.out.println("login_webview loaded: " + shadowOf((WebView) activity.findViewById(R.id.login_webview)).getLastLoadedUrl());

        View root = activity.getWindow().getDecorView();
        // In NATIVE graphics mode, draw fills the bitmap with real pixels at the decor view's
        // laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/appstart.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());

        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedService returns the intent MainActivity passed to startService. The
        // service is built from it, and only create is called on it.
        UpgradeService service = Robolectric.buildService(UpgradeService.class, shadowOf(app).getNextStartedService()).create().get();
        // Gives up after 1000 idle rounds if the service never stops itself.
        for (int i = 0; i < 1000 && !shadowOf(service).isStoppedBySelf(); i++) {
            Host.idle(10);
        }
        // A null here means the service started no activity, which is printed as none.
        Intent prompt = shadowOf(app).getNextStartedActivity();
        System.out.println("upgrade prompt: " + (prompt == null ? "none" : prompt.getComponent().getClassName()
                + " message=" + prompt.getStringExtra("message") + " isForce=" + prompt.getBooleanExtra("isForce", false)
                + " apkUrl=" + prompt.getStringExtra("apkUrl")));
    }
}
