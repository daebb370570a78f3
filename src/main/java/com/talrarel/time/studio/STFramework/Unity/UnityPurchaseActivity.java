/*
 * Bridges an in-app billing manager to Unity. Unity-side code calls the public methods to register
 * products, check support, start purchases and query owned items, and results come back as
 * messages to the Unity object named by SEND_MESSAGE_OBJECT_NAME, mostly as JSON built with Gson.
 * SetUpActivity creates the PurchaseManager with its four listeners before the Unity player, and
 * each request's outcome arrives later in a listener. Purchases and inventory results are
 * classified by mProductMap: consumables are consumed first and reported only after consumption
 * succeeds, while other products are reported at once. The statics sInstance and sGson live from
 * onCreate to onDestroy.
 */
package com.talrarel.time.studio.STFramework.Unity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talrarel.time.studio.STFramework.Debug;
import com.talrarel.time.studio.STFramework.Purchase.Inventory;
import com.talrarel.time.studio.STFramework.Purchase.Purchase;
import com.talrarel.time.studio.STFramework.Purchase.PurchaseManager;
import com.talrarel.time.studio.STFramework.Purchase.Result;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnityPurchaseActivity extends UnityActivity
{
	public UnityPurchaseActivity(boolean iIsSetupOnCreate, boolean iIsKeepScreen, String iPublicKey)
	{
		// Passing false keeps the base onCreate from setting up, so setup runs once, in this
		// class's onCreate after sInstance and sGson exist.
		super(false, iIsKeepScreen);

		mPublicKey = iPublicKey;
		mIsSetupOnCreate = iIsSetupOnCreate;
		mMainThreadHandler = null;
		mPurchaseManager = null;
		mIsPurchase = false;
		mProductMap = new HashMap<String, Integer>();
	}

	@Override
	public void SetUpActivity()
	{
		// Handler() binds to the calling thread's looper, so this must run on the main thread for
		// the posted purchase and query runnables to run there.
		mMainThreadHandler = new Handler();

		mPurchaseManager = new PurchaseManager(this, mPublicKey);
		mPurchaseManager.SetSetupFinishedListener(SETUP_FINISHED_LISTENER);
		mPurchaseManager.SetPurchaseFinishedListener(PURCHASE_FINISHED_LISTENER);
		mPurchaseManager.SetQueryInventoryFinishedListener(QUERY_INVENTORY_FINISHED_LISTENER);
		mPurchaseManager.SetConsumeFinishedListener(CONSUME_FINISHED_LISTENER);
		mPurchaseManager.StartSetup();

		super.SetUpActivity();

		UnitySendMessage("OnSetupActivity", "");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sInstance = this;
		// Created before SetUpActivity because the listeners serialize their map parameters with
		// sGson.
		sGson = new GsonBuilder().create();

		if(mIsSetupOnCreate == true)
		{
			SetUpActivity();

			View aView = mUnityPlayer.getView();
			setContentView(aView);
			aView.requestFocus();
		}
	}

	@Override
	protected void onDestroy ()
	{
		// Send message for Unity.
		UnitySendMessage("OnDestroyActivity", "");

		// Release buy manager.
		mIsPurchase = false;
		if(mPurchaseManager != null)
		{
			mPurchaseManager.Terminate();
		}
		mPurchaseManager = null;
		mMainThreadHandler = null;

		// The statics are cleared only after super.onDestroy has quit the player, and the
		// OnDestroyActivity message above is sent while the player is still running.
		super.onDestroy();

		sInstance = null;
		sGson = null;
	}

	/**
	 * Requires SetUpActivity to have run, since mPurchaseManager is used here without a null
	 * check.
	 */
	protected boolean OnPurchaseResult(int requestCode, int resultCode, Intent data)
	{
		return mPurchaseManager.OnActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Pass the result on only if the purchase manager did not handle it.
		if(OnPurchaseResult(requestCode, resultCode, data) == false)
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}


	public boolean ClearProducts()
	{
		Debug.LogDebug(getClass(), "ClearProducts");

		mProductMap.clear();
		return true;
	}

	/**
	 * Records the product only once the purchase manager exists, so registering before
	 * SetUpActivity returns false. Registering an ID again overwrites its consumable flag. Only
	 * registered products are checked in the inventory reply.
	 */
	public boolean RegisterProduct_InApp(String iProductID, boolean iIsConsumable)
	{
		Debug.LogDebug(getClass(), "RegisterProduct_InApp");

		boolean aResult = false;

		if(mPurchaseManager != null)
		{
			mProductMap.put(iProductID, iIsConsumable ? PRODUCT_CONSUMABLE : PRODUCT_NON_CONSUMABLE);
			aResult = true;
		}

		return aResult;
	}

	public boolean CheckBillingSupported_InApp()
	{
		Debug.LogDebug(getClass(), "CheckBillingSupported_InApp");
		return (mPurchaseManager != null) && mPurchaseManager.IsSetup();
	}

	public boolean CheckBillingSupported_Subscription()
	{
		return (mPurchaseManager != null) && mPurchaseManager.IsSubscriptionSupported();
	}

	/**
	 * A true return means the purchase flow was queued on the main thread, not that it succeeded;
	 * the outcome reaches Unity as OnRequestPurchaseResponse from PURCHASE_FINISHED_LISTENER. It
	 * returns false before setup and while the manager reports another asynchronous operation in
	 * progress.
	 */
	public boolean RequestPurchase_InApp(final String iProductID)
	{
		Debug.LogDebug(getClass(), "RequestPurchase_InApp");

		boolean aResult = false;
		if( (mPurchaseManager != null) && (mPurchaseManager.IsAsyncOperation() == false) )
		{
			mMainThreadHandler.post(new Runnable()
			{
				public void run()
				{
					mPurchaseManager.LaunchPurchaseFlow(UnityPurchaseActivity.this, iProductID);
				}
			});

			aResult = true;
		}

		return aResult;
	}

	/**
	 * Same as the single-argument form, but passes a developer payload to the flow;
	 * CallPurchaseStateChanged later sends a purchase's payload back to Unity.
	 */
	public boolean RequestPurchase_InApp(final String iProductID, final String iDeveloperPayload)
	{
		Debug.LogDebug(getClass(), "RequestPurchase_InApp");

		boolean aResult = false;
		if( (mPurchaseManager != null) && (mPurchaseManager.IsAsyncOperation() == false) )
		{
			mMainThreadHandler.post(new Runnable()
			{
				public void run()
				{
					mPurchaseManager.LaunchPurchaseFlow(UnityPurchaseActivity.this, iProductID, iDeveloperPayload);
				}
			});

			aResult = true;
		}

		return aResult;
	}

	public boolean RequestPurchase_Subscription(final String iProductID)
	{
		Debug.LogDebug(getClass(), "RequestPurchase_Subscription");

		boolean aResult = false;

		if( (mPurchaseManager != null) && (mPurchaseManager.IsAsyncOperation() == false) )
		{
			mPurchaseManager.LaunchPurchaseFlow_Subscription(this, iProductID);
			aResult = true;
		}

		return aResult;
	}

	/**
	 * Returns true only when the query was posted; owned products are reported later through
	 * QUERY_INVENTORY_FINISHED_LISTENER.
	 */
	public boolean QueryInventory()
	{
		Debug.LogDebug(getClass(), "QueryInventory");
		boolean aResult = false;
		if(mPurchaseManager != null)
		{
			 Debug.LogDebug(getClass(), "QueryInventory A");
			if(mPurchaseManager.IsAsyncOperation() == false)
			{
				Debug.LogDebug(getClass(), "QueryInventory B");
				mMainThreadHandler.post(new Runnable()
				{
					public void run()
					{
						mPurchaseManager.QueryInventoryAsync();
					}
				});

				aResult = true;
			}
		}

		return aResult;
	}

	private final PurchaseManager.OnSetupFinishedListener SETUP_FINISHED_LISTENER = new PurchaseManager.OnSetupFinishedListener()
	{
		public void OnSetupFinished(Result iResult)
		{
			Debug.LogDebug(UnityPurchaseActivity.class, "Setup finished.");
			// mIsPurchase records the setup result. Unity receives a JSON object with Supported
			// set to that result and ProductType "inapp", whether setup succeeded or not.
			mIsPurchase = iResult.IsSuccess();

			HashMap<String, Object> aParameters = new HashMap<String, Object>();
			aParameters.put("Supported", mIsPurchase);
			aParameters.put("ProductType", "inapp");
			UnitySendMessage("OnBillingSupported", aParameters);

			if (mIsPurchase == false)
			{
				Debug.LogError(UnityPurchaseActivity.class, "Problem setting up in-app billing : " + iResult);
				return;
			}
			else
			{
				Debug.LogDebug(UnityPurchaseActivity.class, "Setup successful.");
			}
		}
	};


	private final PurchaseManager.OnPurchaseFinishedListener PURCHASE_FINISHED_LISTENER = new PurchaseManager.OnPurchaseFinishedListener()
	{
		public void OnPurchaseFinished(Result iResult, Purchase iPurchase)
		{
			Debug.LogDebug(UnityPurchaseActivity.class, "Purchase finished : " + iResult + ", purchase : " + iPurchase);

			String aPurchaseResponseCode = "";
			if(iResult.GetResponse() == 0)
			{
				aPurchaseResponseCode = "RESULT_OK";
			}
			else if(iResult.GetResponse() == 1)
			{
				aPurchaseResponseCode = "RESULT_USER_CANCELED";
			}
			else
			{
				aPurchaseResponseCode = "RESULT_FAILED";
			}

			HashMap<String, Object> aParameters = new HashMap<String, Object>();
			// Both product fields are sent as empty strings when iPurchase is null.
			aParameters.put("ProductID", (iPurchase != null)? iPurchase.GetProductID() : "");
			aParameters.put("ProductType", (iPurchase != null)? iPurchase.GetItemType() : "");
			aParameters.put("ResponseCode", aPurchaseResponseCode);
			UnitySendMessage("OnRequestPurchaseResponse", aParameters);

			if (iResult.IsFailure())
			{
				Debug.LogError(UnityPurchaseActivity.class, "Error purchasing [" + iResult.GetResponse() + "]:" + iResult.GetMessage());
				return;
			}
			else
			{
				Debug.LogDebug(UnityPurchaseActivity.class, "Purchase successful.");

				// On success the product's registered type decides the path. A consumable is
				// consumed first and reported to Unity only from CONSUME_FINISHED_LISTENER once
				// consumption succeeds, while a non-consumable is reported through
				// OnPurchaseStateChange right away.
				int aProductType = mProductMap.get(iPurchase.GetProductID());
				if (aProductType == PRODUCT_CONSUMABLE)
				{
					Debug.LogDebug(UnityPurchaseActivity.class, "Purchase is " + iPurchase.GetProductID() + ". Starting consumption.");
					mPurchaseManager.ConsumeAsync(iPurchase);
				}
				else if (aProductType == PRODUCT_NON_CONSUMABLE)
				{
					Debug.LogDebug(UnityPurchaseActivity.class, "Purchase is " + iPurchase.GetProductID() + ". Congratulating user.");
					CallPurchaseStateChanged(iPurchase);
				}
			}
		}
	};

	private PurchaseManager.OnQueryInventoryFinishedListener QUERY_INVENTORY_FINISHED_LISTENER = new PurchaseManager.OnQueryInventoryFinishedListener()
	{
		public void OnQueryInventoryFinished(Result iResult, Inventory iInventory)
		{
			// Unity is told the query ended before the result is checked, so it gets this message
			// on failure too, with no payload. Owned products follow as separate
			// OnPurchaseStateChange messages.
			UnitySendMessage("OnQueryInventoryFinished", "");

			if (iResult.IsFailure())
			{
				Debug.LogError(UnityPurchaseActivity.class, "Failed to query inventory : " + iResult);
				return;
			}
			else
			{
				Debug.LogDebug(UnityPurchaseActivity.class, "Query inventory was successful.");

				// Consume owned consumables, report the other owned products directly.
				if(mProductMap.isEmpty() == false)
				{
					List<Purchase> aConsumeList = new ArrayList<Purchase>();

					Purchase aPurchase = null;
					int aProductType = 0;
					// Walks the registered products, not the inventory, so owned items that were
					// never registered are ignored. For example, with a registered consumable A
					// and a non-consumable B both owned, B is reported at once and A joins the
					// consume list.
					for(String aProductID : mProductMap.keySet())
					{
						if (iInventory.HasPurchase(aProductID))
						{
							aPurchase = iInventory.GetPurchase(aProductID);
							Debug.LogDebug(UnityPurchaseActivity.class, "Purchase : " + aPurchase);

							aProductType = mProductMap.get(aProductID);
							if(aProductType == PRODUCT_CONSUMABLE)
							{
								aConsumeList.add(aPurchase);
							}
							else
							{
								CallPurchaseStateChanged(aPurchase);
							}
						}
					}

					if (aConsumeList.isEmpty() == false)
					{
						// All owned consumables go to the manager in one batch call.
						mPurchaseManager.ConsumeAsync(aConsumeList);
					}
				}
			}
		}
	};

	private PurchaseManager.OnConsumeFinishedListener CONSUME_FINISHED_LISTENER = new PurchaseManager.OnConsumeFinishedListener()
	{
		public void OnConsumeFinished(Result iResult, Purchase iPurchase)
		{
			Debug.LogDebug(UnityPurchaseActivity.class, "Consumption finished. Purchase : " + iPurchase + ", result : " + iResult);

			// A consumed purchase is reported to Unity only on success; a failed consumption sends
			// nothing to Unity.
			if (iResult.IsSuccess())
			{
				Debug.LogDebug(UnityPurchaseActivity.class, "Consumption successful. Provisioning.");
				CallPurchaseStateChanged(iPurchase);
			}
			else
			{
				Debug.LogError(UnityPurchaseActivity.class, "");
			}

			Debug.LogDebug(UnityPurchaseActivity.class, "End consumption flow.");
		}

		public void OnConsumeMultiFinished(List<Result> iResults, List<Purchase> iPurchases)
		{
			// Each result is paired with the purchase at the same index, so both lists must line
			// up, and each pair follows the single-consume path.
			for(int aIndex = 0; aIndex < iResults.size(); aIndex++)
			{
				OnConsumeFinished(iResults.get(aIndex), iPurchases.get(aIndex));
			}
		}
	};

	/**
	 * Every message goes to the same Unity object, SEND_MESSAGE_OBJECT_NAME, with the method name
	 * and a string argument, and is logged first.
	 */
	private static void UnitySendMessage(String iFunction, String iParameter)
	{
		Debug.LogDebug(UnityPurchaseActivity.class, "UnitySendMessage(" + SEND_MESSAGE_OBJECT_NAME + ", " + iFunction + ", " + iParameter + ")");
		UnityPlayer.UnitySendMessage(SEND_MESSAGE_OBJECT_NAME, iFunction, iParameter);
	}

	private static void UnitySendMessage(String iFunction, HashMap<String, Object> iParameters)
	{
		// Requires sGson, which exists only between onCreate and onDestroy; the map becomes one
		// JSON object string.
		UnitySendMessage(iFunction, sGson.toJson(iParameters));
	}

	private void CallPurchaseStateChanged(Purchase iPurchase)
	{
		// A missing payload is sent as an empty string, so Unity always gets a string there.
		String aDeveloperPayload = iPurchase.GetDeveloperPayload();
		if (aDeveloperPayload == null)
		{
			aDeveloperPayload = "";
		}

		String aPurchaseState = "";
		// State codes 0, 1 and 2 become PURCHASED, CANCELED and REFUNDED; any other code leaves
		// PurchaseState as an empty string.
		switch (iPurchase.GetPurchaseState())
		{
			case 0:
				aPurchaseState = PURCHASE_STATE_PURCHASED;
				break;

			case 1:
				aPurchaseState = PURCHASE_STATE_CANCELED;
				break;

			case 2:
				aPurchaseState = PURCHASE_STATE_REFUNDED;
				break;
		}

		HashMap<String, Object> aParameters = new HashMap<String, Object>();
		aParameters.put("PurchaseState", aPurchaseState);
		aParameters.put("ProductID", iPurchase.GetProductID());
		aParameters.put("OrderID", iPurchase.GetOrderID());
		aParameters.put("PurchaseTime", iPurchase.GetPurchaseTime());
		aParameters.put("DeveloperPayload", aDeveloperPayload);
		UnitySendMessage("OnPurchaseStateChange", aParameters);
	}

	private static final String SEND_MESSAGE_OBJECT_NAME = "ST_PurchaseManager";
    private static final String PURCHASE_STATE_PURCHASED = "PURCHASED";
	private static final String PURCHASE_STATE_CANCELED = "CANCELED";
	private static final String PURCHASE_STATE_REFUNDED = "REFUNDED";

	private static final int PRODUCT_CONSUMABLE = 0;
	private static final int PRODUCT_NON_CONSUMABLE = 1;

	/**
	 * Set in onCreate and cleared in onDestroy, giving outside callers the live activity or null.
	 */
	public static UnityPurchaseActivity sInstance = null;
	private static Gson sGson = null;

	private Handler mMainThreadHandler;

	private boolean mIsSetupOnCreate;
	/**
	 * Maps each registered product ID to PRODUCT_CONSUMABLE or PRODUCT_NON_CONSUMABLE. It is
	 * filled by RegisterProduct_InApp and read by the purchase and inventory listeners.
	 */
	private Map<String, Integer> mProductMap;

	private String mPublicKey;
	/**
	 * Holds whether billing setup succeeded; set by the setup listener and reset in onDestroy.
	 */
	private boolean mIsPurchase;
	// The helper object
	private PurchaseManager mPurchaseManager;
}
