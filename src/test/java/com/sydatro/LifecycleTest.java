/*
 * Drives the activity through lifecycle, focus, input and sensor events and checks the engine
 * calls each one produces. Render calls are traced with the name of their thread, so onGlThread
 * can tell that pause, resume and shutdown reached the renderer on the GL thread. The touch and
 * key tests set the static egGLView.IsValid flag, which gates input until the surface is ready;
 * the base class clears it before every test.
 */
package com.sydatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import standin.Launcher;

public class LifecycleTest extends ShellTestBase
{
	private static final String MUTE = "PostMessage(5, \"\", 0)";
	private static final String UNMUTE = "PostMessage(6, \"\", 0)";

	private static boolean onGlThread(String call)
	{
		// Render lines end with " on " and the thread name, so this matches any thread whose name
		// starts with GLThread.
		return lines().stream().anyMatch(line -> line.startsWith(call + " on GLThread"));
	}

	@Test
	public void pauseResumeStartStopAndDestroy() throws Exception
	{
		launch("use_game_services", "true", "tapjoy_id", "tj-1");
		assertTrue(launched.contains("GoogleApiClient connected [Games.API, games]"));
		assertTrue(launched.contains("Tapjoy session started"));

		controller.pause();
		// A second pause straight after the controller's. The count below expects it to post no
		// further mute.
		activity.onPause();
		Launcher.settle();
		assertEquals(1, count(MUTE));
		assertTrue(onGlThread("RenderPause()"));
		assertFalse(egApplication.isActivityVisible());

		// Resuming without window focus must not unmute; the unmute follows only when focus
		// returns.
		controller.windowFocusChanged(false).resume();
		Launcher.settle();
		assertEquals(0, count(UNMUTE));
		assertTrue(onGlThread("RenderResume()"));
		assertTrue(egApplication.isActivityVisible());
		controller.windowFocusChanged(true);
		assertEquals(1, count(UNMUTE));

		command(12, "", 0);
		ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shown.intent.getAction());
		assertEquals(egApplication.REQUEST_ID_SHOW_ACHIEVEMENTS, shown.requestCode);

		controller.pause().stop();
		assertTrue(lines().contains("GoogleApiClient disconnected"));
		assertTrue(lines().contains("Tapjoy session stopped"));

		egGLView view = activity.m_glView;
		controller.destroy();
		assertTrue(onGlThread("RenderShutdown()"));
		// WaitShutdown starts only after shutdown was already signalled and must still return. The
		// daemon flag and the ten-second join keep a stuck wait from hanging the run.
		Thread lateWaiter = new Thread(view::WaitShutdown); // starts waiting after the signal
		lateWaiter.setDaemon(true);
		lateWaiter.start();
		lateWaiter.join(10000);
		assertFalse(lateWaiter.isAlive());
	}

	private static MotionEvent touch(int action, float... idXY)
	{
		// idXY holds (pointer id, x, y) triples; values left over after the last full triple are
		// ignored.
		int count = idXY.length / 3;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = (int)idXY[3 * i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = idXY[3 * i + 1];
			coords[i].y = idXY[3 * i + 2];
		}
		long now = SystemClock.uptimeMillis();
		// Meta state, buttons, device, edge flags, source and flags are 0, and both precisions are
		// 1.
		return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachTheEngineOnceTheSurfaceIsValid() throws Exception
	{
		launch();
		// Before IsValid is set, the touch must reach nothing.
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 10, 20));
		assertTrue(lines().isEmpty());

		egGLView.IsValid.set(true);
		// Pointer index 1 in the action names the second pointer, which has id 7.
		int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		int pointerUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 10, 20));
		activity.dispatchTouchEvent(touch(pointerDown, 0, 10, 20, 7, 30, 40));
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 11, 21, 7, 31, 41));
		activity.dispatchTouchEvent(touch(pointerUp, 0, 11, 21, 7, 31, 41));
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, 12, 22));

		// A pointer-down registers only the new pointer, while a move re-registers every pointer.
		// Releases carry the pointer id (7, then 0), not its index.
		assertEquals(Arrays.asList("TouchRegister(0, 10.0, 20.0)", "TouchRegister(7, 30.0, 40.0)",
		                           "TouchRegister(0, 11.0, 21.0)", "TouchRegister(7, 31.0, 41.0)",
		                           "TouchRelease(7)", "TouchRelease(0)"), lines());
	}

	@Test
	public void keyDownRegistersAndKeyUpReleases() throws Exception
	{
		launch();
		egGLView.IsValid.set(true);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));

		// 29 is Android's key code for KEYCODE_A.
		assertEquals(Arrays.asList("KeyRegister(29)", "KeyRelease(29)"), lines());
	}

	@Test
	public void accelerometerFollowsCommandsAndLifecycle() throws Exception
	{
		launch();
		SensorManager sensors = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The shadow manager gets an accelerometer before command 90 asks for one.
		shadowSensors.addSensor(accelerometer);

		// Sent twice, yet only one listener may be registered.
		command(90, "", 0);
		command(90, "", 0);
		assertEquals(1, shadowSensors.getListeners().size());

		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {1f, 2f, 3f}).build());
		assertTrue(lines().contains("ReportAccelerometer(1.0, 2.0, 3.0)"));

		// Pausing removes the listener and resuming adds it back, until command 91 removes it.
		controller.pause();
		assertEquals(0, shadowSensors.getListeners().size());
		controller.resume();
		assertEquals(1, shadowSensors.getListeners().size());

		command(91, "", 0);
		assertEquals(0, shadowSensors.getListeners().size());
	}
}
