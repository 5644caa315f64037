/*
 * Gates Firebase-backed sign-in, per-user database storage and remote config behind switches read
 * from an app meta-data value. init parses that value into static flags. Every other method checks
 * the flags it needs, then delegates to EmailAuth, GoogleAuth, FacebookAuth, RealtimeDb or
 * RemoteConfigManager inside a try block. A disabled module or a thrown exception becomes a logged
 * error and, when a callback is given, a failure call on it, so callers never see an exception.
 * init has to run first: until then every flag is false and every method takes its failure path.
 */
package com.zenratra.analytics.auth;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.zenratra.analytics.info.UserInfo;
import com.zenratra.core.plugin.AppInitializer;
import com.zenratra.utils.AppUtils;
import com.zenratra.utils.DLog;

import java.util.Map;

public class AuthManager {

    /**
     * Module switches, all false until init runs. authEnabled is required by every method, and
     * each of the other four also gates its own group of methods.
     */
    private static boolean googleEnabled;
    private static boolean facebookEnabled;
    private static boolean authEnabled;
    private static boolean realtimeDbEnabled;
    private static boolean remoteConfigEnabled;

    public static void init(){

        // The value is a comma-separated list such as "google,realtimedb"; an empty or absent
        // value leaves every module off.
        String function = AppUtils.getMetaDataInApp(AppInitializer.application, "FIREBASE_FUNCTION");

        if(TextUtils.isEmpty(function)) return;

        // Any non-empty value turns on the base auth switch, even if none of its tokens is
        // recognised.
        authEnabled = true;

        // Tokens are compared exactly, with no trimming or case folding. So "google, facebook"
        // enables Google but not Facebook, because the second token is " facebook". Unknown tokens
        // are ignored.
        String[] array = function.split(",");
        for (String item: array ) {
            if("google".equals(item)){
                googleEnabled = true;
            }else if("facebook".equals(item)){
                facebookEnabled = true;
            }else if("realtimedb".equals(item)){
                realtimeDbEnabled = true;
            }else if("remoteconfigs".equals(item)){
                remoteConfigEnabled = true;
            }
        }
    }


    /**
     * Returns null when auth is off, when no user is signed in, or when reading the user throws.
     */
    public static UserInfo getCurrentUser() {
        if (!authEnabled) {
            DLog.e("未集Firebase Auth相關SDK or 未开启该模块的配置");
            return null;
        }

        UserInfo user = null;
        try {
            user = EmailAuth.getCurrentUser();
        }catch (Exception e){
            DLog.e(e);
        }

        return user;
    }

    public static void signOut() {
        if (!authEnabled) {
            DLog.e("未集Firebase相關SDK or 未开启该模块的配置");
            return;
        }

        // Signs out of Firebase first, then Facebook and Google according to their flags. One try
        // block covers all three, so an exception from an earlier step skips the later ones.
        try {
            if(authEnabled) {
                EmailAuth.signOut();
            }
            if(facebookEnabled){
                FacebookAuth.signOut();
            }
            if (googleEnabled) {
                GoogleAuth.signOut();
            }
        }catch (Exception e){
            DLog.e(e);
        }

    }

    /**
     * Failure can reach the listener right away, for a disabled module or a thrown exception, or
     * later from EmailAuth's completion handler; success only arrives later.
     */
    public static void signUpWithEmail(String email, String password, final AuthCallback listener){
        if (!authEnabled) {
            DLog.e("未集Firebase Auth相關SDK or 未开启该模块的配置");
            if(listener != null) listener.onFailure("未集Firebase Auth相關SDK or 未开启该模块的配置");
            return;
        }

        try {
            EmailAuth.signUpWithEmail(email, password, listener);
        }catch (Exception e){
            DLog.e(e);
            if(listener != null) listener.onFailure(e.getMessage());
        }
    }


    public static void signInWithEmail(String email, String password, final AuthCallback listener) {
        if (!authEnabled) {
            DLog.e("未集Firebase Auth相關SDK or 未开启该模块的配置");
            if(listener != null) listener.onFailure("未集Firebase Auth相關SDK or 未开启该模块的配置");
            return;
        }

        try {
            EmailAuth.signInWithEmail(email, password, listener);
        }catch (Exception e){
            DLog.e(e);
            if(listener != null) listener.onFailure(e.getMessage());
        }
    }


    /**
     * Returns true only when the write was handed to the database; whether it was stored is
     * reported later through the callback.
     */
    public static boolean writeCurrentUserConfigs(Object configs, final WriteCallback callback) {
        if (!authEnabled || !realtimeDbEnabled) {
            DLog.e("未集成实时数据库相關SDK or 未开启该模块的配置");
            if(callback != null) callback.onFailure();
            return false;
        }

        boolean ok = false;
        try {
             ok = RealtimeDb.writeCurrentUserConfigs(configs, callback);
        }catch (Exception e){
            DLog.e(e);
            if(callback != null) callback.onFailure();
        }
        return ok;
    }


    /**
     * Failure code 400 means the modules are off and 401 means the call threw; RealtimeDb's own
     * codes arrive later through the callback.
     */
    public static<T> void readCurrentUserConfigs(Class<T> configClass, final ResultCallback callback){
        if (!authEnabled || !realtimeDbEnabled) {
            if (callback != null)
                callback.onFailure(400, "未集实时数据库成相關SDK or 未开启该模块的配置");
            return;
        }

        try {
            RealtimeDb.readCurrentUserConfigs(configClass, callback);
        }catch (Exception e){
            DLog.e(e);
            if (callback != null) callback.onFailure(401, e.getMessage());
        }
    }

