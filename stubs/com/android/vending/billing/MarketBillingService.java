/*
 * Stand-in for the market's billing service (the store, not rebuilt here). It answers unpaid:
 * billing is supported, every purchase comes back cancelled by the user, a restore finds nothing
 * and confirmations are accepted. It keeps every request it was asked, so a run can show it.
 * Which binder answers the market's intent is the host's part (Robolectric's shadow here).
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MarketBillingService extends IMarketBillingService.Stub {
	static final int RESULT_OK = 0;
	static final int RESULT_USER_CANCELED = 1;
	static final int RESULT_DEVELOPER_ERROR = 5;

	public final List<Bundle> requests = new ArrayList<Bundle>();

	@Override
	public Bundle sendBillingRequest(Bundle request) {
		requests.add(request);
		Log.i("Market", "request " + request);
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", answer(request.getString("BILLING_REQUEST")));
		return response;
	}

	/** The response code for a request; unpaid: a purchase is always cancelled. */
	protected int answer(String method) {
		if ("REQUEST_PURCHASE".equals(method)) {
			return RESULT_USER_CANCELED;
		}
		if ("CHECK_BILLING_SUPPORTED".equals(method) || "RESTORE_TRANSACTIONS".equals(method)
				|| "CONFIRM_NOTIFICATIONS".equals(method)) {
			return RESULT_OK;
		}
		return RESULT_DEVELOPER_ERROR;
	}
}
