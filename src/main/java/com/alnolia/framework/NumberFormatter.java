/*
 * Formats whole amounts as currency in a stored locale and checks email strings against a pattern.
 */
package com.alnolia.framework;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import java.text.NumberFormat;
import java.util.Locale;

public class NumberFormatter {
	 private static Locale LOCALE;

	 /**
	  * Falls back to the US locale when setLocale has not run, so 1234 becomes $1,234 with no
	  * fraction digits.
	  */
	 public static String formatNumber(long num) {
		 if (null == LOCALE) {
			 LOCALE = Locale.US;
		 }
		
    	 NumberFormat nf = NumberFormat.getCurrencyInstance(LOCALE);
    	 nf.setMaximumFractionDigits(0);
    	 return nf.format(num);   	
  	 }
    
     public static void setLocale(Context context) {
    	 LOCALE = context.getResources().getConfiguration().locale;
     }
     
 	 /**
 	  * Null or empty input returns false before the pattern is tried.
 	  */
 	 public final static boolean isValidEmail(CharSequence target) {
		 return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
     }

}
