/*
 * Schedules, cancels and shows local notifications through AlarmManager alarms that broadcast back
 * to this same receiver. scheduleNotification splits a vertical-tab-separated string into id,
 * message, action and sound, and doScheduleNotification stores these as extras on a broadcast
 * PendingIntent whose request code is the id's hashCode, set to fire after the given number of
 * seconds. When the alarm fires, onReceive builds and posts the notification, but only while
 * egApplication reports the activity as not visible. cancelNotification rebuilds a PendingIntent
 * with the same class and id hash so it matches the scheduled alarm and can cancel it.
 */
package com.sydatro;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.util.Calendar;

public class egNotification extends BroadcastReceiver {

	/**
	 * Read once, when the class loads; every debug log in this receiver checks this value.
	 */
	private static final boolean DEBUG_MODE = egNative.GetDebugMode();

	/**
	 * Errors from the cancel are logged here and never reach the caller.
	 */
	public static void cancelNotification(Context context, String alarmID) {
		if (DEBUG_MODE)
			egNative.LogMessage("egNotification::cancelNotification( " + alarmID + " )");
		try {
			doCancelNotification(context, alarmID);
		} catch (Exception e) {
			egNative.LogError("cancelNotification failed, error=" + e);
		}
	}

	private static void doCancelNotification(Context context, String alarmID) {

		Intent alarmIntent = new Intent(context, egNotification.class);
		// Extras are not part of PendingIntent matching, so this bare intent matches the one
		// scheduled for the same id, because the class and the alarmID.hashCode() request code are
		// the same.
		PendingIntent pintent = PendingIntent.getBroadcast(context, alarmID.hashCode(), alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(pintent);
	}

	/**
	 * Reads the extras written by doScheduleNotification. A missing extra leaves its string null
	 * and makes a call below throw, which onReceive catches and logs.
	 */
	private void doPopNotification(Context context, Intent intent) {

		if (DEBUG_MODE) egNative.LogMessage("egNotification::doPopNotification( )");

		Bundle bundle = intent.getExtras();
		String alarmID = bundle.getString("alarm_id");
		String alarmMessage = bundle.getString("alarm_message");
		String alarmAction = bundle.getString("alarm_action");
		String alarmSounds = bundle.getString("alarm_sound");

		// Raw resources are named without an extension, so only the last extension is cut:
		// "~chime.ogg" becomes "~chime" and "a.b.wav" becomes "a.b".
		if (alarmSounds.contains(".")) {
			alarmSounds = alarmSounds.substring(0, alarmSounds.lastIndexOf('.'));
		}

		String packageName = context.getApplicationContext().getPackageName();
		// getIdentifier returns 0 when no such resource exists, which is why the title falls back
		// to the package name below.
		int iconResource = context.getResources().getIdentifier("icon", "drawable", packageName);
		int titleResource = context.getResources().getIdentifier("app_name", "string", packageName);

		String title = (titleResource != 0) ? context.getResources().getString(titleResource) : packageName;

		Notification.Builder notificationBuilder = new Notification.Builder(context);
		notificationBuilder.setContentTitle(title);
		notificationBuilder.setTicker(alarmMessage);
		notificationBuilder.setContentText(alarmMessage);

		// BigTextStyle lets a long message expand beyond one line. It needs API 16, so older
		// devices show the plain content text.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) { // Android 4.1 and above
			Notification.BigTextStyle bts = new Notification.BigTextStyle();
			bts.bigText(alarmMessage);
			notificationBuilder.setStyle(bts);
		}

		// An empty sound string leaves the sound unset. A failure while building the sound URI is
		// swallowed, so the notification still appears.
		if (alarmSounds.length() > 0) {
			try {
				// A leading ~ selects the app's raw resource named by the rest, anything else the
				// default sound
				if (!alarmSounds.startsWith("~")) {
					notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				}
				else {
					notificationBuilder.setSound(Uri.parse("android.resource://" + packageName + "/raw/" + alarmSounds.substring(1)));
				}
			} catch (Exception e) {
			}
		}

		Intent launchIntent = new Intent(context, egActivity.class);
		// Tapping the notification opens egActivity. Request code 0 means every notification
		// shares this one PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
		notificationBuilder.setContentIntent(contentIntent);

		notificationBuilder.setSmallIcon(iconResource);
		notificationBuilder.setAutoCancel(true);

		Notification newNotification = notificationBuilder.build();

		newNotification.flags |= Notification.FLAG_AUTO_CANCEL;

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// alarmID is the tag and 0 the id, so a new notification for the same alarmID replaces the
		// one already shown, while different ids stack.
		notificationManager.notify(alarmID, 0, newNotification);
	}

	private static void doScheduleNotification(Context context, String alarmID, int seconds, String message, String action, String sounds) {

		if (DEBUG_MODE) egNative.LogMessage("egNotification::doScheduleNotification(" + seconds + "," + message + "," + action + "," + sounds + ")");

		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.SECOND, seconds);

		Bundle bundle = new Bundle();
		bundle.putString("alarm_id", alarmID);
		bundle.putString("alarm_message", message);
		bundle.putString("alarm_action", action);
		bundle.putString("alarm_sound", sounds);

		Intent alarmIntent = new Intent(context, egNotification.class);
		alarmIntent.putExtras(bundle);
		alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_UPDATE_CURRENT keeps one PendingIntent per id hash and replaces its extras. Setting
		// an alarm with the same PendingIntent replaces the earlier alarm, so rescheduling an id
		// moves it instead of adding a second alarm.
		PendingIntent pintent = PendingIntent.getBroadcast(context, alarmID.hashCode(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
		alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pintent);
	}

	public static void scheduleNotification(Context context, String data, int seconds) {

		if (DEBUG_MODE) egNative.LogMessage("egNotification::scheduleNotification( " + data + " , " + seconds + " )");

		try {
			String separator = String.valueOf((char)11); // vertical tab

			if (!data.contains(separator)) {
				if (DEBUG_MODE) egNative.LogMessage("egNotification::scheduleNotification() failed, separator not found!");
				return;
			}

			// A limit of -1 keeps trailing empty fields, so an empty sound at the end still counts
			// as the fourth field. Any fields past the fourth are ignored.
			String datas[] = data.split(separator, -1);

			if (datas.length < 4) { // 0=id, 1=message, 2=action, 3=sound
				if (DEBUG_MODE) egNative.LogMessage("egNotification::scheduleNotification() failed, split only results in " + datas.length + " items.");
				return;
			}

			doScheduleNotification(context, datas[0], seconds, datas[1], datas[2], datas[3]);
		} catch (Exception e) {
			egNative.LogError("scheduleNotification failed, error=" + e);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (DEBUG_MODE) egNative.LogMessage("egNotification::onReceive( )");

		try {
			// While the activity is visible, the alarm is dropped and no notification is shown.
			if (!egApplication.isActivityVisible()) {
			  doPopNotification(context, intent);
			}
		} catch (Exception e) {
			egNative.LogError("egNotification::onReceive failed, error=" + e);
		}
	}
}
