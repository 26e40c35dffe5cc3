// Bug-reporting SDK stand-in: the state of the app and device when a bug report is opened, taken
// from Android (package, battery, network, memory, storage, display) and the SDK's settings and log.
// Memory and storage are in MB (10^6 bytes). Network requests are not logged (network log stays null).
package com.instabug.library.model;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.instabug.library.settings.InstabugSettings;
import com.instabug.library.util.InstabugSDKLogger;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * All values are read once, in collect, from the given Context, Build and the SDK's in-memory
 * settings and log, and then stay fixed; only the console-log and user-step lists keep changing,
 * through the live lists their getters return. Values Android does not supply stay unset: null
 * strings, or a battery level of -1 when no battery broadcast is sticky. Battery level is a
 * percent of the reported scale, so a level of 30 on a scale of 60 gives 50, and a missing level
 * with a scale of 100 gives -1.
 */
public class State {
    public static final String SDK_VERSION = "stand-in 1.0";
    private static final long SDK_STARTED = SystemClock.elapsedRealtime();
    private static final long MB = 1000 * 1000;

    private String appVersion, batteryState, carrier, currentView, screenDensity, device, userEmail,
        instabugLog, locale, networkLogs, screenOrientation, os, screenSize, userAttributes, userData, wifiSSID;
    private int batteryLevel = -1;
    private boolean deviceRooted, wifiEnabled;
    private long duration, reportedAt, usedMemory, totalMemory, usedStorage, totalStorage;
    private final List<String> consoleLog = new ArrayList<>();
    private final List<String> userSteps = new ArrayList<>();

    public static State collect(Context context) {
        State s = new State();
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (pi.versionName != null) s.appVersion = pi.versionName + " (" + pi.versionCode + ")";
        } catch (PackageManager.NameNotFoundException ignored) {
            // the version stays unknown
        }
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            s.batteryLevel = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / Math.max(scale, 1);
            s.batteryState = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0 ? "Charging" : "Unplugged";
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        s.carrier = tm == null ? null : tm.getNetworkOperatorName();
        s.currentView = context instanceof Activity ? context.getClass().getName() : null;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        s.screenDensity = dm.densityDpi + "dpi";
        s.screenSize = dm.widthPixels + "x" + dm.heightPixels;
        s.screenOrientation = context.getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
        s.device = Build.MANUFACTURER + " " + Build.MODEL;
        s.os = "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
        s.deviceRooted = new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
        s.duration = SystemClock.elapsedRealtime() - SDK_STARTED;
        s.reportedAt = System.currentTimeMillis();
        s.locale = Locale.getDefault().toString();
        InstabugSettings settings = InstabugSettings.getInstance();
        s.userEmail = settings.getUserEmail();
        s.userData = settings.getUserData();
        s.userAttributes = new JSONObject(settings.getUserAttributes()).toString();
        s.instabugLog = InstabugSDKLogger.getLog();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        s.totalMemory = mi.totalMem / MB;
        s.usedMemory = (mi.totalMem - mi.availMem) / MB;
        StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
        s.totalStorage = fs.getTotalBytes() / MB;
        s.usedStorage = (fs.getTotalBytes() - fs.getAvailableBytes()) / MB;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm == null ? null : cm.getActiveNetworkInfo();
        s.wifiEnabled = net != null && net.isConnected() && net.getType() == ConnectivityManager.TYPE_WIFI;
        s.wifiSSID = s.wifiEnabled ? net.getExtraInfo() : null;
        return s;
    }

    public String getAppVersion() { return appVersion; }
    public int getBatteryLevel() { return batteryLevel; }
    public String getBatteryState() { return batteryState; }
    public String getCarrier() { return carrier; }
    /** Lines of the app's console log; add to it while the CONSOLE_LOGS feature is on. */
    public List<String> getConsoleLog() { return consoleLog; }
    public String getCurrentView() { return currentView; }
    public String getScreenDensity() { return screenDensity; }
    public String getDevice() { return device; }
    public boolean isDeviceRooted() { return deviceRooted; }
    public long getDuration() { return duration; }
    public String getUserEmail() { return userEmail; }
    public String getInstabugLog() { return instabugLog; }
    public String getLocale() { return locale; }
    public long getUsedMemory() { return usedMemory; }
    public long getTotalMemory() { return totalMemory; }
    public String getNetworkLogs() { return networkLogs; }
    public String getScreenOrientation() { return screenOrientation; }
    public String getOS() { return os; }
    public long getReportedAt() { return reportedAt; }
    public String getScreenSize() { return screenSize; }
    public String getSdkVersion() { return SDK_VERSION; }
    public long getUsedStorage() { return usedStorage; }
    public long getTotalStorage() { return totalStorage; }
    public String getUserAttributes() { return userAttributes; }
    public String getUserData() { return userData; }
    /** The user's steps in the app; add to it while the TRACK_USER_STEPS feature is on. */
    public List<String> getUserSteps() { return userSteps; }
    public String getWifiSSID() { return wifiSSID; }
    public boolean isWifiEnable() { return wifiEnabled; }
}
