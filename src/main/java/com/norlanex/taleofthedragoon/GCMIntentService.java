package com.norlanex.taleofthedragoon;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * The app's push service: keeps the registration id for GetRegistrationID(), and the world id and
 * scene name of each message for Unity; with the game in the background the message's title and
 * text go on to TSSReceiver, which shows them as an alert.
 */
public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "GCM";

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d(TAG, "onRegistered regId=" + registrationId);
		WebMediatorActivity.RegistrationID = registrationId;
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d(TAG, "onUnregistered regId=" + registrationId);
		WebMediatorActivity.RegistrationID = "";
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e(TAG, "onError " + errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		WebMediatorActivity._RemoteNotificationsWorldId = intent.getStringExtra("WORLD_ID");
		WebMediatorActivity._RemoteNotificationsSceneName = intent.getStringExtra("SCENE_NAME");
		Log.d(TAG, "onMessage worldId=" + WebMediatorActivity._RemoteNotificationsWorldId
				+ " sceneName=" + WebMediatorActivity._RemoteNotificationsSceneName);

		if (!Utilities.IsAppOnForeground(context))
		{
			Intent alertIntent = new Intent(context, TSSReceiver.class);
			alertIntent.putExtra("TITLE", intent.getStringExtra("TITLE"));
			alertIntent.putExtra("MSG", intent.getStringExtra("MSG"));
			context.sendBroadcast(alertIntent);
		}
	}
}
