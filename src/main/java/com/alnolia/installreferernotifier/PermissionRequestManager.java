/*
 * Collects callbacks waiting on an Android runtime permission, asks the system at most once while
 * answers are pending, and delivers one result to every waiting callback. All state is static, so
 * every caller shares it. A request first files its callback, then either answers at once (null
 * context, a permission already answered earlier, already granted, or no Activity) or asks the
 * system through the Activity. The host Activity must forward its permission result to
 * onRequestPermissionsResult, which answers and clears the waiting callbacks.
 */
package com.alnolia.installreferernotifier;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionRequestManager {
    private static String TAG = "PermissionRequestManager";
    /**
     * Per permission, true when callbacks were already waiting at the latest request, meaning a
     * system request is still outstanding and must not be repeated.
     */
    private static Map<String,Boolean> isPermissionRequestAlreadyMade;
    /**
     * Callbacks waiting per permission; executeCallback removes the whole list, so each callback
     * is called once per request.
     */
    private static Map<String, List<PermissionResponseCallback>> permissionListMap;
    private static final int REQUEST_PERMISSION = 0;
    /**
     * Permissions that have had a system result; later unforced requests then report the current
     * grant state without asking again.
     */
    private static Map<String,Boolean> permissionAlreadyRequested=new HashMap<String,Boolean>();
    private static PermissionRequestManager obj = new PermissionRequestManager();
    private static String lastRequestedPermission;


    public static void requestPermission(Context context, String permissionRequired, PermissionResponseCallback cb){
        requestPermission(context,permissionRequired,cb,false);
    }

    /**
     * With isforced true, an earlier system result is ignored and the grant check or system
     * request runs again.
     */
    public static void requestPermission(Context context, String permissionRequired, PermissionResponseCallback cb,boolean isforced){
        // The callback is filed before any branch so that every executeCallback below, including
        // the immediate ones, reaches it.
        insertCallbackInMap(permissionRequired,cb);

        if(context == null){
            executeCallback(context,permissionRequired,false);
        }else {

            // Example: after the user once answered a request for a permission, a later unforced
            // request just reports whether that permission is granted now.
            if(permissionAlreadyRequested.get(permissionRequired)!=null && permissionAlreadyRequested.get(permissionRequired) && !isforced){

                boolean result = isPermissionAlreadyGranted(permissionRequired, context);

                executeCallback(context, permissionRequired, result);
            }else {

                if (isPermissionAlreadyGranted(permissionRequired, context)) {
                    executeCallback(context, permissionRequired, true);
                } else {
                    // Only the first caller for a permission triggers the system request.
                    if (!isPermissionRequestAlreadyMade.get(permissionRequired)) {
                        // Without an Activity no system dialog can be shown, so waiting callbacks
                        // get false.
                        if (!(context instanceof Activity)) {
                            executeCallback(context, permissionRequired, false);
                        } else {
                            Activity mainActivity = (Activity) context;

                            ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, permissionRequired);
                            lastRequestedPermission = permissionRequired;
                            // The answer arrives through the Activity's result callback, which
                            // must reach onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(mainActivity,  new String[]{permissionRequired},REQUEST_PERMISSION);
                        }

                    }
                }
            }
        }
    }

    private static void insertCallbackInMap(String permissionRequired,PermissionResponseCallback cb) {

        // Runs before this callback is added, so the flag reflects only earlier waiters. Example:
        // caller A finds no list and gets false, so the system is asked; caller B arrives before
        // the answer, finds [A] and gets true, so no second request is made. This also guarantees
        // the flag exists when requestPermission unboxes it.
        setPermissionRequestMade(permissionRequired);

        if(permissionListMap == null){
            permissionListMap = new HashMap<String, List<PermissionResponseCallback>>();
        }

        if(permissionListMap.get(permissionRequired) == null){
            List<PermissionResponseCallback> callbacklist = new ArrayList<PermissionResponseCallback>();
            callbacklist.add(cb);
            permissionListMap.put(permissionRequired,callbacklist);
        }else {
            List<PermissionResponseCallback> callbacklist = permissionListMap.get(permissionRequired);
            if(!callbacklist.contains(cb)){
                callbacklist.add(cb);
                permissionListMap.put(permissionRequired,callbacklist);
            }
        }


    }


    private static void executeCallback(Context context,String permissionName,boolean value){

        // A permission with no waiting callbacks, or no map yet, is simply ignored.
        List<PermissionResponseCallback> callbacks = permissionListMap == null ? null : permissionListMap.remove(permissionName);
        if(callbacks == null){
            return;
        }
        for(PermissionResponseCallback cb:callbacks){
            cb.isPermissionGranted(context,permissionName,value);
        }

    }

    private static void setPermissionRequestMade(String permission){

        if(isPermissionRequestAlreadyMade == null){
            isPermissionRequestAlreadyMade = new HashMap<String,Boolean>();
        }

        if(permissionListMap != null
                && permissionListMap.get(permission)!=null
                && permissionListMap.get(permission).size() > 0){

            isPermissionRequestAlreadyMade.put(permission,true);
        }else {
            isPermissionRequestAlreadyMade.put(permission,false);
        }

    }


    private static Boolean isPermissionAlreadyGranted(String permission,Context context){

        int permissionCheck;
        Boolean isAlreadyGranted;

        if(context==null) {
            isAlreadyGranted = false;
        } else {
            // A null context counts as not granted.
            permissionCheck = ContextCompat.checkSelfPermission(context, permission);

            if(permissionCheck == PackageManager.PERMISSION_GRANTED) {
                isAlreadyGranted = true;
            } else {
                isAlreadyGranted = false;
            }
        }

        return isAlreadyGranted;
    }


    public void onRequestPermissionsResult(Context context,int requestcode,String[] permissionArray,int[] grantResults){

        // A cancelled request comes with no permissions: answer the last one asked, so that it can be asked again.
        if(permissionArray.length == 0 && lastRequestedPermission != null){
            executeCallback(context,lastRequestedPermission,isPermissionAlreadyGranted(lastRequestedPermission,context));
        }

        for(int i = 0; i < permissionArray.length; i++){

            boolean status = false;

            // grantResults is read at the same index as permissionArray.
            if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
                status = true;
            }else {
                status = false;
            }

            executeCallback(context,permissionArray[i],status);

            if(permissionAlreadyRequested !=null){
                permissionAlreadyRequested.put(permissionArray[i],true);
            }

        }

    }

}
