/*
 * Supplies named request-header values describing the app, the device and the user's stored state,
 * and caches them in a shared static map. Callers ask getHeaderValue for a header name; a cached
 * entry is returned as is, otherwise the value is worked out from build constants, system
 * services, SharedPreferences-style storage through SPUtils, or the private helpers below, then
 * cached only if non-empty. updateHeaderValue lets other code put its own value in the cache, and
 * refreshHeaderValue empties it so the next lookups derive values again. MAC, IMEI and Android ID
 * are also persisted through SPUtils, so they outlive a refresh.
 */
package com.obdano.optimization.base;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebSettings;

import com.obdano.optimization.App;
import com.obdano.optimization.manager.MyDeviceInfoManager;
import com.obdano.optimization.manager.WZManager;
import com.obdano.optimization.util.UserUtil;
import com.sen.basic.base.BaseApplication;
import com.sen.basic.encrypt.YrysEncrypUtil;
import com.sen.basic.util.AppSigning;
import com.sen.basic.util.AppUtil;
import com.sen.basic.util.LgUtil;
import com.sen.basic.util.NetworkUtils;
import com.sen.basic.util.SPUtils;
import com.sen.basic.util.StringUtil;

import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All members are static, so every caller in the process shares one header cache.
 */
public class BaseHeadInfo {

    //渠道
    public static final String CHANNEL = "CHANNEL";
    //module
    public static final String MODULE = "MODULE";

    public static final String LM_TCODE = "WZ-TCODE";
    public static final String LM_USER_AGENT = "User-Agent";
    public static final String LM_DEVICE_VERSION = "OSVERSION"; //系统版本
    public static final String LM_TOKEN = "WZ_TOKEN"; //用户token
    public static final String LM_DEVICE_BRAND = "BRAND"; //手机厂商
    public static final String LM_DEVICE_MODEL = "MODEL"; //手机型号
    public static final String APP_VERSION = "VERSION"; //app版本


    public static final String XNJ = "XNJ"; // 虚拟机
    public static final String ROOT = "ROOT"; // root权限
    public static final String L_CITY = "L-CITY"; // 本地 城市id
    public static final String L_PRO = "L-PRO"; // 本地 省份id
    public static final String NETTYPE = "NET-TYPE";  // 联网方式

    public static final String MAC = "MAC"; // mac地址
    public static final String OAID = "OAID"; // oaid
    public static final String HARDWARE_INFO = "HARDINFO"; // 硬件信息
    public static final String IMEI = "IMEI"; // imei

    public static final String ANDROID_ID = "ANDROIDID"; // android id
    public static final String PKG = "PKG"; // 包名
    public static final String PKG_KEY = "PKG_KEY";  // pgk key 加密
    public static final String LAUNCH_APP_KEY = "PROM-KEY";  // 投放app key
    public static final String DID = "DID";  // 设备id
    public static final String WZ_ADV_PLATFORM = "WZ-ADV-PLATFORM";  // 广告平台

    public static final String ADB = "ADB";  // 手机是否开启adb
    public static final String PLATFORM = "PLATFORM";  // 手机平台
    public static final String RESOLUTION = "RESOLUTION";  // 屏幕分辨率
    public static final String GYRO = "WZ-GYRO";  // 手机陀螺仪

    /**
     * Shared cache from header name to value. ConcurrentHashMap rejects null values, which is why
     * every put below is guarded by an emptiness check.
     */
    private static Map<String, String> headerParamsMap = new ConcurrentHashMap<>();

