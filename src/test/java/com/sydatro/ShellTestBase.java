/*
 * Shared setup for the shell tests. It puts config values in JVM system properties, where the
 * engine's GetConfigValue reads them. It launches egActivity through create, start, resume,
 * visible and focus, then lets the main looper and worker threads settle. The trace is cleared
 * before each test and again after launch, so assertions see only later calls; the launch lines
 * stay in launched.
 */
package com.sydatro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Launcher;
import standin.Trace;

/** Launches egActivity as the host does, with config given as the engine's config values. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShellTestBase
{
	/**
	 * Char 11, the vertical tab that separates fields in command text.
	 */
	protected static final String VT = String.valueOf((char)11);

	/**
	 * Keys set by launch, cleared after the test so config cannot leak into the next one.
	 */
	private final List<String> m_configKeys = new ArrayList<String>();
	protected ActivityController<egActivity> controller;
	protected egActivity activity;
	/** What the engine received during the launch. */
	protected List<String> launched;

	@Before
	public void resetEngine()
	{
		Trace.clear();
		// IsValid is static, so a value set by one test would otherwise gate input in the next.
		egGLView.IsValid.set(false);
	}

	@After
	public void closeDown() throws Exception
	{
		// Skipped when the test left no activity or destroyed it itself.
		if ((activity != null) && !activity.isDestroyed())
			controller.pause().stop().destroy();

		for (String key : m_configKeys)
			System.clearProperty(key);
	}

	/** config: key, value, key, value ... */
	protected egActivity launch(String... config) throws Exception
	{
		// config must hold pairs; an odd count throws on the missing value.
		for (int i = 0; i < config.length; i += 2)
		{
			System.setProperty(config[i], config[i + 1]);
			m_configKeys.add(config[i]);
		}

		controller = Robolectric.buildActivity(egActivity.class);
		activity = controller.create().start().resume().visible().windowFocusChanged(true).get();
		Launcher.settle();
		launched = Trace.lines();
		Trace.clear();
		return activity;
	}

	/** Runs an engine command as the game does, and lets it finish. */
	protected void command(int id, String text, int number) throws Exception
	{
		egNative.executeCommand(id, text, number);
		Launcher.settle();
	}

	protected static List<String> lines()
	{
		return Trace.lines();
	}

	protected static String last(List<String> lines)
	{
		// Throws on an empty list.
		return lines.get(lines.size() - 1);
	}

	protected static long count(String line)
	{
		return Trace.lines().stream().filter(line::equals).count();
	}

	protected static void idleMain()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
