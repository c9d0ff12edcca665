/*
 * Hosts the game's GL view and each optional platform service. Each service is created from a
 * config value and left null when that value is missing, so every command path checks for null
 * first. The native side drives the services through executeCommand, which maps a command id plus
 * one string and one int to the matching call; for Tapjoy and billing it posts a result message
 * back when the service is absent. Lifecycle callbacks pause and resume the banner, Tapjoy, the
 * accelerometer and the renderer, the renderer through events queued on the GL view. They also
 * mute or unmute sound from the combined pause and focus state and reapply immersive fullscreen
 * after each resume.
 */
package com.sydatro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import java.util.Timer;
import java.util.TimerTask;

import ru.lenovo.banner_2;

public class egActivity extends Activity implements SensorEventListener
{
	/**
	 * szData and nData carry the command's argument, for example a leaderboard id and score for
	 * REPORT_SCORE; an id not listed falls through the switch with no effect.
	 */
	public void executeCommand(final int nCommandID, final String szData, final int nData)
	{
		switch (nCommandID)
		{
			case egNative.CF_OS_COMMAND_OPEN_URL: //openURL
				openURL(szData);
				break;

			case egNative.CF_OS_COMMAND_GC_SHOW_LEADERBOARD: //Game Services
				if (m_gameServices != null)
					m_gameServices.showLeaderboard(szData);
				break;

			case egNative.CF_OS_COMMAND_GC_SHOW_ACHIEVEMENTS:
				if (m_gameServices != null)
					m_gameServices.showAchievements();
				break;

			case egNative.CF_OS_COMMAND_GC_REPORT_SCORE:
				if (m_gameServices != null)
					m_gameServices.submitScore(szData, nData);
				break;

			case egNative.CF_OS_COMMAND_GC_REPORT_ACHIEVEMENT:
				if (m_gameServices != null)
					m_gameServices.reportAchievement(szData, nData);
				break;

			case egNative.CF_OS_COMMAND_GC_UNLOCK_ACHIEVEMENT:
				if (m_gameServices != null)
					m_gameServices.unlockAchievement(szData);
				break;

			case egNative.CF_OS_COMMAND_GC_REQUEST_LEADERBOARD:
				if (m_gameServices != null)
					m_gameServices.requestLeaderboardUpdate(szData);
				break;

				case egNative.CF_OS_COMMAND_AD_SHOW: //admob
					if (m_adMobBanner != null)
						m_adMobBanner.Show();
					break;

				case egNative.CF_OS_COMMAND_AD_HIDE:
					if (m_adMobBanner != null)
						m_adMobBanner.Hide();
					break;

				case egNative.CF_OS_COMMAND_AD_POPUP: //tap for tap
					if (m_tap4Tap != null)
						m_tap4Tap.showFullscreenAD();
					break;

				case egNative.CF_OS_COMMAND_TRACK_PAGE: //analytics
					if (m_analytics != null)
						m_analytics.trackPage(szData);
					break;

				case egNative.CF_OS_COMMAND_TRACK_EVENT:
					if (m_analytics != null)
						m_analytics.trackEvent(szData);
					break;

				case egNative.CF_OS_COMMAND_SCHEDULE_NOTIFICATION: //notifications
					// Notifications are static helpers that take this activity as context, so they
					// need no service object or null check.
					egNotification.scheduleNotification(this, szData, nData);
					break;

				case egNative.CF_OS_COMMAND_CANCEL_NOTIFICATION:
					egNotification.cancelNotification(this, szData);
					break;

				case egNative.CF_OS_COMMAND_TAPJOY_TRIGGER_EVENT: //tapjoy
					// Without Tapjoy, the game still gets a failed message with -1, so a caller
					// waiting for the result gets an answer.
					if (m_tapjoy != null)
						m_tapjoy.triggerEvent(this, szData);
					else
						egNative.PostMessage(egNative.CF_GAME_MESSAGE_TAPJOY_FAILED, "", -1);
					break;

				case egNative.CF_OS_COMMAND_IAP_RESTORE: //billing
					// A missing billing service reports the restore as finished rather than
					// failed.
					if (m_billing != null)
						m_billing.restorePurchases(this);
					else
						egNative.PostMessage(egNative.CF_GAME_MESSAGE_IAP_RESTORING_OVER, "", 0);
					break;

				case egNative.CF_OS_COMMAND_IAP_BUY_CONSUMABLE:
					// Without billing, a purchase is reported as failed at once.
					if (m_billing != null)
						m_billing.purchaseConsumable(this, szData);
					else
						egNative.PostMessage(egNative.CF_GAME_MESSAGE_IAP_FAILED, "", 0);
					break;

				case egNative.CF_OS_COMMAND_IAP_BUY_NON_CONSUMABLE:
					if (m_billing != null)
						m_billing.purchaseEntitlement(this, szData);
					else
						egNative.PostMessage(egNative.CF_GAME_MESSAGE_IAP_FAILED, "", 0);
					break;

				case egNative.CF_OS_COMMAND_SHARE_TEXT: //share
					StartShare(szData);
					break;

				case egNative.CF_OS_COMMAND_PREPARE_INTERSTITIAL: //full-page (interstitial)
					if (m_adMobInterstitial != null)
						m_adMobInterstitial.RequestInterstitial();
					break;

				case egNative.CF_OS_COMMAND_SHOW_INTERSTITIAL:
					if (m_adMobInterstitial != null)
						m_adMobInterstitial.ShowInterstitial();
					break;

				case egNative.CF_OS_COMMAND_START_ACCELEROMETER: //accelerometer
					startAccelerometer();
					break;

				case egNative.CF_OS_COMMAND_STOP_ACCELEROMETER:
					stopAccelerometer();
					break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		banner_2.lenovo(this);

		// Hardware volume keys then adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		super.onCreate(savedInstanceState);

		// Published on the egNative statics for use outside this class.
		egNative.context  = getApplicationContext();
		egNative.activity = this;

		// The GL view and banner must exist before initContentView, which wraps the GL view in a
		// layout only when a banner view is present.
		m_glView = initGLView();
		m_adMobBanner      = initADMobBanner();
		m_adMobInterstitial = initADMobInterstitial();

		m_analytics   = initAnalytics();
		m_gameServices = initGameServices();

		if (m_musicPlayer == null)
			m_musicPlayer = new egMusicPlayer();

		if (m_tapjoy == null)
			m_tapjoy = initTapjoy();

		if (m_tap4Tap == null)
			m_tap4Tap = initTap4Tap();

		m_layoutView = initContentView();

		setContentView(m_layoutView);

		// Billing is created after setContentView and without a config check, unlike the other
		// services.
		m_billing = new egBilling(this);
	}

	@Override
	protected void onDestroy()
	{
		// Sound is muted before any service is torn down.
		muteSound();

		if (m_adMobBanner != null)
		{
			m_adMobBanner.Destroy();
			m_adMobBanner = null;
		}

		if (m_billing != null)
		{
			m_billing.shutdownBilling(this);
			m_billing = null;
		}

		if (m_EnsureFullScreenTimer != null)
		{
			m_EnsureFullScreenTimer.cancel();
			m_EnsureFullScreenTimer = null;
		}

		m_adMobInterstitial = null;

		super.onDestroy();

		if (m_glView != null)
		{
			// ShutDown is queued to run on the GL view's thread rather than called here;
			// WaitShutdown follows before the reference is dropped.
			m_glView.queueEvent(new Runnable()
			{
				@Override public void run()
				{
					m_glView.ShutDown();
				}
			});

			m_glView.WaitShutdown();

			m_glView = null;
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		if (m_gameServices != null)
			m_gameServices.onStart(this);

		if (m_tapjoy != null)
			m_tapjoy.onStart(this);
	}

	@Override
	protected void onStop()
	{
		// Services stop before super.onStop, the mirror of onStart, where they start after
		// super.onStart.
		if (m_gameServices != null)
			m_gameServices.onStop();

		if (m_tapjoy != null)
			m_tapjoy.onStop(this);

		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// After onDestroy clears the view, key events return false, which leaves them to the
		// system's default handling.
		if (m_glView == null)
			return false;

		return m_glView.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (m_glView == null)
			return false;

		return m_glView.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause()
	{
		// The static flag is cleared first, so isActivityVisible reports false for the whole
		// pause.
		egApplication.notifyActivityStatus(false);

		if (m_adMobBanner != null)
			m_adMobBanner.Pause();

		if (m_tapjoy != null)
			m_tapjoy.onPause();

		// m_bPaused prevents muting twice; onResume clears it.
		if (m_bPaused == false)
		{
			muteSound();

			m_bPaused = true;
		}

		// A running accelerometer is stopped and remembered in m_bAccelerometerRequired so
		// onResume restarts it; one the game had already stopped stays off.
		if (m_bAccelerometerActive == true)
		{
			m_bAccelerometerRequired = true;

			stopAccelerometer();
		}

		if (m_EnsureFullScreenTimer != null)
			m_EnsureFullScreenTimer.purge();

		super.onPause();
		// RenderPause is queued onto the GL view's thread before the view itself is paused.
		m_glView.queueEvent(new Runnable()
		{
			@Override public void run()
			{
				egNative.RenderPause();
			}
		});
		m_glView.onPause();
	}

	@Override
	protected void onResume()
	{
		egApplication.notifyActivityStatus(true);

		super.onResume();

		// Sound comes back only if the window also has focus; otherwise onWindowFocusChanged
		// unmutes it when focus arrives.
		m_bPaused = false;

		if (m_bFocused == true)
			unmuteSound();

		if (m_bAccelerometerRequired == true)
		{
			startAccelerometer();

			m_bAccelerometerRequired = false;
		}

		if (m_adMobBanner != null)
			m_adMobBanner.Resume();

		if (m_tapjoy != null)
			m_tapjoy.onResume();

		// As in onPause, RenderResume is queued so it runs on the GL view's thread rather than the
		// UI thread.
		m_glView.queueEvent(new Runnable()
		{
			@Override public void run()
			{
				egNative.RenderResume();
			}
		});
		m_glView.onResume();

		// The fullscreen flags are applied now and once more a second later through
		// scheduleGoFullscreen.
		goFullscreen();

		scheduleGoFullscreen();
	}

	@Override
	public void onWindowFocusChanged(boolean bHasFocus)
	{
		// Losing focus does not mute by itself; only onPause and onDestroy mute.
		m_bFocused = bHasFocus;

		if ((m_bFocused == true) && (m_bPaused == false))
			unmuteSound();

		super.onWindowFocusChanged(bHasFocus);
	}

	/**
	 * Returns the bare GL view when there is no banner. Otherwise it returns a FrameLayout that
	 * stacks the banner over the GL view, centred horizontally, at the top for placement "top" and
	 * at the bottom for any other value.
	 */
	public View initContentView()
	{
		if (m_adMobBanner == null)
			return m_glView;

		View adMobView = m_adMobBanner.GetView();

		if (adMobView == null)
			return m_glView;

		FrameLayout layout = new FrameLayout(getApplicationContext());

		layout.addView(m_glView);

		int gravity = Gravity.CENTER_HORIZONTAL;

		if (m_adMobBanner.GetPlacement().equals("top"))
			gravity |= Gravity.TOP;
		else
			gravity |= Gravity.BOTTOM;

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity);

		layout.addView(adMobView, params);

		// The banner starts GONE; only Show, Resume or a loaded ad make it visible.
		adMobView.setVisibility(View.GONE);

		return layout;
	}

	public egGLView initGLView()
	{
		return new egGLView(getApplication(),

		                    //RGB 5.6.5, no alpha,
		                    5, 6, 5, 0,

		                    //Depth 16 bits, Stencil 8 bits
		                    16, 8);
	}

	public egADMobBanner initADMobBanner()
	{
		// Each init method returns null when its config value is missing or empty, and that null
		// disables the service everywhere in this class.
		String id = egNative.GetConfigValue("admob_banner_id");

		if ((id == null) || (id.length() < 1))
			return null;

		String placement = egNative.GetConfigValue("admob_banner_placement");

		if ((placement == null) || (placement.length() < 1))
			return null;

		// A placement other than "top" or "bottom" disables the banner instead of falling back to
		// a default.
		if ((placement.equals("top") == false) && (placement.equals("bottom") == false))
			return null;

		return new egADMobBanner(this, id, placement);
	}

	public egADMobInterstitial initADMobInterstitial()
	{
		String id = egNative.GetConfigValue("admob_interstitial_id");

		if ((id == null) || (id.length() < 1))
			return null;

		return new egADMobInterstitial(this, id);
	}

	public egAnalytics initAnalytics()
	{
		String id = egNative.GetConfigValue("google_analytics_id");

		if ((id == null) || (id.length() < 1))
			return null;

		return new egAnalytics(this, id);
	}

	public egGameServices initGameServices()
	{
		String value = egNative.GetConfigValue("use_game_services");

		// Only the exact string "true" enables game services; "TRUE" or "1" do not.
		if ((value == null) || (value.equals("true") == false))
			return null;

		return new egGameServices();
	}

	public egTap4Tap initTap4Tap()
	{
		String id = egNative.GetConfigValue("tap4tap_id");

		if ((id == null) || (id.length() < 1))
			return null;

		return new egTap4Tap(this, id);
	}

	public egTapjoy initTapjoy()
	{
		String id = egNative.GetConfigValue("tapjoy_id");

		if ((id == null) || (id.length() < 1))
			return null;

		return new egTapjoy(this, id);
	}

	public void startAccelerometer()
	{
		// The flag is set only after registration succeeds, so repeated starts do nothing and a
		// failed start can be tried again.
		if (m_bAccelerometerActive == false)
		{
			try
			{
				SensorManager sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);

				sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

				m_bAccelerometerActive = true;
			} catch (Exception e)
			{
				egNative.LogError("startAccelerometer( ) failed: " + e);
			}
		}
	}

	public void startMusic(String filePath, boolean bLoop)
	{
		if (m_musicPlayer != null)
			m_musicPlayer.startMusic(this, filePath, bLoop);
	}

	public void stopAccelerometer()
	{
		if (m_bAccelerometerActive == true)
		{
			try
			{
				SensorManager sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);

				sensorManager.unregisterListener(this);

				m_bAccelerometerActive = false;
			} catch (Exception e)
			{
				egNative.LogError("stopAccelerometer( ) failed: " + e);
			}
		}
	}