    /**
     * Returns null for an empty or null name and for names not in the chain below; a name whose
     * derivation yields an empty string is not cached and is derived again on the next call.
     */
    public static String getHeaderValue(String name) {
        String value = null;
        if (!TextUtils.isEmpty(name)) {
            value = headerParamsMap.get(name);
            if (TextUtils.isEmpty(value)) {
                if (PLATFORM.equals(name)) {
                    value = "android";
                }else if (CHANNEL.equals(name)) {
                    value =  "clear_bd" ;
                }else if (MODULE.equals(name)) {
                    value = "clear_hsqlgj";
                }else if (LM_TOKEN.equals(name)) {
                    value = SPUtils.get(BaseApplication.context,"huosuqluser_token", "");
                }else if (APP_VERSION.equals(name)) {
                    value = AppUtil.getVersionName(BaseApplication.context);
                }else if (IMEI.equals(name)) {
                    LgUtil.e("BaseHeadInfo", "getHeaderValue1: "+SPUtils.get(BaseApplication.context,IMEI, ""));
                    // Reads the stored IMEI with a sentinel default; the else branch queries the
                    // telephony service and stores the result, even an empty one, under the same
                    // key.
                    if(SPUtils.get(BaseApplication.context,IMEI, "null")!="null"){
                        value =  SPUtils.get(BaseApplication.context,IMEI, "");
                    }else {
                        value = getPhoneImei(BaseApplication.context);
                        LgUtil.e("BaseHeadInfo", "getHeaderValue2: "+ value);
                        SPUtils.put(BaseApplication.context,IMEI, value);
                    }
                    Log.e(IMEI, "getHeaderValue: "+value );
                }else if (ANDROID_ID.equals(name)) {
                    // Uses the persisted Android ID when present; otherwise reads it from system
                    // settings and stores it for later calls.
                    if(!SPUtils.get(BaseApplication.context,"ANDROID_ID", "").isEmpty()){
                        value =  SPUtils.get(BaseApplication.context,"ANDROID_ID","");
                    }else {
                        value = Settings.System.getString(BaseApplication.context.getContentResolver(),
                                Settings.Secure.ANDROID_ID);
                        SPUtils.put(BaseApplication.context,"ANDROID_ID", value);
                    }
                }else if (OAID.equals(name)) {
                    value = SPUtils.get(BaseApplication.context,"huosuqluser_oaid", "");
                }else if (MAC.equals(name)) {
                    // Once a MAC has been stored, the lookup chain in getMAC is skipped and the
                    // stored value is reused.
                    if(SPUtils.get(BaseApplication.context,MAC, "").isEmpty()){
                        value = getMAC();
                        SPUtils.put(BaseApplication.context,MAC, value);
                    }else {
                        value = SPUtils.get(BaseApplication.context,MAC, "");
                    }
                }else if (LM_DEVICE_MODEL.equals(name)) {
                    value =  Build.MODEL;
                }else if (LM_DEVICE_VERSION.equals(name)) {
                    value = Build.VERSION.RELEASE;
                }else if (GYRO.equals(name)) {
                    value = getGYRO();
                }else if (LM_DEVICE_BRAND.equals(name)) {
                    value =  Build.BRAND;
                }else if (PKG.equals(name)) {
                    value =  BaseApplication.context.getPackageName();
                }  else if (PKG_KEY.equals(name)) {
                    Log.e("Header", "getHeaderValue1: "+ AppSigning.getSha1(BaseApplication.context));
                    // Joins the signing-certificate SHA-1 and the stored token with an underscore
                    // before encrypting, so this value changes whenever the token changes.
                    value = new YrysEncrypUtil().encryp(AppSigning.getSha1(BaseApplication.context)+"_"+ SPUtils.get(BaseApplication.context,"huosuqluser_token", ""));
                    Log.e("Header", "getHeaderValue2: "+ value);
                }else if (ADB.equals(name)) {
                    // Converts the ADB setting to "true" when it is above zero and "false"
                    // otherwise, with a missing setting read as 0.
                    value = (Settings.Secure.getInt(BaseApplication.context.getContentResolver(),
                            Settings.Secure.ADB_ENABLED, 0) > 0)+"";
                }else if (L_PRO.equals(name)) {
                    // Province and city ids fall back to "0" when nothing has been stored.
                    value = SPUtils.get(BaseApplication.context, "huosuqll_pro", "0");
                }else if (L_CITY.equals(name)) {
                    value = SPUtils.get(BaseApplication.context, "huosuqll_city", "0");
                }else if (XNJ.equals(name)) {
                    value = SPUtils.get(BaseApplication.context, "is_emulator",false).toString();
                }else if (NETTYPE.equals(name)) {
                    value =  NetworkUtils.getNetworkTypeForString(BaseApplication.context);
                }else if (RESOLUTION.equals(name)) {
                    DisplayMetrics dm = BaseApplication.context.getResources().getDisplayMetrics();
                    // Width and height are joined with an asterisk, for example 1080 and 2340 give
                    // "1080*2340".
                    value = dm.widthPixels+"*"+dm.heightPixels;
                }else if (DID.equals(name)) {
                    value = SPUtils.get(BaseApplication.context, "huosuqlsm_did", "");
                } else if (HARDWARE_INFO.equals(name)) {
                    value = UserUtil.getHardWareInfo(BaseApplication.context);
                }else if (ROOT.equals(name)) {
                    value = MyDeviceInfoManager.upgradeRootPermission()+"";
                }else if (LAUNCH_APP_KEY.equals(name)) {
                    value =  "YOUR_PROM_KEY";
                }else if(WZ_ADV_PLATFORM.equals(name)){
                    value = "gromore" ;
                }else if(LM_TCODE.equals(name)){
                    value = WZManager.getInstance().getClipboardContent();
                }else if (LM_USER_AGENT.equals(name)) {
                    value = getUserAgent();
                }

                // The emptiness check keeps empty results out of the cache and also prevents a
                // null put, which ConcurrentHashMap would reject.
                if(!TextUtils.isEmpty(value)){
                    headerParamsMap.put(name, value);
                }
            }
        }
        return value;
    }

