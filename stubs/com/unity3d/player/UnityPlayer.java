// Stand-in for the Unity engine's player (not served): it only logs what Unity would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String LOG_TAG = "Unity";

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(LOG_TAG, gameObject + "." + methodName + ": " + message);
    }
}
