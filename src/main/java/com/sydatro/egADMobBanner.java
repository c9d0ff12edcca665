/*
 * Wraps one smart-banner AdView and keeps two flags, so the game's Show/Hide commands and the
 * activity's Pause/Resume calls can be mixed without showing a paused banner. Show marks the
 * banner active and resumes it if it is paused. On its first call, Show also builds and loads one
 * ad request, which is kept for later calls. The AdListener callbacks then hide the view when
 * loading fails, or show it when an ad arrives while the banner is active and not paused. The
 * activity places the view in its layout through GetView and GetPlacement and starts it GONE.
 */
package com.sydatro;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Wraps one AdMob banner view. m_bActive is whether the game wants it shown, m_bPaused whether the
 * view is paused, by the activity pausing or by Hide, until a Resume while active; the view is made
 * visible only while active and not paused.
 */
public class egADMobBanner extends AdListener
{
    /**
     * Read once when the class loads; every log call below is skipped when it is false.
     */
    private static final boolean DEBUG_MODE = egNative.GetDebugMode();

    public egADMobBanner(Activity activity, String id, String placement)
    {
        // Logged before the assignments below, so both flags still show their default false here.
        if (DEBUG_MODE)
            egNative.LogMessage("egADMobBanner::egADMobBanner : active=" + m_bActive + " paused=" + m_bPaused);

        // A new banner is neither wanted nor paused, so nothing is visible until Show is called.
        m_bPaused = false;
        m_bActive = false;

        m_Placement = placement;

        m_adMobView = new AdView(activity);
        // SMART_BANNER lets the ad size follow the screen width.
        m_adMobView.setAdSize(AdSize.SMART_BANNER);
        m_adMobView.setAdUnitId(id);
        // This object receives the load callbacks defined below.
        m_adMobView.setAdListener(this);
    }

    public void Destroy()
    {
        if (DEBUG_MODE)
            egNative.LogMessage("egADMob::Destroy : active=" + m_bActive + " paused=" + m_bPaused);

        // The activity calls this from onDestroy and then drops its reference.
        if (m_adMobView != null)
            m_adMobView.destroy();
    }

    public String GetPlacement()
    {
        return m_Placement;
    }

    public View GetView()
    {
        return m_adMobView;
    }

    public void Hide()
    {
        if (DEBUG_MODE)
            egNative.LogMessage("egADMob::Hide : active=" + m_bActive + " paused=" + m_bPaused);

        if (m_adMobView != null)
        {
            // Active is cleared first, so a later Resume from the activity leaves the banner
            // hidden.
            m_bActive = false;

            // Skipped when the view is already paused, so a banner paused by the activity is not
            // paused again.
            if (m_bPaused == false)
                Pause();

            m_adMobView.setVisibility(View.GONE);
        }
    }

    public void Pause()
    {
        if (DEBUG_MODE)
            egNative.LogMessage("egADMob::Pause : active=" + m_bActive + " paused=" + m_bPaused);

        if (m_adMobView != null)
        {
            m_adMobView.pause();
            // to enforce PAUSE of any running ADs
            m_adMobView.setVisibility(View.GONE);
            m_bPaused = true;
        }
    }

    public void Resume()
    {
        if (DEBUG_MODE)
            egNative.LogMessage("egADMob::Resume : active=" + m_bActive + " paused=" + m_bPaused);

        if (m_adMobView != null)
        {
            // Only an active banner is resumed; after Hide it stays paused and GONE, even when the
            // activity resumes.
            if (m_bActive == true)
            {
                m_bPaused = false;
                m_adMobView.resume();
                // to re-paint ADMob ad on screen
                if (m_bActive == true)
                {
                    // The middle GONE makes the final VISIBLE a real change even when the view was
                    // already visible.
                    m_adMobView.setVisibility(View.VISIBLE);
                    m_adMobView.setVisibility(View.GONE);
                    m_adMobView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void Show()
    {
        if (DEBUG_MODE)
            egNative.LogMessage("egADMob::Show : active=" + m_bActive + " paused=" + m_bPaused);

        if (m_adMobView != null)
        {
            // Set before calling Resume, because Resume does nothing unless the banner is active.
            m_bActive = true;

            if (m_bPaused == true)
                Resume();

            // The request is built and loaded only once per banner; later Show calls reuse the
            // already loaded view without loading again.
            if (m_adRequest == null)
            {
                // create new admob request with all the test devices
                AdRequest.Builder builder = new AdRequest.Builder();
                // The emulator and two fixed device ids receive test ads instead of live ones.
                builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
                builder.addTestDevice("373A3BBDCEC57DE05592D0434CB659FF");
                builder.addTestDevice("785C00BD7F2CA552063D2C84D05F8475");
                m_adRequest = builder.build();

                // load request
                m_adMobView.loadAd(m_adRequest);
            }

            if (m_bActive == true)
            {
                m_adMobView.setVisibility(View.VISIBLE);
                m_adMobView.setVisibility(View.GONE);
                m_adMobView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onAdFailedToLoad(int errorCode)
    {
        // The view is hidden whatever the flags are; a later Show makes it visible again, although
        // no new request is made.
        if (DEBUG_MODE)
            egNative.LogMessage("egADMob::onAdFailedToLoad( error=" + errorCode + " ) : active=" + m_bActive + " paused=" + m_bPaused);
        // to enforce HIDE
        m_adMobView.setVisibility(View.GONE);
    }

    @Override
    public void onAdLoaded()
    {
        if (DEBUG_MODE)
            egNative.LogMessage("egADMob::onAdLoaded : active=" + m_bActive + " paused=" + m_bPaused);
        // to force SHOW
        if ((m_bActive == true) && (m_bPaused == false))
        {
            m_adMobView.setVisibility(View.VISIBLE);
            m_adMobView.setVisibility(View.GONE);
            m_adMobView.setVisibility(View.VISIBLE);
        }
    }

    String m_Placement;

    AdView m_adMobView;

    /**
     * Null until the first Show; a non-null value means loading has already been started.
     */
    AdRequest m_adRequest;

    boolean m_bActive;
    boolean m_bPaused;
}
