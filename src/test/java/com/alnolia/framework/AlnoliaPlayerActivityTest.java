/*
 * Checks the routing that AlnoliaPlayerActivity does: each activity result reaches the listener
 * that started its request exactly once, request codes stay distinct across plain intents and
 * intent senders, and permission results reach the callback given to PermissionRequestManager.
 * Results come in through ShadowActivity, either matched to a started intent with receiveResult or
 * sent by raw request code with callOnActivityResult.
 */
package com.alnolia.framework;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;

import com.alnolia.installreferernotifier.PermissionRequestManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AlnoliaPlayerActivityTest {
    private final AlnoliaPlayerActivity activity = Robolectric.buildActivity(AlnoliaPlayerActivity.class).setup().get();
    private final ShadowActivity shadowActivity = shadowOf(activity);
    /**
     * Each listener appends "name resultCode", so RESULT_OK shows as -1 and RESULT_CANCELED as 0.
     */
    private final List<String> results = new ArrayList<>();

    private OnActivityResultListener listener(final String name) {
        return (resultCode, data) -> results.add(name + " " + resultCode);
    }

    @Test
    public void handsEachResultOnceToTheListenerThatStartedIt() {
        activity.startActivityForResult(new Intent("first"), listener("first"));
        activity.startActivityForResult(new Intent("second"), listener("second"));
        ShadowActivity.IntentForResult second = shadowActivity.getNextStartedActivityForResult();
        ShadowActivity.IntentForResult first = shadowActivity.getNextStartedActivityForResult();

        shadowActivity.receiveResult(second.intent, Activity.RESULT_OK, null);
        shadowActivity.receiveResult(first.intent, Activity.RESULT_CANCELED, null);
        // Sending a code again after its result was handled reaches no listener, so each mapping
        // is removed once it is used; 4242 matches no request. Neither call adds to results.
        shadowActivity.callOnActivityResult(first.requestCode, Activity.RESULT_OK, null);
        shadowActivity.callOnActivityResult(4242, Activity.RESULT_OK, null);

        assertEquals(Arrays.asList("second -1", "first 0"), results);
    }

    @Test
    public void givesEachRequestItsOwnCodeIntentSendersIncluded() throws IntentSender.SendIntentException {
        ActivityStarterImpl starter = new ActivityStarterImpl(activity);
        // FLAG_IMMUTABLE is set because recent SDKs refuse a PendingIntent created without a
        // mutability flag.
        IntentSender sender = PendingIntent.getActivity(activity, 0, new Intent("sender"), PendingIntent.FLAG_IMMUTABLE).getIntentSender();
        starter.startActivityForResult(new Intent("a"), listener("a"));
        starter.startIntentSenderForResult(sender, null, 0, 0, 0, listener("sender"));
        starter.startActivityForResult(new Intent("b"), listener("b"));

        Set<Integer> codes = new HashSet<>();
        // Two intents and one sender give three started requests, and three entries in the set
        // mean no two of them share a code.
        for (int started = 0; started < 3; started++) {
            codes.add(shadowActivity.getNextStartedActivityForResult().requestCode);
        }
        assertEquals(3, codes.size());

        // The result is sent to this separate starter directly, because the activity routes
        // results only through its own starter.
        starter.onActivityResult(shadowActivity.getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("sender -1"), results);
    }

    @Test
    public void passesPermissionResultsToTheRequestCallbacks() {
        PermissionRequestManager.requestPermission(activity, Manifest.permission.CAMERA,
                (context, permission, granted) -> results.add(permission + " " + granted));
        ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();

        // The activity's override builds a new PermissionRequestManager on every call, so the
        // callback still arriving shows that the lookup does not depend on which manager instance
        // made the request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        assertEquals(Arrays.asList("android.permission.CAMERA true"), results);
    }
}
