/*
 * Stand-in for CA Reward's CARController (an ad tracking service, not served by any registry):
 * the app sets its static settings and notifies it; it contacts no server and only logs, under
 * the tag "CARController", what it was handed.
 */
package jp.co.CAReward_Ack;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CARController {
	public static final String TAG = "CARController";

	public static String appkey;
	public static String cid;
	public static boolean mcwait;
	public static int nor;
	public static String cpi;
	public static boolean analytics;
	public static String pid;

	public static void notifyAppLaunch(Context context, Intent intent) {
		Log.i(TAG, "notifyAppLaunch appkey=" + appkey + " cid=" + cid + " pid=" + pid + " cpi=" + cpi
				+ " mcwait=" + mcwait + " nor=" + nor + " analytics=" + analytics + " intent=" + intent);
	}

	public static void notifyAnalyticsStart(Context context) {
		Log.i(TAG, "notifyAnalyticsStart analytics=" + analytics);
	}
}
