/*
 * Runs the library's startup. It reads debug and key settings from manifest metadata and opens
 * AppInitializer.cache, stopping there in any process other than the main one. In the main process
 * it counts launches and starts a background scan of installed packages. It then picks
 * GdprConfig.serverDomain from the weighted host list that loadAppConfig cached, installs the
 * crash handler and creates the cache directory. application must be assigned before init, and
 * init must finish before AppConfigManager and GeoUpdater use cache or serverDomain.
 */
package com.zenratra.core.plugin;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.zenratra.utils.AppUtils;
import com.zenratra.utils.CacheUtils;
import com.zenratra.utils.CrashUtils;
import com.zenratra.utils.DLog;
import com.zenratra.utils.FileUtils;
import com.zenratra.utils.ImgLoader;
import com.zenratra.utils.LocalUtils;
import com.zenratra.utils.SystemUtils;

import java.io.File;

public final class AppInitializer {
    /**
     * Must be assigned before init, which reads metadata and system services through it.
     */
    public static BaseApplication application;
    /**
     * Created in init and shared by every persisted key in AppConfigManager and GeoUpdater.
     */
    public static CacheUtils cache;

    private static AppInitializer instance = null;

    private AppInitializer() {
    }

    public static AppInitializer getInstance() {
        if (instance == null) {
            instance = new AppInitializer();
        }
        return instance;
    }

    /**
     * 基础初始化 AppKey 调试日志状态 崩溃捕获器 服务器域名 缓存路径
     */
    public void init() {
        DLog.setFlag("SDK_9999");
        DLog.setSdkCode(9999);
        DLog.setDebug(AppUtils.getMetaDataInDebug(application, "APP_DEBUG"));

        if (DLog.isDebug()) {
            DLog.d("AppStart", "initialize", null, null, null, "init SharedPrefrence！");
        }
        // The cache is opened before the process check, so a secondary process still gets a store
        // before returning.
        cache = CacheUtils.get(application);
        // 判断 Application 在主进程还是非主进程
        if (!isMainProcess(application)) {
            if (DLog.isDebug()) {
                DLog.d("AppStart", "initialize", null, null, null, "is not MainProcess, return！");
            }
            return;
        }

        // A stored -1 is treated as the first run and replaced by 0; any other value is
        // incremented, so 4 becomes 5.
        int startNum = cache.getInt("first_run_app");
        if (startNum == -1) {
            cache.putInt("first_run_app", 0);
        } else {
            startNum += 1;
            cache.putInt("first_run_app", startNum);
        }

        if (DLog.isDebug()) {
            DLog.d("AppStart", "initialize", null, null, null,
                    "Application startup times : " + startNum);
        }

        GdprConfig.appStartTime = System.currentTimeMillis();

        // installedPackages is assigned only when this thread finishes, so code that runs earlier,
        // such as parseInstalledInfos from loadLocalData, sees the earlier value.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (DLog.isDebug()) {
                    DLog.d("AppStart", "initialize", null, null, null,
                            "Get the list of applications and network status of the phone installation");
                }
                GdprConfig.installedPackages = SystemUtils.getInstalledPackages(application);
            }
        }).start();
        
        // Appkey
        GdprConfig.appKey = AppUtils.getMetaDataInApp(application, "APP_KEY");
        if (DLog.isDebug()) {
            DLog.d("AppStart", "initialize", null, null, null, "APP_KEY = "
                    + GdprConfig.appKey);
        }

        // 服务器域名
        GdprConfig.serverDomain = selectServerDomain();
        if (TextUtils.isEmpty(GdprConfig.serverDomain)) {
            GdprConfig.serverDomain = "api.sdk-host.example";
        }

        initCrash();
        initCacheDir();
    }

    /**
     * 崩溃捕获器
     */
    private void initCrash() {
        // 初始化崩溃捕获器
        CrashUtils.getInstance().init(application);
    }

    /**
     * 缓存路径
     */
    private void initCacheDir() {
        // Below Android 6.0 the external storage path is used when an SD card is present,
        // otherwise the internal files directory; from 6.0 the disk cache path is used. Each path
        // ends with a separator.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (FileUtils.existSDCard()) {
                GdprConfig.cacheDir = FileUtils.getExternalStoragePath().getPath()
                        + File.separator + FileUtils.getSpecialPath() + File.separator;
            } else {
                GdprConfig.cacheDir = application.getFilesDir().getAbsolutePath()
                        + File.separator + FileUtils.getSpecialPath() + File.separator;
            }
        } else {
            GdprConfig.cacheDir = FileUtils.getDiskCachePath(application)
                    + File.separator + FileUtils.getSpecialPath() + File.separator;
        }

        FileUtils.makeDirs(GdprConfig.cacheDir);

        // 为ImgLoader设置缓存路径
        ImgLoader.getInstance().setCacheDir(GdprConfig.cacheDir);
    }

    /**
     * 判断 Application 在主进程还是非主进程
     */
    public boolean isMainProcess(Context context) {
        try {
            int pid = android.os.Process.myPid();
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo appProcess : activityManager
                    .getRunningAppProcesses()) {
                // This returns false when the process is not found or the lookup throws. init
                // then stops right after creating cache.
                if (appProcess.pid == pid) {
                    return appProcess.processName != null
                            && appProcess.processName.equals(context.getPackageName());
                }
            }
        } catch (Exception e) {
            DLog.e(e);
        }
        return false;
    }

    /**
     * 选择对应权重域名，缓存格式为 “域名|权重,域名|权重”
     */
    private String selectServerDomain() {
        String domain = AppInitializer.cache.getString("server_domain");
        if (!TextUtils.isEmpty(domain)) {
            String[] domains = domain.split(",");
            // A single entry is returned unchanged, so without a comma any "|weight" suffix stays
            // in the host string.
            if (domains.length != 1) {
                int[] weight = new int[domains.length];
                String[] dm = new String[domains.length];
                int index = -1;
                for (int i = 0; i < domains.length; i++) {
                    // An entry without "|" gives index -1, so substring throws and the entry keeps
                    // a null host with weight 0, which gives it no range in pickWeightedIndex.
                    index = domains[i].indexOf("|");
                    try {
                        dm[i] = domains[i].substring(0, index);
                        weight[i] = Integer.parseInt(domains[i].substring(index + 1));
                    } catch (Exception e) {
                        weight[i] = 0;
                        DLog.e("get domain error", e);
                    }
                }
                index = pickWeightedIndex(weight);
                // -1 falls back to the same default host that init uses.
                if (index != -1) {
                    domain = dm[index];
                } else {
                    domain = "api.sdk-host.example";
                }
            }
        } else {
            return null;
        }
        if (DLog.isDebug()) {
            DLog.d("app domain==>" + domain);
        }
        return domain;
    }

    /**
     * 按权重随机选择下标，未选中时返回 -1
     */
    private int pickWeightedIndex(int[] weight) {
        int count = 0;
        for (int w : weight) {
            count += w;
        }
        int random = LocalUtils.getRandomNumber(count);
        // The weights are walked as consecutive ranges, so an entry wins in proportion to its
        // weight. -1 means all weights are 0.
        for (int i = 0; i < weight.length; i++) {
            // With "a|30,b|70" the weights are [30,70]; a random value of 45 is not below 30, so
            // 30 is subtracted, and 15 is below 70, so index 1 ("b") is returned.
            if (random < weight[i]) {
                return i;
            }
            random -= weight[i];
        }
        return -1;
    }
}
