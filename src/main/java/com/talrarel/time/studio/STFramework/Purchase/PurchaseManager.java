/*
 * Wraps the in-app billing v3 service for one context. StartSetup binds to the service and records
 * whether in-app and subscription billing are supported. The launch methods open the buy screen,
 * whose answer comes back through OnActivityResult, while queries and consumes run as tasks posted
 * to mHandler. Purchase data is kept only when Verify checks its signature against the Base64
 * public key. Each operation reports to its own listener, which must be set before the operation
 * starts, and mIsAsync marks a buy screen, query or consume whose result is still pending.
 */
package com.talrarel.time.studio.STFramework.Purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Speaks Google Play's in-app billing v3 service. Async calls return at once and call their listener
 * later on the thread that made the manager.
 */
public class PurchaseManager
{
	public interface OnSetupFinishedListener
	{
		void OnSetupFinished(Result iResult);
	}

	public interface OnPurchaseFinishedListener
	{
		void OnPurchaseFinished(Result iResult, Purchase iPurchase);
	}

	public interface OnQueryInventoryFinishedListener
	{
		void OnQueryInventoryFinished(Result iResult, Inventory iInventory);
	}

	public interface OnConsumeFinishedListener
	{
		void OnConsumeFinished(Result iResult, Purchase iPurchase);

		void OnConsumeMultiFinished(List<Result> iResults, List<Purchase> iPurchases);
	}

	/**
	 * Handler() takes the calling thread's looper, so the manager must be made on a thread that
	 * has one, and each posted query and consume runs on that thread.
	 */
	public PurchaseManager(Context iContext, String iPublicKey)
	{
		mContext = iContext;
		mPublicKey = iPublicKey;
		mHandler = new Handler();
	}

	public void SetSetupFinishedListener(OnSetupFinishedListener iListener)
	{
		mSetupListener = iListener;
	}

	public void SetPurchaseFinishedListener(OnPurchaseFinishedListener iListener)
	{
		mPurchaseListener = iListener;
	}

	public void SetQueryInventoryFinishedListener(OnQueryInventoryFinishedListener iListener)
	{
		mQueryListener = iListener;
	}

	public void SetConsumeFinishedListener(OnConsumeFinishedListener iListener)
	{
		mConsumeListener = iListener;
	}

	public boolean IsSetup()
	{
		return mIsSetup;
	}

	public boolean IsSubscriptionSupported()
	{
		return mIsSubscriptionSupported;
	}

	public boolean IsAsyncOperation()
	{
		return mIsAsync;
	}

