/*
 * Connects one activity to Google Play Games and exposes achievements, leaderboards and their
 * system screens. onStart checks that Play services are available, keeps the activity, builds the
 * client once and connects, and onStop disconnects. A failed connection goes through
 * shouldTryResolving, which may open a resolution screen whose result comes back through
 * onActivityResult. Cancellations are counted in shared preferences so that sign-in stops being
 * offered after repeated refusals. Public calls act only while the client is connected, turn a
 * string resource name into the real ID with getText, and send results to native code through
 * egNative.PostMessage keyed by the original name.
 */
package com.sydatro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.concurrent.TimeUnit;

public class egGameServices implements GoogleApiClient.ConnectionCallbacks,
									   GoogleApiClient.OnConnectionFailedListener
{
	/**
	 * Built on the first supported onStart and reused by later starts; it stays null when services
	 * are unavailable, which is why every public call checks it.
	 */
	private GoogleApiClient m_apiClient = null;			// Google API Client.
	/**
	 * Assigned only in onStart when services are available; used for preferences, resource lookup
	 * and launching screens.
	 */
	private Activity  		m_Activity = null;			// OS activity.
	/**
	 * Set when the user cancels the resolution screen. It is kept in memory only and blocks
	 * further resolution attempts for the life of this object.
	 */
	private boolean    		m_bCancelledOnce = false;	// Did the user pressed `cancel` once.
	/**
	 * Recomputed on every onStart.
	 */
	private boolean			m_bIsSupported = false;		// is game services present ?
    /**
     * Preferences file and key holding the persistent sign-in cancellation count.
     */
    private final String 	GAMESERVICES_PREFERENCES = "GAMESERVICES_PREFERENCES";
    private final String 	CANCELLATIONS = "CANCELLATIONS";
	
	
    // -----------------------------------------------------------------------
    // Just store how many times the user cancelled login.
    // -----------------------------------------------------------------------
    private int getSignInCancellations(){
    	
    	// Stays 0 if the read throws, for instance while m_Activity is still null.
    	int nCancellations = 0;
    	
    	try {
    		
    		// A key that was never written reads as 0.
    		nCancellations =  m_Activity.getApplicationContext().getSharedPreferences(GAMESERVICES_PREFERENCES, Context.MODE_PRIVATE).getInt(CANCELLATIONS, 0);
    		
    	}
    	catch(Exception e){
    		egNative.LogError("getSignInCancellations failed, error=" + e);
    	}
    	
    	return nCancellations; 
    }
    
    
    // -----------------------------------------------------------------------
    // Resolves a string resource name to its value, empty if not found.
    // -----------------------------------------------------------------------
    private String getText(String str_id)
    {    	
    	if (m_Activity == null)
			return "";
    	
		// Looks up a resource of type "string" with this name in the app's own package.
		// getIdentifier returns 0 when there is none, so an unknown name gives "" and every caller
		// then does nothing.
		int res_id = m_Activity.getResources().getIdentifier(str_id, "string", m_Activity.getPackageName());
		if (res_id == 0)
			return "";
		
		return m_Activity.getResources().getString(res_id);
    	
    }
    // -----------------------------------------------------------------------
    // Increments how many times the user cancelled login.
    // -----------------------------------------------------------------------
    private int incrementSignInCancellations(){
    	
    	int nCancellations = 0;
    	
    	try {
			
    		// Read, then write back plus one: a stored 2 becomes 3, and 3 is returned.
    		nCancellations = getSignInCancellations();
    		
    		SharedPreferences.Editor editor =  m_Activity.getApplicationContext().getSharedPreferences(GAMESERVICES_PREFERENCES, Context.MODE_PRIVATE).edit();
    		editor.putInt(CANCELLATIONS, nCancellations+1);
    		// commit writes synchronously, so the next getSignInCancellations already sees the new
    		// count.
    		editor.commit();
    		// Only reached once the write succeeded; if any earlier step throws, the count read so
    		// far is returned without the +1.
    		nCancellations++;
		} 
		catch(Exception e){
			egNative.LogError("incrementSignInCancellations failed, error=" + e);
	    }
    	
		return nCancellations;
    	
    }

    
	// -----------------------------------------------------------------------
	// Informs us of the current score.
	// -----------------------------------------------------------------------
	private void onLeaderboardScore(int nMessageIndex, String strBoardId, Leaderboards.LoadPlayerScoreResult score_result){

        try
        {
            // When getScore returns null, nothing is posted.
            LeaderboardScore score = score_result.getScore();
            if (score != null)
                egNative.PostMessage(nMessageIndex, strBoardId, (int) score.getRawScore());
		}
		catch(Exception e)
		{
            egNative.LogError("onLeaderboardScore failed: " + e);
		}
		
	}

    // -----------------------------------------------------------------------
    // Informs us of the scores.
    // -----------------------------------------------------------------------
    private void onLeaderboardScore(int nMessageIndex, String strBoardId, Leaderboards.LoadScoresResult scores_result){

        try
        {
            LeaderboardScoreBuffer scores = scores_result.getScores();
            // Only the first entry is used, which is the top score because
            // requestLeaderboardUpdate asks for one entry per page. The raw score is a long and
            // the cast keeps only its low 32 bits.
            if(scores.getCount() > 0 && scores.get(0) != null)
                egNative.PostMessage(nMessageIndex, strBoardId, (int) scores.get(0).getRawScore());
            // Frees the buffer's data once the single score has been read.
            scores.close();
        }
        catch(Exception e)
        {
            egNative.LogError("onLeaderboardScore failed: " + e);
        }

    }


    // -----------------------------------------------------------------------
    // This is called when connection to google API failed, see if we can ask
    // the connection to try again.
    // -----------------------------------------------------------------------
	private boolean shouldTryResolving(ConnectionResult connectionResult) {

        // 10004: the app is misconfigured for game services.
        if(connectionResult.getErrorCode() == 10004) {
            egNative.LogError("APP NOT CORRECTLY CONFIGURED TO USE GOOGLE PLAY GAME SERVICES.");
            return false;
        }
		else if ((m_Activity == null) || m_bCancelledOnce || (getSignInCancellations()>2))
            return false;
            
        // True only when the failure has a user-facing fix, such as a sign-in screen.
        return connectionResult.hasResolution();

    }
	
	// -----------------------------------------------------------------------
	// In case we called `startActivityForResult` to display one of the Google
	// Play game services page, and `onActivityResult` is called.
	// -----------------------------------------------------------------------
    public void onActivityResult(int requestCode,int resultCode,Intent data)
    {

        // Only REQUEST_ID_GAME_SERVICES_RESOLVE, used by onConnectionFailed, is handled here.
        // Results of the show screens pass through untouched.
        if((m_Activity != null) && (m_apiClient != null) && (requestCode == egApplication.REQUEST_ID_GAME_SERVICES_RESOLVE))
        {
        
	        // resultCode comes from the resolution activity started in onConnectionFailed.
	        switch (resultCode) {
	        
	        // The user completed the fix, so the connection is tried again.
	        case Activity.RESULT_OK:
	        
	            // If the error resolution was successful we should continue  processing errors.
	            m_apiClient.connect();
	            break;
	        
	        // Marks the session as refused and adds one to the stored count; after the third
	        // cancellation shouldTryResolving refuses even in a new session.
	        case Activity.RESULT_CANCELED:
	        
	            // If the user cancelled the resolution, we should stop processing errors.
	            m_bCancelledOnce = true;
	            m_apiClient.disconnect();
	            incrementSignInCancellations();
	            break;
	            
	        // Games-specific code asking for a fresh connect.
	        case com.google.android.gms.games.GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED:
	        
	            // A reconnection is required.
	            m_apiClient.connect();
	            break;
	            
	        // Any other outcome drops the connection without retrying.
	        default:
	        	
	            // Any other error should be treated as fatal.
	            m_apiClient.disconnect();
        
	        }

        }
        
    }
    
	// -----------------------------------------------------------------------
	// Called when we are connected to google API, nothing to do here.
	// -----------------------------------------------------------------------
	@Override
	public void onConnected(Bundle connectionHint) {
				
	}

	  /**
	   * Called by the client when connect fails. It either launches the resolution screen under
	   * REQUEST_ID_GAME_SERVICES_RESOLVE, whose outcome returns through onActivityResult, or
	   * disconnects and gives up.
	   */
	  @Override
	  public void onConnectionFailed(ConnectionResult connectionResult) {
		  
	    if (shouldTryResolving(connectionResult)) {
	    
	      try {
	      
	      	// Start the error resolution activity.
	        connectionResult.startResolutionForResult(m_Activity, egApplication.REQUEST_ID_GAME_SERVICES_RESOLVE);
	      
	      } 
	      catch (Exception e) {
	        
	    	egNative.LogError("startResolutionForResult failed, error=" + e);
	    	
	        // If the screen cannot be launched, the client connects again; the outcome arrives
	        // through onConnected or onConnectionFailed once more.
	        if(!m_apiClient.isConnected())
	          m_apiClient.connect();
	          
	      }
	    
	    } 
	    else {
	    
	      // Finish up any remaining work.
	      if(m_apiClient.isConnected())
	        m_apiClient.disconnect();
	    
	    }
	    
	  }
	
	/**
	 * Drops the connection on suspension. Connecting again is left to the next onStart or to a
	 * resolution result.
	 */
	@Override
	public void onConnectionSuspended(int cause) {

		if(m_apiClient.isConnected())
			m_apiClient.disconnect();

	}
	
	// -----------------------------------------------------------------------
	// Called when the activity starts, try to connect to Google if game
	// services are available.
	// -----------------------------------------------------------------------
	public void onStart(Activity activity){
		
    	// When this check fails, nothing else runs, so m_Activity and any client from an earlier
    	// start are left as they were.
    	m_bIsSupported = (GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS);
    	
    	if(m_bIsSupported){
    	
			// Replaced on every start, while the client keeps the activity it was first built
			// with.
			m_Activity = activity;
			
			if(m_apiClient == null){
			                                           
			    GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity);
		        builder.addConnectionCallbacks(this);
		        builder.addOnConnectionFailedListener(this);
			    // Requests the Games API with the games scope; sign-in is needed for this scope.
			    builder.addApi(Games.API).addScope(Games.SCOPE_GAMES);
			    m_apiClient = builder.build();
			    
			}
			
			// connect is asynchronous; the outcome arrives through onConnected or
			// onConnectionFailed.
			if(!m_apiClient.isConnected())
				m_apiClient.connect();
			
		}
	
	}
	
	// -----------------------------------------------------------------------
	// Called when the activity stops, try to disconnect cleanly the connection
	// to Google.
	// -----------------------------------------------------------------------
	public void onStop(){
		// m_apiClient can still be null here when services were never available.
		if((m_apiClient != null) && (m_apiClient.isConnected()))
			m_apiClient.disconnect();
	}

    
    // -----------------------------------------------------------------------
	// Submit achievement repport request and wait for its answer.
	// -----------------------------------------------------------------------
    protected void waitAchievementReport(final PendingResult<Achievements.UpdateAchievementResult> status,
                                         final String achievement_id,
                                         final int completed)
    {

        (new Thread()
        {
            public void run()
            {
               // Blocks this worker thread, not the caller, for at most two seconds; a timeout
               // gives a result whose status is not a success code.
               Achievements.UpdateAchievementResult result = status.await(2, TimeUnit.SECONDS);
               // Status codes 0 and 5 count as success. They post ACHIEVEMENT_REPORT with the
               // resource name, not the resolved ID, together with the step value.
               int nStatus = result.getStatus().getStatusCode();

               // 0: ok, 5: operation deferred.
               if((nStatus == 0) || (nStatus == 5))
               {
                   // success
                   egNative.PostMessage(egNative.CF_GAME_MESSAGE_ACHIEVEMENT_REPORT, achievement_id, completed);
               }
            }
        }).start();

    }


    // -----------------------------------------------------------------------
	// Report the progress steps of the specified achievement.
	// -----------------------------------------------------------------------
	public void reportAchievement(String achievement_id, int completed) {
		
		// Same guard as every public call: outside a connected session the request is dropped
		// without notice.
		if((m_Activity != null) && (m_apiClient != null) && (m_apiClient.isConnected())) {

            try
            {
                String id = getText(achievement_id);
                if(!id.isEmpty()) {
                    // Sets the achievement's step count to completed rather than adding to it; the
                    // pending result is handed to waitAchievementReport.
                    PendingResult<Achievements.UpdateAchievementResult> status = Games.Achievements.setStepsImmediate(m_apiClient,
                            id, completed);
                    waitAchievementReport(status, achievement_id, completed);
                }
            }
            catch(Exception e)
            {
                egNative.LogError("submitScore failed: " + e);
            }
		}

	}

    // -----------------------------------------------------------------------
    // Request the leaderboard datas.
    // -----------------------------------------------------------------------
    public void requestLeaderboardUpdate(final String leaderboard_id)
    {
        if((m_Activity != null) && (m_apiClient != null) && (m_apiClient.isConnected())) {

            try
            {
                // Final so the worker thread below can capture it.
                final String actual_id = getText(leaderboard_id);
                if(!actual_id.isEmpty()) {

                    Thread thread = new Thread()
                    {
                        public void run()
                        {
                            // Every query uses all-time scores, and the top-score queries ask for
                            // a single entry.
                            final int TIME_SPAN = LeaderboardVariant.TIME_SPAN_ALL_TIME;
                            final int SIZE = 1;

                            // All three requests are issued before any wait, so they run
                            // concurrently and the waits add up to at most 3 + 1 + 1 seconds.
                            PendingResult<Leaderboards.LoadScoresResult> result_top_score =
                                Games.Leaderboards.loadTopScores(
                                    m_apiClient,
                                    actual_id,
                                    TIME_SPAN,
                                    LeaderboardVariant.COLLECTION_PUBLIC,
                                    SIZE);

                            PendingResult<Leaderboards.LoadScoresResult> result_top_score_friends =
                                Games.Leaderboards.loadTopScores(
                                    m_apiClient,
                                    actual_id,
                                    TIME_SPAN,
                                    LeaderboardVariant.COLLECTION_SOCIAL,
                                    SIZE);

                            PendingResult<Leaderboards.LoadPlayerScoreResult> result_player_score =
                                Games.Leaderboards.loadCurrentPlayerLeaderboardScore(
                                        m_apiClient,
                                        actual_id,
                                        TIME_SPAN,
                                        LeaderboardVariant.COLLECTION_PUBLIC);

                            // top score
                            Leaderboards.LoadScoresResult top_score = result_top_score.await(3, TimeUnit.SECONDS);
                            // Posted only on success: the public top score goes out as
                            // GLOBAL_DATA, the social top score as FRIEND_DATA and the player's
                            // own score as LEADERBOARD_DATA, each under the resource name.
                            if(top_score.getStatus().isSuccess()) {
                                onLeaderboardScore(egNative.CF_GAME_MESSAGE_LEADERBOARD_GLOBAL_DATA,
                                                   leaderboard_id,
                                                   top_score);
                            }

                            // friend score
                            Leaderboards.LoadScoresResult top_score_friend = result_top_score_friends.await(1, TimeUnit.SECONDS);
                            // A timeout or failure here only skips the friend message; the player
                            // query is still awaited.
                            if(top_score_friend.getStatus().isSuccess()) {
                                onLeaderboardScore(egNative.CF_GAME_MESSAGE_LEADERBOARD_FRIEND_DATA,
                                                   leaderboard_id,
                                                   top_score_friend);
                            }

                            // player score
                            Leaderboards.LoadPlayerScoreResult score = result_player_score.await(1, TimeUnit.SECONDS);
                            // Selects the LoadPlayerScoreResult overload of onLeaderboardScore.
                            if(score.getStatus().isSuccess()) {
                                onLeaderboardScore(egNative.CF_GAME_MESSAGE_LEADERBOARD_DATA,
                                                   leaderboard_id,
                                                   score);
                            }

                        }

                    };

                    thread.start();

                }
            }
            catch(Exception e)
            {
                // Catches only setup errors; exceptions inside the thread are not caught here.
                egNative.LogError("requestLeaderboardUpdate failed: " + e);
            }
        }
    }

	// -----------------------------------------------------------------------
	// Shows the social achievement view in the operating system.
	// -----------------------------------------------------------------------
	public void showAchievements() {
		
		if((m_Activity != null) && (m_apiClient != null) && (m_apiClient.isConnected()))
		{
			try 
			{
                // The result of this screen reaches onActivityResult, which ignores it.
                m_Activity.startActivityForResult(Games.Achievements.getAchievementsIntent(m_apiClient), egApplication.REQUEST_ID_SHOW_ACHIEVEMENTS);
			}
			catch(Exception e)
			{
				egNative.LogError("Error trying to start `show achievements` intent: " + e);
			}				
		}		
		
	}
	
	// -----------------------------------------------------------------------
	// Shows the social leaderboard view in the operating system.
	// -----------------------------------------------------------------------
	public void showLeaderboard(String board_id) {

		if((m_Activity != null) && (m_apiClient != null) && (m_apiClient.isConnected()))
		{
			try 
			{
                // An empty board id opens the list of all leaderboards. A non-empty one must
                // resolve to a string resource, whose board is then shown; otherwise nothing is.
                if(board_id.isEmpty())
                    m_Activity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(m_apiClient), egApplication.REQUEST_ID_SHOW_LEADERBOARDS);
                else
                {
                    // A name that does not resolve opens nothing, unlike the empty name.
                    String id = getText(board_id);
                    if(!id.isEmpty())
                        m_Activity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(m_apiClient, id), egApplication.REQUEST_ID_SHOW_LEADERBOARDS);
                }
			}
			catch(Exception e)
			{
				egNative.LogError("Error trying to start `show leaderboard` intent: " + e);
			}				
		}

	}

	// -----------------------------------------------------------------------
	// Submit a game score to a specified leaderboard.
	// -----------------------------------------------------------------------
	public void submitScore(String leaderboard_id, int value)
	{

		if((m_Activity != null) && (m_apiClient != null) && (m_apiClient.isConnected()))
		{

			try
			{
                String id = getText(leaderboard_id);
                // Nothing waits on the submission, so no message reports whether it succeeded.
                if(!id.isEmpty())
				    Games.Leaderboards.submitScore(m_apiClient, id, value);
			}
			catch(Exception e)
			{
				egNative.LogError("submitScore failed: " + e);
			}
			
		}
		
	}

	// -----------------------------------------------------------------------
	// Just unlock the specified achievement.
	// -----------------------------------------------------------------------
	public void unlockAchievement(String achievement_id) {

		if((m_Activity != null) && (m_apiClient != null) && (m_apiClient.isConnected()))
		{
			try
			{
                String id = getText(achievement_id);
                if(!id.isEmpty())
                {
                    // The unlock is reported to native code as a step value of 100.
                    PendingResult<Achievements.UpdateAchievementResult> status = Games.Achievements.unlockImmediate(m_apiClient, id);
                    waitAchievementReport(status, achievement_id, 100);
                }
			}
			catch(Exception e)
			{
				egNative.LogError("unlockAchievement failed: " + e);
			}
	
		}
		
	}
	
}
