/*
 * Drives the game's main activity through Robolectric by calling the public methods Unity's
 * scripts call, then checks the views, started intents, dialogs and files they leave behind.
 * TestSupport's launch() builds a started activity controller and idle() runs posted work. unity()
 * lists the messages sent toward Unity in the stub's "Object.Method(arg)" form, and it grows
 * across launches within one test. Screens are WebViews kept in mainLayout under ids that match
 * their stack index, and the static webviewIndex tracks the top one (-1 when none is open).
 */
package com.norlanex.taleofthedragoon;

import static com.norlanex.taleofthedragoon.TestSupport.PACKAGE;
import static com.norlanex.taleofthedragoon.TestSupport.idle;
import static com.norlanex.taleofthedragoon.TestSupport.launch;
import static com.norlanex.taleofthedragoon.TestSupport.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import jp.co.CAReward_Ack.CARController;

/** The main activity's public methods, as Unity's scripts call them; the screen is 960x640, twice the game's 480x320. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class WebMediatorActivityTest {

	/**
	 * Looks up a screen by its stack index, used as the view id. It returns null once that screen
	 * has been removed, which the close and pause tests rely on.
	 */
	private static WebView screen(WebMediatorActivity activity, int id) {
		return (WebView) activity.mainLayout.findViewById(id);
	}

	@Test
	public void launchCreatesTheGamePartsAndClosesOnCloseAll() {
		WebMediatorActivity activity = launch().get();
		assertNotNull(activity.mainLayout.getParent());
		assertNotNull(activity.purchase);
		assertNotNull(activity.careward);
		assertNotNull(activity.mTapjoy);
		// GCMRegistrar.register starts an intent aimed at <package>.GCMIntentService, so this
		// shows that launching registers for push.
		assertEquals(PACKAGE + ".GCMIntentService", shadowOf(activity).getNextStartedService().getComponent().getClassName());

		activity.sendBroadcast(new Intent(PACKAGE + ".CLOSE_ALL"));
		// The broadcast is delivered on the main looper, so isFinishing can be checked only after
		// idle().
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void deepLinkSendsItsSceneAndErrorToUnity() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("taleofthedragoon://open?schema_change_scene=Town&rpcodererror=503"));
		// Checks that the manifest's intent filter routes the taleofthedragoon scheme to this
		// activity before the link is launched.
		assertEquals(WebMediatorActivity.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
		launch(link);
		assertEquals(Arrays.asList("CommonObject.ChangeSceneBySchema(Town)", "CommonObject.HandleRpcoderError(503)"), unity());

		// A link with no known key sends nothing, so the count stays at the two messages from the
		// first launch.
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("taleofthedragoon://open?other=1")));
		assertEquals(2, unity().size());
	}

	@Test
	public void openScreenScalesStacksAndShowsTheReturnButton() {
		WebMediatorActivity activity = launch().get();
		assertEquals(1, activity.OpenScreen("http://localhost/news.html", 480, 320, true));
		WebView first = screen(activity, 0);
		assertEquals("http://localhost/news.html", shadowOf(first).getLastLoadedUrl());
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) first.getLayoutParams();
		// The 480x320 game size is doubled to fit the 960x640 screen. With a return button the
		// view loses a 60-pixel bar at the top: 640 - 60 = 580 high, with a top margin of 60.
		assertEquals(Arrays.asList(960, 580, 60), Arrays.asList(params.width, params.height, params.topMargin));
		assertEquals("返回", activity.returnButton.getText().toString());
		assertEquals(View.VISIBLE, activity.returnButton.getVisibility());

		activity.OpenScreen("http://localhost/card.html", 240, 160, false);
		params = (FrameLayout.LayoutParams) screen(activity, 1).getLayoutParams();
		// 240x160 doubles to 480x320, and without a return button the top margin stays at 0.
		assertEquals(Arrays.asList(480, 320, 0), Arrays.asList(params.width, params.height, params.topMargin));
		// Opening a screen without a return button clears the button left by the earlier screen.
		assertNull(activity.returnButton);
		assertEquals(1, WebMediatorActivity.webviewIndex);
	}

	@Test
	public void pageLinksReachUnityOrAnotherApp() throws Exception {
		WebMediatorActivity activity = launch().get();
		activity.OpenScreen("http://localhost/top.html", 480, 320, false);
		WebView view = screen(activity, 0);
		WebViewClient client = shadowOf(view).getWebViewClient();

		// Maps each query key a page may carry to the CommonObject method that receives its value.
		String[][] keys = { { "close", "WebViewClose" }, { "back", "SceneBack" }, { "HOOK_TYPE", "CardListUpdate" },
				{ "login_token", "SetLoginToken" }, { "agreement_flag", "Agreement" }, { "user_point", "UpdateUserPoint" },
				{ "update_resource", "UpdateResourceStatus" }, { "synchronize_flag", "Synchronize" },
				{ "rpcodererror", "HandleRpcoderError" }, { "show_tile_detail", "ShowTileDetail" },
				{ "quest_data", "QuestAccept" }, { "is_quest_complete", "UpdateQuestComplete" },
				{ "is_key_quest_complete", "UpdateKeyQuestComplete" }, { "quest_state", "SetQuestState" },
				{ "change_scene", "ChangeScene" }, { "start_quest_navi", "StartQuestNaviShow" },
				{ "open_map", "OpenMap" }, { "is_activation", "ReceivedActivation" } };
		StringBuilder url = new StringBuilder("http://localhost/page?");
		String[] expected = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			String value = keys[i][0].equals("HOOK_TYPE") ? "CardListUpdate" : "v" + i;
			url.append(keys[i][0]).append('=').append(value).append('&');
			expected[i] = "CommonObject." + keys[i][1] + "(" + value + ")";
		}
		// The http URL stays in the WebView, hence false. The list at 123 holds exactly one copy
		// of each message, and onPageStarted alone sends them at 136, so no message comes from
		// this call.
		assertFalse(client.shouldOverrideUrlLoading(view, url.toString()));
		client.onPageStarted(view, url.toString(), null);
		assertEquals(Arrays.asList(expected), unity());
		assertFalse(client.shouldOverrideUrlLoading(view, "http://localhost/page?HOOK_TYPE=Other"));
		assertEquals(keys.length, unity().size());

		// Each pair is a link and the data of the VIEW intent it should start. The safari: prefix
		// is stripped so the browser opens the plain URL.
		String[][] external = { { "mailto:support@localhost", "mailto:support@localhost" },
				{ "market://details?id=x", "market://details?id=x" }, { "safari:http://localhost/help", "http://localhost/help" } };
		for (String[] link : external) {
			assertTrue(client.shouldOverrideUrlLoading(view, link[0]));
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			assertEquals(link[1], started.getDataString());
		}

		client.onPageStarted(view, "http://localhost/top.html?close=1", null);
		client.onPageFinished(view, "http://localhost/top.html?close=1");
		assertEquals(Arrays.asList("CommonObject.WebViewClose(1)", "CommonObject.WebViewLoadFinished()"), unity().subList(keys.length, unity().size()));
		client.onReceivedError(view, -2, "host lookup", "http://localhost/top.html");
		assertEquals("CommonObject.WebViewLoadError()", unity().get(keys.length + 2));
		assertEquals("file:///android_asset/error_page.html", shadowOf(view).getLastLoadedUrl());
		assertNotNull(activity.getAssets().open("error_page.html"));
	}

	@Test
	public void closeWebAndTheReturnButtonCloseTheTopScreen() {
		WebMediatorActivity activity = launch().get();
		activity.OpenScreen("http://localhost/a.html", 480, 320, false);
		activity.OpenScreen("http://localhost/b.html", 480, 320, false);
		activity.OpenScreen("http://localhost/c.html", 480, 320, true);
		// The button belongs to the top screen (index 2), so clicking it removes that screen and
		// the button.
		activity.returnButton.performClick();
		assertNull(screen(activity, 2));
		assertNull(activity.returnButton);
		activity.CloseWeb(1);
		assertNull(screen(activity, 1));
		// Without an argument, CloseWeb closes whatever is on top, which by now is screen 0.
		// Calling it again with no screens left keeps the index at -1.
		activity.CloseWeb();
		assertNull(screen(activity, 0));
		assertEquals(-1, WebMediatorActivity.webviewIndex);
		activity.CloseWeb();
		assertEquals(-1, WebMediatorActivity.webviewIndex);
	}

	@Test
	public void webViewGoBackSaysWhetherItWentBack() {
		WebMediatorActivity activity = launch().get();
		// No screen and a screen with no history both answer false. goBack is called only when the
		// top view can go back.
		assertFalse(activity.WebViewGoBack());
		activity.OpenScreen("http://localhost/a.html", 480, 320, false);
		assertFalse(activity.WebViewGoBack());
		shadowOf(screen(activity, 0)).setCanGoBack(true);
		assertTrue(activity.WebViewGoBack());
		assertEquals(1, shadowOf(screen(activity, 0)).getGoBackInvocations());
	}

	@Test
	public void pauseClosesTheScreensAndResumeReopensThemInOrder() {
		ActivityController<WebMediatorActivity> controller = launch();
		WebMediatorActivity activity = controller.get();
		activity.OpenScreen("http://localhost/a.html", 480, 320, true);
		activity.OpenScreen("http://localhost/b.html", 240, 160, false);
		// Pause removes every screen. Resume reopens them in their old order, with their URLs and
		// scaling: 160 doubles to 320.
		controller.pause();
		assertNull(screen(activity, 0));
		assertEquals(-1, WebMediatorActivity.webviewIndex);
		controller.resume();
		assertEquals("http://localhost/a.html", shadowOf(screen(activity, 0)).getLastLoadedUrl());
		assertEquals("http://localhost/b.html", shadowOf(screen(activity, 1)).getLastLoadedUrl());
		assertEquals(320, screen(activity, 1).getLayoutParams().height);
	}

	@Test
	public void indicatorStaysWhileAPageLoads() {
		WebMediatorActivity activity = launch().get();
		activity.ShowIndicator();
		assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
		// The overlay is saved before CloseIndicator so its visibility can still be checked after
		// the progressBar field is cleared.
		FrameLayout overlay = activity.progressBackgroundLayout;
		activity.CloseIndicator();
		assertNull(activity.progressBar);
		assertEquals(View.GONE, overlay.getVisibility());

		activity.OpenScreen("http://localhost/a.html", 480, 320, false);
		WebView view = screen(activity, 0);
		shadowOf(view).getWebViewClient().onPageStarted(view, "http://localhost/a.html", null);
		// A page has started but not finished, so CloseIndicator leaves the indicator up.
		// onPageFinished is what removes it.
		activity.CloseIndicator();
		assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
		shadowOf(view).getWebViewClient().onPageFinished(view, "http://localhost/a.html");
		assertNull(activity.progressBar);

		activity.ShowProgressBar(true);
		overlay = activity.progressBackgroundLayout;
		assertEquals(View.VISIBLE, overlay.getVisibility());
		activity.HideProgressBar();
		assertEquals(View.GONE, overlay.getVisibility());
	}

	@Test
	public void dialogsAnswerUnityAndTheExitDialogFinishes() {
		WebMediatorActivity activity = launch().get();
		activity.ShowReturnTitleDialog("Title", "Back to title?", "Yes", "No");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Back to title?", shadowOf(dialog).getMessage().toString());
		// The negative button answers "no" and the positive answers "yes". Neither one closes the
		// activity for the return-to-title dialog.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		activity.ShowReturnTitleDialog("Title", "Back to title?", "Yes", "No");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(activity.isFinishing());

		activity.ShowGameExitDialog("Exit", "Quit the game?", "OK");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit", shadowOf(dialog).getTitle().toString());
		// With only one button label, the exit dialog hides its negative button. That dialog is
		// never clicked, so it adds no message to the list at 233.
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		activity.ShowGameExitDialog("Exit", "Quit the game?", "Yes", "No");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The exit dialog's positive answer both tells Unity "yes" and finishes the activity,
		// which shows only after the posted work runs.
		idle();
		assertEquals(Arrays.asList("CommonObject.AndroidDialogCallBack(no)", "CommonObject.AndroidDialogCallBack(yes)",
				"CommonObject.AndroidDialogCallBack(yes)"), unity());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loginTokenNeedsMountedExternalStorage() {
		WebMediatorActivity activity = launch().get();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(activity.WriteLoginToken("token-123"));
		assertEquals("token-123", activity.ReadLoginToken());
		// The token lands in internal storage as lordofknights.dat, not under the package folder
		// on external storage. Even so, writing depends on the external storage state.
		assertTrue(new File(activity.getFilesDir(), "lordofknights.dat").exists());
		assertFalse(new File(Environment.getExternalStorageDirectory(), PACKAGE).exists());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		// On read-only storage the write fails but the earlier token can still be read. Once
		// storage is removed, reading returns the empty string.
		assertFalse(activity.WriteLoginToken("other"));
		assertEquals("token-123", activity.ReadLoginToken());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(activity.WriteLoginToken("other"));
		assertEquals("", activity.ReadLoginToken());
	}

	/** Records that the WebView cache was cleared. */
	@Implements(WebView.class)
	public static class CacheShadow extends ShadowWebView {
		/**
		 * Static because Robolectric makes one shadow per WebView, so the test cannot reach the
		 * instance. It is reset at 270 because static state outlives a test.
		 */
		static boolean clearedWithDiskFiles;

		@Implementation
		protected void clearCache(boolean includeDiskFiles) {
			clearedWithDiskFiles = includeDiskFiles;
		}
	}

	@Test
	@Config(shadows = CacheShadow.class)
	public void clearWebCacheClearsTheWebViewCache() {
		CacheShadow.clearedWithDiskFiles = false;
		launch().get().ClearWebCache();
		// The cache is checked only after idle(), so the clear may run from a posted task.
		idle();
		assertTrue(CacheShadow.clearedWithDiskFiles);
	}

	@Test
	public void notifyAppLaunchToCARHandsOnTheLaunch() {
		WebMediatorActivity activity = launch().get();
		activity.NotifyAppLaunchToCAR("app-key", "cid-1", "pid-2");
		// The activity sets CARController's static settings, with cpi "1" and analytics off,
		// before notifying. The stub logs the intent last, so the log line ending with the
		// activity's intent shows the launch intent was passed on.
		assertEquals(Arrays.asList("app-key", "cid-1", "pid-2", "1", false),
				Arrays.asList(CARController.appkey, CARController.cid, CARController.pid, CARController.cpi, CARController.analytics));
		assertTrue(ShadowLog.getLogsForTag(CARController.TAG).get(0).msg.endsWith("intent=" + activity.getIntent()));
	}

	@Test
	public void tapjoyConnectRunsLaterWithTheNewestKeys() {
		WebMediatorActivity activity = launch().get();
		activity.mTapjoy.connect("key-1", "secret-1");
		// Neither call logs anything until idle(). Then both posted tasks log the second pair of
		// keys, so each task reads the keys when it runs rather than when it is posted.
		activity.mTapjoy.connect("key-2", "secret-2");
		assertTrue(ShadowLog.getLogsForTag("TapjoyConnect").isEmpty());
		idle();
		assertEquals(2, ShadowLog.getLogsForTag("TapjoyConnect").size());
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TapjoyConnect")) {
			assertTrue(item.msg.startsWith("requestTapjoyConnect appId=key-2 secretKey=secret-2"));
		}
	}

	@Test
	public void appOnForegroundOnlyForTheAppsOwnForegroundProcess() {
		Context context = RuntimeEnvironment.getApplication();
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(PACKAGE, 1, null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(manager).setProcesses(Collections.singletonList(process));
		// Only a process named exactly after the package and marked foreground counts. A ":remote"
		// process or a cached one does not.
		assertTrue(Utilities.IsAppOnForeground(context));
		process.processName = PACKAGE + ":remote";
		assertFalse(Utilities.IsAppOnForeground(context));
		process.processName = PACKAGE;
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		assertFalse(Utilities.IsAppOnForeground(context));
	}

	@Test
	public void onlyXlargeScreensAreTablets() {
		// The class qualifiers, 960x640dp at mdpi, are not xlarge, so the device is not a tablet.
		assertFalse(Utilities.isTabletDevice(RuntimeEnvironment.getApplication()));
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void xlargeScreenIsATablet() {
		// The method-level xlarge qualifier makes the same check answer true.
		assertTrue(Utilities.isTabletDevice(RuntimeEnvironment.getApplication()));
	}
}
