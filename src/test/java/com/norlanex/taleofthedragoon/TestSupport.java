package com.norlanex.taleofthedragoon;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What the tests share: launching the game as Android does, and reading what Unity was sent. */
final class TestSupport {
	static final String PACKAGE = "com.norlanex.taleofthedragoon";

	private TestSupport() {
	}

	/** Starts the main activity as a launcher does (static screen state cleared first). */
	static ActivityController<WebMediatorActivity> launch() {
		return launch(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(PACKAGE));
	}

	static ActivityController<WebMediatorActivity> launch(Intent intent) {
		WebMediatorActivity.webviewIndex = -1;
		return Robolectric.buildActivity(WebMediatorActivity.class, intent).setup();
	}

	/** Runs what is waiting on the main thread. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Every UnitySendMessage so far, as "GameObject.Method(value)". */
	static List<String> unity() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			messages.add(item.msg);
		}
		return messages;
	}
}