	public void stopMusic(String filePath)
	{
		if (m_musicPlayer != null)
			m_musicPlayer.stopMusic(filePath);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			case egApplication.REQUEST_ID_PURCHASE_CONSUMABLE:
			case egApplication.REQUEST_ID_PURCHASE_ENTITLEMENT:
				// Only these request codes are forwarded; results for other codes reach only the
				// superclass.
				if (m_billing != null)
					m_billing.onActivityResult(this, requestCode, resultCode, data);
				break;

			case egApplication.REQUEST_ID_GAME_SERVICES_RESOLVE:
			case egApplication.REQUEST_ID_SHOW_ACHIEVEMENTS:
			case egApplication.REQUEST_ID_SHOW_LEADERBOARDS:
				if (m_gameServices != null)
					m_gameServices.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
			// Raw x, y and z values in m/s² go straight to the native side, without filtering or
			// adjustment for screen rotation.
			egNative.ReportAccelerometer(event.values[0], event.values[1], event.values[2]);
		}
	}

	private void goFullscreen()
	{
		// Immersive sticky mode needs API 19 (KitKat); older devices keep their system bars.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			View decorView = getWindow().getDecorView();
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	private void muteSound()
	{
		if (m_musicPlayer != null)
			m_musicPlayer.pauseAllMusic();

		// The native side is notified whether or not a music player exists.
		egNative.PostMessage(egNative.CF_GAME_MESSAGE_MUTE, "", 0);
	}

	private void openURL(final String szURL)
	{
		try
		{
			// Any exception, such as no app being able to handle the URI, is logged instead of
			// ending the game.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(szURL)));
		} catch (Exception ex)
		{
			egNative.LogError("openURL failed, error=" + ex);
		}
	}

	private void scheduleGoFullscreen()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			// re-apply fullscreen flags a second later on the UI thread
			TimerTask doGoFullscreen = new TimerTask()
			{
				public void run()
				{
					// Timer tasks run on the timer's own thread, so the call is moved onto the UI
					// thread before it touches the decor view.
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							goFullscreen();
						}
					});
				}
			};

			// One Timer is reused across resumes; purge only removes cancelled tasks from its
			// queue, so each resume adds another one-shot task.
			if (m_EnsureFullScreenTimer == null)
				m_EnsureFullScreenTimer = new Timer();
			else
				m_EnsureFullScreenTimer.purge();

			m_EnsureFullScreenTimer.schedule(doGoFullscreen, 1000);
		}
	}

	private void StartShare(String szText)
	{
		Intent sendIntent = new Intent();

		sendIntent.setAction(Intent.ACTION_SEND);

		sendIntent.setType("text/plain");

		sendIntent.putExtra(Intent.EXTRA_TEXT, szText);

		// createChooser shows the picker every time, under the given title.
		startActivity(Intent.createChooser(sendIntent, "Share via"));
	}

	private void unmuteSound()
	{
		if (m_musicPlayer != null)
			m_musicPlayer.resumeAllMusic();

		egNative.PostMessage(egNative.CF_GAME_MESSAGE_UNMUTE, "", 0);
	}

	egADMobBanner         m_adMobBanner;
	egADMobInterstitial m_adMobInterstitial;
	egAnalytics         m_analytics;
	egBilling           m_billing;
	egGameServices      m_gameServices;
	egGLView            m_glView;
	egMusicPlayer       m_musicPlayer;
	View                m_layoutView;
	egTapjoy m_tapjoy;
	egTap4Tap m_tap4Tap;

	/**
	 * Focus starts true so the first onResume can unmute before any focus callback arrives.
	 */
	protected boolean m_bFocused = true;
	protected boolean m_bPaused = false;

	boolean       m_bAccelerometerActive   = false;
	/**
	 * Set only across a pause, while the accelerometer is stopped for it.
	 */
	boolean       m_bAccelerometerRequired = false;
	Timer         m_EnsureFullScreenTimer;
}
