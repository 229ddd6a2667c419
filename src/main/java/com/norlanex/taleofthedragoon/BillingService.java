/*
 * Wraps each billing call as a request object that is sent to the market's binder as a Bundle
 * holding the method name and that request's parameters. The integer answer is mapped to a
 * ResponseCode and passed to ResponseHandler. Requests made while no binder is connected wait in
 * mPendingRequests, and the first of them starts the bind. When the binder connects,
 * onServiceConnected runs the queue in arrival order; if binding fails, every queued request is
 * answered RESULT_SERVICE_UNAVAILABLE. finishPurchase parses the market's signed order list,
 * reports each order, and confirms the notification ids with one more request.
 */
package com.norlanex.taleofthedragoon;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.norlanex.taleofthedragoon.Consts.PurchaseState;
import com.norlanex.taleofthedragoon.Consts.ResponseCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Sends the app's billing requests to the market's billing service. It binds to the market on the
 * first request; requests made before the connection wait for it. Answers go to ResponseHandler.
 */
public class BillingService extends Service implements ServiceConnection {
	private static final String TAG = "BillingService";
	/**
	 * Set only between onServiceConnected and onServiceDisconnected; request() sends at once only
	 * while it is non-null.
	 */
	private IMarketBillingService mService = null;
	/**
	 * Stays true from a successful bindService until a disconnect, so requests made while
	 * connecting only queue instead of binding again. A failed bind leaves it false, so the next
	 * request tries to bind again.
	 */
	private boolean mBinding = false;
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

	abstract class BillingRequest {
		private final String mMethod;

		BillingRequest(String method) {
			mMethod = method;
		}

		/** Sends the request now, or once the market is connected. */
		void request() {
			if (mService != null) {
				run();
				return;
			}
			mPendingRequests.add(this);
			if (!mBinding) {
				bindToMarketBillingService();
			}
		}

		void run() {
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST_METHOD, mMethod);
			addParams(request);
			ResponseCode responseCode;
			try {
				Bundle response = mService.sendBillingRequest(request);
				// The integer is looked up by position in ResponseCode, and any number outside its
				// range becomes RESULT_ERROR: for example, 3 gives RESULT_BILLING_UNAVAILABLE and
				// 9 gives RESULT_ERROR.
				responseCode = ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE));
			} catch (RemoteException e) {
				Log.e(TAG, mMethod + " failed", e);
				// A failed binder call is answered like an unreachable market, so the subclass
				// still receives a code.
				responseCode = ResponseCode.RESULT_SERVICE_UNAVAILABLE;
			}
			Log.i(TAG, mMethod + ": " + responseCode);
			responseCodeReceived(responseCode);
		}

		/**
		 * Adds nothing by default, so CHECK_BILLING_SUPPORTED and RESTORE_TRANSACTIONS carry only
		 * the method name.
		 */
		void addParams(Bundle request) {
		}

		abstract void responseCodeReceived(ResponseCode responseCode);
	}

	class CheckBillingSupported extends BillingRequest {
		CheckBillingSupported() {
			super("CHECK_BILLING_SUPPORTED");
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			// Every code but RESULT_OK reports billing as unsupported, including the
			// RESULT_SERVICE_UNAVAILABLE given after a failed bind.
			ResponseHandler.checkBillingSupportedResponse(responseCode == ResponseCode.RESULT_OK);
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;

		RequestPurchase(String productId, String developerPayload) {
			super("REQUEST_PURCHASE");
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		void addParams(Bundle request) {
			request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
			// A null payload leaves the key out of the Bundle rather than storing null.
			if (mDeveloperPayload != null) {
				request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			}
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public class RestoreTransactions extends BillingRequest {
		RestoreTransactions() {
			super("RESTORE_TRANSACTIONS");
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	class ConfirmNotifications extends BillingRequest {
		private final String[] mNotifyIds;

		ConfirmNotifications(String[] notifyIds) {
			super("CONFIRM_NOTIFICATIONS");
			mNotifyIds = notifyIds;
		}

		@Override
		void addParams(Bundle request) {
			request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
		}

		/**
		 * The answer to a confirmation is dropped, and nothing reaches the observer.
		 */
		@Override
		void responseCodeReceived(ResponseCode responseCode) {
		}
	}

	/** The service is made with new, so the context it works in is handed to it here. */
	public void setContext(Context context) {
		// bindService goes through this base context, so it must be set before the first request
		// that has to bind.
		attachBaseContext(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// No client can bind to this object; it serves only as the connection to the market.
		return null;
	}

	private void bindToMarketBillingService() {
		Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
		intent.setPackage(Consts.MARKET_PACKAGE);
		mBinding = bindService(intent, this, Context.BIND_AUTO_CREATE);
		if (!mBinding) {
			Log.e(TAG, "Could not bind to the market's billing service");
			// Queued requests are answered here without reaching run(), in the order they were
			// made.
			while (!mPendingRequests.isEmpty()) {
				mPendingRequests.removeFirst().responseCodeReceived(ResponseCode.RESULT_SERVICE_UNAVAILABLE);
			}
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.d(TAG, "Billing service connected");
		mService = IMarketBillingService.Stub.asInterface(service);
		// Each waiting request is sent in arrival order, now that mService is set.
		while (!mPendingRequests.isEmpty()) {
			mPendingRequests.removeFirst().run();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.w(TAG, "Billing service disconnected");
		// Clearing both makes the next request queue up and bind again.
		mService = null;
		mBinding = false;
	}

	public void checkBillingSupported() {
		new CheckBillingSupported().request();
	}

	public void requestPurchase(String productId, String developerPayload) {
		new RequestPurchase(productId, developerPayload).request();
	}

	public void restoreTransactions() {
		new RestoreTransactions().request();
	}

	/**
	 * Reports each order of the market's signed JSON to the observer, then confirms the orders'
	 * notification ids to the market.
	 */
	public void finishPurchase(int startId, String signedData) {
		Log.i(TAG, "finishPurchase startId=" + startId);
		ArrayList<String> notifyIds = new ArrayList<String>();
		try {
			// A missing orders array gives null, so the loop runs zero times and nothing is
			// reported or confirmed.
			JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				// An order without a notification id is still reported but is not confirmed.
				if (order.has("notificationId")) {
					notifyIds.add(order.getString("notificationId"));
				}
				// purchaseState maps by position: 0 gives PURCHASED, 2 gives REFUNDED, and any
				// out-of-range number gives CANCELED. A missing developerPayload is passed as
				// null. Example: orders n1 with state 0 and n2 with state 2 give a PURCHASED
				// report, a REFUNDED report, and one confirmation carrying n1 and n2.
				ResponseHandler.purchaseResponse(PurchaseState.valueOf(order.getInt("purchaseState")),
						order.getString("productId"), order.getLong("purchaseTime"),
						order.optString("developerPayload", null));
			}
		} catch (JSONException e) {
			Log.e(TAG, "Bad signed data: " + signedData, e);
			// Returns before confirming anything. Orders read before the bad entry have already
			// been posted to the observer, but none of their ids are confirmed.
			return;
		}
		if (!notifyIds.isEmpty()) {
			new ConfirmNotifications(notifyIds.toArray(new String[notifyIds.size()])).request();
		}
	}
}
