/*
 * Delivers market answers to a single static PurchaseObserver. Each method reads the observer
 * under the class lock, then posts a Runnable through the observer's Handler that calls the
 * matching callback.
 */
package com.norlanex.taleofthedragoon;

import com.norlanex.taleofthedragoon.BillingService.RequestPurchase;
import com.norlanex.taleofthedragoon.BillingService.RestoreTransactions;
import com.norlanex.taleofthedragoon.Consts.PurchaseState;
import com.norlanex.taleofthedragoon.Consts.ResponseCode;

/**
 * Hands each answer of the market to the registered observer, on the observer's Handler. With
 * no observer registered, answers are dropped.
 */
public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	/**
	 * Replaces any earlier observer; passing null stops all delivery.
	 */
	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	private static synchronized PurchaseObserver observer() {
		return sPurchaseObserver;
	}

	static void checkBillingSupportedResponse(final boolean supported) {
		// Read once per answer and captured, so a posted answer reaches the observer that was
		// current when it arrived, even if register is called later.
		final PurchaseObserver observer = observer();
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onBillingSupported(supported);
				}
			});
		}
	}

	static void responseCodeReceived(final RequestPurchase request, final ResponseCode responseCode) {
		final PurchaseObserver observer = observer();
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onRequestPurchaseResponse(request, responseCode);
				}
			});
		}
	}

	static void responseCodeReceived(final RestoreTransactions request, final ResponseCode responseCode) {
		final PurchaseObserver observer = observer();
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onRestoreTransactionsResponse(request, responseCode);
				}
			});
		}
	}

	static void purchaseResponse(final PurchaseState purchaseState, final String productId,
			final long purchaseTime, final String developerPayload) {
		final PurchaseObserver observer = observer();
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					// The quantity passed is always 1.
					observer.onPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
				}
			});
		}
	}
}
