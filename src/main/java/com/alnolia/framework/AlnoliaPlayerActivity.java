package com.alnolia.framework;

import android.content.Intent;

import com.alnolia.installreferernotifier.PermissionRequestManager;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The Unity player activity that hosts the game. Unity's scripts hand it to the plug-in's
 * classes; it starts activities for them and passes activity and permission results on.
 */
public class AlnoliaPlayerActivity extends UnityPlayerActivity implements ActivityStarter
{
    private final ActivityStarterImpl mActivityStarter = new ActivityStarterImpl(this);

    @Override
    public void startActivityForResult(Intent intent, OnActivityResultListener listener)
    {
        mActivityStarter.startActivityForResult(intent, listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (!mActivityStarter.onActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        new PermissionRequestManager().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
