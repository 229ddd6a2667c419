/*
 * Checks purchases end to end. Each test registers a binder for the market intent, calls the
 * activity's purchase methods as Unity would, idles the main looper, then compares the Bundles the
 * market received with what the observer heard. The observer posts to the main looper, so nothing
 * is heard until idle() runs. The cases cover requests queued before the connection, finishing
 * signed orders, error codes from the market, and a market that cannot be bound.
 */
package com.norlanex.taleofthedragoon;

import static com.norlanex.taleofthedragoon.TestSupport.idle;
import static com.norlanex.taleofthedragoon.TestSupport.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;
import com.norlanex.taleofthedragoon.BillingService.RequestPurchase;
import com.norlanex.taleofthedragoon.BillingService.RestoreTransactions;
import com.norlanex.taleofthedragoon.Consts.PurchaseState;
import com.norlanex.taleofthedragoon.Consts.ResponseCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** In-app purchase from Unity's calls through InAppPurchase and BillingService to the market. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	/**
	 * Observer callbacks in the order they ran, each written as one line of text.
	 */
	private final List<String> heard = new ArrayList<String>();
	private WebMediatorActivity activity;

	/** Answers every request with one error code. */
	static class FailingMarket extends MarketBillingService {
		@Override
		protected int answer(String method) {
			// The ordinal is the number the market sends; BillingService maps it back by position
			// to RESULT_BILLING_UNAVAILABLE.
			return ResponseCode.RESULT_BILLING_UNAVAILABLE.ordinal();
		}
	}

	/** The host's part: the binder that answers the market's intent. */
	private <T extends MarketBillingService> T connect(T market) {
		Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
		// With this in place, bindService on the market intent connects to the given binder once
		// the main looper runs.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(Consts.MARKET_PACKAGE, MarketBillingService.class.getName()), market);
		return market;
	}

	/**
	 * The method name of each request the market received, in order.
	 */
	private List<String> methods(MarketBillingService market) {
		List<String> methods = new ArrayList<String>();
		for (Bundle request : market.requests) {
			methods.add(request.getString(Consts.BILLING_REQUEST_METHOD));
		}
		return methods;
	}

	@Before
	public void launchAndListen() {
		activity = launch().get();
		// Callbacks are posted through the main looper, so heard stays empty until idle().
		ResponseHandler.register(new PurchaseObserver(activity, new Handler(Looper.getMainLooper())) {
			public void onBillingSupported(boolean supported) {
				heard.add("supported " + supported);
			}

			public void onPurchaseStateChange(PurchaseState state, String itemId, int quantity, long time, String payload) {
				heard.add(state + " " + itemId + " " + quantity + " " + time + " " + payload);
			}

			public void onRequestPurchaseResponse(RequestPurchase request, ResponseCode code) {
				heard.add("purchase " + request.mProductId + " " + code);
			}

			public void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode code) {
				heard.add("restore " + code);
			}
		});
	}

	@Test
	public void requestsMadeBeforeTheMarketConnectsWaitAndAreAnsweredUnpaid() {
		MarketBillingService market = connect(new MarketBillingService());
		activity.InitAppPurchase();
		activity.RequestPurchase("gem_100");
		activity.RestoreTransaction();
		// No request reaches the market until the connection is delivered by idle().
		assertTrue(market.requests.isEmpty());
		idle();
		assertEquals(Arrays.asList("CHECK_BILLING_SUPPORTED", "REQUEST_PURCHASE", "RESTORE_TRANSACTIONS"), methods(market));
		assertEquals("gem_100", market.requests.get(1).getString(Consts.BILLING_REQUEST_ITEM_ID));
		// These answers show that requests queued while connecting were all run once the binder
		// connected.
		assertEquals(Arrays.asList("supported true", "purchase gem_100 RESULT_USER_CANCELED", "restore RESULT_OK"), heard);

		// The binder is connected now, so this request is sent at once; only its callback waits
		// for idle().
		activity.RequestPurchase("gem_500");
		idle();
		assertEquals("purchase gem_500 RESULT_USER_CANCELED", heard.get(3));
	}

	@Test
	public void finishPurchaseReportsEachOrderAndConfirmsIt() {
		MarketBillingService market = connect(new MarketBillingService());
		activity.FinishPurchase("7\t{\"nonce\":1,\"orders\":["
				+ "{\"notificationId\":\"n1\",\"productId\":\"gem_100\",\"purchaseTime\":1000,\"purchaseState\":0,\"developerPayload\":\"p\"},"
				+ "{\"notificationId\":\"n2\",\"productId\":\"gem_500\",\"purchaseTime\":2000,\"purchaseState\":2}]}");
		idle();
		// The second order has no developerPayload, so null is heard, and its purchaseState of 2
		// maps to REFUNDED.
		assertEquals(Arrays.asList("PURCHASED gem_100 1 1000 p", "REFUNDED gem_500 1 2000 null"), heard);
		assertEquals(Arrays.asList("CONFIRM_NOTIFICATIONS"), methods(market));
		assertArrayEquals(new String[] { "n1", "n2" }, market.requests.get(0).getStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS));

		// An empty orders array reports and confirms nothing, and text that is not JSON is logged
		// and dropped.
		activity.FinishPurchase("{\"orders\":[]}");
		activity.FinishPurchase("7\tnot json");
		idle();
		assertEquals(2, heard.size());
		assertEquals(1, market.requests.size());
	}

	@Test
	public void marketErrorsReachTheObserver() {
		connect(new FailingMarket());
		activity.InitAppPurchase();
		activity.RequestPurchase("gem_100");
		idle();
		// Any code other than RESULT_OK makes the support check report false.
		assertEquals(Arrays.asList("supported false", "purchase gem_100 RESULT_BILLING_UNAVAILABLE"), heard);
	}

	@Test
	public void withNoMarketToBindEveryRequestIsUnavailable() {
		// Binding fails for every request. The support check reports false, and the restore, which
		// tries to bind again and fails, is answered RESULT_SERVICE_UNAVAILABLE.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(Consts.MARKET_BILLING_SERVICE_ACTION);
		activity.InitAppPurchase();
		activity.RestoreTransaction();
		idle();
		assertEquals(Arrays.asList("supported false", "restore RESULT_SERVICE_UNAVAILABLE"), heard);
	}
}
