/*
 * Saves a context and posts TapjoyConnect.requestTapjoyConnect to a Handler bound to the thread
 * that built the plugin.
 */
package com.norlanex.taleofthedragoon;

import android.content.Context;
import android.os.Handler;

import com.tapjoy.TapjoyConnect;

public class TapjoyPlugin {
	Handler mHandler = null;
	Context mContext = null;
	String mKey = null;
	String mSecret = null;
	
	public TapjoyPlugin(Context context) {
		mHandler = new Handler();
		mContext = context;
	}
	
	public void connect(String key, String secret)
	{		
		if(mHandler == null)
			return;
		
		if(mContext == null)
			return;
		
		// The runnable reads these fields only when it runs. If connect is called twice before the
		// first post executes, both requests use the second key and secret.
		mKey = key;
		mSecret = secret;
		
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				TapjoyConnect.requestTapjoyConnect(mContext, mKey, mSecret);
			}
		});	
	}
	
}
