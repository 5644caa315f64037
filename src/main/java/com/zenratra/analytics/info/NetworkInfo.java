/*
 * Gathers carrier and network details into public string fields that start as empty strings. The
 * constructor reads the carrier name, country ISO and operator code once, then calls
 * refreshNetwork. refreshNetwork can be called again later to update the network type, Wi-Fi IP,
 * local IP and reported ip. Carrier lookups ask TelephonyManager first, then SimInfo for slots 0
 * and 1, and take the first non-empty answer. IP lookups fall back from interface enumeration to
 * the Wi-Fi connection info.
 */
package com.zenratra.analytics.info;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zenratra.analytics.usage.SimInfo;
import com.zenratra.core.plugin.AppInitializer;
import com.zenratra.core.plugin.GdprConfig;
import com.zenratra.utils.AppUtils;
import com.zenratra.utils.DLog;
import com.zenratra.utils.DeviceUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkInfo {

    private boolean initialized = false;

    /**
     * A null context returns early and leaves every public field as an empty string. The three
     * carrier fields are read only here and are not refreshed afterwards.
     */
    public NetworkInfo(Context context) {
        if(context == null){
            return;
        }

        simOperatorName = getSimOperatorName(context);
        simCountryIso = getSimCountryIso(context);
        simOperatorCode = getSimOperatorCode(context);

        refreshNetwork();

    }

    /**
     * Uses AppInitializer.application rather than a passed context, so that application must be
     * set before any call.
     */
    public void refreshNetwork() {

        // have no permission android.permission.READ_PHONE_STATE, return
        if(!AppUtils.hasPermission(AppInitializer.application, "android.permission.READ_PHONE_STATE")){
            // Without READ_PHONE_STATE nothing is updated, so all network fields keep their
            // previous values, which are empty strings on the first call.
            return ;
        }

        // 网络类型
        netType = String.valueOf(DeviceUtils.getNetType(AppInitializer.application));

        // 无线网IP
        wifiIp = getWifiIp();

        // 本地ip
        localIp = getLocalIp();

        // 先获取自定义IP
        if(TextUtils.isEmpty(customIp)) {
            // Precedence is customIp first, then GdprConfig.ipAddress, then the first local IPv4 address.
            ip = TextUtils.isEmpty(GdprConfig.ipAddress) ? getLocalIp() : GdprConfig.ipAddress;
        } else {
            ip = customIp;
        }
    }

    /**
     * Sources are tried in this order: TelephonyManager's SIM operator name, then the SimInfo
     * network operator name for slots 0 and 1, then the SimInfo SIM operator name for slots 0 and
     * 1. An exception in the SimInfo calls is logged and yields an empty string. Unlike
     * getSimCountryIso, this method has no permission check.
     */
    private String getSimOperatorName(Context context){
        // 电信运营商
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null){
            if(!TextUtils.isEmpty(telephonyManager.getSimOperatorName()))
                return telephonyManager.getSimOperatorName();

            try{
                String temp =  SimInfo.getNetworkOperatorName(context, 0);

                if(!TextUtils.isEmpty(temp)){
                    return temp;
                }

                temp =  SimInfo.getNetworkOperatorName(context, 1);

                if(!TextUtils.isEmpty(temp)){
                    return temp;
                }

                temp =  SimInfo.getSimOperatorName(context, 0);
                if(!TextUtils.isEmpty(temp)){
                    return temp;
                }

                temp =  SimInfo.getSimOperatorName(context, 1);

                if(!TextUtils.isEmpty(temp)){
                    return temp;
                }
            }catch (Exception e){
                DLog.e("Statistics get_operator fail");
            }
        }else{
            DLog.e("Statistics RequestParams getNetInfo TelephonyManager is Null");
        }
        return "";
    }

    /**
     * Uses the same fallback chain as getSimOperatorName with the country ISO getters, but returns
     * an empty string at once when READ_PHONE_STATE is not granted.
     */
    private String getSimCountryIso(Context context){
        // have no permission android.permission.READ_PHONE_STATE, return "";
        if(!AppUtils.hasPermission(context, "android.permission.READ_PHONE_STATE")){
            return "";
        }

        // 国家 ISO 编码
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null){
            if(!TextUtils.isEmpty(telephonyManager.getSimCountryIso()))
                return telephonyManager.getSimCountryIso();

            try {
                String temp =  SimInfo.getNetworkCountryIso(context, 0);

                if(!TextUtils.isEmpty(temp)){
                    return temp;
                }

                temp =  SimInfo.getNetworkCountryIso(context, 1);

                if(!TextUtils.isEmpty(temp)){
                    return temp;
                }

                temp =  SimInfo.getSimCountryIso(context, 0);

                if(!TextUtils.isEmpty(temp)){
                    return temp;
                }

                 temp =  SimInfo.getSimCountryIso(context, 1);

                if(!TextUtils.isEmpty(temp)){
                    return temp;
                }
            }catch (Exception e){
                DLog.e("Statistics get_pcode fail");
            }
        }else{
            DLog.e("Statistics RequestParams getNetInfo TelephonyManager is Null");
        }
        return "";
    }

    /**
     * Uses the same chain for the numeric operator code: TelephonyManager.getSimOperator, then the
     * SimInfo network operator and SIM operator for slots 0 and 1.
     */
    private String getSimOperatorCode(Context context){
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null){
            if(!TextUtils.isEmpty(telephonyManager.getSimOperator()))
                return telephonyManager.getSimOperator();

            try {
                String temp =  SimInfo.getNetworkOperator(context, 0);

                if(!TextUtils.isEmpty(temp)){
                    return temp;
                }


                temp =  SimInfo.getNetworkOperator(context, 1);

                if(!TextUtils.isEmpty(temp)){
                    return temp;
                }

                temp =  SimInfo.getSimOperator(context, 0);

                if(!TextUtils.isEmpty(temp)){
                    return temp;
                }


                temp =  SimInfo.getSimOperator(context, 1);

                if(!TextUtils.isEmpty(temp)){
                    return temp;
                }
            }catch (Exception e){
                DLog.e("Statistics get_mcode fail");
            }
        }else{
            DLog.e("Statistics RequestParams getNetInfo TelephonyManager is Null");
        }
        return "";
    }

    private String getWifiIp(){
        // A missing Wi-Fi service or missing connection info throws here; the exception is logged
        // and an empty string is returned.
        try {
            WifiManager wifiManager = (WifiManager) AppInitializer.application.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            // The IPv4 address is packed with its first octet in the lowest byte, so the bytes are
            // read from low to high; for example, 0x0101A8C0 gives 192.168.1.1. A value of 0 means
            // no address and yields an empty string.
            if(ipAddress != 0)
                return (ipAddress & 0xFF) + "." +
                        ((ipAddress >> 8 ) & 0xFF) + "." +
                        ((ipAddress >> 16) & 0xFF) + "." +
                        ( ipAddress >> 24 & 0xFF);
        }catch (Exception e){
            DLog.e("Statistics RequestParams getWifiIp error");
        }
        return "";
    }

    /***获取本机IP地址*/
    public String getLocalIp() {
        try {
            // Returns the first non-loopback IPv4 address in interface enumeration order, so with
            // several active interfaces the result depends on that order. IPv6 addresses are
            // skipped.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddress = networkInterface.getInetAddresses(); enumIpAddress.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddress.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        String tempIp = inetAddress.getHostAddress();
                        if(!TextUtils.isEmpty(tempIp)){
                            return tempIp;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            DLog.e("Statistics RequestParams getCellIp error");
            // A SocketException ends the search with an empty string and skips the Wi-Fi fallback.
            return "";
        }

        // 假如获取不到IP，则尝试获取一下wifi ip
        return getWifiIp();
    }

    // 电信运营商名称
    public String simOperatorName = "";

    // 电信运营商所在国家（用户身份所有国）ISO国家代码
    public String simCountryIso = "";

    // 电信运营商代码
    public String simOperatorCode = "";

    // 本地ip
    public String localIp = "";

    // ip
    public String ip = "";

    // 无线网ip
    public String wifiIp = "";

    // 网络类型
    public String netType = "";

    // 自定义IP
    private String customIp;
}
