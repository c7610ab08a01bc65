/*
 * Obtains a GCM registration id. After the device and manifest checks, an id already held by
 * GCMRegistrar becomes the push token at once. Otherwise a registration is started, and the token
 * stays null until setPushToken is called.
 */
package com.alnolia.framework;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

public class PushNotificationHelper 
{
	private static String pushToken = null;
	
	public static void startPushNotificationRegistration(Context ctx)
	{
		GCMRegistrar.checkDevice(ctx);
		GCMRegistrar.checkManifest(ctx);
		final String regId = GCMRegistrar.getRegistrationId(ctx);
		if (regId != null && regId.length() >= 1) 
		{
			Log.i("Mohan", regId);
			setPushToken(regId);
		} 
		else 
		{
			GCMRegistrar.register(ctx,
					"YOUR_GCM_SENDER_ID" );
			Log.i("Mohan","reg id was null... retrying");
		}
	}
	
	public static void setPushToken(String token)
	{
		pushToken = token;
	}
	 
	public String getPushToken()
	{
		return pushToken;
	}
}
