/*
 * Bridges Android runtime permission requests to a Unity scene. A view-less fragment is attached
 * to the current activity. It asks for the storage or accounts permission, showing an OK/Cancel
 * rationale dialog first when the system asks for one. Each outcome goes to Unity through
 * UnitySendMessage as a "permission:true" or "permission:false" string. setPermissionManager must
 * run first: it stores the activity in a static field and sets the static instance, and the
 * request methods check that instance before doing anything. A storage denial made with no
 * rationale left is saved in private shared preferences, so later rationale queries for storage
 * return true.
 */
package com.alnolia.framework;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * A framework android.app.Fragment, added through the activity's getFragmentManager. Calling
 * requestPermissions on it makes the system deliver results to this fragment's
 * onRequestPermissionsResult, together with the request code that was passed in.
 */
public class PermissionManager extends Fragment
{
    /**
     * Request codes given to requestPermissions and matched in onRequestPermissionsResult. They
     * must stay distinct, or results would be reported under the wrong permission.
     */
    private final static int MY_PERMISSIONS_REQUEST_GET_ACCOUNTS = 1;
    private final static int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2;
    private final static int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 3;
    /**
     * Activity context shared by the static and instance methods. It is cast to Activity for
     * fragment transactions and rationale checks, and is used for shared preferences. Each
     * setPermissionManager call overwrites it.
     */
    private static Context m_context;
    /**
     * Preference key for the saved "denied with no rationale left" state of the storage
     * permission. This class only ever writes true to it.
     */
    private static final String Never_Ask_Key = "Never_Ask_Write_permission";
    /**
     * Set by setPermissionManager and cleared by destroyFragment. askForPermission and
     * shouldShowRequestPermissionRationale return early while it is null.
     */
    public static PermissionManager instance;
    static final String PREFS_PRIVATE = "PERMISSION_HANDLER";

    /**
     * Adds a new fragment under the same tag that setPermissionManager looks up. commit is
     * asynchronous, so the fragment may not be found by tag right away; callers use the returned
     * reference instead.
     */
    private static PermissionManager startFragment(Context context)
    {

        m_context = context;
        PermissionManager pm = new PermissionManager();
        // The cast requires the context to be an Activity; any other Context throws
        // ClassCastException here.
        android.app.FragmentTransaction transaction = ((Activity) context).getFragmentManager().beginTransaction();

        transaction.add(pm, "PermissionManager");

        transaction.commit();
        return pm;
    }

    public static void setPermissionManager(Context context)
    {
        m_context = context;
        // Reuses a fragment already attached under the tag, so repeated calls on the same activity
        // do not add duplicates.
        PermissionManager pm = (PermissionManager) ((Activity) context).getFragmentManager().findFragmentByTag("PermissionManager");

        if (pm == null)
        {
            //start fragment

            pm = startFragment(context);
            Log.e("Kabir", "start fragment");

        } else
        {
            Log.e("Kabir", "get fragment");
        }

        // Overwrites any earlier reference, so later requests target the fragment of the most
        // recently registered activity.
        instance = pm;

    }

    /**
     * Removes the fragment through the activity saved in m_context and clears instance. After
     * this, the request methods do nothing until setPermissionManager runs again. Nothing happens
     * if instance is already null.
     */
    public static void destroyFragment()
    {
        if (instance != null)
        {
            ((Activity) m_context).getFragmentManager().beginTransaction().remove(instance).commit();
            instance = null;
        }
    }

