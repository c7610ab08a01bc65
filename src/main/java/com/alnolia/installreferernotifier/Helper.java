/*
 * Static helpers that gather device and app facts for the install-referrer notifier: model, maker,
 * OS version, identifiers, operator, network type, app name and version, and granted permissions.
 * Two lookups return their results later through InstallReferrerNotifier callbacks: the
 * advertising id, read on a background task, and the last known coarse location. When the app
 * targets and runs on API 23 or later, getDeviceId and getOperator return an empty string. In that
 * case getLocation first asks PermissionRequestManager, which answers through this class's
 * isPermissionGranted. Most getters catch failures and return "", null or -1 instead of throwing.
 */
package com.alnolia.installreferernotifier;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the permission callback only so that helper_ can be handed to
 * PermissionRequestManager; every other member is static.
 */
class Helper implements PermissionResponseCallback {
    /**
     * Manifest meta-data key read by getApplicationName, first as a string and then as a string
     * resource id.
     */
    private static final String APP_NAME_KEY = "com.alnolia.InstallReferrerNotifier.app_name";
    /**
     * Compared with both the app's target SDK and the running SDK to decide whether runtime
     * permissions apply.
     */
    private static final int MARSHMALLOW_SDK_VERSION = Build.VERSION_CODES.M;

    /**
     * Single instance, used only as the callback target for permission answers.
     */
    private static final Helper helper_ = new Helper();

