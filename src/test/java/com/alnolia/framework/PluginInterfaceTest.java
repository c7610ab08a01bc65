/*
 * Covers the helpers reached through PluginInterface's singleton: currency formatting before and
 * after the locale is taken from the device, URL decoding, NumberFormatter's email check, and the
 * connectivity receiver that reports each change to Unity's GameController. Every call goes to the
 * same instance from getInstance, so setLocale changes the formatting of later calls.
 */
package com.alnolia.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PluginInterfaceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PluginInterface plugin = PluginInterface.getInstance();

    @Test
    public void formatsWholeCurrencyInUsUntilTheDeviceLocaleIsSet() {
        // Before setLocale, numbers are formatted as whole US dollars: 1234568 becomes $1,234,568,
        // with comma grouping and no cents.
        assertEquals("$1,234,568", plugin.formatNumber(1234568));

        RuntimeEnvironment.setQualifiers("de-rDE");
        plugin.setLocale(context);

        String german = plugin.formatNumber(1234568);
        // Only the start and end are checked, leaving whatever separator the locale data puts
        // before the euro sign.
        assertTrue(german, german.startsWith("1.234.568") && german.endsWith("€"));
    }

    @Test
    public void checksEmailAddresses() {
        assertTrue(NumberFormatter.isValidEmail("player@example.com"));
        assertFalse(NumberFormatter.isValidEmail("player.example.com"));
        assertFalse(NumberFormatter.isValidEmail(""));
    }

    @Test
    public void decodesUrls() {
        // Both %20 and + decode to a space.
        assertEquals("a b c", plugin.decodeUrl("a%20b+c"));
    }

    @Test
    public void tellsUnityOfEachNetworkChangeUntilTheReceiverIsDestroyed() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each broadcast runs NetworkChangedReceiver on the main looper, hence the idles: the
        // default connected network reports true, then clearing the active network reports false.
        assertTrue(plugin.registerNetworkReceiver(context));

        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("GameController.OnNetworkChanged: true", "GameController.OnNetworkChanged: false"),
                UnityMessages.sent());
        assertTrue(plugin.destroyNetworkReceiver(context));
        // A second destroy returns false because there is nothing left to unregister.
        assertFalse(plugin.destroyNetworkReceiver(context));
    }
}
