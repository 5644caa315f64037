/*
 * Reads per-SIM-slot operator and country details through reflection on TelephonyManager methods
 * that take one int. Each getter first asks isSimReady, passing the slot index to getSimState. It
 * then maps the slot to a subscription id with getSubId and calls the named telephony method with
 * that id. Any reflection failure yields null, and below API 22 the subscription id is always -1.
 */
package com.zenratra.analytics.usage;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zenratra.utils.DLog;

import java.lang.reflect.Method;

public class SimInfo {

    /**
     * Tag for the debug log line in getSubId.
     */
    private static final String logTag = "f";

    /**
     * Returns null when the slot is absent or unknown, or when the method cannot be called.
     */
    public static String getSimOperatorName(Context context, int simId ) {
        if(isSimReady(context, simId)){
            int subId = getSubId(context, simId);
            return (String) invokeTelephony(context,"getSimOperatorName",subId);
        }
        return null;
    }


    public static String getSimCountryIso(Context context, int simId ){
        if(isSimReady(context, simId)) {
            int subId = getSubId(context, simId);
            return (String) invokeTelephony(context, "getSimCountryIso", subId);
        }
        return null;
    }


    public static String getSimOperator(Context context, int simId ){
        if(isSimReady(context, simId)){
            int subId = getSubId(context, simId);
            return (String) invokeTelephony(context,"getSimOperator",subId);
        }
        return null;
    }


    public static String getNetworkOperatorName(Context context, int simId ){

        String result = null;
        try {
            // Below API 22 the default TelephonyManager's network operator is returned whatever
            // simId is. From API 22 up, the per-subscription path is used.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                result = tm.getNetworkOperatorName();
            }
            else {
                if(isSimReady(context, simId)){
                    int subId = getSubId(context, simId);
                    result = (String) invokeTelephony(context,"getNetworkOperatorName",subId);
                }
            }
        } catch (Exception e) {
            DLog.e(e);
        }
        return result;
    }


    public static String getNetworkCountryIso(Context context, int simId ){
        if(isSimReady(context, simId)){
            int subId = getSubId(context, simId);
            return (String) invokeTelephony(context,"getNetworkCountryIso",subId);
        }
        return null;
    }


    public static String getNetworkOperator(Context context, int simId ){
        if(isSimReady(context, simId)){
            int subId = getSubId(context, simId);
            return (String) invokeTelephony(context,"getNetworkOperator",subId);
        }
        return null;
    }


    public static boolean isSimReady(Context context, int simId ){
        // getSimState receives the slot index itself, not a subscription id. Its result is parsed
        // from its text form.
        Object value = invokeTelephony(context, "getSimState", simId);
        if (value != null) {
            int simState = Integer.parseInt(value.toString());
            // Only absent and unknown count as not ready; every other state, such as a locked SIM,
            // counts as ready.
            return simState != TelephonyManager.SIM_STATE_ABSENT && simState != TelephonyManager.SIM_STATE_UNKNOWN;
        }

        return false;
    }



    /**
     * Looks up a public method by name with a single int parameter on the runtime TelephonyManager
     * class and calls it. For example, ("getSimOperator", 2) calls tm.getSimOperator(2). A missing
     * method, a thrown exception or a null result all return null.
     */
    public static Object invokeTelephony(Context context, String methodName, int paramValue ) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Class<?> telephonyClass = tm.getClass();
            Method method = telephonyClass.getMethod(methodName, Integer.TYPE);
            Object value = method.invoke(tm, paramValue);
            if (value != null) {
                return value;
            }
        } catch (Exception e) { }
        return null;
    }


    public static int getSubId(Context context, int simId) {
        int subId = -1;
        // No subscription service exists below API 22, so callers then pass -1 on to the telephony
        // methods.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) return subId;
        try {
            Object subObject = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            Class subClass = Class.forName("android.telephony.SubscriptionManager");
            Method m = subClass.getMethod("getSubId", Integer.TYPE);
            // The call returns an int array, and only its first element is used. An empty array
            // throws, which is logged and leaves -1.
            Object value = m.invoke(subObject, simId);
            if (value != null) {
                if(DLog.isDebug()) Log.d(logTag, "slotId:" + simId + ";" + ((int[]) value)[0]);
                subId =  ((int[]) value)[0];
            }
        } catch (Exception e) {
            DLog.e("getSubidBySlotId error", e);
        }
        return subId;
    }


}