    /**
     * Plain check of the current grant state. It reads neither instance nor the saved storage
     * flag.
     */
    public boolean isPermissionGranted(Context context, String permission)
    {
        if (ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED)
        {

            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Only the storage permission is handled; any other permission, or a null instance, yields
     * false. For storage it returns true when the saved flag is set, and otherwise the system's
     * rationale answer for the given activity. Example: after a denial with "don't ask again", the
     * system answers false, but the saved flag makes this return true.
     */
    public boolean shouldShowRequestPermissionRationale(Context context, String permission)
    {

        if (instance == null)
        {
            Log.e("Kabir", "fragment is null returning");
            return false;
        } else
        {
            Log.e("Kabir", "asking for permission");
        }

        switch (permission)
        {
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:

                if (isNeverAskSetForWritePermission())
                {
                    return true;
                }
                Log.e("Kabir", "asking for permission WRITE_EXTERNAL_STORAGE");
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission))
                {
                    Log.e("Kabir", "OnGetShowPermissionRationale : true");
                    return true;
                } else
                {
                    Log.e("Kabir", "OnGetShowPermissionRationale : false");
                    return false;
                }
        }
        return false;
    }


    /**
     * Starts a request for the storage or accounts permission and silently ignores any other
     * permission. When the system says a rationale should be shown, a dialog comes first: OK
     * issues the system request, and Cancel at once reports "<permission>:false" to
     * GameController. Without a rationale the system request is issued directly. System results
     * arrive later in onRequestPermissionsResult.
     */
    @SuppressLint("NewApi")
    public void askForPermission(Context context, String permission)
    {

        if (instance == null)
        {
            Log.e("Kabir", "fragment is null returning");
            return;
        }


        Log.e("Kabir", "asking for permission");

        switch (permission)
        {
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                Log.e("Kabir", "asking for permission WRITE_EXTERNAL_STORAGE");
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission))
                {
                    Log.e("Kabir", "asking for permission WRITE_EXTERNAL_STORAGE 1");
                    showMessageOKCancel(context, "This permission is needed for game operation and account access",
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    if (which == DialogInterface.BUTTON_POSITIVE)
                                    {
                                        Log.e("Kabir", "asking for permission WRITE_EXTERNAL_STORAGE 3");
                                        // Issued on this fragment, so the answer comes back to its
                                        // onRequestPermissionsResult under the storage request
                                        // code.
                                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

                                    } else
                                    {
                                        Log.e("Kabir", "asking for permission WRITE_EXTERNAL_STORAGE 4");
                                        // Cancel sends the same payload text as a system denial,
                                        // so the receiving Unity method gets identical input in
                                        // both cases.
                                        UnityPlayer.UnitySendMessage("GameController", "OnGetPermissionResult", Manifest.permission.WRITE_EXTERNAL_STORAGE + ":" + "false");
                                    }
                                }
                            });
                } else
                {
                    Log.e("Kabir", "asking for permission WRITE_EXTERNAL_STORAGE 2");
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                }
                return;
            case Manifest.permission.GET_ACCOUNTS:
                Log.e("Kabir", "asking for permission GET_ACCOUNTS");
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission))
                {
                    showMessageOKCancel(context, "You need to allow access to Contacts to be able to login",
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    if (which == DialogInterface.BUTTON_POSITIVE)
                                    {
                                        requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS},
                                                MY_PERMISSIONS_REQUEST_GET_ACCOUNTS);
                                    } else
                                    {
                                        // The boolean is appended directly here, which gives the
                                        // same "...:false" text as the string literal used in the
                                        // storage branch.
                                        UnityPlayer.UnitySendMessage("GameController", "OnGetPermissionResult", Manifest.permission.GET_ACCOUNTS + ":" + false);
                                    }
                                }
                            });
                } else
                {
                    requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS},
                            MY_PERMISSIONS_REQUEST_GET_ACCOUNTS);

                }
                return;


        }

    }

    /**
     * Builds and shows the dialog through runOnUiThread, so callers need not be on the UI thread.
     * One listener serves both buttons, and callers branch on which. setCancelable(false) stops
     * back presses and outside touches from closing it, so only OK or Cancel dismisses it.
     */
    private static void showMessageOKCancel(Context context, final String message, final DialogInterface.OnClickListener okListener)
    {
        ((Activity) context).runOnUiThread(new Runnable()
        {
            @Override
            @SuppressLint("NewApi")
            public void run()
            {
                AlertDialog.Builder builder = null;

                // Lollipop and later use the Material light alert theme; older versions use the
                // default dialog theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
                } else
                {
                    builder = new AlertDialog.Builder(context);
                }
                builder.setCancelable(false);

                builder.setMessage(message);
                builder.setPositiveButton("OK", okListener);
                builder.setNegativeButton("Cancel", okListener);
                builder.create();

                builder.show();

            }
        });

    }


    /**
     * Dispatches on the request code and reports "<permission>:true" or "<permission>:false" to
     * Unity. Only the first grant result decides the answer, and an empty array counts as not
     * granted.
     */
    @Override
    @SuppressLint("Override")

    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        Log.e("Kabir", "onRequestPermissionsResult");
        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST_GET_ACCOUNTS:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Log.e("Kabir", "Granted");
                    UnityPlayer.UnitySendMessage("GameController", "OnGetPermissionResult", Manifest.permission.GET_ACCOUNTS + ":" + true);

                } else
                {
                    Log.e("Kabir", "Not Granted");
                    UnityPlayer.UnitySendMessage("GameController", "OnGetPermissionResult", Manifest.permission.GET_ACCOUNTS + ":" + false);

                }
                return;
            }

            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
            {

                // For storage, each denied entry whose rationale is now false is treated as a
                // "don't ask again" denial and saved. Example: the user ticks "don't ask again"
                // and denies, so grantResults[0] is DENIED, the rationale is false, and the flag
                // is written true.
                int len = permissions.length;

                for (int i = 0; i < len; ++i)
                {
                    String permission = permissions[i];

                    switch (grantResults[i])
                    {
                        case PackageManager.PERMISSION_DENIED:
                            // The callback receives no context, so m_context is used; it must
                            // still be an Activity here.
                            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale((Activity) m_context, permission);
                            if (!showRationale)
                            {
                                // user denied flagging NEVER ASK AGAIN
                                setNeverAskForWritePermission(true);

                            }
                            break;


                        default:
                            break;
                    }

                }

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Log.e("Kabir", "Granted");
                    UnityPlayer.UnitySendMessage("GameController", "OnGetPermissionResult", Manifest.permission.WRITE_EXTERNAL_STORAGE + ":" + true);

                } else
                {
                    Log.e("Kabir", "Not Granted");

                    UnityPlayer.UnitySendMessage("GameController", "OnGetPermissionResult", Manifest.permission.WRITE_EXTERNAL_STORAGE + ":" + false);

                }
                return;
            }
            // Location results go to the AlnoliaStaticsObject Unity object instead of
            // GameController.
            case MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Log.e("Kabir", "Granted");
                    UnityPlayer.UnitySendMessage("AlnoliaStaticsObject", "OnGetPermissionResult", Manifest.permission.ACCESS_COARSE_LOCATION + ":" + true);

                } else
                {
                    Log.e("Kabir", "Not Granted");
                    UnityPlayer.UnitySendMessage("AlnoliaStaticsObject", "OnGetPermissionResult", Manifest.permission.ACCESS_COARSE_LOCATION + ":" + false);

                }
                return;

            }
        }
    }

    /**
     * Writes synchronously with commit, so the flag is stored before this returns. MODE_PRIVATE
     * keeps the preference file readable only by this app.
     */
    private void setNeverAskForWritePermission(boolean b)
    {
        SharedPreferences prefsPrivate = m_context.getSharedPreferences(
                PREFS_PRIVATE,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit();
        prefsPrivateEditor.putBoolean(Never_Ask_Key, b);
        prefsPrivateEditor.commit();
    }

    /**
     * Returns false when the key has never been written.
     */
    private boolean isNeverAskSetForWritePermission()
    {
        SharedPreferences prefs = m_context.getSharedPreferences(
                PREFS_PRIVATE,
                Context.MODE_PRIVATE);
        return prefs.getBoolean(Never_Ask_Key, false);
    }
}
