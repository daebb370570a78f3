// Stand-in for the Play Store's billing service: supports "inapp" and "subs" at version 3, owns and
// charges nothing; its buy screen is answered only by whoever runs the app, and only a test's own
// AddPurchase makes a product owned.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingService extends IInAppBillingService.Stub
{
	public InAppBillingService(Context iContext)
	{
		mContext = iContext;
	}

	public void AddPurchase(String iType, String iJson, String iSignature) throws JSONException
	{
		JSONObject aObject = new JSONObject(iJson);
		mOwned.put(aObject.getString("purchaseToken"), new String[] { iType, aObject.getString("productId"), iJson, iSignature });
	}

	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return (apiVersion >= 3 && (type.equals("inapp") || type.equals("subs"))) ? 0 : 3;
	}

	/**
	 * The developer payload is ignored here, while the real service writes it into the purchase
	 * JSON.
	 */
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle aBundle = new Bundle();
		for(String[] aOwned : mOwned.values())
		{
			if(aOwned[1].equals(sku))
			{
				aBundle.putInt("RESPONSE_CODE", 7);
				return aBundle;
			}
		}
		Intent aScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		aBundle.putInt("RESPONSE_CODE", isBillingSupported(apiVersion, packageName, type));
		aBundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, aScreen, PendingIntent.FLAG_IMMUTABLE));
		return aBundle;
	}

	/**
	 * Returns all matches in one bundle, with no INAPP_PURCHASE_ITEM_LIST or continuation token,
	 * unlike the real service.
	 */
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> aDataList = new ArrayList<String>();
		ArrayList<String> aSignatureList = new ArrayList<String>();
		for(String[] aOwned : mOwned.values())
		{
			if(aOwned[0].equals(type))
			{
				aDataList.add(aOwned[2]);
				aSignatureList.add(aOwned[3]);
			}
		}
		Bundle aBundle = new Bundle();
		aBundle.putInt("RESPONSE_CODE", isBillingSupported(apiVersion, packageName, type));
		aBundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", aDataList);
		aBundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", aSignatureList);
		return aBundle;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return (mOwned.remove(purchaseToken) != null) ? 0 : 8;
	}

	private Context mContext;
	private Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
}
