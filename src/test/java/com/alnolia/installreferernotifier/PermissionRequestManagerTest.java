/*
 * Tests PermissionRequestManager's static bookkeeping of runtime permission requests, driving it
 * through requestPermission and the activity's permission result callback. Each callback records
 * one line in answers, so every test checks both which callbacks fired and in what order.
 * forgetRequests clears the manager's static fields before each test here and in
 * InstallReferrerNotifierTest, because Robolectric keeps them across tests.
 */
package com.alnolia.installreferernotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.alnolia.framework.AlnoliaPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestManagerTest {
    private final AlnoliaPlayerActivity activity = Robolectric.buildActivity(AlnoliaPlayerActivity.class).setup().get();
    private final List<String> answers = new ArrayList<>();

    /** Robolectric keeps the manager's static state from test to test; a started app has none. */
    static void forgetRequests() {
        // The fields are set by name through reflection, so renaming one in
        // PermissionRequestManager breaks this reset at run time, not at compile time. The map is
        // given an empty instance while the other three become null.
        ReflectionHelpers.setStaticField(PermissionRequestManager.class, "permissionAlreadyRequested", new HashMap<String, Boolean>());
        ReflectionHelpers.setStaticField(PermissionRequestManager.class, "permissionListMap", null);
        ReflectionHelpers.setStaticField(PermissionRequestManager.class, "isPermissionRequestAlreadyMade", null);
        ReflectionHelpers.setStaticField(PermissionRequestManager.class, "lastRequestedPermission", null);
    }

    @Before
    public void startedApp() {
        forgetRequests();
    }

    /**
     * Each answer is recorded as "name permission granted", so one assertEquals on the list checks
     * the values and the call order together.
     */
    private PermissionResponseCallback callback(final String name) {
        return (context, permission, granted) -> answers.add(name + " " + permission + " " + granted);
    }

    @Test
    public void answersAtOnceWhenGrantedOrNotAnActivity() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        PermissionRequestManager.requestPermission(activity, Manifest.permission.READ_PHONE_STATE, callback("a"));
        PermissionRequestManager.requestPermission(activity.getApplication(), Manifest.permission.GET_ACCOUNTS, callback("b"));

        // Neither call reaches the system. An already granted permission answers true at once, and
        // an application context, not being an Activity, answers false at once.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(Arrays.asList("a android.permission.READ_PHONE_STATE true", "b android.permission.GET_ACCOUNTS false"), answers);
    }

    @Test
    public void makesOneSystemRequestForCallbacksOfOnePermission() {
        PermissionRequestManager.requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, callback("a"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        PermissionRequestManager.requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, callback("b"));
        // A second callback for a permission that is still pending joins the open request instead
        // of making a new one.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});

        // One denial answers both callbacks, in the order they were registered.
        assertEquals(Arrays.asList("a android.permission.WRITE_EXTERNAL_STORAGE false", "b android.permission.WRITE_EXTERNAL_STORAGE false"), answers);
    }

    @Test
    public void aCancelledRequestAnswersItsCallbacksAndAsksAgainWhileStrayResultsAreIgnored() {
        String[] camera = {Manifest.permission.CAMERA};
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        // A result with request code 0 for CAMERA arrives when no request is open; the final list
        // shows it answered nobody.
        activity.onRequestPermissionsResult(0, camera, granted);
        PermissionRequestManager.requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, callback("a"));
        ShadowActivity.PermissionsRequest cancelled = shadowOf(activity).getLastRequestedPermission();

        // The permission screen closes with no answer: the platform hands on empty arrays.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, cancelled.requestCode), ClassParameter.from(Intent.class, null));
        // The same stray result after the cancellation must also produce no answer.
        activity.onRequestPermissionsResult(0, camera, granted);
        PermissionRequestManager.requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, callback("b"));

        // Only a is answered, with false from the cancellation; b is waiting on the fresh system
        // request.
        assertEquals(Arrays.asList("a android.permission.WRITE_EXTERNAL_STORAGE false"), answers);
        // A new request object shows the cancelled one was dropped rather than left open, which
        // would have made b join it.
        assertNotSame(cancelled, shadowOf(activity).getLastRequestedPermission());
    }
}
