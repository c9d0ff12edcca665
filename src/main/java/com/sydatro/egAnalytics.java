/*
 * Sends Google Analytics screen views and events for the native side through one tracker that has
 * advertising id collection turned on. If the tracker cannot be created, it stays null and every
 * later call returns false. The public methods also turn any exception from sending into a logged
 * false, so callers get a success flag instead of a crash.
 */
package com.sydatro;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class egAnalytics
{
    private static final boolean DEBUG_MODE = egNative.GetDebugMode();

    public egAnalytics(Activity activity, String id)
    {
        if (DEBUG_MODE)
            egNative.LogMessage("egAnalytics::egAnalytics( " + id + " )");

        // initialize instances
        try
        {
            m_Tracker = GoogleAnalytics.getInstance(activity).newTracker(id);
            m_Tracker.enableAdvertisingIdCollection(true);
        } catch (Exception ex)
        {
            egNative.LogError("Google Analytics tracker creation failed, error=" + ex);
            m_Tracker = null;
        }
    }

    public boolean trackEvent(String eventGroup)
    {
        if (DEBUG_MODE)
            egNative.LogMessage("egAnalytics::trackEvent( " + eventGroup + " )");

        try
        {
            return doTrackEvent(eventGroup);
        } catch (Exception ex)
        {
            egNative.LogError("trackEvent(" + eventGroup + " ) failed, error=" + ex);
            return false;
        }
    }

    public boolean trackPage(String pageGroup)
    {
        if (DEBUG_MODE)
            egNative.LogMessage("egAnalytics::trackPage( " + pageGroup + " )");

        try
        {
            return doTrackPage(pageGroup);
        } catch (Exception ex)
        {
            egNative.LogError("trackPage(" + pageGroup + " ) failed, error=" + ex);
            return false;
        }
    }

    // fields are separated by a vertical tab: category, action[, label]
    private boolean doTrackEvent(String szData)
    {
        if (m_Tracker == null)
            return false;

        // Input without a separator is rejected before splitting. "menu" followed by one separator
        // splits to a single field, because trailing empty strings are dropped, so it is also
        // rejected.
        String separator = String.valueOf((char)11);

        if (szData.contains(separator) == false)
            return false;

        String[] szFields = szData.split(separator);

        if (szFields.length < 2)
            return false;

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();

        builder.setCategory(szFields[0]);
        builder.setAction(szFields[1]);

        // A fourth or later field is ignored; for example, "menu", "open", "play", "x" sends
        // category menu, action open and label play.
        if (szFields.length > 2)
            builder.setLabel(szFields[2]);

        // send it
        m_Tracker.send(builder.build());
        return true;
    }

    private boolean doTrackPage(String szPage)
    {
        if (m_Tracker == null)
            return false;

        // The screen name stays set on the tracker, so later hits carry it too.
        m_Tracker.setScreenName(szPage);
        m_Tracker.send(new HitBuilders.AppViewBuilder().build());
        return true;
    }

    private Tracker m_Tracker;
}