    /**
     * Uses the WebView default agent where the API level allows it and falls back to the
     * http.agent system property, so the result suits an HTTP header.
     */
    private static String getUserAgent(){
        String userAgent = "";
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                userAgent = System.getProperty("http.agent");
            } else {
                try {
                    userAgent = WebSettings.getDefaultUserAgent(App.instance.context);
                } catch (Exception e) {
                    userAgent = System.getProperty("http.agent");
                }
            }
            // 非可见ASCII字符转义为\\uXXXX
            StringBuffer sb = new StringBuffer();
            for (int i = 0, length = userAgent.length(); i < length; i++) {
                char c = userAgent.charAt(i);
                if (c <= '\u001f' || c >= '\u007f') {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only if the escaping loop throws, for example when userAgent is null, in which
        // case the raw value is returned.
        return userAgent;
    }

    /*
  -----------------------------获取mac--------------------------------
  */
    private static String getMAC(){
        // Tries three sources in order, first the Wi-Fi connection info, then the eth1 or wlan0
        // interface, then on Android N and later the first interface with any hardware address. A
        // later source is tried only while the result is empty or equals 02:00:00:00:00:00, which
        // is handled the same as empty.
        String macValue = "";
        try{
            WifiManager wifiManager = (WifiManager) BaseApplication.context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            macValue = wifiInfo.getMacAddress();
        }catch (Exception e){
            e.printStackTrace();
        }
        if(TextUtils.isEmpty(macValue) || "02:00:00:00:00:00".equals(macValue)){
            macValue = getMacWithWlanAddress();
        }
        if((TextUtils.isEmpty(macValue)|| "02:00:00:00:00:00".equals(macValue)) && Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            macValue = getMacWithAllHardwareAddress();
        }
        return macValue;
    }
    /**
     * 从getHardwareAddress中获取mac地址
     */
    private static String getMacWithWlanAddress(){
        // Starts from 02:00:00:00:00:00, so when neither interface exists or an exception is
        // thrown, getMAC sees the same value it treats as no address.
        String macValue = "02:00:00:00:00:00";
        try{
            // eth1 is checked before wlan0, and wlan0 is tried only when no interface named eth1
            // exists.
            NetworkInterface iface = NetworkInterface.getByName("eth1");
            if(iface == null){
                iface = NetworkInterface.getByName("wlan0");
            }
            if(iface!=null){
                macValue = bytesToString(iface.getHardwareAddress());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return macValue;
    }

    /**
     * 通过循环getHardwareAddress获取所有mac地址
     */
    private static String getMacWithAllHardwareAddress(){
        // Returns null if the interface list cannot be read, an empty string if no interface
        // reports an address, and otherwise the formatted address of the first one that does.
        Enumeration<NetworkInterface> interfaces = null;
        try{
            interfaces = NetworkInterface.getNetworkInterfaces();
        }catch (Exception e){
            e.printStackTrace();
        }

        if(interfaces == null){
            return null;
        }
        String address = "";
        while(interfaces.hasMoreElements()){
            NetworkInterface iface = interfaces.nextElement();
            try {
                byte[] m = iface.getHardwareAddress();
                address = bytesToString(m);
                // Interfaces without a hardware address give an empty string from bytesToString,
                // so the loop moves on to the next one.
                if(!address.isEmpty()){
                    break;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return address;
    }
    /**
     * Formats each byte as two uppercase hex digits followed by a colon, then drops the final
     * colon; the bytes 0xAB and 0x01 become "AB:01:" and then "AB:01". Null or empty input gives
     * an empty string.
     */
    private static String bytesToString(byte[] bytes){
        if(bytes == null || bytes.length==0){
            return "";
        }
        StringBuilder buf = new StringBuilder();
        try {
            for (byte b : bytes) {
                // For a byte argument %02X prints the unsigned value, so a negative byte such as
                // 0xAB prints as "AB" and not as a sign-extended value.
                buf.append(String.format("%02X:", b));
            }
            if (buf.length() > 0) {
                buf.deleteCharAt(buf.length() - 1);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return buf.toString();
    }

    /**
     * desc   : 获取手机imei
     */
    public static String getPhoneImei(Context cxt) {

        // Any failure, for example a missing phone permission, or a null device id yields an empty
        // string, so callers never receive null from this method.
        String imei = "";
        try {

            TelephonyManager telephonyManager = (TelephonyManager) cxt.getSystemService(Context.TELEPHONY_SERVICE);

            imei = telephonyManager.getDeviceId();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return imei != null ? imei : "";
    }

    /*
    -----------------------------更新本地参数--------------------------------
    */
    public static void updateHeaderValue(String name, String value){
        // Puts the value straight into the cache, so getHeaderValue returns it instead of deriving
        // one; calls with an empty name or value are ignored and leave any earlier entry in place.
        try {
            if (!StringUtil.isEmpty(name) && !StringUtil.isEmpty(value) && headerParamsMap!=null) {
                headerParamsMap.put(name,value);

                LgUtil.i("TAG","updateHeaderValue name-->"+name+"  ,value-->"+value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Emptying the cache makes each header be derived again on its next lookup, while values
     * persisted through SPUtils (IMEI, MAC, Android ID, token) are read back from storage.
     */
    public static void refreshHeaderValue(){
        headerParamsMap.clear();
    }

    /*
   -----------------------------陀螺仪--------------------------------
   */
    private static String getGYRO(){
        // Returns the constant "0" for every call, so the WZ-GYRO header carries no sensor data.
        return "0";
    }

}
