package com.alnolia.framework;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;
import android.util.SparseArray;

/**
 * Standard implementation of the {@link com.alnolia.framework.ActivityStarter} interface for starting
 * activities. Refer to comments for {@link ActivityStarter#startActivityForResult} for more
 * information about the implementation.
 */
public class ActivityStarterImpl implements ActivityStarter {
	/**
	 * Tag for the debug logger.
	 */
	private final static String LOG_TAG = "ActivityStarterImpl";
	
	// The activity object to proxy
	private Activity mActivity = null;
		
	// The next request code value to be used for intent launches
	private int mNextRequestCode = 1000;
	
	// The collection of registered listeners that have received activity launch requests
	private SparseArray<OnActivityResultListener> mRegisteredListeners = new SparseArray<>();
	
	/**
	 * Constructs an activity action starter for starting activities for the application represented
	 * by the given activity instance.
	 * @param activity The base activity representing the Unity host application that this object
	 * launches activities on behalf of.  This object must not be <code>null</code>.
	 */
	 public ActivityStarterImpl(Activity activity) {
		 mActivity = activity;
	 }
	 
	 /**
	 * Accepts an activity result from the Unity runtime host that this plugin is imported into.  This 
	 * object manages the collection of listeners that have registered to receive the activity result,
	 * based on the request code specified for the intent that was launched for the result.
	 * @param requestCode The request code that was used to start the intent for which data has been
	 * received as an activity result.
	 * @param resultCode The result code indicating the status of the intent's execution.
	 * @param data The data received as a result from the started intent.
	 * @return <code>true</code> when the activity result is received, and <code>false</code> when the 
	 * activity result is not intended for this activity starter.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean receivedResult = true;
		Log.d(LOG_TAG, String.format(
            "onActivityResult() - Received activity result: request code = %s, result code = %s, data = %s",
            requestCode, resultCode, data));
		OnActivityResultListener listener = mRegisteredListeners.get(requestCode);
		if (listener != null)
		{
			listener.onActivityResult(resultCode, data);
			mRegisteredListeners.remove(requestCode);
		}
		else
			receivedResult = false;
		return receivedResult;
	}
	
	/**
 	 * Starts an activity intent using the base activity class for the application.  After
	 * the base activity invokes the activity for the given intent, and that activity ends, 
	 * and returns data to the base activity, the specified listener is notified that the
	 * activity has ended, and of whatever data is returned by the exited activity.
	 * @param intent The intent to use to launch the activity.  Cannot be <code>null</code>.
 	 * @param listener The listener to be notified when the launched activity exits and returns
 	 * data (if any).  Cannot be <code>null</code>.
 	 */
	public void startActivityForResult(Intent intent, OnActivityResultListener listener) {
		int requestCode = registerListener(listener);
		Log.d(LOG_TAG, String.format(
	         "startActivityForResult() - Intent = %s, listener = %s, request code = %s",
	         intent, listener, requestCode));
		mActivity.startActivityForResult(intent, requestCode);
	}
	
	/**
     * Starts an intent sender using the base activity class for the application.  After
   	 * the base activity invokes the intent sender, and that activity ends, 
   	 * and returns data to the base activity, the specified listener is notified that the
   	 * activity and data (if any) has been returned to the base activity.
   	 * @param  intent The intent sender.  This value must not be <code>null</code>.
     * @param fillInIntent A fill-in intent set to described the intent to
     * be sent to the target intent sender.  This may be <code>null</code>.
     * @param flagsMask The mask of flags which will be modified 
     * by the given <var>intent</var>.  For example, if 
     * {@link android.content.Intent#FILL_IN_ACTION} is set in the mask, the 
     * {@link android.content.Intent#fillIn Intent.fillIn()} method will pick
     * up the action from the final intent.  You can set the mask to 0 if you 
     * do not want any of the supported flags in the given intent herein 
     * applied.  See {@link android.content.Intent#fillIn Intent.fillIn()} for more information on the 
     * <code>filterEquals()</code> comparisons.   
     * @param flagsValues The bit values who matching bits and flags 
     * will be applied to those settings of the <var>flagsMask</var>.  The 
     * comparison is performed using {@link android.content.Intent#fillIn Intent.fillIn()} with this 
     * flag value.
     * @param extraFlags Any extra flags to be added to the final <code>Intent</code>.
     * @param listener The listener to be notified when the activity and any data (if any) 
     * has been returned to the base activity.
     * @throws IntentSender.SendIntentException - Thrown when an intent sender fails to send an intent 
  	 */
	 public void startIntentSenderForResult(IntentSender intent, Intent fillInIntent,
			 	int flagsMask, int flagsValues, int extraFlags, OnActivityResultListener listener) 
				throws IntentSender.SendIntentException {
		 int requestCode = registerListener(listener);
			Log.d(LOG_TAG, String.format(
		         "startIntentSenderForResult() - Intent sender = %s, fill-in intent = %s, " +
		         "flags mask = %h, flags values = %h, extra flags = %h, listener = %s, request code = %s",                  
		         intent, fillInIntent, flagsMask, flagsValues, extraFlags, listener, requestCode));
			mActivity.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
	 }
	
	/**
	 * Gets the next request code to be used for activity launch requests.  The 
	 * next request code value is continuously incremented and assigned for use with
	 * each activity launch request processed by this class.  The request code is 
	 * used as the key to uniquely identify the action intent and the listener
	 * object that has requested it.
	 * @return The most recently assigned request code.
	 */
	private int getNextRequestCode(){		
		while(true){
			if(mNextRequestCode < 0){
				mNextRequestCode = 0;
			}
			if(mRegisteredListeners.indexOfKey(mNextRequestCode) < 0){
				int currentRequestCode = mNextRequestCode;
				mNextRequestCode++;
				return currentRequestCode;
			}
			mNextRequestCode++;
		}
	}

	/**
	 * Registers an activity result listener that is to be notified when an activity result is 
	 * received for an activity intent that has been launched to do something on behalf of
	 * the base activity class composed by this activity starter.  The listener receives 
	 * activity results received via the {@link #onActivityResult} method.
	 * <p>
	 * This method adds the given activity result listener to a map that indexes registrations
	 * using a unique key associated with the registration.  When the {@link #onActivityResult} 
	 * method is invoked, the listener at the given key is obtained and used to handle the result 
	 * of the activity that returned it.
	 * @param listener The listener to register for receiving activity results upon completion of 
	 * activities launched by the parent activity.
	 * @return The key uniquely identifying the listener's registration.
	 */
	private int registerListener(OnActivityResultListener listener)
	{
		int requestCode = getNextRequestCode();
		mRegisteredListeners.put(requestCode, listener);
		return requestCode;
	}
}
