/*
 * Bridges the Tapjoy SDK to a native layer through BasePlugin lifecycle hooks and numbered
 * commands. OnActivityCreate starts the connection and builds the timer runnable. ConnectListener
 * then moves m_State to connected, which unlocks both placement requests from command 51 and
 * balance refreshes. A placement request holds m_PendingPlacement until a PlacementListener
 * callback ends it through EndPendingContent, which clears it, refreshes points and posts a
 * success or failure message. Each refresh asks Tapjoy for the balance at once and schedules two
 * more one-shot requests on Timer threads, which hop back to the UI thread; OnActivityStop cancels
 * those timers.
 */
package com.sydatro.tapjoy;

import android.app.Activity;

import com.sydatro.BaseActivity;
import com.sydatro.BasePlugin;
import com.sydatro.NativeBridge;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;
import com.tapjoy.TapjoyConnectFlag;

import java.util.Timer;
import java.util.TimerTask;

//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------
//  the State enum tracks the Tapjoy connection, so that placement requests
//  and point refreshes are blocked until the connection has succeeded
//-----------------------------------------------------------------------------
public class TapjoyPlugin extends BasePlugin
{
    /**
     * Only STATE_CONNECTED lets triggerEvent and refreshPoints proceed; the other three values are
     * all treated alike as not ready.
     */
    private enum State
    {
        STATE_NONE,
        STATE_CONNECTING,
        STATE_CONNECTED,
        STATE_DISCONNECTED,
    }
    
    /**
     * Passed to Tapjoy.connect on each activity create, so it is kept for the plugin's lifetime
     * rather than used once.
     */
    private String m_SDKKey;
    private State m_State;
    /**
     * Non-null while a placement request or its content is in progress, so it works as a
     * one-at-a-time lock: a second command 51 is rejected until EndPendingContent clears it.
     */
    private TJPlacement m_PendingPlacement;
    /**
     * One listener instance is shared by every balance request, both the immediate one in
     * refreshPoints and the timer-driven ones.
     */
    private BalanceListener m_BalanceListener = new BalanceListener();

    //-----------------------------------------------------------------------------
    //  constructor registers SDK key
    //-----------------------------------------------------------------------------
    public TapjoyPlugin( String SDKKey )
    {
        // keep SDK key
        m_SDKKey = SDKKey;

        // default init
        m_State = State.STATE_NONE;

        // Registers the two IDs that OnCommand answers: 51 starts a placement, while 50 is
        // accepted without any action.
        registerCommand( 50 );
        registerCommand( 51 );
    }

    //-----------------------------------------------------------------------------
    //  step - activity create
    //-----------------------------------------------------------------------------
    @Override
    public void OnActivityCreate( BaseActivity activity )
    {
        // reset state
        m_State = State.STATE_NONE;

        // The state only advances to STATE_CONNECTING if connect, the debug flag and the runnable
        // all succeed; on an exception it stays STATE_NONE, so placements and refreshes stay
        // blocked.
        try
        {
            // connect on create
            Tapjoy.connect( activity, m_SDKKey, TapjoyConnectFlag.CONNECT_FLAG_DEFAULTS, new ConnectListener( ) );

            // enable debug
            Tapjoy.setDebugEnabled( DEBUG_MODE );

            // construct timer call runnable
            m_timerCall = BuildTimerCallMethod( activity );

            // update state
            m_State = State.STATE_CONNECTING;
        }
        catch( Exception e )
        {
            // failed, so log error
            NativeBridge.LogError( "egTapjoy::egTapjoy(  ) exception thrown:" + e );
        }
    }

    //-----------------------------------------------------------------------------
    //  step - activity start
    //-----------------------------------------------------------------------------
    @Override
    public void OnActivityStart( BaseActivity activity )
    {
        // notify Tapjoy of the activity start
        Tapjoy.onActivityStart( activity );
    }

    //-----------------------------------------------------------------------------
    //  step - activity destroy
    //-----------------------------------------------------------------------------
    @Override
    public void OnActivityDestroy( BaseActivity activity )
    {
        // nothing to do here
    }

    //-----------------------------------------------------------------------------
    //  step - activity stop
    //-----------------------------------------------------------------------------
    @Override
    public void OnActivityStop( BaseActivity activity )
    {
        // close the timers / refresh if required
        if( m_refreshTimer_5 != null )
        {
            // A cancelled Timer cannot accept new tasks, so the field is nulled right after,
            // making refreshPoints create a fresh timer on the next resume.
            m_refreshTimer_5.cancel( );
            m_refreshTimer_5 = null;
        }

        // Without this, a tick still queued on the second timer would run after the activity has
        // stopped.
        if( m_refreshTimer_10 != null )
        {
            m_refreshTimer_10.cancel( );
            m_refreshTimer_10 = null;
        }

        // notify Tapjoy of the activity stop
        Tapjoy.onActivityStop( activity );
    }

