/*
 * Runs UnityPurchaseActivity under Robolectric and checks what it does through the lines logged
 * under the tag "Unity", the window flags and the state of the billing service. Before each test,
 * a fresh local InAppBillingService is registered as the service that bindService connects to, so
 * the activity's billing setup reaches it. Own puts a purchase signed with the test's RSA key into
 * that service, and Answer feeds a buy screen's result back to the activity. Idle runs the posted
 * work in between these steps.
 */
package com.talrarel.time.studio.STFramework.Unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager.LayoutParams;

import com.android.vending.billing.InAppBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class UnityPurchaseActivityTest
{
	public static class DeferredActivity extends UnityPurchaseActivity
	{
		public DeferredActivity()
		{
			// With these arguments, DeferredSetupStartsOnCall expects the activity to log nothing
			// and refuse billing calls until SetUpActivity runs.
			super(false, false, "");
		}
	}

	// Holds the test's own public key.
	public static class PaidActivity extends UnityPurchaseActivity
	{
		public PaidActivity()
		{
			// The key is read when the activity is built, so SetUp must have set sKeys first.
			// Verify then accepts what Sign produces.
			super(true, false, Base64.getEncoder().encodeToString(sKeys.getPublic().getEncoded()));
		}
	}

	@Before
	public void SetUp() throws Exception
	{
		// One key pair serves every test, since the static sKeys survives between tests.
		sKeys = (sKeys != null) ? sKeys : KeyPairGenerator.getInstance("RSA").generateKeyPair();
		mService = new InAppBillingService(RuntimeEnvironment.getApplication());
		// bindService now connects to mService, so each test starts with a service that owns
		// nothing.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), mService);
	}

	@Test
	public void StartShowsPlayerAndSetsUpBilling()
	{
		ActivityController<MainActivity> aController = Start(MainActivity.class);

		assertEquals(aController.get().findViewById(android.R.id.content), aController.get().mUnityPlayer.getParent());
		assertTrue(aController.get().mUnityPlayer.isFocused());
		assertTrue(HasFlag(aController, LayoutParams.FLAG_FULLSCREEN));
		AssertLog("init(1, false)", "OnSetupActivity, )", "OnBillingSupported, {", "\"Supported\":true", "\"ProductType\":\"inapp\"");
	}

	@Test
	public void LifecycleReachesPlayer()
	{
		ActivityController<MainActivity> aController = Start(MainActivity.class);
		assertTrue(HasFlag(aController, LayoutParams.FLAG_KEEP_SCREEN_ON));
		// Pausing clears keep-screen-on and resuming sets it again. Each controller call returns
		// the controller, so HasFlag reads the window after that step.
		assertFalse(HasFlag(aController.pause(), LayoutParams.FLAG_KEEP_SCREEN_ON));
		assertTrue(HasFlag(aController.resume(), LayoutParams.FLAG_KEEP_SCREEN_ON));
		Configuration aConfiguration = new Configuration(aController.get().getResources().getConfiguration());
		aConfiguration.orientation = Configuration.ORIENTATION_LANDSCAPE;
		aController.windowFocusChanged(true).configurationChange(aConfiguration);

		AssertLog("pause()", "resume()", "windowFocusChanged(true)", "configurationChanged(");
	}

	@Test
	public void OnlyMultipleKeysGoToPlayer()
	{
		MainActivity aActivity = Start(MainActivity.class).get();

		// KEYCODE_A is 29 and the repeat count is 3, which gives onKeyMultiple(29, 3). The plain B
		// press (30) below must not reach the player.
		assertTrue(aActivity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A, 3)));
		aActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
		AssertLog("onKeyMultiple(29, 3)");
		assertFalse(UnityLog().contains("onKeyMultiple(30"));
	}

	@Test
	public void DeferredSetupStartsOnCall()
	{
		DeferredActivity aActivity = Robolectric.buildActivity(DeferredActivity.class).create().get();
		// The || chain passes only if all four calls return false before setup.
		assertFalse(aActivity.RegisterProduct_InApp("coin", true) || aActivity.CheckBillingSupported_InApp() || aActivity.RequestPurchase_InApp("coin") || aActivity.QueryInventory());
		assertEquals("", UnityLog());

		aActivity.SetUpActivity();
		Idle();
		AssertLog("init(1, false)", "OnSetupActivity", "\"Supported\":true");
		assertTrue(aActivity.CheckBillingSupported_InApp());
	}

	@Test
	public void CloseQuitsPlayerAndUnbindsBilling()
	{
		assertFalse(HasFlag(Start(MainActivity.class).destroy(), LayoutParams.FLAG_KEEP_SCREEN_ON));
		// UnityLog joins messages with "\n", so quit() must be the line right after the destroy
		// report.
		AssertLog("OnDestroyActivity, )\nquit()");
		// One unbound connection shows that destroy released the billing service.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void ClearedProductsAreNotRestored() throws Exception
	{
		PaidActivity aActivity = Start(PaidActivity.class).get();
		Own("inapp", "gem");
		// gem is owned and registered and then cleared, so the query must finish without reporting
		// it.
		aActivity.RegisterProduct_InApp("gem", false);
		aActivity.ClearProducts();
		aActivity.QueryInventory();
		Idle();

		AssertLog("OnQueryInventoryFinished");
		assertFalse(UnityLog().contains("OnPurchaseStateChange"));
	}

	@Test
	public void BillingChecksAnswerSupported()
	{
		MainActivity aActivity = Start(MainActivity.class).get();

		assertTrue(aActivity.CheckBillingSupported_InApp() && aActivity.CheckBillingSupported_Subscription());
	}

	@Test
	public void ConsumableIsConsumedThenReported() throws Exception
	{
		PaidActivity aActivity = Start(PaidActivity.class).get();
		aActivity.RegisterProduct_InApp("coin", true);
		assertTrue(aActivity.RequestPurchase_InApp("coin"));
		Idle();
		Answer(aActivity, Activity.RESULT_OK, Own("inapp", "coin"));

		AssertLog("\"ResponseCode\":\"RESULT_OK\"", "\"PurchaseState\":\"PURCHASED\"", "\"OrderID\":\"order.coin\"", "\"PurchaseTime\":1700000000000");
		// consumePurchase gives 0 when it removes the token and 8 when the token is not held. Here
		// 8 proves that the activity already consumed coin.
		assertEquals(8, mService.consumePurchase(3, "", "token.coin"));
	}

	@Test
	public void NonConsumableKeepsPayload() throws Exception
	{
		PaidActivity aActivity = Start(PaidActivity.class).get();
		aActivity.RegisterProduct_InApp("sword", false);
		assertTrue(aActivity.RequestPurchase_InApp("sword", "hero"));
		Idle();
		Answer(aActivity, Activity.RESULT_OK, Own("inapp", "sword"));

		AssertLog("OnRequestPurchaseResponse", "\"DeveloperPayload\":\"hero\"");
		// 0 shows that sword was still owned, so a non-consumable purchase is left unconsumed.
		assertEquals(0, mService.consumePurchase(3, "", "token.sword"));
	}

	@Test
	public void SubscriptionIsBoughtAsSubs() throws Exception
	{
		PaidActivity aActivity = Start(PaidActivity.class).get();
		aActivity.RegisterProduct_InApp("monthly", false);
		assertTrue(aActivity.RequestPurchase_Subscription("monthly"));
		// No Idle is needed here, because Answer idles first.
		Answer(aActivity, Activity.RESULT_OK, Own("subs", "monthly"));

		AssertLog("\"ProductType\":\"subs\"", "\"ProductID\":\"monthly\"");
	}

	@Test
	public void RestoreConsumesAndReportsRegisteredOnly() throws Exception
	{
		PaidActivity aActivity = Start(PaidActivity.class).get();
		aActivity.RegisterProduct_InApp("coin", true);
		aActivity.RegisterProduct_InApp("sword", false);
		aActivity.RegisterProduct_InApp("monthly", false);
		Own("inapp", "coin");
		Own("inapp", "sword");
		// other is owned but not registered, so the query must not report it.
		Own("inapp", "other");
		Own("subs", "monthly");
		assertTrue(aActivity.QueryInventory());
		Idle();

		AssertLog("OnQueryInventoryFinished", "order.coin", "order.sword", "order.monthly");
		assertFalse(UnityLog().contains("order.other"));
		assertEquals(8, mService.consumePurchase(3, "", "token.coin"));
		assertEquals(0, mService.consumePurchase(3, "", "token.sword"));
	}

	@Test
	public void FailedPurchasesProvisionNothing() throws Exception
	{
		PaidActivity aPaid = Start(PaidActivity.class).get();
		aPaid.RegisterProduct_InApp("coin", true);
		aPaid.RequestPurchase_InApp("coin");
		Idle();
		// Refused while the buy screen is open.
		assertFalse(aPaid.RequestPurchase_InApp("gem") || aPaid.RequestPurchase_Subscription("gem") || aPaid.QueryInventory());
		Answer(aPaid, Activity.RESULT_CANCELED, null);
		AssertLog("RESULT_USER_CANCELED");

		// Paid, but the store does not own it, so the consume fails.
		aPaid.RequestPurchase_InApp("coin");
		Answer(aPaid, Activity.RESULT_OK, Json("coin"));
		AssertLog("RESULT_OK");

		// The start's empty key fails every signature.
		MainActivity aActivity = Start(MainActivity.class).get();
		aActivity.RegisterProduct_InApp("coin", false);
		Own("inapp", "coin");
		aActivity.QueryInventory();
		Idle();
		aActivity.RequestPurchase_InApp("gem");
		Answer(aActivity, Activity.RESULT_OK, Json("coin"));
		AssertLog("RESULT_FAILED");
		// This covers the whole test's log, including the PaidActivity steps above, since every
		// activity logs under the same tag.
		assertFalse(UnityLog().contains("OnPurchaseStateChange"));
	}

	private static <T extends Activity> ActivityController<T> Start(Class<T> iClass)
	{
		// setup() drives the activity from create to a visible, resumed state.
		return Robolectric.buildActivity(iClass).setup();
	}

	private static boolean HasFlag(ActivityController<MainActivity> iController, int iFlag)
	{
		return (iController.get().getWindow().getAttributes().flags & iFlag) != 0;
	}

	private static void Idle()
	{
		// Robolectric's main looper runs posted tasks only when idled, so billing callbacks and
		// handler posts wait for this call.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String UnityLog()
	{
		String aLog = "";
		for(ShadowLog.LogItem aItem : ShadowLog.getLogsForTag("Unity"))
		{
			aLog += aItem.msg + "\n";
		}
		return aLog;
	}

	private static void AssertLog(String... iParts)
	{
		for(String aPart : iParts)
		{
			// The failure message shows the whole log, which is rebuilt for each part.
			assertTrue(aPart + " not in " + UnityLog(), UnityLog().contains(aPart));
		}
	}

	// "sword" carries the payload "hero".
	private static String Json(String iProductID)
	{
		// For example, Json("coin") gives orderId "order.coin", purchaseToken "token.coin",
		// purchaseState 0 and an empty payload. The fixed purchaseTime appears unchanged in the
		// log check in ConsumableIsConsumedThenReported.
		return "{\"orderId\":\"order." + iProductID + "\",\"productId\":\"" + iProductID + "\",\"purchaseTime\":1700000000000,\"purchaseState\":0,\"developerPayload\":\"" + (iProductID.equals("sword") ? "hero" : "") + "\",\"purchaseToken\":\"token." + iProductID + "\"}";
	}

	private static String Sign(String iJson) throws Exception
	{
		// Uses the same algorithm and encoding as PurchaseManager.Verify, so the public key that
		// PaidActivity hands over accepts this signature.
		Signature aSignature = Signature.getInstance("SHA1withRSA");
		aSignature.initSign(sKeys.getPrivate());
		aSignature.update(iJson.getBytes("UTF-8"));
		return Base64.getEncoder().encodeToString(aSignature.sign());
	}

	// The store owns the product, as once it is paid.
	private String Own(String iType, String iProductID) throws Exception
	{
		// The service keys purchases by token, so owning the same product twice keeps one entry.
		mService.AddPurchase(iType, Json(iProductID), Sign(Json(iProductID)));
		return Json(iProductID);
	}

	// Answers the buy screen that the activity opened, signed with the test's key.
	private static void Answer(Activity iActivity, int iResultCode, String iJson) throws Exception
	{
		// Idling first lets a pending request open its buy screen before its request code is read.
		Idle();
		int aRequestCode = shadowOf(iActivity).getLastIntentSenderRequest().requestCode;
		// A null JSON sends a null Intent, as a cancelled screen would.
		shadowOf(iActivity).callOnActivityResult(aRequestCode, iResultCode, (iJson == null) ? null : new Intent().putExtra("INAPP_PURCHASE_DATA", iJson).putExtra("INAPP_DATA_SIGNATURE", Sign(iJson)));
		// Runs any consume or report that the answer posted.
		Idle();
	}

	private static KeyPair sKeys;
	private InAppBillingService mService;
}
