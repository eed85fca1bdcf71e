/*
 * Checks that Robolectric runs TWApplication as the app, and that its startup filled
 * API.DEVICEINFO with JSON device fields, gave WebRTC the application context and set the
 * crash-report app id.
 */
package com.tw.beldelio;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.bugly.crashreport.CrashReport;
import com.tw.beldelio.network.API;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.ContextUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class TWApplicationTest {

    @Test
    public void startFillsDeviceInfoAndInitialisesWebRTCAndCrashReport() {
        assertSame(TWApplication.class, RuntimeEnvironment.getApplication().getClass());
        // DEVICEINFO is a JSON string; v is read as a number and the other fields as strings.
        JSONObject info = JSON.parseObject(API.DEVICEINFO);
        assertEquals("class", info.getString("apkTag"));
        assertEquals(1, info.getIntValue("v"));
        assertEquals("a", info.getString("platform"));
        assertEquals("35", info.getString("sdkversion"));
        assertSame(RuntimeEnvironment.getApplication(), ContextUtils.getApplicationContext());
        assertEquals("YOUR_BUGLY_APP_ID", CrashReport.getAppId());
    }
}
