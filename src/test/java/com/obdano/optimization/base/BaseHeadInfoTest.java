package com.obdano.optimization.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.obdano.optimization.util.UserUtil;
import com.sen.basic.base.BaseApplication;
import com.sen.basic.util.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebSettings;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BaseHeadInfoTest {

    private final Context context = BaseApplication.context;

    @Before
    public void newProcess() {
        // the sandbox keeps statics across tests, a new process would not
        BaseHeadInfo.refreshHeaderValue();
    }

    private void setWifiMac(String mac) {
        shadowOf(((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()).setMacAddress(mac);
    }

    @Test
    public void everyNameGivesItsComputedValue() {
        SPUtils.put(context, "huosuqluser_token", "tok-1");
        SPUtils.put(context, "huosuqluser_oaid", "oaid-1");
        SPUtils.put(context, "huosuqlsm_did", "did-1");
        SPUtils.put(context, "huosuqll_pro", "11");
        SPUtils.put(context, "is_emulator", true);
        Settings.System.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "aid-1");
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("code", "tcode-42"));
        ShadowWebSettings.setDefaultUserAgent("Agent/1.0 \u00fc\n");
        shadowOf(context.getSystemService(TelephonyManager.class)).setDeviceId("imei-1");
        shadowOf(context.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(true);
        setWifiMac("11:22:33:44:55:66");

        String[][] expected = {
                {BaseHeadInfo.PLATFORM, "android"}, {BaseHeadInfo.CHANNEL, "clear_bd"},
                {BaseHeadInfo.MODULE, "clear_hsqlgj"}, {BaseHeadInfo.LM_TOKEN, "tok-1"},
                {BaseHeadInfo.APP_VERSION, "1.0.0"}, {BaseHeadInfo.IMEI, "imei-1"},
                {BaseHeadInfo.ANDROID_ID, "aid-1"}, {BaseHeadInfo.OAID, "oaid-1"},
                {BaseHeadInfo.MAC, "11:22:33:44:55:66"}, {BaseHeadInfo.LM_DEVICE_MODEL, Build.MODEL},
                {BaseHeadInfo.LM_DEVICE_VERSION, Build.VERSION.RELEASE}, {BaseHeadInfo.GYRO, "0"},
                {BaseHeadInfo.LM_DEVICE_BRAND, Build.BRAND}, {BaseHeadInfo.PKG, "com.obdano.optimization"},
                {BaseHeadInfo.ADB, "true"}, {BaseHeadInfo.L_PRO, "11"}, {BaseHeadInfo.L_CITY, "0"},
                {BaseHeadInfo.XNJ, "true"}, {BaseHeadInfo.NETTYPE, "MOBILE"},
                {BaseHeadInfo.RESOLUTION, "320*470"}, {BaseHeadInfo.DID, "did-1"},
                {BaseHeadInfo.HARDWARE_INFO, UserUtil.getHardWareInfo(context)},
                {BaseHeadInfo.LAUNCH_APP_KEY, "YOUR_PROM_KEY"}, {BaseHeadInfo.WZ_ADV_PLATFORM, "gromore"},
                {BaseHeadInfo.LM_TCODE, "tcode-42"}, {BaseHeadInfo.LM_USER_AGENT, "Agent/1.0 \\u00fc\\u000a"},
        };
        for (String[] pair : expected) {
            assertEquals(pair[0], pair[1], BaseHeadInfo.getHeaderValue(pair[0]));
        }
        assertTrue(Arrays.asList("true", "false").contains(BaseHeadInfo.getHeaderValue(BaseHeadInfo.ROOT)));
        assertEquals(24, BaseHeadInfo.getHeaderValue(BaseHeadInfo.PKG_KEY).length());
        assertNull(BaseHeadInfo.getHeaderValue("UNKNOWN"));
        assertNull(BaseHeadInfo.getHeaderValue(""));
    }

    @Test
    public void cachedValuesHoldUntilRefreshAndUpdatesOverrideThem() {
        SPUtils.put(context, "huosuqluser_token", "tok-1");
        String pkgKey = BaseHeadInfo.getHeaderValue(BaseHeadInfo.PKG_KEY);
        assertEquals("tok-1", BaseHeadInfo.getHeaderValue(BaseHeadInfo.LM_TOKEN));
        SPUtils.put(context, "huosuqluser_token", "tok-2");
        assertEquals("tok-1", BaseHeadInfo.getHeaderValue(BaseHeadInfo.LM_TOKEN));
        assertEquals(pkgKey, BaseHeadInfo.getHeaderValue(BaseHeadInfo.PKG_KEY));

        BaseHeadInfo.updateHeaderValue(BaseHeadInfo.LM_TOKEN, "tok-3");
        BaseHeadInfo.updateHeaderValue(BaseHeadInfo.CHANNEL, "");
        BaseHeadInfo.updateHeaderValue("", "ignored");
        assertEquals("tok-3", BaseHeadInfo.getHeaderValue(BaseHeadInfo.LM_TOKEN));
        assertEquals("clear_bd", BaseHeadInfo.getHeaderValue(BaseHeadInfo.CHANNEL));

        BaseHeadInfo.refreshHeaderValue();
        assertEquals("tok-2", BaseHeadInfo.getHeaderValue(BaseHeadInfo.LM_TOKEN));
        assertNotEquals(pkgKey, BaseHeadInfo.getHeaderValue(BaseHeadInfo.PKG_KEY));
    }

    @Test
    public void emptyTokenIsReadAgainWithoutRefresh() {
        assertEquals("", BaseHeadInfo.getHeaderValue(BaseHeadInfo.LM_TOKEN));
        SPUtils.put(context, "huosuqluser_token", "tok-1");
        assertEquals("tok-1", BaseHeadInfo.getHeaderValue(BaseHeadInfo.LM_TOKEN));
    }

    @Test
    public void deviceIdsAreStoredOnceFound() {
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setReadPhoneStatePermission(true);
        shadowOf(telephony).setDeviceId("imei-1");
        setWifiMac("11:22:33:44:55:66");
        assertEquals("imei-1", BaseHeadInfo.getHeaderValue(BaseHeadInfo.IMEI));
        assertEquals("11:22:33:44:55:66", BaseHeadInfo.getHeaderValue(BaseHeadInfo.MAC));

        shadowOf(telephony).setDeviceId("imei-2");
        setWifiMac("02:00:00:00:00:00");
        BaseHeadInfo.refreshHeaderValue();
        assertEquals("imei-1", BaseHeadInfo.getHeaderValue(BaseHeadInfo.IMEI));
        assertEquals("11:22:33:44:55:66", BaseHeadInfo.getHeaderValue(BaseHeadInfo.MAC));

        // the withheld address sends the lookup on to the network interfaces
        SPUtils.remove(context, BaseHeadInfo.MAC);
        BaseHeadInfo.refreshHeaderValue();
        assertNotEquals("02:00:00:00:00:00", BaseHeadInfo.getHeaderValue(BaseHeadInfo.MAC));
    }
}
