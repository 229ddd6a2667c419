/*
 * Drives the game activity under Robolectric from command-line properties. It wires the market
 * intent to a test binder, launches with or without a deep link, then parses each entry of -Dcalls
 * into a method name and string arguments. It finds a public method by name and argument count on
 * the activity, or on one of its public fields, and invokes it reflectively. After the launch and
 * after every call, show() runs started push-service intents, idles the main looper, and fires
 * page callbacks for new WebView loads. It then prints the new log lines, the visible views, any
 * overlay or dialog, and whether the activity finished.
 */
package com.norlanex.taleofthedragoon;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.android.vending.billing.MarketBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: launches the game's main activity under Robolectric as a launcher does (or with the
 * deep link -Duri=...), then plays the Unity scripts' part, calling the public methods listed in
 * -Dcalls="Name(arg,arg); ..." (mTapjoy.connect(...) reaches the Tapjoy plugin). After each step
 * it prints the messages sent to Unity and the stand-ins, and what the screen shows. Android's
 * part is played too: the market's binder answers, the push service runs, web pages finish loading,
 * external storage is mounted.
 * Run: mvn -q test -Dtest=Play -Dcalls="..." (plain mvn test leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class Play {
	/**
	 * Only log lines with these tags are printed; all others are skipped.
	 */
	private static final List<String> TAGS = Arrays.asList("Unity", "GCMRegistrar", "GCM", "Market", "BillingService", "TapjoyConnect", "CARController");
	/**
	 * Count of log entries already printed, so each step prints only the lines logged since the
	 * previous one.
	 */
	private int printed = 0;
	/**
	 * Last URL whose page callbacks were fired for each WebView, so a load gets onPageStarted and
	 * onPageFinished exactly once.
	 */
	private final Map<WebView, String> loaded = new HashMap<WebView, String>();

	@Test
	public void play() throws Exception {
		Intent market = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
		// Lets bindService on the market intent succeed against the test binder, so billing calls
		// get answers.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(market,
				new ComponentName(Consts.MARKET_PACKAGE, MarketBillingService.class.getName()), new MarketBillingService());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String uri = System.getProperty("uri", "");
		WebMediatorActivity activity = (uri.isEmpty() ? TestSupport.launch()
				: TestSupport.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)))).get();
		show(activity, uri.isEmpty() ? "launch" : "launch " + uri);

		// Entries are split on ';' and their arguments on ',', so no argument can contain either
		// character.
		for (String call : System.getProperty("calls", "").split(";")) {
			call = call.trim();
			if (call.isEmpty()) {
				continue;
			}
			// Every entry needs parentheses. For example, "RequestPurchase(gem_100)" gives the
			// name RequestPurchase and the single argument gem_100.
			String name = call.substring(0, call.indexOf('('));
			String inside = call.substring(call.indexOf('(') + 1, call.lastIndexOf(')')).trim();
			String[] args = inside.isEmpty() ? new String[0] : inside.split(",");
			Object target = activity;
			// A dotted name such as mTapjoy.connect reads the public field before the dot from the
			// activity and calls the method after it; only one level of dots is handled.
			if (name.contains(".")) {
				target = WebMediatorActivity.class.getField(name.substring(0, name.indexOf('.'))).get(activity);
				name = name.substring(name.indexOf('.') + 1);
			}
			Method method = find(target.getClass(), name, args.length);
			Object[] values = new Object[args.length];
			for (int i = 0; i < args.length; i++) {
				Class<?> type = method.getParameterTypes()[i];
				String arg = args[i].trim();
				// Only int and boolean parameters are converted; every other parameter gets the
				// trimmed string.
				values[i] = type == int.class ? Integer.valueOf(arg) : type == boolean.class ? Boolean.valueOf(arg) : arg;
			}
			Object result = method.invoke(target, values);
			// Appends the returned value to the step title only for non-void methods.
			show(activity, call + (method.getReturnType() == void.class ? "" : " -> " + result));
		}
	}

	/**
	 * Returns the first public method, inherited ones included, whose name and parameter count
	 * match; overloads with equal counts are not told apart.
	 */
	private static Method find(Class<?> type, String name, int count) {
		for (Method method : type.getMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == count) {
				return method;
			}
		}
		throw new IllegalArgumentException("No public method " + name + " with " + count + " arguments");
	}

	/** Plays Android's part, then prints what was sent and what is on screen. */
	private void show(WebMediatorActivity activity, String step) {
		// Three rounds let work started in one round, such as a service or page load it triggers,
		// be played by the next round.
		for (int i = 0; i < 3; i++) {
			Intent service;
			while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				if (new ComponentName(activity, GCMIntentService.class).equals(service.getComponent())) {
					// Only intents for the push service are run; other started services are taken
					// off the queue and ignored.
					Robolectric.buildIntentService(GCMIntentService.class, service).create().handleIntent().destroy();
				}
			}
			TestSupport.idle();
			for (int c = 0; activity.mainLayout != null && c < activity.mainLayout.getChildCount(); c++) {
				View child = activity.mainLayout.getChildAt(c);
				if (child instanceof WebView) {
					WebView web = (WebView) child;
					String url = shadowOf(web).getLastLoadedUrl();
					// Callbacks fire only for a URL not yet finished on that WebView, and only
					// when a WebViewClient is set.
					if (url != null && !url.equals(loaded.get(web)) && shadowOf(web).getWebViewClient() != null) {
						loaded.put(web, url);
						shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
						shadowOf(web).getWebViewClient().onPageFinished(web, url);
					}
				}
			}
		}
		System.out.println("== " + step);
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		for (ShadowLog.LogItem item : logs.subList(printed, logs.size())) {
			if (TAGS.contains(item.tag)) {
				System.out.println("  " + item.tag + ": " + item.msg);
			}
		}
		// Later steps start printing from here.
		printed = logs.size();
		for (int c = 0; activity.mainLayout != null && c < activity.mainLayout.getChildCount(); c++) {
			View child = activity.mainLayout.getChildAt(c);
			if (child.getVisibility() != View.VISIBLE) {
				continue;
			}
			// Assumes every child of mainLayout carries FrameLayout layout parameters.
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) child.getLayoutParams();
			if (child instanceof WebView) {
				System.out.println("  screen #" + child.getId() + ": " + shadowOf((WebView) child).getLastLoadedUrl() + " "
						+ params.width + "x" + params.height + " top " + params.topMargin);
			} else if (child instanceof Button) {
				System.out.println("  return button \"" + ((Button) child).getText() + "\" " + params.width + "x" + params.height);
			}
		}
		if (activity.progressBackgroundLayout != null && activity.progressBackgroundLayout.getVisibility() == View.VISIBLE) {
			// "faded" is printed when the overlay has a background drawable.
			System.out.println("  progress overlay" + (activity.progressBackgroundLayout.getBackground() != null ? ", faded" : ""));
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			// The negative button is printed only when it is visible.
			System.out.println("  dialog \"" + shadowOf(dialog).getTitle() + "\": " + shadowOf(dialog).getMessage() + " ["
					+ dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText()
					+ (dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE
							? "] [" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() : "") + "]");
		}
		if (activity.isFinishing()) {
			System.out.println("  activity finished");
		}
	}
}
