/*
 * Checks push registration and messages, the broadcast receiver, the alert activity, and the alert
 * option. Android's part is played by hand. Intents started for the push service are run with
 * runPushService. The activity manager's process list is set so the app reads as foreground or
 * background. Alert broadcasts are sent with the same TITLE and MSG extras the push service puts
 * on them. Assertions then look at the registration id, the world id and scene name kept for
 * Unity, and which activity was started.
 */
package com.norlanex.taleofthedragoon;

import static com.norlanex.taleofthedragoon.TestSupport.PACKAGE;
import static com.norlanex.taleofthedragoon.TestSupport.idle;
import static com.norlanex.taleofthedragoon.TestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Collections;

/** Push registration and messages (GCMIntentService), TSSReceiver, AlertActivity and the alert option. */
@RunWith(RobolectricTestRunner.class)
public class PushAndAlertTest {
	/**
	 * The test application, through which services, broadcasts and activities are started and
	 * inspected.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Android's part: runs the push service on an intent the app or the push server started. */
	private void runPushService(Intent intent) {
		// Creates the service, handles the one intent, and destroys it, all before returning.
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent().destroy();
	}

	private void setAppInForeground(boolean foreground) {
		// The process list then holds only the app's own process, with foreground or cached
		// importance.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(PACKAGE, 1, null);
		process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
	}

	private Intent alertBroadcast(String title, String message) {
		// An explicit intent to TSSReceiver carrying the same extras the push service sends.
		return new Intent(app, TSSReceiver.class).putExtra("TITLE", title).putExtra("MSG", message);
	}

	@Test
	public void firstLaunchRegistersAndALaterLaunchMarksItOnTheServer() {
		// Cleared so that this launch counts as the first one.
		WebMediatorActivity.RegistrationID = "";
		WebMediatorActivity activity = launch().get();
		assertEquals("register senderIds=[YOUR_GCM_SENDER_ID]", ShadowLog.getLogsForTag("GCMRegistrar").get(0).msg);
		// Running the registration the launch started delivers onRegistered, which stores the new
		// id.
		runPushService(shadowOf(app).getNextStartedService());
		String id = GCMRegistrar.getRegistrationId(app);
		assertFalse(id.isEmpty());
		assertEquals(id, activity.GetRegistrationID());
		// The id exists locally but is not yet marked on the server.
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));

		// Async tasks now run inline, so the server registration finishes inside the launch.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		launch();
		idle();
		// A launch with a known id starts no new registration.
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
		assertEquals(id, WebMediatorActivity.RegistrationID);
	}

	@Test
	public void pushMessageKeepsItsSceneAndAlertsOnlyInTheBackground() {
		WebMediatorActivity activity = launch().get();
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("TITLE", "Raid")
				.putExtra("MSG", "The dragon is back").putExtra("WORLD_ID", "12").putExtra("SCENE_NAME", "Raid");
		setAppInForeground(true);
		// In the foreground, only the world id and scene name are kept; no alert activity starts.
		runPushService(message);
		idle();
		assertEquals("12", activity.RemoteNotificationsWorldId());
		assertEquals("Raid", activity.RemoteNotificationsSceneName());
		assertNull(shadowOf(app).getNextStartedActivity());
		// Clearing makes both getters return empty strings.
		activity.ClearRemoteNotifications();
		assertEquals("", activity.RemoteNotificationsWorldId());
		assertEquals("", activity.RemoteNotificationsSceneName());

		setAppInForeground(false);
		// In the background, the message goes on to TSSReceiver, which opens AlertActivity with
		// the message's text.
		runPushService(message);
		idle();
		Intent alert = shadowOf(app).getNextStartedActivity();
		assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
		assertEquals("The dragon is back", alert.getStringExtra("MSG"));
	}

	@Test
	public void receiverOpensTheAlertOnlyWithExtrasAndTheOptionOn() {
		// A broadcast without TITLE and MSG opens nothing.
		app.sendBroadcast(new Intent(app, TSSReceiver.class));
		idle();
		assertNull(shadowOf(app).getNextStartedActivity());

		app.sendBroadcast(alertBroadcast("Title", "Message"));
		idle();
		Intent alert = shadowOf(app).getNextStartedActivity();
		assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
		assertEquals("Title", alert.getStringExtra("TITLE"));

		// Turning the option off stops the receiver from opening the alert.
		launch().get().SetDialogAlertOption(false);
		app.sendBroadcast(alertBroadcast("Title", "Message"));
		idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void alertOptionIsOnByDefaultAndKeptAcrossLaunches() {
		// Each call launches a fresh activity, so the false set on the second launch is read back
		// from stored state on the third.
		assertTrue(launch().get().GetDialogAlertOption());
		launch().get().SetDialogAlertOption(false);
		assertFalse(launch().get().GetDialogAlertOption());
	}

	@Test
	public void alertOpenStartsTheGameAndCloseClosesIt() {
		AlertActivity alert = Robolectric.buildActivity(AlertActivity.class, alertBroadcast("Raid", "Come back")).setup().get();
		assertEquals("Raid", ((TextView) alert.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("Come back", ((TextView) alert.findViewById(R.id.tvMessage)).getText().toString());
		// Open starts the game activity and finishes the alert.
		alert.findViewById(R.id.btnOpen).performClick();
		assertEquals(WebMediatorActivity.class.getName(), shadowOf(alert).getNextStartedActivity().getComponent().getClassName());
		assertTrue(alert.isFinishing());

		WebMediatorActivity game = launch().get();
		alert = Robolectric.buildActivity(AlertActivity.class, alertBroadcast("Raid", "Come back")).setup().get();
		// Close finishes the alert and also the running game activity once the main looper runs.
		alert.findViewById(R.id.btnClose).performClick();
		idle();
		assertTrue(alert.isFinishing());
		assertTrue(game.isFinishing());
	}

	@Test
	public void withTheScreenOffOnlyCloseShowsCentred() {
		// With the screen off, Open is hidden and Close is centred horizontally with no left
		// margin.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
		AlertActivity alert = Robolectric.buildActivity(AlertActivity.class, alertBroadcast("Raid", "Come back")).setup().get();
		assertEquals(View.GONE, alert.findViewById(R.id.btnOpen).getVisibility());
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) alert.findViewById(R.id.btnClose).getLayoutParams();
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.CENTER_HORIZONTAL]);
		assertEquals(0, params.leftMargin);
	}
}
