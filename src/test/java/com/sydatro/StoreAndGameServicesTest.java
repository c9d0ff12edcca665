/*
 * Checks in-app billing and game services through engine commands, reading results from the traced
 * PostMessage lines. A test can register Store with Robolectric's bindService shadow before
 * launch, so the shell binds to it; otherwise the store commands run with no bound service.
 * Purchase flows are finished by calling onActivityResult by hand. Sign-in flows are driven by
 * handing ConnectionResult values to the game-services listener.
 */
package com.sydatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class StoreAndGameServicesTest extends ShellTestBase
{
	/** A store bound by the test: owns a, b (page one) and gem (page two). */
	static class Store extends IInAppBillingService.Stub
	{
		/**
		 * RESPONSE_CODE put in every buy answer; it stays 0 until a test changes it.
		 */
		int buyResponse;
		final List<String> consumed = new ArrayList<String>();

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload)
		{
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", buyResponse);
			Intent buy = new Intent("buy").putExtra("sku", sku);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, buy, PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
		{
			// A null continuation token returns a and b with token page-2. Any other token returns
			// gem with a null token, which ends the paging.
			boolean first = (continuationToken == null);
			List<String> skus = first ? Arrays.asList("a", "b") : Arrays.asList("gem");
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", 0);
			answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(skus));
			// Each data entry is JSON with the product id and a purchase token of tok- plus the
			// sku, for example tok-gem.
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(skus.stream()
				.map(sku -> "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"tok-" + sku + "\"}").collect(Collectors.toList())));
			answer.putString("INAPP_CONTINUATION_TOKEN", first ? "page-2" : null);
			return answer;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
		{
			// Records the token and always reports 0.
			consumed.add(purchaseToken);
			return 0;
		}
	}

	private static List<String> messages()
	{
		// Keeps only PostMessage lines, dropping other traced calls.
		return lines().stream().filter(line -> line.startsWith("PostMessage")).collect(Collectors.toList());
	}

	private static Intent purchase(String data)
	{
		return new Intent().putExtra("INAPP_PURCHASE_DATA", data);
	}

	@Test
	public void withoutStorePurchasesFailAndRestoreEnds() throws Exception
	{
		launch();

		// With no bound service, both purchase commands post 31 and the restore posts only its
		// closing 34.
		command(61, "gem", 0);
		command(62, "sword", 0);
		command(60, "", 0);

		assertEquals(Arrays.asList("PostMessage(31, \"\", 0)", "PostMessage(31, \"\", 0)", "PostMessage(34, \"\", 0)"), messages());
	}

	@Test
	public void withStoreRestoreBuyAndConsume() throws Exception
	{
		Store store = new Store();
		// Binding to this component name hands the shell the Store binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), store);
		launch();

		command(60, "", 0);
		// Restore posts 32 for every owned item across both pages, in order, then 34.
		assertEquals(Arrays.asList("PostMessage(32, \"a\", 0)", "PostMessage(32, \"b\", 0)", "PostMessage(32, \"gem\", 0)",
		                           "PostMessage(34, \"\", 0)"), messages());

		standin.Trace.clear();
		command(62, "sword", 0);
		// With buyResponse 0, the buy command launches the store's PendingIntent under the
		// purchase request code.
		ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
		assertEquals(egApplication.REQUEST_ID_PURCHASE_ENTITLEMENT, buy.requestCode);
		// A result of OK with product data posts 33 with the product id. A cancel and unparsable
		// data each post 31.
		activity.onActivityResult(92, Activity.RESULT_OK, purchase("{\"productId\":\"sword\"}"));
		activity.onActivityResult(92, Activity.RESULT_CANCELED, null);
		activity.onActivityResult(92, Activity.RESULT_OK, purchase("not json"));
		assertEquals(Arrays.asList("PostMessage(33, \"sword\", 0)", "PostMessage(31, \"\", 0)", "PostMessage(31, \"\", 0)"), messages());

		standin.Trace.clear();
		// With response 7, command 61 is expected to consume tok-gem, taken from the owned list,
		// and to post 33 for gem.
		store.buyResponse = 7;
		command(61, "gem", 0);
		assertEquals("tok-gem", store.consumed.get(0));
		assertEquals(Arrays.asList("PostMessage(33, \"gem\", 0)"), messages());

		// Response 3 on a buy posts 31.
		store.buyResponse = 3;
		command(62, "shield", 0);
		assertEquals("PostMessage(31, \"\", 0)", last(messages()));
	}

	@Test
	public void gameServicesScoresAchievementsAndScreens() throws Exception
	{
		launch("use_game_services", "true");

		// The four commands must give these five messages in order. The last carries 100, though
		// no command sent that number.
		command(13, "app_name", 1500);
		command(17, "app_name", 0);
		command(14, "app_name", 3);
		command(15, "app_name", 0);
		assertEquals(Arrays.asList("PostMessage(26, \"app_name\", 1500)", "PostMessage(25, \"app_name\", 1500)",
		                           "PostMessage(24, \"app_name\", 1500)", "PostMessage(22, \"app_name\", 3)",
		                           "PostMessage(22, \"app_name\", 100)"), messages());

		ShadowActivity shadow = shadowOf(activity);
		// Empty text opens the list of all leaderboards.
		command(11, "", 0);
		ShadowActivity.IntentForResult all = shadow.getNextStartedActivityForResult();
		assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", all.intent.getAction());
		assertEquals(egApplication.REQUEST_ID_SHOW_LEADERBOARDS, all.requestCode);
		command(11, "app_name", 0);
		Intent board = shadow.getNextStartedActivityForResult().intent;
		assertEquals("com.google.android.gms.games.SHOW_LEADERBOARD", board.getAction());
		// A named board's id is the string resource with that name.
		assertEquals(activity.getString(activity.getResources().getIdentifier("app_name", "string", activity.getPackageName())), board.getStringExtra("leaderboard_id"));
		// An unknown name starts nothing.
		command(11, "no_such_board", 0);
		assertNull(shadow.getNextStartedActivityForResult());
	}

	@Test
	public void cancelledSignInDisconnectsAndStopsAsking() throws Exception
	{
		launch("use_game_services", "true");
		PendingIntent signIn = PendingIntent.getActivity(activity, 0, new Intent("sign-in"), PendingIntent.FLAG_IMMUTABLE);

		// The failure carries a sign-in PendingIntent, which the shell starts under the resolve
		// request code.
		activity.m_gameServices.onConnectionFailed(new ConnectionResult(4, signIn));
		ShadowActivity.IntentSenderRequest asked = shadowOf(activity).getLastIntentSenderRequest();
		assertEquals(egApplication.REQUEST_ID_GAME_SERVICES_RESOLVE, asked.requestCode);

		// Cancelling disconnects and stores one cancellation in the game-services preferences.
		activity.onActivityResult(egApplication.REQUEST_ID_GAME_SERVICES_RESOLVE, Activity.RESULT_CANCELED, null);
		assertTrue(lines().contains("GoogleApiClient disconnected"));
		assertEquals(1, activity.getSharedPreferences("GAMESERVICES_PREFERENCES", Context.MODE_PRIVATE).getInt("CANCELLATIONS", 0));

		activity.m_gameServices.onConnectionFailed(new ConnectionResult(4, signIn));
		// A later failure starts no new request, so the last request is still the first one.
		assertSame(asked, shadowOf(activity).getLastIntentSenderRequest());
	}
}
