/*
 * Checks the shell's operating-system services as the engine reaches them. These are links,
 * sharing, local notifications, secure storage, paths, locale, resources, quitting and music.
 * Commands go through command(), which settles the main looper and worker threads, while egNative
 * helpers are called directly. Intent and alarm checks read Robolectric shadows, and the music
 * test records each MediaPlayer through a create listener set before launch.
 */
package com.sydatro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.Launcher;

public class OsCommandsTest extends ShellTestBase
{
	@Test
	public void openUrlAndShareStartTheirIntents() throws Exception
	{
		launch();

		command(1, "https://example.com/game", 0);
		command(70, "Try this game", 0);

		// Started intents come back most recent first. So the chooser from command 70 is read
		// before the view intent from command 1.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://example.com/game"), view.getData());
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Try this game", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void notificationsAreScheduledReplacedAndCancelled() throws Exception
	{
		launch();
		ShadowAlarmManager alarms = shadowOf((AlarmManager)activity.getSystemService(Context.ALARM_SERVICE));

		long now = Calendar.getInstance().getTimeInMillis();
		// Fields are name, text, action and sound, split on the vertical tab, and the number is
		// the delay in seconds. So 60 gives a trigger 60000 ms after now, with 5000 ms allowed for
		// the time until scheduling.
		command(40, "daily" + VT + "Come back" + VT + "open" + VT + "", 60);
		assertEquals(1, alarms.getScheduledAlarms().size());
		long delay = alarms.peekNextScheduledAlarm().triggerAtTime - now;
		assertTrue("delay " + delay, (delay >= 60000) && (delay < 65000));

		// Scheduling the same name again replaces its alarm rather than adding a second.
		command(40, "daily" + VT + "Come back now" + VT + "open" + VT + "", 120);
		assertEquals(1, alarms.getScheduledAlarms().size());

		// After the cancel by name, neither text without separators nor text with only three
		// fields may schedule anything.
		command(41, "daily", 0);
		command(40, "no separator", 60);
		command(40, "a" + VT + "b" + VT + "c", 60);
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void firedNotificationShowsOnlyWhileHiddenWithItsSound() throws Exception
	{
		launch();
		ShadowAlarmManager alarms = shadowOf((AlarmManager)activity.getSystemService(Context.ALARM_SERVICE));
		ShadowNotificationManager shown = shadowOf((NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE));
		String[] sounds = {"", "x.ogg", "~boom.ogg"};
		for (int i = 0; i < sounds.length; i++)
			command(40, "n" + i + VT + "Message " + i + VT + "open" + VT + sounds[i], 0);

		// Each alarm's PendingIntent keeps the Intent it was made from, which is handed to the
		// receiver by hand.
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = new ArrayList<ShadowAlarmManager.ScheduledAlarm>(alarms.getScheduledAlarms());
		egNotification receiver = new egNotification();
		// Fired while the activity is still resumed, the alarm shows nothing.
		receiver.onReceive(activity, shadowOf(scheduled.get(0).operation).getSavedIntent());
		assertEquals(0, shown.size());

		controller.pause();
		for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled)
			receiver.onReceive(activity, shadowOf(alarm.operation).getSavedIntent());

		// An empty sound name gives no sound, and a plain file name gives the default notification
		// sound. A name starting with ~ gives the raw resource named without the ~ and the
		// extension, as ~boom.ogg gives raw/boom.
		Uri[] expected = {null, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), Uri.parse("android.resource://com.sydatro/raw/boom")};
		for (int i = 0; i < sounds.length; i++)
		{
			// Each notification is posted with its alarm's name as tag and id 0.
			Notification notification = shown.getNotification("n" + i, 0);
			assertEquals("eg shell", notification.extras.getString(Notification.EXTRA_TITLE));
			assertEquals("Message " + i, notification.extras.getString(Notification.EXTRA_TEXT));
			assertEquals(expected[i], notification.sound);
		}
	}

	@Test
	public void engineHelpers() throws Exception
	{
		launch();

		egNative.setSecureValue("save", "level=3");
		assertEquals("level=3", egNative.getSecureValue("save"));
		// A non-ASCII value must round-trip unchanged. An unknown key gives an empty string, not
		// null.
		egNative.setSecureValue("save", "name=Zo\u00eb");
		assertEquals("name=Zo\u00eb", egNative.getSecureValue("save"));
		assertEquals("", egNative.getSecureValue("missing"));
		assertEquals(activity.getFilesDir() + "/save.dat", egNative.getAppPath("save.dat"));

		Locale locale = Locale.getDefault();
		try
		{
			// Only the language code comes back; the country is dropped.
			Locale.setDefault(new Locale("pt", "BR"));
			assertEquals("pt", egNative.getLocale());
		}
		finally
		{
			Locale.setDefault(locale);
		}

		byte[] music = egNative.loadResource("music.ogg");
		assertEquals(64, music.length);
		// The first four bytes are the Ogg page signature, and a missing resource gives null.
		assertArrayEquals("OggS".getBytes(), Arrays.copyOf(music, 4));
		assertNull(egNative.loadResource("missing.ogg"));

		egNative.quitApp();
		// The main looper is idled first, as the finish is only checked after queued main-thread
		// work has run.
		idleMain();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void musicLoopsSurviveMuteAndOneShotsAreReleased() throws Exception
	{
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every player reports a 1000 ms duration with no preparation delay. Each new player is
		// appended to players in creation order.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		launch();

		egNative.startMusic("music.ogg", true);
		Launcher.settle();
		MediaPlayer loop = players.get(0);
		assertEquals(State.STARTED, shadowOf(loop).getState());
		// A looping track pauses with the activity and starts again on resume.
		controller.pause();
		assertEquals(State.PAUSED, shadowOf(loop).getState());
		controller.resume();
		assertEquals(State.STARTED, shadowOf(loop).getState());

		egNative.stopMusic("music.ogg");
		// stopMusic releases the player rather than pausing it.
		assertEquals(State.END, shadowOf(loop).getState());
		egNative.startMusic("music.ogg", false);
		Launcher.settle();
		MediaPlayer once = players.get(1);
		assertNotSame(loop, once);
		// A one-shot track is released on pause instead of paused.
		controller.pause();
		assertEquals(State.END, shadowOf(once).getState());
		controller.resume();
		egNative.startMusic("music.ogg", false);
		// Counted without settling, so the third player must be created inside the startMusic
		// call.
		assertEquals(3, players.size());

		egNative.startMusic("missing.ogg", true);
		// A missing file is reported through LogError instead of throwing.
		assertTrue(lines().stream().anyMatch(line -> line.startsWith("LogError: startMusic failed")));
	}
}
