/*
 * Holds the request codes that egActivity uses to route onActivityResult. It also keeps a static
 * flag that the activity sets true on resume and false on pause, so other code can ask whether the
 * activity is in the foreground.
 */
package com.sydatro;

import android.app.Application;

public class egApplication extends Application
{
    public static final int REQUEST_ID_PURCHASE_CONSUMABLE    = 91;
    public static final int REQUEST_ID_PURCHASE_ENTITLEMENT = 92;
    public static final int REQUEST_ID_GAME_SERVICES_RESOLVE = 1010;
    public static final int REQUEST_ID_SHOW_ACHIEVEMENTS = 1011;
    public static final int REQUEST_ID_SHOW_LEADERBOARDS = 1012;

    static public boolean isActivityVisible()
    {
        return m_ActivityRunning;
    }

    static public void notifyActivityStatus(boolean visible)
    {
        m_ActivityRunning = visible;
    }

    private static boolean m_ActivityRunning = false;
}
