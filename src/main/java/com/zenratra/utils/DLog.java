/*
 * Static logging facade: setFlag picks the tag, setSdkCode sets a number printed as a [code]
 * prefix on every line, and setDebug gates only the d calls. The setters are plain static writes,
 * so they apply to every log call made after them.
 */
package com.zenratra.utils;

import android.util.Log;

/**
 * SDK log wrapper over android.util.Log. d(...) logs only in debug mode; e(...) always logs.
 */
public class DLog {
    private static String flag = "DLog";
    private static int sdkCode;
    private static boolean debug = false;

    public static void setFlag(String tag) {
        flag = tag;
    }

    public static void setSdkCode(int code) {
        sdkCode = code;
    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static boolean isDebug() {
        return debug;
    }

    /**
     * d(msg), or d(tag, method, ..., msg): the parts that are not null, joined by spaces.
     */
    public static void d(String... parts) {
        if (!debug) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p != null) {
                // Example: d("Pay", null, "done") skips the null and logs "[code] Pay done"; a
                // separator is added only once something has been appended.
                sb.append(sb.length() > 0 ? " " : "").append(p);
            }
        }
        Log.d(flag, "[" + sdkCode + "] " + sb);
    }

    public static void e(String msg) {
        Log.e(flag, "[" + sdkCode + "] " + msg);
    }

    public static void e(Throwable tr) {
        // The message is the throwable's toString, and the stack trace is passed along as well.
        Log.e(flag, "[" + sdkCode + "] " + tr, tr);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(flag, "[" + sdkCode + "] " + msg, tr);
    }
}
