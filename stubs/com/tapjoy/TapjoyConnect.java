/*
 * Stand-in for the Tapjoy SDK's TapjoyConnect (an ad service, not served by any registry): it
 * contacts no server and only logs, under the tag "TapjoyConnect", what the app hands it.
 */
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect {
	public static final String TAG = "TapjoyConnect";

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		Log.i(TAG, "requestTapjoyConnect appId=" + appId + " secretKey=" + secretKey
				+ " package=" + context.getPackageName() + " thread=" + Thread.currentThread().getName());
	}
}
