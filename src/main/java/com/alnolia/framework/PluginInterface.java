/*
 * Process-wide singleton, reached through getInstance. It forwards locale setup, number formatting
 * and the network check to NumberFormatter and DeviceHelper, and decodes URL-encoded text. It also
 * owns one connectivity broadcast receiver: registerNetworkReceiver stores it in a field, and
 * destroyNetworkReceiver later unregisters that stored receiver.
 */
package com.alnolia.framework;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class PluginInterface
{
	private final static PluginInterface instance_ = new PluginInterface();
    
	private NetworkChangedReceiver networkReceiver_;

    public static PluginInterface getInstance()
	{
		return instance_;
	}


    public void setLocale(Context context)
    {
        NumberFormatter.setLocale(context);
    }

    public String formatNumber(long number)
    {
        return NumberFormatter.formatNumber(number);
    }

    public boolean isNetworkAvailable(Context context)
    {
        return DeviceHelper.isNetworkAvailable(context);
    }
    
    /**
     * Decodes percent-escapes as UTF-8 and turns '+' into a space; for example "a%20b+c" becomes
     * "a b c". Malformed escapes such as "%zz" throw IllegalArgumentException, which this method
     * does not catch.
     */
    public String decodeUrl(String url)
    {
    	String decodedUrl = url;

    	try 
    	{
    	    decodedUrl = URLDecoder.decode(url, "UTF-8");
    	} catch (UnsupportedEncodingException e) 
    	{
    	    e.printStackTrace();
    	}
    	
    	return decodedUrl;
    }
    
    /**
     * Reports failure as false instead of throwing. Each call creates a new receiver and replaces
     * the stored one.
     */
    public boolean registerNetworkReceiver(Context context)
    {
        boolean success = false;
        try
        {
             IntentFilter filter = new IntentFilter();
             filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
             networkReceiver_ = new NetworkChangedReceiver();
             
             context.registerReceiver(networkReceiver_ , filter);
             success = true;
        } 
        catch (Exception e)
        {
        }
        
        return success;
    }
    
    /**
     * Returns true when nothing was ever registered. Returns false only if unregistering throws,
     * for example when the stored receiver was already unregistered or was registered on another
     * context. The field keeps its value after unregistering.
     */
    public boolean destroyNetworkReceiver(Context context)
    {
        boolean success = true;

        if(networkReceiver_ != null)
        {
            try
            {
            	context.unregisterReceiver(networkReceiver_); 
            }
            catch (Exception e)
            {
            	success = false;
            }
        }

        return success;
    }
}
