package com.talrarel.time.studio.STFramework.Unity;

/**
 * The launcher activity: sets up on create and keeps the screen on. The game's licence key from its
 * store listing does not ship here, so every purchase fails its signature check.
 */
public class MainActivity extends UnityPurchaseActivity
{
	public MainActivity()
	{
		super(true, true, "");
	}
}