    //-----------------------------------------------------------------------------
    //  step - activity pause
    //-----------------------------------------------------------------------------
    @Override
    public void OnActivityPause( BaseActivity activity )
    {
        // purge cancelled tasks from the timers
        if( m_refreshTimer_5 != null )
        {
            // purge only drops tasks that were already cancelled; tasks still scheduled keep
            // running through the pause, since nothing here cancels them.
            m_refreshTimer_5.purge( );
        }

        if( m_refreshTimer_10 != null )
        {
            m_refreshTimer_10.purge( );
        }
    }

    //-----------------------------------------------------------------------------
    //  step - activity resume
    //-----------------------------------------------------------------------------
    @Override
    public void OnActivityResume( BaseActivity activity )
    {
        // trigger a refresh of the points
        refreshPoints( );
    }

    //-----------------------------------------------------------------------------
    //  step - activity window has focus changed
    //-----------------------------------------------------------------------------
    @Override
    public void OnActivityWindowFocusChanged( BaseActivity activity, boolean hasFocus )
    {
        // nothing to do here
    }

    //-----------------------------------------------------------------------------
    //  step - activity command
    //-----------------------------------------------------------------------------
    @Override
    public boolean OnCommand( BaseActivity activity, int nID, String sCommand, int nValue )
    {
        // switch on command
        switch( nID )
        {
            // Command 50 is reported as handled but triggers nothing.
            case 50:
            {
                return true;
            }
            case 51:
            {
                // sCommand carries the placement name; nValue is not used by either command.
                triggerEvent( activity, sCommand );
                return true;
            }
        }
        // strange command
        return false;
    }

    //-----------------------------------------------------------------------------
    //  Trigger Tapjoy event
    //-----------------------------------------------------------------------------
    private void triggerEvent( Activity activity, String sPlacementName )
    {
        // only if no pending, and connected
        if( ( m_PendingPlacement == null ) && ( m_State == State.STATE_CONNECTED ) )
        {
            // create the placement
            m_PendingPlacement = new TJPlacement( activity, sPlacementName, new PlacementListener( ) );

            // request content
            m_PendingPlacement.requestContent( );
        }
        else
        {
            // A rejected request posts the same message ID and -1 parameter as a failed placement,
            // so the native side sees busy, not connected and failed alike.
            NativeBridge.PostMessage( 42, "", -1 );
        }
    }

    //-----------------------------------------------------------------------------
    //  end the pending placement and notify the native side
    //-----------------------------------------------------------------------------
    private void EndPendingContent( boolean bSuccess, int nParam )
    {
        // end the pending display
        m_PendingPlacement = null;

        // refresh points
        refreshPoints( );

        // post pending completed or failed
        if( bSuccess )
        {
            // Only onContentDismiss passes true, with 0; every failure path passes false with -1,
            // so message 41 always carries 0 and message 42 carries -1.
            NativeBridge.PostMessage( 41, "", nParam );
        }
        else
        {
            NativeBridge.PostMessage( 42, "", nParam );
        }
    }

    //=============================================================================
    //
    //                              INTERNAL CLASSES
    //
    //=============================================================================

    //-----------------------------------------------------------------------------
    //  Tapjoy placement callback handler
    //-----------------------------------------------------------------------------
    class PlacementListener implements TJPlacementListener
    {
        /**
         * When content is available this callback does not end the placement; the flow continues
         * at onContentReady, which shows it.
         */
        @Override
        public void onRequestSuccess( TJPlacement placement )
        {
            if( DEBUG_MODE )
            {
                NativeBridge.LogMessage( "egTapjoy::onRequestSuccess( )" );
            }

            // check have content
            if( ( placement == null ) || ( placement.isContentAvailable( ) == false ) )
            {
                // no content, so exit
                if( DEBUG_MODE )
                {
                    NativeBridge.LogMessage( "egTapjoy::onRequestSuccess( ) -- no content here, exitting" );
                }
                // With nothing to show, the placement is ended as a failure, which frees
                // m_PendingPlacement for the next request.
                EndPendingContent( false, -1 );
            }
            else
            {
                // content available
                if( DEBUG_MODE )
                {
                    NativeBridge.LogMessage( "egTapjoy::onRequestSuccess( ) -- content is available .. what now?" );
                }
            }
        }

