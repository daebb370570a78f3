/*
 * Maps each product ID to its purchase. AddPurchase, which the manager's query calls, replaces any
 * earlier purchase with the same ID, and GetPurchase gives null for an unknown ID.
 */
package com.talrarel.time.studio.STFramework.Purchase;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases that a query found, by product ID.
 */
public class Inventory
{
	public boolean HasPurchase(String iProductID)
	{
		return mPurchaseMap.containsKey(iProductID);
	}

	public Purchase GetPurchase(String iProductID)
	{
		return mPurchaseMap.get(iProductID);
	}

	void AddPurchase(Purchase iPurchase)
	{
		mPurchaseMap.put(iPurchase.GetProductID(), iPurchase);
	}

	private Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
}
