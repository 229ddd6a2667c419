/*
 * Forwards purchase, restore, finish and support-check requests to a BillingService. Init must run
 * first. It creates a Handler on the calling thread, builds an observer tied to the activity,
 * creates the service with the given context and registers the observer with ResponseHandler.
 * Until Init runs, mBillingService is null and every public request is silently ignored.
 */
package com.norlanex.taleofthedragoon;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.norlanex.taleofthedragoon.BillingService.RequestPurchase;
import com.norlanex.taleofthedragoon.BillingService.RestoreTransactions;
import com.norlanex.taleofthedragoon.Consts.PurchaseState;
import com.norlanex.taleofthedragoon.Consts.ResponseCode;

public class InAppPurchase{
	String TAG = "InAppPurchase";
	private TssPurchaseObserver mTssPurchaseObserver;
	private Handler mHandler;
	
	private class TssPurchaseObserver extends PurchaseObserver {
		
		public TssPurchaseObserver(Activity activity, Handler handler) {
			super(activity, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
		}

		@Override
		public void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
				int quantity, long purchaseTime, String developerPayload) {
			if (purchaseState == PurchaseState.PURCHASED) {
				
			}
		}

		@Override
		public void onRequestPurchaseResponse(RequestPurchase request,
				ResponseCode responseCode) {
			if (responseCode == ResponseCode.RESULT_OK) {
			} else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
			} else {
			}
		}

		@Override
		public void onRestoreTransactionsResponse(RestoreTransactions request,
				ResponseCode responseCode) {
			if (responseCode == ResponseCode.RESULT_OK) {
			} else {
			}
		}
	
	}

    private BillingService mBillingService = null;

	public void Init(Activity activity, Context context) {
		// new Handler() binds to the calling thread's Looper. Init must therefore run on a thread
		// that has one, such as the UI thread, or it throws.
		mHandler = new Handler();
		mTssPurchaseObserver = new TssPurchaseObserver(activity, mHandler);

		mBillingService = new BillingService();
		mBillingService.setContext(context);
		
		// register observer to receive purchase results
		ResponseHandler.register(mTssPurchaseObserver);
		
		Log.i(TAG, "Init");
	}

    public void checkBillingSupported() {
    	Log.i(TAG, "checkBillingSupported");
        if (mBillingService != null)
        {
        	mBillingService.checkBillingSupported();
        }
    }

	public void RequestPurchase(String skuId)
	{
    	Log.i(TAG, "Purchase" + skuId);
    	// A call made before Init is dropped with no error. The SKU id goes through unchanged,
    	// with null as the second argument.
    	if(mBillingService != null)
    		mBillingService.requestPurchase(skuId, null);
    }
	
	public void RestoreTransaction(){
		if(mBillingService != null)
    		mBillingService.restoreTransactions();
	}

	public void FinishPurchase(int startId, String signedData)
	{
		// startId and signedData are passed to the service as received, with no checks here.
		if(mBillingService != null)
		{
			mBillingService.finishPurchase(startId, signedData);
		}
	}
	
}
