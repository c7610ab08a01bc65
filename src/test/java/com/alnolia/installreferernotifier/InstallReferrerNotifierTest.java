/*
 * Tests InstallReferrerNotifier end to end under Robolectric by pointing it at a local
 * MetricsServer and checking the decoded parameters of each request that server accepts. Before
 * each test the shared PermissionRequestManager state is reset, AsyncTask work is made to run
 * inline, and every location provider reports the same fixed spot. The tests follow one pattern:
 * call the notifier, let the user grant coarse location through grantLocationRequest, idle the
 * main looper, then assert how many requests arrived, in what order and with what fields.
 */
package com.alnolia.installreferernotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.alnolia.framework.AlnoliaPlayerActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.sun.net.httpserver.HttpServer;

import metricsserver.MetricsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerNotifierTest {
    private static final String NOTIFY_URL_SETTING = "com.alnolia.installreferernotifier.notify_url";

    private final AlnoliaPlayerActivity activity = Robolectric.buildActivity(AlnoliaPlayerActivity.class).setup().get();
    private final InstallReferrerNotifier notifier = InstallReferrerNotifier.getInstance();
    /**
     * The server's handler thread adds to this list while the test thread reads it, hence the
     * synchronized wrapper.
     */
    private final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        PermissionRequestManagerTest.forgetRequests();
        // With the executor replaced by Runnable::run, any AsyncTask's background work runs on the
        // calling thread, so after the main looper is idled every send has already reached the
        // server.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port. Only GET requests whose sig matches reach
        // received::add, so a wrongly signed request shows up as a missing entry rather than an
        // error.
        server = MetricsServer.start(0, received::add);
        // The property carries the server's chosen port and ends in a %s placeholder; @After
        // clears it so no later test sees a stale port.
        System.setProperty(NOTIFY_URL_SETTING, "http://127.0.0.1:" + server.getAddress().getPort() + "/it.php?%s");
        Location berlin = new Location("network");
        berlin.setLatitude(52.52);
        berlin.setLongitude(13.405);
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The same location is set for every provider, so the lat and long assertions hold
        // whichever provider the notifier reads.
        for (String provider : locations.getAllProviders()) {
            shadowOf(locations).setLastKnownLocation(provider, berlin);
        }
    }

    @After
    public void stopServer() {
        System.clearProperty(NOTIFY_URL_SETTING);
        server.stop(0);
    }

    /** The user grants the coarse location that the first notice asked for, and the result comes back through the activity. */
    private void grantLocationRequest() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Index 0 is checked, so this helper fails if the last pending request is for anything
        // other than coarse location.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
        // The grant goes on the application's shadow so permission checks pass afterwards; the
        // result callback alone would not change that.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notifiesTheInstallOnceWithTheLocationAndAdvertisingId() throws Exception {
        notifier.notifyInstall(activity, "7");
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is sent before the user answers the location request that this first call
        // raised.
        assertEquals(0, received.size());
        grantLocationRequest();

        notifier.notifyInstall(activity, "7");
        shadowOf(Looper.getMainLooper()).idle();

        // Across both calls and the grant exactly one request arrives, so the install is not
        // reported twice.
        assertEquals(1, received.size());
        Map<String, String> install = received.get(0);
        assertEquals("NO_REF", install.get("referral"));
        assertEquals("7", install.get("source"));
        assertEquals("52.52", install.get("lat"));
        assertEquals("13.405", install.get("long"));
        // The stub advertising id is a UUID made once per process, so this comparison holds within
        // the run.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), install.get("advid"));
    }

    @Test
    public void keepsTheReferrerWhileOfflineAndSendsItOnlineAndWhenForced() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network stands for being offline; the forced notice then sends nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        notifier.notifyInstall(activity, "utm_source=ad", "7", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // This call raises the location request that grantLocationRequest expects to find pending.
        notifier.notifyInstall(activity, "7");
        grantLocationRequest();
        notifier.notifyInstall(activity, "utm_source=mail", "7", true);
        shadowOf(Looper.getMainLooper()).idle();

        // The referrer kept from the offline call arrives before the new one, so the order of
        // received is part of what is checked.
        assertEquals(2, received.size());
        assertEquals("utm_source=ad", received.get(0).get("referral"));
        assertEquals("utm_source=mail", received.get(1).get("referral"));
    }

    @Test
    public void notifiesUsersWithAGoogleOrAGuestToken() {
        notifier.notifyUser(activity, "7", "Ann Lee@home", "google-token");
        grantLocationRequest();
        notifier.notifyUser(activity, "7", "player2", "");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, received.size());
        assertEquals("google", received.get(0).get("token_type"));
        assertEquals("google-token", received.get(0).get("token"));
        // The space and @ in the name must survive the server's URL decoding unchanged.
        assertEquals("Ann Lee@home", received.get(0).get("user"));
        // An empty token makes the notifier fall back to a guest token, sent in both guestToken
        // and token.
        assertEquals("guest", received.get(1).get("token_type"));
        assertEquals("0b511c8d90a2c0f285942e1f4127b4ed", received.get(1).get("guestToken"));
        assertEquals("0b511c8d90a2c0f285942e1f4127b4ed", received.get(1).get("token"));
    }
}