    /**
     * Untyped variant: the callback receives the raw database value instead of an instance of a
     * given class.
     */
    public static void readCurrentUserConfigs(final ResultCallback callback){
        if (!authEnabled || !realtimeDbEnabled) {
            if (callback != null)
                callback.onFailure(400, "未集实时数据库成相關SDK or 未开启该模块的配置");
            return;
        }

        try {
            RealtimeDb.readCurrentUserConfigs(callback);
        }catch (Exception e){
            DLog.e(e);
            if (callback != null) callback.onFailure(401, e.getMessage());
        }
    }


    /**
     * Writes under an explicit table and user id instead of the signed-in user's uid; the return
     * value and callback behave as in writeCurrentUserConfigs.
     */
    public static boolean writeConfigs(String table, String userId, Object configs, final WriteCallback callback) {

        if (!authEnabled || !realtimeDbEnabled) {
            DLog.e("未集成实时数据库相關SDK or 未开启该模块的配置");
            if(callback != null) callback.onFailure();
            return false;
        }

        boolean ok = false;
        try {
            ok = RealtimeDb.writeConfigs(table,userId,configs, callback);
        }catch (Exception e){
            DLog.e(e);
            if(callback != null) callback.onFailure();
        }
        return ok;
    }


    /**
     * Reads the node at table/userId; codes 400 and 401 mean the same as in
     * readCurrentUserConfigs.
     */
    public static<T> void readConfigs(String table, String userId, Class<T> configClass, final ResultCallback callback){

        if (!authEnabled || !realtimeDbEnabled) {
            if(callback != null) callback.onFailure(400,"未集成实时数据库相關SDK or 未开启该模块的配置");
            return;
        }


        try {
            RealtimeDb.readConfigs(table,userId,configClass,callback);
        }catch (Exception e){
            DLog.e(e);
            if(callback != null) callback.onFailure(401, e.getMessage());
        }
    }

    public static void readConfigs(String table, String userId, final ResultCallback callback){

        if (!authEnabled || !realtimeDbEnabled) {
            if(callback != null) callback.onFailure(400,"未集成实时数据库相關SDK or 未开启该模块的配置");
            return;
        }

        try {
            RealtimeDb.readConfigs(table,userId,callback);
        }catch (Exception e){
            DLog.e(e);
            if(callback != null) callback.onFailure(401, e.getMessage());
        }
    }

    /**
     * Opens the Google sign-in screen; the outcome arrives only after the host Activity forwards
     * its result to onGoogleActivityResult.
     */
    public static void googleSignIn(Activity activity,final AuthCallback listener){
        if (!authEnabled || !googleEnabled) {
            DLog.e("未集成Google 登录相關SDK or 未开启该模块的配置");
            if(listener != null) listener.onFailure("未集成Google 登录相關SDK or 未开启该模块的配置");
            return;
        }

        try {
            GoogleAuth.signIn(activity,listener);
        }catch (Exception e){
            DLog.e(e);
            if(listener != null) listener.onFailure(e.getMessage());
        }
    }

    /**
     * Takes the host Activity's onActivityResult arguments; GoogleAuth ignores request codes other
     * than its own, so every result can be forwarded.
     */
    public static void onGoogleActivityResult(int requestCode, int resultCode, Intent data){
        if (!authEnabled || !googleEnabled) {
            DLog.e("未集成Google 登录相關SDK or 未开启该模块的配置");
            return;
        }

        try {
            GoogleAuth.onActivityResult(requestCode, resultCode, data);
        }catch (Exception e){
            DLog.e(e);
        }
    }

    /**
     * The outcome likewise depends on the Activity forwarding its result to
     * onFacebookActivityResult.
     */
    public static void facebookSignIn(Activity activity,final AuthCallback listener){
        if (!authEnabled || !facebookEnabled) {
            DLog.e("未集成Facebook 登录相關SDK or 未开启该模块的配置");
            if(listener != null) listener.onFailure("未集成Facebook 登录相關SDK or 未开启该模块的配置");
            return;
        }

        try {
            FacebookAuth.signIn(activity,listener);
        }catch (Exception e){
            DLog.e(e);
            if(listener != null) listener.onFailure(e.getMessage());
        }
    }


    /**
     * Has no effect until facebookSignIn has created the callback manager it forwards to.
     */
    public static void onFacebookActivityResult(int requestCode, int resultCode, Intent data){
        if (!authEnabled || !facebookEnabled) {
            DLog.e("未集成Facebook 登录相關SDK or 未开启该模块的配置");
            return;
        }

        try {
            FacebookAuth.onActivityResult(requestCode, resultCode, data);
        }catch (Exception e){
            DLog.e(e);
        }
    }

    /**
     * Returns whatever initDefaults reports, or false when remote config is off or the call
     * throws.
     */
    public static boolean fetchRemoteConfigs(Map<String, Object> defaults){
        if (!authEnabled || !remoteConfigEnabled) {
            DLog.e("未集成 RemoteConfigs 相關SDK or 未开启该模块的配置");
            return false;
        }

        boolean ok = false;
        try {
            ok = RemoteConfigManager.getInstance().initDefaults(defaults);
        }catch (Exception e){
            DLog.e(e);
        }
        return ok;
    }


    /**
     * Starts a fetch through RemoteConfigManager with this listener; failures before the fetch
     * starts reach the listener as an onFailure message.
     */
    public static void setRemoteConfigListener(RemoteConfigManager.RemoteConfigListener listener){
        if (!authEnabled || !remoteConfigEnabled) {
            if(listener != null){
                listener.onFailure("未集成 RemoteConfigs 相關SDK or 未开启该模块的配置");
            }
            return;
        }

        try {
            RemoteConfigManager.getInstance().fetch(listener);
        }catch (Exception e){
            DLog.e(e);
            if(listener != null){
                listener.onFailure(e.getMessage());
            }
        }
    }
}
