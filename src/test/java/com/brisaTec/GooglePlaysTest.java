/*
 * Robolectric tests of GooglePlays' billing against an in-process PlayBillingService, with
 * Cocos2dxLuaJavaBridge log lines read as what Lua receives. Each test first clears GooglePlays'
 * static instance and iap_is_ok through reflection. start then builds AppActivity, optionally
 * registering play as the bind target, and idles the main looper so setup callbacks run. Lua
 * results appear as "<callback id> <string>", and 7 is the id that pay passes. For signed
 * purchases, useTestKey makes a fresh RSA key pair and puts an IabHelper holding its public half
 * into GooglePlays' static mHelper.
 */
package com.brisaTec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import sdk.SDKManager;

@RunWith(RobolectricTestRunner.class)
public class GooglePlaysTest
{
	/**
	 * Its developerPayload o1 equals the senJiaOrderID that pay sends, and consuming it matches on
	 * purchaseToken t1.
	 */
	private static final String PURCHASE = "{\"productId\":\"gem1\",\"purchaseToken\":\"t1\",\"developerPayload\":\"o1\"}";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A single service object, used by start as the bind target and by tests that add owned
	 * purchases.
	 */
	private final PlayBillingService play = new PlayBillingService(app);
	private ActivityController<AppActivity> controller;
	private KeyPair keys;

	@Before
	public void resetGooglePlays() throws Exception
	{
		// Both are static, so without this reset one test's singleton and setup flag would carry
		// into the next test.
		setStatic("instance", null);
		setStatic("iap_is_ok", false);
	}

	@Test
	public void startSetsUpBilling()
	{
		assertSame(start(true), SDKManager.rootActivity());
		assertTrue(ShadowLog.getLogsForTag("googleplay").stream().anyMatch(log -> log.msg.startsWith("Setup successful")));
	}

	@Test
	public void cancelledPurchaseGivesEmptyString()
	{
		AppActivity activity = start(true);
		pay();
		IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
		// The buy flow is expected to start with request code 10001 and to carry order id o1 as
		// its payload.
		assertEquals(10001, buy.requestCode);
		assertEquals("o1", buy.intent.getStringExtra("developerPayload"));
		// A cancel with no data makes IabHelper report user cancelled, which should reach Lua as
		// callback 7 with an empty string.
		shadowOf(activity).receiveResult(buy.intent, Activity.RESULT_CANCELED, null);
		assertEquals("7 ", lua());
	}

	@Test
	public void purchaseIsReportedOnlyWhenItsSignatureVerifies() throws Exception
	{
		AppActivity activity = start(true);
		useTestKey();
		pay();
		// No RESPONSE_CODE extra is set, which IabHelper reads as OK, so only the signature
		// decides the outcome.
		Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", PURCHASE).putExtra("INAPP_DATA_SIGNATURE", sign(PURCHASE));
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
		assertEquals(reported(), lua());

		pay();
		// The data stays the same but the signature is over "{}", so verification fails and Lua
		// again gets an empty string.
		data.putExtra("INAPP_DATA_SIGNATURE", sign("{}"));
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
		assertEquals("7 ", lua());
	}

	@Test
	public void ownedPurchaseIsReportedWithoutBuyingAndFinishingConsumesIt() throws Exception
	{
		AppActivity activity = start(true);
		useTestKey();
		// play now owns gem1, so getBuyIntent would answer 7. The test expects the owned purchase
		// to be reported from the inventory with no buy activity started.
		play.addPurchase(PURCHASE, sign(PURCHASE));
		pay();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(reported(), lua());

		// Finishing by product id should consume gem1 by its token; idling runs the consume posted
		// to the main looper.
		GooglePlays.getInstance().finishPurchaseProductWithParmter("{\"productId\":\"gem1\"}");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(play.owns("gem1"));
		assertEquals("儲值成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void withoutBillingServicePayShowsDialogAndGivesEmptyString()
	{
		// With no service registered, startSetup reports code 3 without binding. pay is then
		// expected to show a dialog and give an empty string.
		start(false);
		pay();
		assertEquals("提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("7 ", lua());
	}

	@Test
	public void destroyReleasesBillingService()
	{
		start(true);
		controller.destroy();
		// Exactly one connection should be unbound after destroy: the one that startSetup bound.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	private AppActivity start(boolean withPlayService)
	{
		if (withPlayService)
		{
			ComponentName name = new ComponentName("com.android.vending", "PlayBillingService");
			ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
			// The service must resolve for the bind intent, or startSetup reports billing
			// unavailable. The shadow then delivers play as the binder, which asInterface accepts
			// because it is an IInAppBillingService.
			packageManager.addServiceIfNotPresent(name);
			packageManager.addIntentFilterForService(name, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
			shadowOf(app).setComponentNameAndServiceForBindService(name, play);
		}
		controller = Robolectric.buildActivity(AppActivity.class).setup();
		// Robolectric posts onServiceConnected to the main looper, so idling lets setup finish
		// before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	// The purchase check stays: a helper built with the test's own key takes the place of GooglePlays' one.
	private void useTestKey() throws Exception
	{
		// sign uses the private half stored in keys, so useTestKey must run before sign.
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		IabHelper helper = new IabHelper(app, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
		// This binds the new helper to play, so its mService is set; the setup result is ignored.
		helper.startSetup(result -> {});
		shadowOf(Looper.getMainLooper()).idle();
		setStatic("mHelper", helper);
	}

	private String sign(String data) throws Exception
	{
		// This mirrors verifyPurchase: SHA1withRSA over default-charset bytes, encoded as standard
		// Base64, which android.util.Base64.DEFAULT decodes.
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(data.getBytes());
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	private void pay()
	{
		GooglePlays.getInstance().onPay("{\"productId\":\"gem1\",\"senJiaOrderID\":\"o1\"}", 7);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String reported() throws Exception
	{
		// URLEncoder form-encodes the JSON, so { becomes %7B, " becomes %22 and : becomes %3A.
		return "7 {\"Contents\":\"" + URLEncoder.encode(PURCHASE, "utf-8") + "\",\"ok\":1,\"productId\":\"gem1\"}";
	}

	private static String lua()
	{
		List<ShadowLog.LogItem> calls = ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge");
		// The last logged bridge call is taken; if no call was logged, get throws
		// IndexOutOfBoundsException.
		return calls.get(calls.size() - 1).msg;
	}

	private static void setStatic(String name, Object value) throws Exception
	{
		// getDeclaredField finds only fields declared on GooglePlays itself, and a null target
		// works only because these fields are static.
		Field field = GooglePlays.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
