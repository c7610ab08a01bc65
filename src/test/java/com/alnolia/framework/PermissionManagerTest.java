/*
 * Tests PermissionManager, a fragment the activity hosts under the tag "PermissionManager", whose
 * attached copy is kept in the static instance field. Each test clears that field first, attaches
 * through setPermissionManager and idles the main looper so the fragment transaction commits.
 * Requests are observed as the system permission intents the fragment starts, rationale dialogs
 * are answered by clicking the latest AlertDialog, and outcomes are read from the messages sent to
 * Unity.
 */
package com.alnolia.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String ACCOUNTS = Manifest.permission.GET_ACCOUNTS;

    private final AlnoliaPlayerActivity activity = Robolectric.buildActivity(AlnoliaPlayerActivity.class).setup().get();

    @Before
    public void noFragmentYet() {
        // instance is static and outlives each test's activity; if it were not cleared, the
        // fragment of an earlier test would be returned.
        PermissionManager.instance = null;
    }

    private PermissionManager attach() {
        PermissionManager.setPermissionManager(activity);
        // The fragment transaction is posted to the main looper, so instance holds the new
        // fragment only after the looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        return PermissionManager.instance;
    }

    private void rationaleDue(String permission, boolean due) {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, due);
    }

    /** The permissions of each system request the fragment has made so far. */
    private List<String> requested() {
        List<String> permissions = new ArrayList<>();
        ShadowActivity.IntentForResult request;
        // Drains every recorded request; each system permission request shows up as an activity
        // started for a result, with the names under EXTRA_REQUEST_PERMISSIONS_NAMES.
        while ((request = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            permissions.addAll(Arrays.asList(request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        }
        return permissions;
    }

    private void press(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // The click's handling runs on the main looper, so idling lets the fragment react before
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void attachesOneFragmentAndTellsGrants() {
        PermissionManager manager = attach();
        // A second setPermissionManager keeps the one fragment rather than adding another, as the
        // two assertions below show.
        PermissionManager.setPermissionManager(activity);
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(manager, activity.getFragmentManager().findFragmentByTag("PermissionManager"));
        assertSame(manager, PermissionManager.instance);
        assertEquals(1, activity.getFragmentManager().getFragments().size());
        assertFalse(manager.isPermissionGranted(activity, Manifest.permission.CAMERA));
        // The grant check reads the current grant state: false until CAMERA is granted, true
        // after.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(manager.isPermissionGranted(activity, Manifest.permission.CAMERA));
    }

    @Test
    public void asksAtOnceOrThroughTheRationaleDialog() {
        PermissionManager manager = attach();
        // With no rationale due, the fragment requests the permission at once.
        manager.askForPermission(activity, WRITE);
        assertEquals(Arrays.asList(WRITE), requested());

        rationaleDue(WRITE, true);
        // With a rationale due, a dialog comes first and nothing is requested until its positive
        // button is pressed.
        manager.askForPermission(activity, WRITE);
        assertEquals(Arrays.asList(), requested());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(WRITE), requested());

        manager.askForPermission(activity, WRITE);
        // The negative button reports false to Unity and makes no request, for
        // WRITE_EXTERNAL_STORAGE and GET_ACCOUNTS alike; the CAMERA ask then adds neither a
        // request nor a message.
        press(DialogInterface.BUTTON_NEGATIVE);
        rationaleDue(ACCOUNTS, true);
        manager.askForPermission(activity, ACCOUNTS);
        press(DialogInterface.BUTTON_NEGATIVE);
        manager.askForPermission(activity, Manifest.permission.CAMERA);

        assertEquals(Arrays.asList(), requested());
        assertEquals(Arrays.asList("GameController.OnGetPermissionResult: android.permission.WRITE_EXTERNAL_STORAGE:false",
                "GameController.OnGetPermissionResult: android.permission.GET_ACCOUNTS:false"), UnityMessages.sent());
    }

    @Test
    public void reportsResultsToUnityAndRemembersNeverAskAgain() {
        PermissionManager manager = attach();
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        // The request code picks the Unity receiver: codes 1 and 2 go to GameController and 3 to
        // AlnoliaStaticsObject, and the message is "permission:granted".
        manager.onRequestPermissionsResult(2, new String[] {WRITE}, new int[] {granted});
        manager.onRequestPermissionsResult(1, new String[] {ACCOUNTS}, new int[] {denied});
        manager.onRequestPermissionsResult(3, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {granted});

        rationaleDue(WRITE, true);
        // A denial while the system still offers a rationale changes nothing, so the manager's
        // check follows the system and returns false once the system says false.
        manager.onRequestPermissionsResult(2, new String[] {WRITE}, new int[] {denied});
        rationaleDue(WRITE, false);
        assertFalse(manager.shouldShowRequestPermissionRationale(activity, WRITE));
        // A denial with no rationale offered, the never-ask-again case, is remembered: from then
        // on the manager answers true although the system says false.
        manager.onRequestPermissionsResult(2, new String[] {WRITE}, new int[] {denied});
        assertTrue(manager.shouldShowRequestPermissionRationale(activity, WRITE));

        assertEquals(Arrays.asList("GameController.OnGetPermissionResult: android.permission.WRITE_EXTERNAL_STORAGE:true",
                "GameController.OnGetPermissionResult: android.permission.GET_ACCOUNTS:false",
                "AlnoliaStaticsObject.OnGetPermissionResult: android.permission.ACCESS_COARSE_LOCATION:true",
                "GameController.OnGetPermissionResult: android.permission.WRITE_EXTERNAL_STORAGE:false",
                "GameController.OnGetPermissionResult: android.permission.WRITE_EXTERNAL_STORAGE:false"), UnityMessages.sent());
    }

    @Test
    public void doesNothingWithoutTheFragmentAndDestroysIt() {
        // A PermissionManager that was never attached neither requests nor reports a rationale.
        new PermissionManager().askForPermission(activity, WRITE);
        assertEquals(Arrays.asList(), requested());
        assertFalse(new PermissionManager().shouldShowRequestPermissionRationale(activity, WRITE));

        attach();
        // Once the looper runs, destroyFragment has removed the tagged fragment and cleared
        // instance, and none of this sends a Unity message.
        PermissionManager.destroyFragment();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("PermissionManager"));
        assertNull(PermissionManager.instance);
        assertEquals(Arrays.asList(), UnityMessages.sent());
    }
}