        @Override
        public void onRequestFailure( TJPlacement placement, TJError error )
        {
            if( DEBUG_MODE )
            {
                NativeBridge.LogMessage( "egTapjoy::onRequestFailure( error = " + error.toString( ) + " )" );
            }
            // Any request failure ends the pending placement and posts the failure message.
            EndPendingContent( false, -1 );
        }

        /**
         * Content must be both available and ready; after showContent the placement stays pending
         * until onContentDismiss ends it.
         */
        @Override
        public void onContentReady( TJPlacement placement )
        {
            if( DEBUG_MODE )
            {
                NativeBridge.LogMessage( "egTapjoy::onContentReady( )" );
            }

            // check  have content ready
            if( ( placement == null ) || ( placement.isContentAvailable( ) == false ) || ( placement.isContentReady( ) == false ) )
            {
                // no content, so end
                EndPendingContent( false, -1 );
            }
            else
            {
                // show the content
                placement.showContent( );
            }
        }

        /**
         * Showing changes no state; m_PendingPlacement remains set.
         */
        @Override
        public void onContentShow( TJPlacement placement )
        {
            if( DEBUG_MODE )
            {
                NativeBridge.LogMessage( "egTapjoy::onContentShow( )" );
            }
        }

        /**
         * Dismissal is the only place a placement ends as a success, which also triggers a points
         * refresh.
         */
        @Override
        public void onContentDismiss( TJPlacement placement )
        {
            if( DEBUG_MODE )
            {
                NativeBridge.LogMessage( "egTapjoy::onContentDismiss( )" );
            }

            // end the pending display, with success
            EndPendingContent( true, 0 );
        }

        /**
         * Purchase and reward requests are only logged; nothing is granted or posted to the native
         * side here.
         */
        @Override
        public void onPurchaseRequest( TJPlacement placement, TJActionRequest request, String productId )
        {
            if( DEBUG_MODE )
            {
                NativeBridge.LogMessage( "egTapjoy::onPurchaseRequest( )" );
            }
        }

        @Override
        public void onRewardRequest( TJPlacement placement, TJActionRequest request, String itemId, int quantity )
        {
            if( DEBUG_MODE )
            {
                NativeBridge.LogMessage( "egTapjoy::onRewardRequest( )" );
            }
        }
    }

    //-----------------------------------------------------------------------------
    //  balance update handler
    //-----------------------------------------------------------------------------
    class BalanceListener implements TJGetCurrencyBalanceListener
    {
        /**
         * The balance is only logged and never forwarded, so the native side learns of currency
         * only through onEarnedCurrency.
         */
        @Override
        public void onGetCurrencyBalanceResponse( String currencyName, int balance )
        {
            if( DEBUG_MODE )
            {
                NativeBridge.LogMessage( "egTapjoy::onGetCurrencyBalanceResponse( " + currencyName + " = " + balance + " )" );
            }
        }

        /**
         * A failed balance request is only logged; any ticks already scheduled will still ask
         * again.
         */
        @Override
        public void onGetCurrencyBalanceResponseFailure( String error )
        {
            if( DEBUG_MODE )
            {
                NativeBridge.LogMessage( "egTapjoy::onGetCurrencyBalanceResponseFailure( " + error + " )" );
            }
        }
    }

    //-----------------------------------------------------------------------------
    //  Earned update handler
    //-----------------------------------------------------------------------------
    class EarnedCurrencyListener implements TJEarnedCurrencyListener
    {
        //-----------------------------------------------------------------------------
        //  callback responding to Tapjoy earning currency
        //-----------------------------------------------------------------------------
        @Override
        public void onEarnedCurrency( String currencyName, int amount )
        {
            // Posts message 40 with the earned amount as its integer parameter, the one path that
            // sends currency to the native side.
            if( DEBUG_MODE )
            {
                NativeBridge.LogMessage( "egTapjoy::onEarnedCurrency( amount = " + amount + " )" );
            }

            // post notification
            NativeBridge.PostMessage( 40, "", amount );
        }
    }

    //-----------------------------------------------------------------------------
    //  connection handler 
    //-----------------------------------------------------------------------------
    class ConnectListener implements TJConnectListener
    {
        //-----------------------------------------------------------------------------
        //  step - connection succeeded
        //-----------------------------------------------------------------------------
        @Override
        public void onConnectSuccess( )
        {
            // Setting STATE_CONNECTED is what unlocks triggerEvent and refreshPoints; the
            // earned-currency listener is installed only after a successful connect.
            if( DEBUG_MODE )
            {
                NativeBridge.LogMessage( "egTapjoy::onConnectSuccess( )" );
            }

            // update state
            m_State = State.STATE_CONNECTED;

            // create listener to monitor when Tapjoy app earns currency
            Tapjoy.setEarnedCurrencyListener( new EarnedCurrencyListener( ) );
        }

