package com.norlanex.taleofthedragoon;

import android.app.Activity;
import android.os.Handler;

import com.norlanex.taleofthedragoon.BillingService.RequestPurchase;
import com.norlanex.taleofthedragoon.BillingService.RestoreTransactions;
import com.norlanex.taleofthedragoon.Consts.PurchaseState;
import com.norlanex.taleofthedragoon.Consts.ResponseCode;

/**
 * Hears the market's answers. ResponseHandler calls each method on the Handler given here, so the
 * observer runs on that Handler's thread.
 */
public abstract class PurchaseObserver {
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);

	void post(Runnable runnable) {
		mHandler.post(runnable);
	}
}
