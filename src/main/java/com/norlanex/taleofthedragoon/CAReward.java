/*
 * Passes a Unity activity's launch details to CARController. The call copies the keys and flags
 * into that class's static fields, then sends a launch notice and an analytics start with the
 * application context and the launch intent.
 */
package com.norlanex.taleofthedragoon;

import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import jp.co.CAReward_Ack.CARController;

public class CAReward {
	UnityPlayerActivity _activity = null;
	public CAReward(UnityPlayerActivity activity)
	{
		_activity = activity;
	}
	
	public void NotifyAppLaunchToCAR (String appKey,String cid,String pid, String cpi, boolean analytics)
	{
		Log.d("TSS_CAREWARD", "CAReward:" +  this._activity.toString() + ", appKey:" + appKey + ",cid" + cid + ",pid:" + pid + ",cpi:" + cpi);
		
		// These values are static and shared across the process. They are set before the notify
		// calls because those calls receive only a context and an intent.
		CARController.appkey = appKey; 
		CARController.cid = cid;
		CARController.mcwait = false;
		CARController.nor = 1;
		
		CARController.cpi = cpi;
		CARController.analytics = analytics;
		
		CARController.pid = pid ;
		Log.d("TSS_CAREWARD", "notifyAppLaunch");
		CARController.notifyAppLaunch(this._activity.getApplicationContext(), this._activity.getIntent());
		CARController.notifyAnalyticsStart(this._activity.getApplicationContext());    
	}
	
}