	public void StartSetup()
	{
		// Setup finishes in this callback rather than in StartSetup, unless binding fails at once.
		mConnection = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName iName, IBinder iBinder)
			{
				mService = IInAppBillingService.Stub.asInterface(iBinder);
				Result aResult;
				try
				{
					aResult = new Result(mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP), "Billing v3 for inapp");
					mIsSetup = aResult.IsSuccess();
					// Subscriptions are asked about only when in-app billing is supported. If this
					// second call throws, mIsSetup stays true while the listener gets
					// RESPONSE_ERROR.
					mIsSubscriptionSupported = mIsSetup && mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_SUBS) == RESPONSE_OK;
				}
				catch(RemoteException e)
				{
					aResult = new Result(RESPONSE_ERROR, "Remote call failed: " + e);
				}
				mSetupListener.OnSetupFinished(aResult);
			}

			// From here on, Launch and the inventory query answer billing unavailable, since both
			// check mIsSetup.
			public void onServiceDisconnected(ComponentName iName)
			{
				mService = null;
				mIsSetup = false;
			}
		};

		// Android rejects implicit intents for bindService, so the store's package is set
		// explicitly.
		Intent aIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// On failure the connection is dropped so that Terminate will not unbind it, and the
		// listener is called before StartSetup returns.
		if(mContext.bindService(aIntent, mConnection, Context.BIND_AUTO_CREATE) == false)
		{
			mConnection = null;
			mSetupListener.OnSetupFinished(new Result(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable"));
		}
	}

	public void Terminate()
	{
		if(mConnection != null)
		{
			mContext.unbindService(mConnection);
		}
		mConnection = null;
		mService = null;
		mIsSetup = false;
	}

	public void LaunchPurchaseFlow(Activity iActivity, String iProductID)
	{
		LaunchPurchaseFlow(iActivity, iProductID, "");
	}

	public void LaunchPurchaseFlow(Activity iActivity, String iProductID, String iDeveloperPayload)
	{
		Launch(iActivity, iProductID, ITEM_TYPE_INAPP, iDeveloperPayload);
	}

	public void LaunchPurchaseFlow_Subscription(Activity iActivity, String iProductID)
	{
		Launch(iActivity, iProductID, ITEM_TYPE_SUBS, "");
	}

	/**
	 * Returns false for any other request code, so the activity can handle its own results.
	 */
	public boolean OnActivityResult(int iRequestCode, int iResultCode, Intent iData)
	{
		if(iRequestCode != REQUEST_CODE)
		{
			return false;
		}

		mIsAsync = false;
		Purchase aPurchase = null;
		// For example, RESULT_CANCELED gives 1 whatever the data holds, a null Intent otherwise
		// gives 6, and an Intent without RESPONSE_CODE counts as 0, which is success.
		int aResponse = (iResultCode == Activity.RESULT_CANCELED) ? RESPONSE_USER_CANCELED : (iData == null) ? RESPONSE_ERROR : iData.getIntExtra("RESPONSE_CODE", RESPONSE_OK);
		Result aResult = new Result(aResponse, "Purchase not made");
		if(aResult.IsSuccess())
		{
			String aJson = iData.getStringExtra("INAPP_PURCHASE_DATA");
			try
			{
				// The purchase is built before its signature is checked, so on a failed check the
				// listener gets both the error and the parsed purchase. The purchase takes its
				// type from the value that Launch saved.
				aPurchase = new Purchase(mPurchaseItemType, aJson);
				aResult = Verify(aJson, iData.getStringExtra("INAPP_DATA_SIGNATURE")) ? new Result(RESPONSE_OK, "Purchase verified") : new Result(RESPONSE_ERROR, "Signature verification failed");
			}
			catch(JSONException e)
			{
				aResult = new Result(RESPONSE_ERROR, "Bad purchase data: " + e);
			}
		}

		mPurchaseListener.OnPurchaseFinished(aResult, aPurchase);
		return true;
	}

	public void QueryInventoryAsync()
	{
		mIsAsync = true;
		mHandler.post(new Runnable()
		{
			public void run()
			{
				Inventory aInventory = new Inventory();
				// Without setup nothing is queried, and the listener gets an empty inventory.
				Result aResult = mIsSetup ? QueryPurchases(aInventory, ITEM_TYPE_INAPP) : new Result(RESPONSE_BILLING_UNAVAILABLE, "Billing unavailable");
				// Subscriptions are queried only after the in-app query succeeds. Both queries
				// fill the same inventory, and the second result replaces the first.
				if(aResult.IsSuccess() && mIsSubscriptionSupported)
				{
					aResult = QueryPurchases(aInventory, ITEM_TYPE_SUBS);
				}
				mIsAsync = false;
				mQueryListener.OnQueryInventoryFinished(aResult, aInventory);
			}
		});
	}

	public void ConsumeAsync(Purchase iPurchase)
	{
		// The single form wraps its purchase in a one-element list, and iIsMulti picks which
		// listener method reports the outcome.
		Consume(Collections.singletonList(iPurchase), false);
	}

	public void ConsumeAsync(List<Purchase> iPurchases)
	{
		Consume(iPurchases, true);
	}

	private void Consume(final List<Purchase> iPurchases, final boolean iIsMulti)
	{
		mIsAsync = true;
		mHandler.post(new Runnable()
		{
			public void run()
			{
				List<Result> aResults = new ArrayList<Result>();
				// Purchases are consumed one at a time in list order, so aResults lines up with
				// iPurchases by index. A failed remote call gives RESPONSE_ERROR for that item,
				// and the loop goes on.
				for(Purchase aPurchase : iPurchases)
				{
					try
					{
						aResults.add(new Result(mService.consumePurchase(API_VERSION, mContext.getPackageName(), aPurchase.GetToken()), "Consume " + aPurchase.GetProductID()));
					}
					catch(RemoteException e)
					{
						aResults.add(new Result(RESPONSE_ERROR, "Remote call failed: " + e));
					}
				}
				mIsAsync = false;
				if(iIsMulti)
				{
					mConsumeListener.OnConsumeMultiFinished(aResults, iPurchases);
				}
				else
				{
					// Index 0 exists because the single form always passes exactly one purchase.
					mConsumeListener.OnConsumeFinished(aResults.get(0), iPurchases.get(0));
				}
			}
		});
	}

	private void Launch(Activity iActivity, String iProductID, String iItemType, String iDeveloperPayload)
	{
		// This result stands when billing is not set up, or when a subscription is asked for
		// without support, giving for example "subs billing unavailable".
		Result aResult = new Result(RESPONSE_BILLING_UNAVAILABLE, iItemType + " billing unavailable");
		try
		{
			if(mIsSetup && (iItemType.equals(ITEM_TYPE_INAPP) || mIsSubscriptionSupported))
			{
				Bundle aBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), iProductID, iItemType, iDeveloperPayload);
				aResult = new Result(aBundle.getInt("RESPONSE_CODE"), "Unable to buy " + iProductID);
				if(aResult.IsSuccess())
				{
					// Saved for OnActivityResult, which reads no item type from the Intent.
					mPurchaseItemType = iItemType;
					PendingIntent aBuyIntent = aBundle.getParcelable("BUY_INTENT");
					// REQUEST_CODE lets OnActivityResult pick out this answer. mIsAsync is set
					// only once the screen has started, and the return skips the failure report
					// below.
					iActivity.startIntentSenderForResult(aBuyIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
					mIsAsync = true;
					return;
				}
			}
		}
		catch(RemoteException | IntentSender.SendIntentException e)
		{
			aResult = new Result(RESPONSE_ERROR, "Remote call failed: " + e);
		}
		// Every failure path ends here with a null purchase.
		mPurchaseListener.OnPurchaseFinished(aResult, null);
	}

	private Result QueryPurchases(Inventory iInventory, String iItemType)
	{
		try
		{
			Bundle aBundle = mService.getPurchases(API_VERSION, mContext.getPackageName(), iItemType, null);
			int aResponse = aBundle.getInt("RESPONSE_CODE");
			if(aResponse == RESPONSE_OK)
			{
				List<String> aDataList = aBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				List<String> aSignatureList = aBundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The data and signature lists are paired by index. An entry whose signature fails
				// is dropped without changing the result code.
				for(int aIndex = 0; aIndex < aDataList.size(); aIndex++)
				{
					if(Verify(aDataList.get(aIndex), aSignatureList.get(aIndex)))
					{
						// Bad JSON aborts the rest of the query, but purchases already added stay
						// in the inventory that the listener receives.
						iInventory.AddPurchase(new Purchase(iItemType, aDataList.get(aIndex)));
					}
				}
			}
			return new Result(aResponse, "Query " + iItemType);
		}
		catch(JSONException e)
		{
			return new Result(RESPONSE_ERROR, "Bad purchase data: " + e);
		}
		catch(RemoteException e)
		{
			return new Result(RESPONSE_ERROR, "Remote call failed: " + e);
		}
	}

	// An empty key or signature fails.
	private boolean Verify(String iData, String iSignature)
	{
		try
		{
			Signature aSignature = Signature.getInstance("SHA1withRSA");
			// The key is decoded on each call. Any exception, such as a bad key or a null or
			// undecodable signature, is caught and gives false.
			aSignature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
			aSignature.update(iData.getBytes("UTF-8"));
			return aSignature.verify(Base64.decode(iSignature, Base64.DEFAULT));
		}
		catch(Exception e)
		{
			return false;
		}
	}

	public static final int RESPONSE_OK = 0;
	public static final int RESPONSE_USER_CANCELED = 1;
	public static final int RESPONSE_BILLING_UNAVAILABLE = 3;
	public static final int RESPONSE_ERROR = 6;

	private static final int API_VERSION = 3;
	private static final int REQUEST_CODE = 10001;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String ITEM_TYPE_SUBS = "subs";

	private Context mContext;
	private String mPublicKey;
	private Handler mHandler;
	private ServiceConnection mConnection;
	private IInAppBillingService mService;
	private boolean mIsSetup;
	private boolean mIsSubscriptionSupported;
	private boolean mIsAsync;
	/**
	 * Item type of the buy screen that Launch opened last.
	 */
	private String mPurchaseItemType;

	private OnSetupFinishedListener mSetupListener;
	private OnPurchaseFinishedListener mPurchaseListener;
	private OnQueryInventoryFinishedListener mQueryListener;
	private OnConsumeFinishedListener mConsumeListener;
}