    /**
     * Permissions checked by getAllowedPermissions; its output lists the granted ones in this
     * order.
     */
    private static final String [] permissionArray = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.FLASHLIGHT
    };

    /**
     * Reads a Build constant and falls back to "" if the read throws; the next two getters work
     * the same way.
     */
    static String getDeviceModel() {
        String deviceModel = "";
        try
        {
            deviceModel = Build.MODEL;
        } catch (Exception ignore)
        {

        }

        return deviceModel;
    }

    static String getDeviceOEM() {
        String deviceOEM = "";
        try
        {
            deviceOEM = Build.MANUFACTURER;
        } catch (Exception ignore)
        {

        }
        return deviceOEM;
    }

    static String getDeviceOSVersion() {
        String os = "";
        try
        {
            os = Build.VERSION.RELEASE;
        } catch (Exception ignore)
        {

        }
        return os;
    }

    static String getApplicationPackageName(Context context)
    {
        return context.getApplicationContext().getPackageName();
    }

    /**
     * Returns "" for a null context, when runtime permissions apply, or when READ_PHONE_STATE is
     * not granted. With the permission, it tries the telephony device id, then
     * Settings.Secure.ANDROID_ID, then the first Google account name. Each fallback runs only when
     * the step before it gave null or blank text, so the result can still be null.
     */
    static String getDeviceId(Context context) {
        String deviceId = "";

        if (context == null || isTargetingMarshmallow(context)) {
            return deviceId;
        }

        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try
            {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    deviceId = tm.getDeviceId();
                }
            }
            catch (Exception ignore)
            {
                // A failed telephony read becomes null, so the fallbacks below run.
                deviceId = null;
            }

            if (isStringNullOrEmpty(deviceId))
            {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (isStringNullOrEmpty(deviceId))
                {
                    deviceId = getPrimaryAccount(context);
                }
            }
        }

        return deviceId;
    }

    /**
     * Needs no permission and ignores the SDK target, unlike getDeviceId; null or a failed read
     * becomes "".
     */
    static String getAndroidId(Context context)
    {
        String androidId = "";

        try
        {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignore)
        {

        }

        if (androidId == null)
        {
            androidId = "";
        }

        return androidId;
    }

    /**
     * When only storage and camera are granted, this yields
     * {"allowedPermissions":["android.permission.WRITE_EXTERNAL_STORAGE","android.permission.CAMERA"]}.
     * With none granted the array is empty. If building the JSON throws, the result is "{}".
     */
    public static String
    getAllowedPermissions(Context context) {
        final String APP_PERMISSIONS_KEY = "allowedPermissions";
        JSONObject allAllowedPermissions = new JSONObject();
        JSONArray allowedPermissions = new JSONArray();

        try {
            for (String permission : permissionArray) {
                int result = context.checkCallingOrSelfPermission(permission);
                if (result == PackageManager.PERMISSION_GRANTED) {
                    allowedPermissions.put(permission);
                }
            }
            allAllowedPermissions.put(APP_PERMISSIONS_KEY, allowedPermissions);
        } catch (Exception ignore) {

        }

        return allAllowedPermissions.toString();
    }

    /**
     * Throws on a null context instead of returning false. Returns true only when an active
     * network exists and is connected.
     */
    static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            throw new NullPointerException("Context is Null");
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Returns "" for a null context, when runtime permissions apply, or on any failure; otherwise
     * the network operator name from TelephonyManager.
     */
    static String getOperator(Context context) {
        String operatorName = "";

        if (context == null || isTargetingMarshmallow(context)) {
            return operatorName;
        }

        try 
        {
            TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            operatorName = tManager.getNetworkOperatorName();
        } 
        catch (Exception ignore)
        {

        }

        return operatorName;
    }

    /**
     * The MD5 hex of the value with the key appended; for example, value "abc" and key "k" hash
     * the text "abck".
     */
    static String getSignature(String key, String value)
    {
        return calculateMD5Hash(value + key);
    }

    /**
     * Blank text counts as empty: null, "" and "   " all return true.
     */
    static boolean isStringNullOrEmpty(String value)
    {
        if (value == null || value.length() < 1 || value.trim().length() < 1)
        {
            return true;
        }

        return false;
    }

    /**
     * Returns 32 lowercase hex characters, two per digest byte. getBytes uses the platform default
     * charset, so the hash of non-ASCII text depends on that charset. Returns null only if MD5 is
     * unavailable; a null input throws NullPointerException.
     */
    static String calculateMD5Hash(String initialString)
    {
        String hashtext = null;

        try
        {
            MessageDigest digest;
            digest = MessageDigest.getInstance("MD5"); 

            digest.update(initialString.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest)
            {
                // Masking with 0xFF turns a negative byte such as -1 into 255, which gives "ff"
                // instead of the sign-extended "ffffffff". The loop below pads, so 0x0a becomes
                // "0a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            hashtext = hexString.toString();

        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        } 

        return hashtext;
    }

    /**
     * Tries, in order: the APP_NAME_KEY meta-data as a string, the same key as a string resource
     * id, then the package label. Returns null for a null context or if the package lookup throws
     * NameNotFoundException.
     */
    static String getApplicationName(Context context) {
        String appName = null;

        if (context != null) {
            try {
                PackageManager pkgManager = context.getPackageManager();
                ApplicationInfo appInfo = pkgManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo != null && appInfo.metaData != null)
                {
                    appName = appInfo.metaData.getString(APP_NAME_KEY);
                    if(isStringNullOrEmpty(appName))
                    {
                        try
                        {
                            // If the meta-data value is not a string, getString above returns null
                            // and getInt supplies its integer, which is used as a string resource
                            // id. Any failure here falls through to the label lookup.
                            appName = context.getResources().getString(appInfo.metaData.getInt(APP_NAME_KEY));
                        }
                        catch(Exception ignore)
                        {
                            appName = null;
                        }
                    }
                }

                if(isStringNullOrEmpty(appName))
                {
                    appName = (String) pkgManager.getApplicationLabel(pkgManager.getApplicationInfo(context.getPackageName(), 0));
                }
            } catch (PackageManager.NameNotFoundException e) 
            {
                appName = null;
                e.printStackTrace();
            }
        }

        return appName;
    }

    /**
     * Returns null for a null context or a failed package lookup.
     */
    static String getAppVersionName(Context context) {
        String appVersionName = null;
        
        if (context != null) {
            try {
                PackageManager pkgManager = context.getPackageManager();
                PackageInfo packageInfo = pkgManager.getPackageInfo(context.getPackageName(), 0);
                appVersionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) 
            {
                appVersionName = null;
                e.printStackTrace();
            }
        }
        
        return appVersionName;
    }

    /**
     * A result of -1 marks a null context or a failed package lookup.
     */
    static int getAppVersionCode(Context context) {
        int appVersionCode = -1; 
        
        if (context != null) {
            try {
                PackageManager pkgManager = context.getPackageManager();
                PackageInfo packageInfo = pkgManager.getPackageInfo(context.getPackageName(), 0);
                appVersionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) 
            {
                appVersionCode = -1;
                e.printStackTrace();
            }
        }
       
        return appVersionCode;
    }

    /**
     * True only when both the target SDK and the device are at API 23 or higher. Example:
     * targeting 22 on an API 25 device gives false, so the older non-runtime paths run.
     */
    static boolean isTargetingMarshmallow(Context context) {
        boolean isTargetingMarshmallow = false;
        if (getTargetSdkVersion(context) >= MARSHMALLOW_SDK_VERSION
                && Build.VERSION.SDK_INT >= MARSHMALLOW_SDK_VERSION) {
            isTargetingMarshmallow = true;
        }

        return isTargetingMarshmallow;
    }

    /**
     * Defaults to Honeycomb (API 11) when the context is null or the lookup fails, which keeps
     * isTargetingMarshmallow false in those cases.
     */
    static int getTargetSdkVersion(Context context) {
        int targetAndroidVersion = Build.VERSION_CODES.HONEYCOMB;
        
        if(context != null) {
            try {

                PackageManager pkgManager = context.getPackageManager();
                PackageInfo packageInfo = pkgManager.getPackageInfo(context.getPackageName(), 0);
                targetAndroidVersion = packageInfo.applicationInfo.targetSdkVersion;
            } 
            catch (PackageManager.NameNotFoundException e) 
            {
                e.printStackTrace();
            }
        }
       
        return targetAndroidVersion;
    }

    /**
     * Yields "WIFI", "2G", "3G" or "NA".
     */
    static String getNetworkType(Context context) {
        return isConnectedWifi(context) ? "WIFI" : getMobileNetworkType(context);
    }

    /**
     * The result never comes back as a return value; it always goes to
     * InstallReferrerNotifier.locationCallback. When runtime permissions apply, the
     * coarse-location permission is requested first and the flow resumes in isPermissionGranted.
     * Otherwise the location is read directly, and the permission is treated as granted.
     */
    public static void getLocation(Context context) {
            Log.e("Dhruv", "getLocation 1 " );
        if (isTargetingMarshmallow(context)) {
            Log.e("Dhruv", "getLocation 2");
            getLocationForced(context);
        } else {
            Log.e("Dhruv", "getLocation 3 " );
            locationExec(context, true);
        }
    }

    private static void getLocationForced(Context context) {
        Log.e("Dhruv", "getLocationForced");
        PermissionRequestManager.requestPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION, helper_);
    }

    /**
     * Reports latitude and longitude as strings through String.format("%s"), so 12.5 becomes
     * "12.5". Without permission, or when no provider or last fix is found, it reports "0.0" and
     * "0.0".
     */
    private static void locationExec(Context context, boolean isPermissionGranted)
    {
        Log.e("Dhruv", "locationExec 1 ");
        Location location = null;

        if (!isPermissionGranted)
        {
            location = new Location("");
            location.setLatitude(0d);
            location.setLongitude(0d);

            InstallReferrerNotifier.getInstance().locationCallback(
                    String.format("%s", location.getLatitude()),
                    String.format("%s", location.getLongitude()));
        }
        else
        {
            try
            {
                LocationManager loc = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

                if (loc != null)
                {
                    Criteria criteria = new Criteria();
                    // Asks for a coarse, cost-free provider; getBestProvider with enabledOnly
                    // false may also return a disabled provider.
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                    criteria.setCostAllowed(false);
                    String provider = loc.getBestProvider(criteria, false);
                    
                    if (!isStringNullOrEmpty(provider))
                    {
                        // Reads only the cached last fix and requests no updates, so the location
                        // can be stale or null.
                        location = loc.getLastKnownLocation(provider);
                    }
                }
            } 
            catch (Exception ignore)
            {
                
            }

            if (location == null) {
                location = new Location("");
                location.setLatitude(0d);
                location.setLongitude(0d);
            }

            InstallReferrerNotifier.getInstance().locationCallback(
                    String.format("%s", location.getLatitude()),
                    String.format("%s", location.getLongitude()));
        }
    }

    /**
     * The Play Services lookup blocks, so it runs on an AsyncTask; onPostExecute then hands the id
     * to InstallReferrerNotifier.advertisingIdCallback on the main thread.
     */
    static void getAdvertisingId(Context context)
    {
        AdvertisingId adId = new AdvertisingId();
        adId.execute(context);
    }

    static class AdvertisingId extends AsyncTask<Context, Void, String>
    {
        @Override
        protected String doInBackground(Context... params)
        {
            // A failed lookup leaves idInfo null. getId on it then throws NullPointerException,
            // which is caught, so the callback receives "".
            Context context = params[0];
            String advertisingId;
            AdvertisingIdClient.Info idInfo = null;

            try
            {
                idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            }
            catch (GooglePlayServicesNotAvailableException e) 
            {
                e.printStackTrace();
            }
            catch (GooglePlayServicesRepairableException e) 
            {
                e.printStackTrace();
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
            }

            advertisingId = "";

            try {
                advertisingId = idInfo.getId();
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
            }

            return advertisingId;
        }

        @Override
        protected void onPostExecute(String advertisingId)
        {
            InstallReferrerNotifier.getInstance().advertisingIdCallback(advertisingId);
        }
    }
    
    /**
     * True only for an active, connected network of Wi-Fi type.
     */
    private static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI);
    }
    
    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Maps the active mobile subtype to a label. 1xRTT, CDMA, EDGE, iDEN and GPRS give "2G". The
     * EVDO, HSPA-family, UMTS, eHRPD and LTE subtypes give "3G". Unlisted subtypes, a network that
     * is neither mobile nor Wi-Fi, or no connection give "NA".
     */
    private static String getMobileNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        String networkType;

        if (info == null || !info.isConnected()) {
            networkType = "NA";
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            networkType = "WIFI";
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            int networkClass = info.getSubtype();
            // Classify the mobile subtype as 2G or 3G
            switch (networkClass) 
            {

                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    networkType = "2G";
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_LTE:
                    networkType = "3G";
                    break;

                default:
                    networkType = "NA";
                    break;
            }
        } else {
            networkType = "NA";
        }

        return networkType;
    }

    /**
     * Returns the name of the first com.google account, or null if there is none.
     */
    private static String getPrimaryAccount(Context context)
    {
        AccountManager accountManager = AccountManager.get(context); 
        Account[] accounts = accountManager.getAccountsByType("com.google");
        String primaryAccount = null;

        if(accounts != null && accounts.length > 0) {
            primaryAccount = accounts[0].name;
        }

        return  primaryAccount;
    }

    // region PermissionResponseCallback

    @Override
    public void isPermissionGranted(
            Context context, String permission, boolean isGranted) {
        Log.e("Dhruv", "isPermissionGranted 1 " );
        // Only coarse-location answers are acted on. A denial still reaches locationExec, which
        // reports 0.0/0.0.
        if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            locationExec( context, isGranted);
        }
    }

    // endregion
}