        //-----------------------------------------------------------------------------
        //  step - connection failed
        //-----------------------------------------------------------------------------
        @Override
        public void onConnectFailure( )
        {
            // STATE_DISCONNECTED blocks placements and refreshes; nothing here retries, so connect
            // is only attempted again on the next activity create.
            NativeBridge.LogError( "egTapjoy::onConnectFailure( )" );
            m_State = State.STATE_DISCONNECTED;
        }
    }

    //=============================================================================
    //
    //                     POINT REFRESH TIMER AND HANDLER
    //
    //=============================================================================

    //-----------------------------------------------------------------------------
    //  refresh timer, and timer callback
    //-----------------------------------------------------------------------------
    private Timer m_refreshTimer_5;
    /**
     * Both timers are created lazily in refreshPoints and nulled in OnActivityStop after being
     * cancelled.
     */
    private Timer m_refreshTimer_10;

    /**
     * Built once per activity create and shared by both timer tasks.
     */
    private Runnable m_timerCall;

    //-----------------------------------------------------------------------------
    //  method to build a runnable that contains the timer call to refresh points
    //-----------------------------------------------------------------------------
    private Runnable BuildTimerCallMethod( final Activity activity )
    {
        // The outer run executes on a Timer thread, so the balance request is wrapped in a second
        // runnable and handed to the activity's UI thread.
        return new Runnable( )
        {
            public void run( )
            {
                if( DEBUG_MODE )
                {
                    NativeBridge.LogMessage( "egTapjoy::timer::tick( )" );
                }

                Runnable r = new Runnable( )
                {
                    @Override
                    public void run( )
                    {
                        // refresh
                        Tapjoy.getCurrencyBalance( m_BalanceListener );
                    }
                };
                // Called from the Timer thread, this posts r to the UI thread's queue instead of
                // running it inline.
                activity.runOnUiThread( r );
            }
        };
    }

    //-----------------------------------------------------------------------------
    //  refresh points method
    //-----------------------------------------------------------------------------
    private void refreshPoints( )
    {
        // Refreshes before connect are dropped, not queued; OnActivityResume and EndPendingContent
        // both rely on this guard.
        if( m_State != State.STATE_CONNECTED )
        {
            if( DEBUG_MODE )
            {
                NativeBridge.LogMessage( "egTapjoy::refreshPoints( ) called, but not connected yet, ignoring." );
            }
            return;
        }

        // notify
        if( DEBUG_MODE )
        {
            NativeBridge.LogMessage( "egTapjoy::refreshPoints(  )" );
        }
        // refresh points now!
        Tapjoy.getCurrencyBalance( m_BalanceListener );

        // Example: a call at time 0 requests the balance at once, then again about 1000 ms and
        // 5000 ms later, three requests in all.
        try
        {
            // A TimerTask can be scheduled only once, so fresh task objects are made on every
            // call.
            TimerTask refreshTimerTask_5 = new TimerTask( )
            {
                @Override
                public void run( )
                {
                    // Relies on m_timerCall having been built in OnActivityCreate.
                    m_timerCall.run( );
                }
            };

            // rebuild refresh timer
            if( m_refreshTimer_5 == null )
            {
                m_refreshTimer_5 = new Timer( );
            }
            else
            {
                // purge removes only cancelled tasks; a tick still queued from an earlier call
                // stays, so two quick refreshes leave two pending ticks on this timer.
                m_refreshTimer_5.purge( );
            }

            // refresh again after 5 seconds
            m_refreshTimer_5.schedule( refreshTimerTask_5, 5000 );

            // A separate task object is needed because the one above is already bound to the first
            // timer.
            TimerTask refreshTimerTask_10 = new TimerTask( )
            {
                @Override
                public void run( )
                {
                    m_timerCall.run( );
                }
            };

            // rebuild refresh timer
            if( m_refreshTimer_10 == null )
            {
                m_refreshTimer_10 = new Timer( );
            }
            else
            {
                // Same as the first timer: earlier uncancelled ticks remain queued alongside the
                // new one.
                m_refreshTimer_10.purge( );
            }

            // refresh again after 1 second
            m_refreshTimer_10.schedule( refreshTimerTask_10, 1000 );
        }
        catch( Exception e )
        {
            // schedule throws if the timer was cancelled or the delay is invalid; the error is
            // logged, and the immediate balance request above has already been sent.
            NativeBridge.LogMessage( "m_tapjoyRefreshTimer.schedule failed, error=" + e );
            e.printStackTrace( );
        }
    }
}
