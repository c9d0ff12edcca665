/*
 * Drives the shell's ad, analytics and Tapjoy handling through engine commands and checks what
 * reaches the trace: ad SDK calls, analytics hits and PostMessage lines. Each test launches with
 * only the config keys that feature reads, so other services stay off. It then compares the lines
 * traced after launch, which clears the trace. Banner and Tapjoy tests also drive the lifecycle
 * through the controller to check that ads and placements follow pause and resume.
 */
package com.sydatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.tapjoy.Tapjoy;

import standin.Launcher;

public class AdsAndServicesTest extends ShellTestBase
{
	private static final String TAPJOY_FAILED = "PostMessage(42, \"\", -1)";
	private static final String TAPJOY_CLOSED = "PostMessage(41, \"\", 0)";

	@Test
	public void bannerShowsLoadsOnceHidesAndFollowsPauses() throws Exception
	{
		launch("admob_banner_id", "ban-1", "admob_banner_placement", "bottom");
		View banner = activity.m_adMobBanner.GetView();

		// Sent twice, yet exactly one loadAd for this banner id is expected, so a second show must
		// not load again.
		command(20, "", 0);
		command(20, "", 0);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(1, count("AdView.loadAd(ban-1, test devices 3)"));

		controller.pause();
		assertEquals(View.GONE, banner.getVisibility());
		controller.resume();
		assertEquals(View.VISIBLE, banner.getVisibility());

		command(21, "", 0);
		assertEquals(View.GONE, banner.getVisibility());
		// Once hidden, a pause/resume cycle must leave the banner GONE rather than bring it back.
		controller.pause().resume();
		assertEquals(View.GONE, banner.getVisibility());
		command(20, "", 0);
		assertEquals(2, count("AdView.resume(ban-1)"));
	}

	@Test
	public void interstitialShowsOnlyALoadedAdAndRequestsTheNextOnClose() throws Exception
	{
		launch("admob_interstitial_id", "int-1");

		// Command 81 is sent both before and after command 80. The expected trace holds a single
		// show that follows a load, and a fresh load after the close.
		command(81, "", 0);
		command(80, "", 0);
		command(81, "", 0);

		assertEquals(Arrays.asList("InterstitialAd.loadAd(int-1)", "InterstitialAd.show(int-1)",
		                           "InterstitialAd closed(int-1)", "InterstitialAd.loadAd(int-1)"), lines());
	}

	@Test
	public void tapForTapPopupShowsTheFullScreenAd() throws Exception
	{
		launch("tap4tap_id", "pub-1");

		command(22, "", 0);

		assertTrue(lines().contains("TapForTap interstitial shown"));
	}

	@Test
	public void analyticsSendsPagesAndWellFormedEventsOnly() throws Exception
	{
		launch("google_analytics_id", "UA-1");

		command(30, "menu", 0);
		// Fields are split on the vertical tab. Only the three-field and two-field events are
		// expected as hits; the text with no separator and the one ending in a separator are
		// dropped.
		command(31, "cat" + VT + "act" + VT + "label", 0);
		command(31, "cat" + VT + "act", 0);
		command(31, "no separator", 0);
		command(31, "cat" + VT, 0);

		// Every hit carries the screen name set by command 30, so the shared prefix ends with
		// screenName=menu.
		String fields = "Analytics hit {trackingId=UA-1, advertisingId=true, screenName=menu, ";
		assertEquals(Arrays.asList(fields + "hitType=screenview}",
		                           fields + "hitType=event, category=cat, action=act, label=label}",
		                           fields + "hitType=event, category=cat, action=act}"), lines());
	}

	@Test
	public void tapjoyRunsOnePlacementAtATimeOnceConnected() throws Exception
	{
		launch("tapjoy_id", "tj-1");

		// Called directly, without settling, so the second request comes while the first is still
		// pending and is refused at once.
		egNative.executeCommand(51, "level_end", 0);
		egNative.executeCommand(51, "level_end", 0);
		assertEquals(Arrays.asList("TJPlacement.requestContent(level_end)", TAPJOY_FAILED), lines());
		// After the worker threads settle, the first placement ends with TAPJOY_CLOSED.
		Launcher.settle();
		assertEquals(TAPJOY_CLOSED, last(lines()));

		// An empty placement name is refused, while a named one runs to its close.
		command(51, "", 0);
		assertEquals(TAPJOY_FAILED, last(lines()));
		command(51, "bonus", 0);
		assertEquals(TAPJOY_CLOSED, last(lines()));

		// The earned amount is posted as the message number.
		Tapjoy.earnedCurrencyListener.onEarnedCurrency(Tapjoy.CURRENCY, 25);
		assertEquals("PostMessage(40, \"\", 25)", last(lines()));
	}

	@Test
	public void tapjoyFailsBeforeConnectingAndWithoutConfig() throws Exception
	{
		System.setProperty("tapjoy_id", "tj-1");
		try
		{
			// Only create() has run, so the expected trace is the connect call followed at once by
			// the placement failure.
			controller = Robolectric.buildActivity(egActivity.class);
			activity = controller.create().get();
			egNative.executeCommand(51, "level_end", 0);
			assertEquals(Arrays.asList("Tapjoy.connect(tj-1)", TAPJOY_FAILED), lines());
		}
		finally
		{
			System.clearProperty("tapjoy_id");
		}
		// Brought to resumed so closeDown can run its pause, stop and destroy sequence on this
		// activity.
		controller.start().resume();

		// Built after the property is cleared, so it has no tapjoy_id. It is not the activity
		// field, so closeDown never reaches it and the test destroys it itself.
		ActivityController<egActivity> unconfigured = Robolectric.buildActivity(egActivity.class).create();
		egNative.executeCommand(51, "level_end", 0);
		assertEquals(TAPJOY_FAILED, last(lines()));
		unconfigured.destroy();
	}
}
