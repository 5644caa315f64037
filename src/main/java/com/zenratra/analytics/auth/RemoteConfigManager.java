/*
 * Registers default values with Firebase Remote Config, then fetches, activates and reads the
 * remote values back as a map handed to a listener. initDefaults records the runtime class of each
 * caller default in defaultTypes. fetch uses that record to pick the typed getter for each key, so
 * initDefaults must run with a non-null map before fetch for those keys to appear. The spend-user
 * flag defaults to false unless the caller supplies it, and a successful result includes it even
 * when the caller did not.
 */
package com.zenratra.analytics.auth;

import com.zenratra.utils.DLog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;
import java.util.Map;

public class RemoteConfigManager {


    private final String spendUserKey = "is_spend_user_";
    /**
     * Maps each caller default key to its runtime class. Only initDefaults with a non-null map
     * assigns it, so a later call with null keeps the earlier record, and while it is still null
     * fetch reads no typed keys.
     */
    private HashMap<String, Class<?>> defaultTypes;
    /** Fetched values are reused for an hour, outside developer mode. */
    private static final long cacheExpirationSeconds = 3600;


    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and JVM class
     * initialization makes that creation happen once across threads.
     */
    private static class SingletonHolder {
         private static final RemoteConfigManager INSTANCE = new RemoteConfigManager();
    }

    private RemoteConfigManager(){ }

    public static RemoteConfigManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 初始化默认值
    */
    public boolean initDefaults(Map<String, Object> map) {
        try {
            if(map == null) {
                map = new HashMap<>();
            } else {
                defaultTypes = new HashMap<>();
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    // A null value throws NullPointerException here, which the catch turns into a
                    // false return before any default reaches Firebase.
                    defaultTypes.put(entry.getKey(), entry.getValue().getClass());
                }
            }

            // Runs after defaultTypes is built, so an added spend flag is never recorded there and
            // fetch reads it separately. The caller's map is modified in place.
            if(!map.containsKey(spendUserKey)) {
                map.put(spendUserKey, false);
            }

            FirebaseRemoteConfig remoteConfig =  FirebaseRemoteConfig.getInstance();
            // 开发者模式跟随 DLog 的调试状态
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setDeveloperModeEnabled(DLog.isDebug())
                    .build();
            remoteConfig.setConfigSettings(configSettings);
            remoteConfig.setDefaults(map);
            return true;
        } catch (Exception e) {
            // Any failure, including one from the Firebase calls, is logged and reported as false.
            DLog.e(e);
        }

        return false;
    }

    /**
     * 拉取远程变量数据
    */
    public void fetch(final RemoteConfigListener listener) {

        final FirebaseRemoteConfig remoteConfig =  FirebaseRemoteConfig.getInstance();
        remoteConfig.fetch(cacheExpirationSeconds).addOnCompleteListener(new OnCompleteListener<Void>() {

            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    // Activation makes the just-fetched values visible to the getters below;
                    // without it they would still return the previous active or default values.
                    remoteConfig.activateFetched();

                    Map<String, Object> result = new HashMap<>();
                    if(defaultTypes != null && defaultTypes.size() > 0) {
                        for(Map.Entry<String, Class<?>> entry : defaultTypes.entrySet()) {
                            String key = entry.getKey();
                            Class<?> value = entry.getValue();
                            // Matching is by simple class name. For example, a key whose default
                            // was the Integer 3 comes back as a Long from getLong, and a Float
                            // default comes back as a Double.
                            if(String.class.getSimpleName().equals(value.getSimpleName())) {
                                result.put(key, remoteConfig.getString(key));
                            } else if(Boolean.class.getSimpleName().equals(value.getSimpleName())) {
                                result.put(key, remoteConfig.getBoolean(key));
                            } else if(Long.class.getSimpleName().equals(value.getSimpleName()) || Integer.class.getSimpleName().equals(value.getSimpleName())) {
                                result.put(key, remoteConfig.getLong(key));
                            } else if(Double.class.getSimpleName().equals(value.getSimpleName())
                                    || Float.class.getSimpleName().equals(value.getSimpleName())) {
                                result.put(key, remoteConfig.getDouble(key));
                            } else {
                                // Keys of any other type are logged and left out of the result.
                                DLog.e("Get Firebase RemoteCofigs Fail, " + key + "'s Class type is not 'String、Boolean、Long or Double'");
                            }
                        }
                    }

                    // Covers the flag that initDefaults may add, which defaultTypes never records.
                    if(defaultTypes == null || !defaultTypes.containsKey(spendUserKey)) {
                        result.put(spendUserKey, remoteConfig.getBoolean(spendUserKey));
                    }

                    // A null listener is allowed; the result is then discarded.
                    if(listener != null)
                        listener.onSuccess(result);

                } else {
                    if(listener != null)
                        listener.onFailure("Get Firebase RemoteCofigs Fail, " + task.getException().getLocalizedMessage());
                }
            }
        });
    }

    public interface RemoteConfigListener {
        void onSuccess(Map<String, Object> result);
        void onFailure(String error);
    }

}
