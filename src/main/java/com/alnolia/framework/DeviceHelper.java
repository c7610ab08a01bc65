/*
 * Static queries about the device, the installed app and network state, each taking a Context
 * where a system service or package information is needed. The class holds no fields, so every
 * method works on its own and needs no call order.
 */
package com.alnolia.framework;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.List;

public class DeviceHelper {

    /**
     * Tries three sources in turn, moving on when the previous result is null or blank after
     * trimming: the telephony device id, the secure Android ID setting, then the first account
     * name. Any exception from the telephony lookup is swallowed, so a failure there simply falls
     * through. The result can still be null if all three come back empty.
     */
    public static String getDeviceId(Context context) {

        String deviceId = null;

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null != tm) {
                deviceId = tm.getDeviceId();
            }
        }
        catch (Exception e) {
        }

        if (deviceId == null || deviceId.trim().equals("")) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (null == deviceId || deviceId.trim().equals("")) {
                // Fall back to the primary google account.
                deviceId = getPrimaryAccount(context);
            }
        }
        return deviceId;
    }

    /**
     * Returns null when the context is null or the package lookup throws NameNotFoundException.
     */
    static String getAppVersionName(Context context)
    {
        String version = null;
        if (null != context) {
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                version = pInfo.versionName;
            } catch (NameNotFoundException e) {
                version = null;
                e.printStackTrace();
            }
        }
        return version;
    }

    /**
     * Returns an empty string if reading the build field throws.
     */
    public static String getDeviceModel() {
        String model = "";
        try {
            model = android.os.Build.MODEL;
        }
        catch (Exception e) {
        }
        return model ;
    }

    public static String getDeviceOEM() {
        String oem = "";
        try {
            oem = android.os.Build.MANUFACTURER;
        }
        catch (Exception e) {
        }
        return oem ;
    }

    /**
     * Returns the name of the first account of the given type, or null when there are none.
     */
    private static String getPrimaryAccount(Context context) {
        final Account accounts[] = AccountManager.get(context).getAccountsByType("com.google");
        String account = null;
        if (null != accounts && accounts.length > 0) {
            // pick the first one.
            account = accounts[0].name;
        }
        return account;
    }

    /**
     * True when either the rear or the front camera feature is present.
     */
    public static boolean hasCamera(Context context) {
        return DeviceHelper.hasRearCamera(context) ||
                DeviceHelper.hasFrontCamera(context);
    }

    public static boolean hasRearCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public static boolean hasFrontCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    /**
     * Always returns false.
     */
    public static boolean isADMSupported() {
        return false;
    }

    /**
     * True when at least one installed activity can handle a view intent for this URI.
     * MATCH_DEFAULT_ONLY limits the match to activities that accept the default category.
     */
    public static boolean isAmazonDevice(Context context) {
        boolean isAppStoreDevice = false;
        PackageManager packageManager;

        Uri amazonMarketUri = Uri.parse("amzn://apps/android?s=dummy"); // Dummy null uri
        Intent market = new Intent(Intent.ACTION_VIEW, amazonMarketUri);
        packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(market, PackageManager.MATCH_DEFAULT_ONLY);
        isAppStoreDevice = resolveInfo.size() > 0;

        return isAppStoreDevice;
    }


    /**
     * Throws for a null context. Otherwise returns true only when there is an active network and
     * it reports itself connected.
     */
    public static boolean isNetworkAvailable(final Context context) {
        if (context == null) {
            throw new NullPointerException("Context is Null");
        }
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Treats the EDGE, GPRS and CDMA radio types as slow. Every other type, including unknown,
     * counts as not slow, whether or not that network is in use.
     */
    public static boolean isSlowNetwork(Context context) {
        if (context == null) {
            throw new NullPointerException("Context is Null");
        }
       boolean slowNetwork = false;

		TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

		int networkType = telephonyManager.getNetworkType();
		slowNetwork =  networkType == TelephonyManager.NETWORK_TYPE_EDGE   ||
				networkType == TelephonyManager.NETWORK_TYPE_GPRS  ||
				networkType == TelephonyManager.NETWORK_TYPE_CDMA;
		return slowNetwork;
    }


    /**
     * Scans every network entry and matches the type name ignoring case, so any connected entry
     * named WIFI makes the result true.
     */
    public static boolean hasWifiNetworkConnection(Context context) {
        if (context == null) {
            throw new NullPointerException("Context is Null");
        }
        boolean haveConnectedWifi = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
        }
        return haveConnectedWifi;
    }

    /**
     * Same scan as the Wi-Fi check, but true when any connected entry's type name is MOBILE.
     */
    public static boolean hasMobileNetworkConnection(Context context) {
        if (context == null) {
            throw new NullPointerException("Context is Null");
        }
        boolean haveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
        }
        return haveConnectedMobile;
    }

    /**
     * Returns -1 for a null context or a missing package.
     */
    public static int getAppVersionCode(Context context)
    {
        int version = -1;
        if (null != context) {
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                version = pInfo.versionCode;
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return version;
    }

    public static int getDeviceSupportedApiVersion()
    {
        return Build.VERSION.SDK_INT;
    }
}
