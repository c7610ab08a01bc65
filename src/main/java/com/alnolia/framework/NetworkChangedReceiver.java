package com.alnolia.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

/**
 * Registered by PluginInterface for connectivity changes; tells Unity whether the network is now
 * available.
 */
public class NetworkChangedReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        UnityPlayer.UnitySendMessage("GameController", "OnNetworkChanged", String.valueOf(DeviceHelper.isNetworkAvailable(context)));
    }
}
