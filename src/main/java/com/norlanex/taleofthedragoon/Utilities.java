package com.norlanex.taleofthedragoon;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.List;

public class Utilities {

    public static boolean isTabletDevice(Context context) 
    {
        // isLayoutSizeAtLeast exists only from API 11, so it is reached by reflection and older
        // devices report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
        {
	        Configuration con = context.getResources().getConfiguration();
	        
	        try 
	        {
	            Method mIsLayoutSizeAtLeast  = con.getClass().getMethod("isLayoutSizeAtLeast", int.class);
	            // Only xlarge screens count as tablets; large screens return false. A reflection
	            // failure also yields false.
	            return (Boolean) mIsLayoutSizeAtLeast.invoke(con, Configuration.SCREENLAYOUT_SIZE_XLARGE);
	        }
	        catch (Exception x) 
	        {
	        	x.printStackTrace();
	        }
        } 
        
        return false;
    }
    
    /**
     * The WebView cache is shared by the whole app, so clearing it through any WebView clears it
     * for every web screen. Must run on the UI thread.
     */
    public static void ClearWebCache(Context context) {
    	WebView webview = new WebView(context);
    	webview.clearCache(true);
    	webview.destroy();
    }
    
    /**
     * Returns true only when a history page was popped, so callers can fall back to their own back
     * handling.
     */
    public static boolean WebviewGoBack(WebView webview)
    {
    	boolean webview_goback = false;
    	
    	// Check the history of WebView for the previous page
		if (webview.canGoBack())
		{
			// go back to the last page
			webview.goBack();
			
			webview_goback = true;
		}
		
		return webview_goback;
    }
    
    /**
     * Only a process whose name equals the package name counts; processes with a ":suffix" name do
     * not. A null process list gives false.
     */
    public static boolean IsAppOnForeground(Context context) 
    {
    	boolean isForeground = false;
    	
    	ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    	List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
    	if (appProcesses != null) 
    	{
	    	String packageName = context.getPackageName();
	        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) 
	        {
	            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) 
	            {
	                isForeground = true;
	                break;
	            }
	        }
    	}
        
        return isForeground;
    }
    
    public static boolean GetDialogAlertOption(Context context)
	{
		// The preference file is named after the package; getter and setter must keep the same
		// file and key.
		SharedPreferences settings = context.getSharedPreferences(context.getApplicationInfo().packageName, Context.MODE_PRIVATE);
		return settings.getBoolean("dialog_alert_option", true);
	}
	
	public static void SetDialogAlertOption(Context context,boolean user_option)
	{
		SharedPreferences settings = context.getSharedPreferences(context.getApplicationInfo().packageName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("dialog_alert_option", user_option);
		// commit writes synchronously, so the next GetDialogAlertOption sees the new value.
		editor.commit();
	}
    
}
