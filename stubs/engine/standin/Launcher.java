/*
 * Runs egActivity under Robolectric through create, resume, focus, each engine command from the
 * commands property, then pause, stop and destroy. It prints the content view tree, the activities
 * started for result and the count of scheduled alarms. settle runs between steps.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sydatro.egActivity;
import com.sydatro.egNative;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start command: runs the program as the host and the engine would, under Robolectric.
 * Config keys come as -Dkey=value, engine commands as -Dcommands="id:number:text;..." where a '|'
 * in text stands for the vertical tab.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	@Test
	public void launch() throws Exception
	{
		Trace.echo = true;
		System.out.println("== launch egActivity");
		ActivityController<egActivity> controller = Robolectric.buildActivity(egActivity.class);
		egActivity activity = controller.create().start().resume().visible().windowFocusChanged(true).get();
		settle();

		System.out.println("== content view");
		ViewGroup content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
		printTree(content.getChildAt(0), "  ");

		String commands = System.getProperty("commands", "");
		for (String command : commands.split(";"))
		{
			if (command.trim().isEmpty())
				continue;

			String[] parts = command.split(":", 3);
			String text = (parts.length > 2) ? parts[2].replace('|', (char)11) : "";
			System.out.println("== engine command " + parts[0] + " number " + parts[1] + " text \"" + text.replace((char)11, '|') + "\"");
			egNative.executeCommand(Integer.parseInt(parts[0].trim()), text, Integer.parseInt(parts[1].trim()));
			settle();
		}

		System.out.println("== intents started");
		ShadowActivity shadow = shadowOf(activity);
		List<String> started = new ArrayList<String>();
		for (ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult(); next != null; next = shadow.getNextStartedActivityForResult())
			started.add(0, "  " + describe(next.intent) + " request " + next.requestCode);
		for (String line : started)
			System.out.println(line);

		AlarmManager alarms = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		System.out.println("== alarms scheduled: " + shadowOf(alarms).getScheduledAlarms().size());

		System.out.println("== pause, stop, destroy");
		controller.pause().stop();
		settle();
		controller.destroy();
		settle();
		System.out.println("== end");
	}

	/** Runs the main looper and waits for worker threads until the trace stays the same. */
	public static void settle() throws InterruptedException
	{
		int seen = -1;
		// Ends after three rounds in a row with an unchanged trace line count, or after 100
		// rounds, so the 40 ms sleeps total at most about 4 seconds.
		for (int stable = 0, round = 0; (stable < 3) && (round < 100); round++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(40);
			int now = Trace.lines().size();
			stable = (now == seen) ? stable + 1 : 0;
			seen = now;
		}
	}

	private static String describe(Intent intent)
	{
		StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
		if (intent.getData() != null)
			text.append(" data=").append(intent.getData());
		if (intent.getType() != null)
			text.append(" type=").append(intent.getType());
		Bundle extras = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
		for (String key : extras.keySet())
		{
			Object value = extras.get(key);
			text.append(' ').append(key).append('=').append((value instanceof Intent) ? "[" + describe((Intent)value) + "]" : "\"" + value + "\"");
		}
		return text.toString();
	}

	private static void printTree(View view, String indent)
	{
		String where = "";
		if (view.getLayoutParams() instanceof FrameLayout.LayoutParams)
		{
			int gravity = ((FrameLayout.LayoutParams)view.getLayoutParams()).gravity;
			if (gravity != -1)
				where = ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) ? " top" : " bottom";
		}
		String visibility = (view.getVisibility() == View.VISIBLE) ? "VISIBLE" : (view.getVisibility() == View.GONE) ? "GONE" : "INVISIBLE";
		System.out.println(indent + view.getClass().getSimpleName() + " " + visibility + where);

		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				printTree(((ViewGroup)view).getChildAt(i), indent + "  ");
	}
}
