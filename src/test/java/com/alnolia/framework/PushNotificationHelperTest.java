/*
 * Checks the two-call order of PushNotificationHelper: the first start of registration leaves the
 * token null, and the second sets it to the registration ID GCMRegistrar has stored for the
 * context. The token is static, so the test clears it before starting.
 */
package com.alnolia.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationHelperTest {
    @Test
    public void startsRegistrationFirstAndSetsTheStoredIdAsTokenLater() {
        Context context = RuntimeEnvironment.getApplication();
        PushNotificationHelper.setPushToken(null);

        PushNotificationHelper.startPushNotificationRegistration(context);
        // The first call only starts registration and sets no token.
        assertNull(new PushNotificationHelper().getPushToken());

        PushNotificationHelper.startPushNotificationRegistration(context);
        String token = new PushNotificationHelper().getPushToken();
        assertFalse(token.isEmpty());
        // The non-empty token equals GCMRegistrar's stored ID, so the second call takes the stored
        // ID as the token.
        assertEquals(GCMRegistrar.getRegistrationId(context), token);
    }
}
