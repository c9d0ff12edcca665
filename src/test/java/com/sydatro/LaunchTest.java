/*
 * Checks the content view the activity builds at launch, with and without a configured banner, and
 * what the launch sends to the engine and the platform. The no-banner case also expects the
 * billing connection as the first bound service and immersive sticky mode on the decor view.
 */
package com.sydatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;

public class LaunchTest extends ShellTestBase
{
	@Test
	public void withoutBannerTheContentIsTheGlView() throws Exception
	{
		launch();

		assertSame(activity.m_glView, activity.m_layoutView);
		assertTrue(launched.contains("PostMessage(6, \"\", 0)"));
		assertTrue(launched.stream().anyMatch(line -> line.startsWith("RenderResume() on GLThread")));
		assertSame(activity.m_billing, shadowOf(activity.getApplication()).getBoundServiceConnections().get(0));
		assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
	}

	@Test
	public void withTopBannerTheContentHoldsGlViewAndHiddenBanner() throws Exception
	{
		launch("admob_banner_id", "ca-app-pub-1", "admob_banner_placement", "top");

		FrameLayout layout = (FrameLayout)activity.m_layoutView;
		// The GL view is child 0 and the banner child 1, drawn above it. The banner stays GONE
		// until shown, and only the vertical gravity bits are compared.
		assertEquals(2, layout.getChildCount());
		assertSame(activity.m_glView, layout.getChildAt(0));
		View banner = layout.getChildAt(1);
		assertSame(activity.m_adMobBanner.GetView(), banner);
		assertEquals(View.GONE, banner.getVisibility());
		assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams)banner.getLayoutParams()).gravity & Gravity.VERTICAL_GRAVITY_MASK);
	}
}
