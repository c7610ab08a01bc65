package com.alnolia.installreferernotifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class InstallReferrerNotifier {

    private static final String SERVER_NOTIFIED_KEY = "install_notified";
    private static final String INSTALL_REFFERS_USER_KEY = "com.alnolia.installreferernotifier.user";

    private static final InstallReferrerNotifier notifier_ = new InstallReferrerNotifier();

    private static final String NO_REFERRER = "NO_REF";
    private static final String PLATFORM = "android";
    private static final String INSTALL_REFFERS_KEY = "com.alnolia.installreferernotifier.referrers";
    private static final String NOTIFY_URL = "https://iconnect.example/it.php?%s";

    static final String PREFS_PRIVATE = "REFERRERS";
    private Context context_;

    private static String signatureKey = "";
    private static String userIds = "";
    private static String installTrackVersion = "2.0";

    private InstallNotifyTask installReferrerTask;

    private String paramsToSend = "";
    private String advertisingId = "";
    private static boolean isLocationCallbackReceived = false;
    private static boolean isAdvIdCallbackReceived = false;

    public static InstallReferrerNotifier getInstance() {
        return notifier_;
    }

    /**
     * Notifies the install using the referrer stored in shared preferences
     * (or NO_REF if none is stored) and the default application name.
     *
     * @param context
     *            - context object of current activity
     * @param adSourceNumber
     *            - ad source to be passed to metrics server
     */
    public void notifyInstall(Context context, String adSourceNumber) {
        Context appContext = context.getApplicationContext();
        notifyInstall(context, adSourceNumber, Helper.getApplicationName(appContext));
    }

    public void notifyInstall(Context context, String adSourceNumber, String applicationName) {

        String referrerId = getStoredReferrer(context);

        if (Helper.isStringNullOrEmpty(referrerId)) {
            referrerId = InstallReferrerNotifier.NO_REFERRER;
        }

        notifyInstall(context, referrerId, adSourceNumber, applicationName, false);
    }

    /**
     * Notifies the install with the given referrer and ad source number, using
     * the default application name. The referrer is stored in shared
     * preferences. Unless forced, nothing is sent if the install was already
     * notified.
     *
     * @param context
     *            - context object of current activity
     * @param referrerId
     *            - referrer information for identifying the referrer (RefName)
     * @param adSourceNumber
     *            - adSourceNumber to be passed to metrics server
     * @param doForce
     *            - notify even if the install was already notified
     */
    void notifyInstall(Context context, String referrerId, String adSourceNumber, boolean doForce) {
        Context appContext = context.getApplicationContext();
        notifyInstall(context, referrerId, adSourceNumber, Helper.getApplicationName(appContext), doForce);
    }

    /**
     * Notifies the install with the given referrer, ad source number and
     * application name. The referrer is stored in shared preferences. Unless
     * forced, nothing is sent if the install was already notified. If no
     * network is available the install is marked as not notified.
     *
     * @param context
     *            - context object of current activity
     * @param referrerId
     *            - referrer information for identifying the referrer (RefName)
     * @param adSourceNumber
     *            - adSourceNumber to be passed to metrics server
     * @param applicationName
     *            - name of the application
     * @param doForce
     *            - notify even if the install was already notified
     */
    void notifyInstall(Context context, String referrerId, String adSourceNumber, String applicationName, boolean doForce) {

        Context appContext = context.getApplicationContext();
        this.context_ = appContext;
        String deviceId = Helper.getDeviceId(appContext);
        final String deviceId2 = Helper.getAndroidId(appContext);

        String deviceIdType="androidId";
        String token="";
        String tokenType="";
        String fbToken="";
        String guestToken ="";

        isAdvIdCallbackReceived = false;
        isLocationCallbackReceived = false;
        Log.e("Sam","notifyInstall 1 ");

        if (!isServerNotified(appContext) || doForce) {

            Log.e("Sam","notifyInstall 2 ");

            storeReferrer(appContext, referrerId);

            if (!Helper.isNetworkAvailable(appContext)) {
                Log.e("Sam","notifyInstall 3 ");
                setNotifiedServer(appContext, false);
            } else {
                Log.e("Sam","notifyInstall 4 ");
                installReferrerTask = new InstallNotifyTask();

                installReferrerTask.addInstallNotifyTaskListener(new InstallNotifyTaskListener() {

                    @Override
                    public void onCompleted(boolean success) {
                        setNotifiedServer(appContext, success);
                    }
                });

                try {
                    deviceId = URLEncoder.encode(deviceId , "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

                paramsToSend = String.format("deviceId=%s&dev_id_2=%s&dev_id_type=%s&user_ids=%s&referral=%s&app=%s&operator=%s&source=%s&platform=%s&version=%s&device_oem=%s&device_model=%s&device_osver=%s&ntype=%s&token=%s&token_type=%s&it_version=%s&allPermissions=%s",
                        deviceId,
                        Uri.encode(deviceId2),
                        Uri.encode(deviceIdType),
                        Uri.encode(userIds),
                        Uri.encode(referrerId),
                        Uri.encode(applicationName),
                        Uri.encode(Helper.getOperator(appContext)),
                        Uri.encode(adSourceNumber),
                        Uri.encode(PLATFORM),
                        Uri.encode(Helper.getAppVersionName(appContext)),
                        Uri.encode(Helper.getDeviceOEM()),
                        Uri.encode(Helper.getDeviceModel()),
                        Uri.encode(Helper.getDeviceOSVersion()),
                        Uri.encode(Helper.getNetworkType(appContext)),
                        Uri.encode(token),
                        Uri.encode(tokenType),
                        Uri.encode(installTrackVersion),
                        Uri.encode(Helper.getAllowedPermissions(context))
                );

                paramsToSend = String.format("%s&%s=%s&%s=%s&%s=%s", paramsToSend, "user",  "", "fbToken", fbToken, "guestToken", guestToken);

                Helper.getLocation(context);

                if (Helper.isStringNullOrEmpty(advertisingId)) {
                    Helper.getAdvertisingId(appContext);
                } else {
                    advertisingIdCallback(advertisingId);
                }
            }
        } else {
            Log.e("Sam","notifyInstall return ");
        }
    }

    /**
     * Sends the user information to the server asynchronously, using the
     * default application name. Nothing is sent if no network is available.
     */
    public void notifyUser(Context context, String adSourceNumber, String user, String google_token) {
        Context appContext = context.getApplicationContext();
        notifyUser(context, Helper.getApplicationName(appContext), adSourceNumber, user, google_token);
    }

    public void notifyUser(Context context,String applicationName,String adSourceNumber,String user,String google_token){
        String loginType = "";
        if(!Helper.isStringNullOrEmpty(google_token)){
            loginType = "google";
        }else{
            loginType = "guest";
        }
        notifyUser(context,applicationName,adSourceNumber,user,google_token,loginType);
    }

    /**
     * Sends the user information to the server asynchronously. Without a token
     * a guest token is derived from the user. Nothing is sent if no network is
     * available.
     */
    public void notifyUser(Context context,String applicationName, String adSourceNumber, String user, String token,String loginType){

        if( applicationName == null){
            Context appContext = context.getApplicationContext();
            applicationName = Helper.getApplicationName(appContext);
        }

        this.context_ = context.getApplicationContext();
        final String referrerId = "";

        String fbToken ="";
        String guestToken="";
        String tokenType=loginType;
        isAdvIdCallbackReceived = false;
        isLocationCallbackReceived = false;

        if(Helper.isStringNullOrEmpty(token)){
            guestToken = Helper.calculateMD5Hash(String.format("SALT_PREFIX%sguest",user));
            token = guestToken;
        }

        Context appContext = context.getApplicationContext();

        String deviceId = Helper.getDeviceId(appContext);
        final String deviceId2 = Helper.getAndroidId(appContext);

        String  deviceIdType = "androidId";

        String permissions = Helper.getAllowedPermissions(context);
        if (Helper.isNetworkAvailable(appContext)) {

                installReferrerTask = new InstallNotifyTask();

                installReferrerTask.addInstallNotifyTaskListener(new InstallNotifyTaskListener() {

                    @Override
                    public void onCompleted(boolean success) {
                        setUserNotifiedOnServer(appContext, success);
                    }
                });

                try {
                    deviceId = URLEncoder.encode(deviceId , "UTF-8");
                    user = URLEncoder.encode(user , "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

                paramsToSend = String.format("deviceId=%s&dev_id_2=%s&dev_id_type=%s&user_ids=%s&app=%s&user=%s&fbToken=%s&guestToken=%s&token_type=%s&token=%s&operator=%s&platform=%s&source=%s&version=%s&referral=%s&device_oem=%s&device_model=%s&device_osver=%s&ntype=%s&allPermissions=%s&it_version=%s",
                        deviceId,
                        Uri.encode(deviceId2),
                        Uri.encode(deviceIdType),
                        Uri.encode(userIds),
                        Uri.encode(applicationName),
                        user,
                        Uri.encode(fbToken),
                        Uri.encode(guestToken),
                        Uri.encode(tokenType),
                        Uri.encode(token),
                        Uri.encode(Helper.getOperator(appContext)),
                        Uri.encode(PLATFORM),
                        Uri.encode(adSourceNumber),
                        Uri.encode(Helper.getAppVersionName(appContext)),
                        Uri.encode(referrerId),
                        Uri.encode(Helper.getDeviceOEM()),
                        Uri.encode(Helper.getDeviceModel()),
                        Uri.encode(Helper.getDeviceOSVersion()),
                        Uri.encode(Helper.getNetworkType(appContext)),
                        Uri.encode(permissions),
                        Uri.encode(installTrackVersion));

                Helper.getLocation(context);

                if (Helper.isStringNullOrEmpty(advertisingId)) {
                    Helper.getAdvertisingId(appContext);
                } else {
                    advertisingIdCallback(advertisingId);
                }
        }
    }

    /**
     * Attempts to save the referrer information and caches into SharedPreferences
     *
     * @param referrer
     */
    private void storeReferrer(Context context, String referrer) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(INSTALL_REFFERS_KEY, referrer);
        editor.commit();

    }

    /**
     * Getter for referrer information, fetches referrer information from the
     * SharedPreferences
     */
    private String getStoredReferrer(Context context) {

        SharedPreferences pref = context.getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
        String storedReferrer = pref.getString(INSTALL_REFFERS_KEY, "");

        return storedReferrer;
    }

    /**
     * Stores in the SharedPreferences whether the server was notified of the
     * install.
     */
    private void setNotifiedServer(Context context, boolean isNotified) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(SERVER_NOTIFIED_KEY, isNotified);
        editor.commit();
    }

    /**
     * Getter to fetch if the server notification was already sent once or not
     * based on the SharedPreferences information It does not take in to account
     * the status of if referrer information is missing or not.
     *
     * @return - boolean returns true if server was notified earlier, otherwise
     *         returns false
     */
    private boolean isServerNotified(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
        return pref.getBoolean(SERVER_NOTIFIED_KEY, false);
    }

    private void setUserNotifiedOnServer(Context context, boolean isNotified) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(INSTALL_REFFERS_USER_KEY, isNotified);
        editor.commit();
    }

    private boolean isUserNotifiedOnServer(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
        return pref.getBoolean(INSTALL_REFFERS_USER_KEY, false);
    }

    // The request is sent once both the advertising id and the location have arrived.
    void advertisingIdCallback(String advertisingId){
        isAdvIdCallbackReceived = true;
        this.advertisingId =advertisingId;
        paramsToSend = String.format("%s&advid=%s", paramsToSend,advertisingId);
        if(isLocationCallbackReceived){
            executeTask();
        }

    }

    void locationCallback(String latitude,String longitude){
        isLocationCallbackReceived = true;
        paramsToSend = String.format("%s&lat=%s&long=%s", paramsToSend,latitude,longitude);
        if(isAdvIdCallbackReceived){
            executeTask();
        }
    }


    void executeTask(){
        final String deviceId2 = Helper.getAndroidId(context_);
        final String sig = Helper.getSignature(deviceId2, paramsToSend);
        paramsToSend = String.format("%s&sig=%s", paramsToSend, Uri.encode(sig));
        Log.e("Sam", "InstallNotifier data send");
        installReferrerTask.doExecute(String.format(System.getProperty("com.alnolia.installreferernotifier.notify_url", NOTIFY_URL), paramsToSend));
    }

    private class InstallNotifyTask extends AsyncTask<String, Integer, Boolean> {

        private Vector<InstallNotifyTaskListener> listeners_ = new Vector<InstallNotifyTaskListener>();
        private boolean isExecuting_ = false;

        public InstallNotifyTask() {
        }

        public void addInstallNotifyTaskListener(InstallNotifyTaskListener installNotifyTaskListener) {
            if (installNotifyTaskListener == null || listeners_.contains(installNotifyTaskListener)) {
                return;
            }
            listeners_.add(installNotifyTaskListener);
        }

        public boolean doExecute(String... params) {
            if (isExecuting_) {
                return false;
            }
            isExecuting_ = true;
            this.execute(params);
            return true;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response;
            boolean isSuccess = false;
            try {

                response = httpclient.execute(new HttpGet(params[0]));
                StatusLine statusLine = response.getStatusLine();

                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    isSuccess = true;
                } else {
                    isSuccess = false;
                    // Closes the connection.
                    response.getEntity().getContent().close();
                }

            } catch (Exception exp) {
                isSuccess = false;
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            FireInstallNotifyTaskListener(result);
            this.listeners_.clear();
            isExecuting_ = false;
        }

        private void FireInstallNotifyTaskListener(boolean result) {
            for (InstallNotifyTaskListener installNotifyTaskListener : listeners_) {
                installNotifyTaskListener.onCompleted(result);
            }
        }
    }

    private interface InstallNotifyTaskListener {
        void onCompleted(boolean success);
    }



}
