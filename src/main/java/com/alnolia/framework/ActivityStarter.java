package com.alnolia.framework;

import android.content.Intent;

/**
 * Starts activities on behalf of the plug-in's classes and hands each result to the listener
 * that asked for it.
 */
public interface ActivityStarter {
	void startActivityForResult(Intent intent, OnActivityResultListener listener);
}
