/*
 * Replaces egNative's native methods with Java code. Config lookups read JVM system properties,
 * and debug mode is true only when debug_mode parses as true. Every other call adds one Trace
 * line, and render calls also name the calling thread.
 */
package standin;

import com.sydatro.egNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native game engine (libeg_native), as a Robolectric shadow of egNative's
 * native methods. Config values are the JVM's system properties (-Dkey=value); each call the
 * engine receives becomes one Trace line, in order. Render calls name the thread they came on.
 */
@Implements(egNative.class)
public class ShadowEgNative
{
	@Implementation
	protected static String GetConfigValue(String key)
	{
		return System.getProperty(key);
	}

	@Implementation
	protected static boolean GetDebugMode()
	{
		return Boolean.parseBoolean(System.getProperty("debug_mode"));
	}

	@Implementation
	protected static void LogError(String text)
	{
		Trace.line("LogError: " + text);
	}

	@Implementation
	protected static void LogMessage(String text)
	{
		Trace.line("LogMessage: " + text);
	}

	@Implementation
	protected static void PostMessage(int messageId, String text, int number)
	{
		Trace.line("PostMessage(" + messageId + ", \"" + text + "\", " + number + ")");
	}

	@Implementation
	protected static void RenderInit()
	{
		render("RenderInit()");
	}

	@Implementation
	protected static void RenderResize(int width, int height)
	{
		render("RenderResize(" + width + ", " + height + ")");
	}

	@Implementation
	protected static void RenderFrame()
	{
		render("RenderFrame()");
	}

	@Implementation
	protected static void RenderPause()
	{
		render("RenderPause()");
	}

	@Implementation
	protected static void RenderResume()
	{
		render("RenderResume()");
	}

	@Implementation
	protected static void RenderShutdown()
	{
		render("RenderShutdown()");
	}

	@Implementation
	protected static void KeyRegister(int keyCode)
	{
		Trace.line("KeyRegister(" + keyCode + ")");
	}

	@Implementation
	protected static void KeyRelease(int keyCode)
	{
		Trace.line("KeyRelease(" + keyCode + ")");
	}

	@Implementation
	protected static void TouchRegister(int index, float x, float y)
	{
		Trace.line("TouchRegister(" + index + ", " + x + ", " + y + ")");
	}

	@Implementation
	protected static void TouchRelease(int index)
	{
		Trace.line("TouchRelease(" + index + ")");
	}

	@Implementation
	protected static void ReportAccelerometer(float x, float y, float z)
	{
		Trace.line("ReportAccelerometer(" + x + ", " + y + ", " + z + ")");
	}

	private static void render(String call)
	{
		Trace.line(call + " on " + Thread.currentThread().getName());
	}
}
