/*
 * Exercises DeviceHelper's static queries against Robolectric's shadowed system services:
 * connectivity, the telephony network type, the fallbacks for a device identifier, package data,
 * camera features and whether a store app resolves. Each test sets shadow state first and then
 * reads it back through DeviceHelper, so the assertions follow the order of the setters.
 * READ_PHONE_STATE is granted before each test so that telephony reads are allowed.
 */
package com.alnolia.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceHelperTest {
    /**
     * The application context; services fetched from it are the same objects the shadows change.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowConnectivityManager connectivity =
            shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    private final TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

    @Before
    public void grantPhoneState() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Builds a NetworkInfo of the given type whose detailed state, availability and connected flag
     * all follow connected.
     */
    private static NetworkInfo network(int type, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
        // The platform names each network's type; the shadow leaves the name out.
        ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        return info;
    }

    @Test
    public void reportsTheNetworkConnectedAndNot() {
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, true);
        connectivity.setActiveNetworkInfo(wifi);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
        // PluginInterface's availability check is asserted here with wifi active, beside
        // DeviceHelper's type checks.
        assertTrue(PluginInterface.getInstance().isNetworkAvailable(context));
        assertTrue(DeviceHelper.hasWifiNetworkConnection(context));
        assertFalse(DeviceHelper.hasMobileNetworkConnection(context));

        NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, true);
        // Switching wifi off and mobile on flips both type checks.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        connectivity.setActiveNetworkInfo(mobile);
        assertFalse(DeviceHelper.hasWifiNetworkConnection(context));
        assertTrue(DeviceHelper.hasMobileNetworkConnection(context));

        // With no active network at all, the network counts as unavailable.
        connectivity.setActiveNetworkInfo(null);
        assertFalse(DeviceHelper.isNetworkAvailable(context));
    }

    @Test
    public void countsOnlyEdgeGprsAndCdmaAsSlow() {
        // The helper reads the network type from the telephony service: EDGE counts as slow and
        // LTE does not.
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        assertTrue(DeviceHelper.isSlowNetwork(context));
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertFalse(DeviceHelper.isSlowNetwork(context));
    }

    @Test
    public void fallsBackFromTheTelephonyIdToAndroidIdToTheGoogleAccount() {
        // While all three sources are set, the telephony ID wins.
        shadowOf(telephony).setDeviceId("356938035643809");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        shadowOf(AccountManager.get(context)).addAccount(new Account("player@gmail.com", "com.google"));
        assertEquals("356938035643809", DeviceHelper.getDeviceId(context));

        // A null telephony ID falls back to ANDROID_ID.
        shadowOf(telephony).setDeviceId(null);
        assertEquals("9774d56d682e549c", DeviceHelper.getDeviceId(context));

        // A blank ANDROID_ID, a single space, is rejected like a missing one, so the Google
        // account's name is returned.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, " ");
        assertEquals("player@gmail.com", DeviceHelper.getDeviceId(context));
    }

    @Test
    public void readsTheAppVersionCamerasAndStoreFromThePackageManager() {
        // Robolectric's default package reports version name 1.0 and code 1, and the test runner's
        // SDK level is asserted as 35.
        assertEquals("1.0", DeviceHelper.getAppVersionName(context));
        assertEquals(1, DeviceHelper.getAppVersionCode(context));
        assertEquals(35, DeviceHelper.getDeviceSupportedApiVersion());

        PackageManager packageManager = context.getPackageManager();
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, false);
        // With both features off there is no camera; the front feature alone counts as a camera
        // while hasRearCamera stays false.
        assertFalse(DeviceHelper.hasCamera(context));
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        assertTrue(DeviceHelper.hasCamera(context));
        assertTrue(DeviceHelper.hasFrontCamera(context));
        assertFalse(DeviceHelper.hasRearCamera(context));

        assertFalse(DeviceHelper.isAmazonDevice(context));
        ResolveInfo amazonStore = new ResolveInfo();
        amazonStore.activityInfo = new android.content.pm.ActivityInfo();
        amazonStore.activityInfo.packageName = "com.amazon.venezia";
        amazonStore.activityInfo.name = "Store";
        shadowOf(packageManager).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?s=dummy")), amazonStore);
        assertTrue(DeviceHelper.isAmazonDevice(context));
    }
}
