/*
 * Parses one purchase JSON object into read-only fields, plus an item type that the caller
 * supplies rather than one read from the JSON.
 */
package com.talrarel.time.studio.STFramework.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, read from the billing service's purchase JSON.
 */
public class Purchase
{
	public Purchase(String iItemType, String iJson) throws JSONException
	{
		JSONObject aObject = new JSONObject(iJson);
		mItemType = iItemType;
		mOrderID = aObject.optString("orderId");
		// productId is the only required key, because getString throws JSONException when it is
		// missing. The opt calls give "" or 0 for missing keys, so a purchase with no token or
		// time still builds.
		mProductID = aObject.getString("productId");
		mPurchaseTime = aObject.optLong("purchaseTime");
		mPurchaseState = aObject.optInt("purchaseState");
		mDeveloperPayload = aObject.optString("developerPayload");
		mToken = aObject.optString("purchaseToken");
	}

	public String GetItemType()
	{
		return mItemType;
	}

	public String GetOrderID()
	{
		return mOrderID;
	}

	public String GetProductID()
	{
		return mProductID;
	}

	public long GetPurchaseTime()
	{
		return mPurchaseTime;
	}

	public int GetPurchaseState()
	{
		return mPurchaseState;
	}

	public String GetDeveloperPayload()
	{
		return mDeveloperPayload;
	}

	public String GetToken()
	{
		return mToken;
	}

	private String mItemType;
	private String mOrderID;
	private String mProductID;
	private long mPurchaseTime;
	private int mPurchaseState;
	private String mDeveloperPayload;
	private String mToken;
}
