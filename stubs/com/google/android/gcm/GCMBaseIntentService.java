/*
 * Stand-in for the GCM client library's GCMBaseIntentService (not served by any registry): the
 * base of the app's push service. It stores the registration id it is handed and turns the
 * registration and message intents into onRegistered, onUnregistered, onError and onMessage.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (GCMRegistrar.INTENT_RECEIVE.equals(intent.getAction())) {
			onMessage(context, intent);
		} else if (GCMRegistrar.INTENT_REGISTRATION.equals(intent.getAction())) {
			String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
			if (error != null) {
				onError(context, error);
			} else if (intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED) != null) {
				String oldId = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, oldId);
			} else if (registrationId != null) {
				GCMRegistrar.setRegistrationId(context, registrationId);
				onRegistered(context, registrationId);
			}
		}
	}
}
