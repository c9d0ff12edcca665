/*
 * Bridges Java and the native library "eg_native". The library is loaded when the class is
 * initialized and provides the native logging, rendering, input, configuration and messaging
 * calls. The CF_GAME_MESSAGE_* codes are message ids passed to PostMessage, as egGameServices
 * does. The CF_OS_COMMAND_* codes form a separate numbering, so a value such as 40 appears in
 * both. The static helpers read assets and private files and forward commands to the activity on
 * the UI thread. context and activity must be assigned before those helpers are used.
 */
package com.sydatro;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

public class egNative {

    // -----------------------------------------------------------------------
    // Game messages enumeration
    // -----------------------------------------------------------------------
    public static final int CF_GAME_MESSAGE_BACK_BUTTON = 0;
    public static final int CF_GAME_MESSAGE_DISPLAY_CHANGED = 1;
    public static final int CF_GAME_MESSAGE_SHOW_ERROR = 2;
    public static final int CF_GAME_MESSAGE_PAUSE_EVENT = 3;
    public static final int CF_GAME_MESSAGE_RESUME_EVENT = 4;
    public static final int CF_GAME_MESSAGE_MUTE = 5;
    public static final int CF_GAME_MESSAGE_UNMUTE = 6;
    public static final int CF_GAME_MESSAGE_CUSTOM = 10;
    public static final int CF_GAME_MESSAGE_RELOAD = 11;
    public static final int CF_GAME_MESSAGE_TOGGLE_FLAG = 12;
    public static final int CF_GAME_MESSAGE_TOGGLE_RENDER_FLAG = 13;
    public static final int CF_GAME_MESSAGE_SET_TIMESCALE = 14;
    public static final int CF_GAME_MESSAGE_SET_LANGUAGE = 15;

    // -----------------------------------------------------------------------
    // Game Service messages enumeration
    // -----------------------------------------------------------------------
    public static final int CF_GAME_MESSAGE_TEST_ACHIEVEMENT = 20;
    public static final int CF_GAME_MESSAGE_CONNECTION_REPORT = 21;
    /**
     * Posted by egGameServices with the achievement resource name and the step value, which is 100
     * for an unlock.
     */
    public static final int CF_GAME_MESSAGE_ACHIEVEMENT_REPORT = 22;
    public static final int CF_GAME_MESSAGE_ACHIEVEMENT_DATA = 23;
    /**
     * These three carry a leaderboard score cast to int: the player's own score, the friends' top
     * score and the global top score.
     */
    public static final int CF_GAME_MESSAGE_LEADERBOARD_DATA = 24;
    public static final int CF_GAME_MESSAGE_LEADERBOARD_FRIEND_DATA = 25;
    public static final int CF_GAME_MESSAGE_LEADERBOARD_GLOBAL_DATA = 26;

    // -----------------------------------------------------------------------
    // Store messages enumeration
    // -----------------------------------------------------------------------
    public static final int CF_GAME_MESSAGE_IAP_IMPOSSIBLE = 30;
    public static final int CF_GAME_MESSAGE_IAP_FAILED = 31;
    public static final int CF_GAME_MESSAGE_IAP_RESTORED = 32;
    public static final int CF_GAME_MESSAGE_IAP_SUCCEEDED = 33;
    public static final int CF_GAME_MESSAGE_IAP_RESTORING_OVER = 34;

    // -----------------------------------------------------------------------
    // Tapjoy messages enumeration
    // -----------------------------------------------------------------------
    public static final int CF_GAME_MESSAGE_TAPJOY_POINTS = 40;
    public static final int CF_GAME_MESSAGE_TAPJOY_CLOSE = 41;
    public static final int CF_GAME_MESSAGE_TAPJOY_FAILED = 42;

    // -----------------------------------------------------------------------
    // OS commands enumeration
    // -----------------------------------------------------------------------
    public static final int CF_OS_COMMAND_QUIT = 0;
    public static final int CF_OS_COMMAND_OPEN_URL = 1;

    // -----------------------------------------------------------------------
    // Game Services messages enumeration
    // -----------------------------------------------------------------------
    public static final int CF_OS_COMMAND_GC_PREPARE = 10;
    public static final int CF_OS_COMMAND_GC_SHOW_LEADERBOARD = 11;
    public static final int CF_OS_COMMAND_GC_SHOW_ACHIEVEMENTS = 12;
    public static final int CF_OS_COMMAND_GC_REPORT_SCORE = 13;
    public static final int CF_OS_COMMAND_GC_REPORT_ACHIEVEMENT = 14;
    public static final int CF_OS_COMMAND_GC_UNLOCK_ACHIEVEMENT = 15;
    public static final int CF_OS_COMMAND_GC_REQUEST_ACHIEVEMENTS = 16;
    public static final int CF_OS_COMMAND_GC_REQUEST_LEADERBOARD = 17;

    // -----------------------------------------------------------------------
    // Ad messages enumeration
    // -----------------------------------------------------------------------
    public static final int CF_OS_COMMAND_AD_SHOW = 20;
    public static final int CF_OS_COMMAND_AD_HIDE = 21;
    public static final int CF_OS_COMMAND_AD_POPUP = 22;

    // -----------------------------------------------------------------------
    // Tapjoy messages enumeration
    // -----------------------------------------------------------------------
    public static final int CF_OS_COMMAND_TAPJOY_TRIGGER_EVENT = 51;

    // -----------------------------------------------------------------------
    // Analytics messages enumeration
    // -----------------------------------------------------------------------
    public static final int CF_OS_COMMAND_TRACK_PAGE = 30;
    public static final int CF_OS_COMMAND_TRACK_EVENT = 31;

    // -----------------------------------------------------------------------
    // Store message enumeration
    // -----------------------------------------------------------------------
    public static final int CF_OS_COMMAND_IAP_RESTORE = 60;
    public static final int CF_OS_COMMAND_IAP_BUY_CONSUMABLE = 61;
    public static final int CF_OS_COMMAND_IAP_BUY_NON_CONSUMABLE = 62;

    // -----------------------------------------------------------------------
    // Share message enumeration
    // -----------------------------------------------------------------------
    public static final int CF_OS_COMMAND_SHARE_TEXT = 70;

    // -----------------------------------------------------------------------
    // Interstitial message enumeration
    // -----------------------------------------------------------------------
    public static final int CF_OS_COMMAND_PREPARE_INTERSTITIAL = 80;
    public static final int CF_OS_COMMAND_SHOW_INTERSTITIAL = 81;

    // -----------------------------------------------------------------------
    // Accelerometer message enumeration
    // -----------------------------------------------------------------------
    public static final int CF_OS_COMMAND_START_ACCELEROMETER = 90;
    public static final int CF_OS_COMMAND_STOP_ACCELEROMETER = 91;

    // -----------------------------------------------------------------------
    // Notifications
    // -----------------------------------------------------------------------
    public static final int CF_OS_COMMAND_SCHEDULE_NOTIFICATION = 40;
    /**
     * Shares its values with the Tapjoy game messages, but belongs to the command numbering.
     */
    public static final int CF_OS_COMMAND_CANCEL_NOTIFICATION = 41;

	/**
	 * Read by getAppPath and loadResource, while the other helpers use activity; an unset field
	 * makes those calls throw NullPointerException.
	 */
	public static Context context = null;
    public static egActivity activity = null;
	
	// -----------------------------------------------------------------------
	// NATIVE LIBRARY
	// -----------------------------------------------------------------------
	static 
	{
		// Runs once at class initialization, before any native method here can be called; if the
		// library cannot be loaded, that initialization fails.
		System.loadLibrary("eg_native");
    }
	
	// -----------------------------------------------------------------------
	// LOGGING
	// -----------------------------------------------------------------------
	public static native void LogError(String text);
	public static native void LogMessage(String text);

	// -----------------------------------------------------------------------
	// RENDERER
	// -----------------------------------------------------------------------
	public static native void RenderInit();
	public static native void RenderResize(int width, int height);
	public static native void RenderFrame();
	public static native void RenderPause();
	public static native void RenderResume();
	public static native void RenderShutdown();
	
	// -----------------------------------------------------------------------
	// EVENTS
	// -----------------------------------------------------------------------
	public static native void KeyRegister(int keycode);
	public static native void KeyRelease(int keycode);
	public static native void TouchRegister(int index,float x,float y);
	public static native void TouchRelease(int index);
	public static native void ReportAccelerometer(float x,float y,float z);
	
	// -----------------------------------------------------------------------
	// CONFIGURATION
	// -----------------------------------------------------------------------
	public static native String GetConfigValue(String key);
	public static final native boolean GetDebugMode();
	
	// -----------------------------------------------------------------------
	// MESSAGES
	// -----------------------------------------------------------------------
	public static native void PostMessage(int message_id, String strData, int data);
	
	// -----------------------------------------------------------------------
	// API
	// -----------------------------------------------------------------------
	
	public static void executeCommand(final int id,final String strData,
									  final int data ) {
		// runOnUiThread runs the command at once when already on the UI thread and otherwise
		// queues it, so this may return before the command has run.
		activity.runOnUiThread(new Runnable() {
	         public void run() {
	    	 	activity.executeCommand(id, strData, data);
	         }
	     });
	}
	
	// -----------------------------------------------------------------------
	// Returns the path where we will be able to write files (internal storage)
	// -----------------------------------------------------------------------
	public static String getAppPath(String filename) {
		
		// A name such as "save.dat" becomes the app's private files directory followed by
		// "/save.dat".
		return context.getFilesDir() + "/" + filename;
	    
	}
	
	// -----------------------------------------------------------------------
	// Returns the device locale language, will be used for localisation.
	// -----------------------------------------------------------------------
	public static String getLocale(){

		// Only the language part of the default locale, such as "fr", without the country.
		return Locale.getDefault().getLanguage();
	}

    // -----------------------------------------------------------------------
	// Get a value stored in the app private folder.
    // -----------------------------------------------------------------------
    public static String getSecureValue(String strFilename){
        
        ByteArrayOutputStream strContent = new ByteArrayOutputStream();
        
        try{
        	
            // A missing file makes openFileInput throw, so the catch returns "" for it. The bytes
            // are decoded with the platform default charset, as setSecureValue encoded them.
            FileInputStream fin = activity.openFileInput(strFilename);
            if(fin == null)
            	return "";
            	
            // The file is read in 1024-byte chunks until read returns -1.
            byte[] buffer = new byte[1024];
            
            for(int i = fin.read(buffer) ; i != -1 ; i = fin.read(buffer)){
            	
            	// Only the i bytes actually read are copied, so a short final chunk adds no stale
            	// bytes.
            	strContent.write(buffer, 0, i);
            	
            }
            
            fin.close();
            
        }catch(Exception e){
            LogError("GetValue failed, exception: " + e);
            return "";
        }
        
        return strContent.toString();
    }
	
	// -----------------------------------------------------------------------
	// Loads a resource from the assets folder, null if missing or empty.
	// -----------------------------------------------------------------------
	public static byte[] loadResource(String strFilename){    	
		
        byte[] content = null;
		
		try{
            // ACCESS_BUFFER opens the whole asset for in-memory reading.
            InputStream is = context.getAssets().open(strFilename, AssetManager.ACCESS_BUFFER);
            // Just after opening, the available byte count of an asset stream is taken as the
            // asset's full size.
            int size = is.available();
            
            // An empty asset gives null, the same as a missing one.
            if(size == 0)
            {
            	is.close();
            	return null;
            }
            
            content = new byte[size];
            // readFully keeps reading until the array is full and throws if the stream ends early,
            // which the catch turns into null.
            new DataInputStream(is).readFully(content);
            is.close();
        }
		catch(Exception e){
            // Unlike the other helpers, this failure is not logged.
            return null;
        }
        
        return content;
        
      	
	}

	// -----------------------------------------------------------------------
	// Generic os command
	// -----------------------------------------------------------------------
	public static void quitApp(){
	    // finish runs on the UI thread, after any work already queued there.
	    activity.runOnUiThread(new Runnable() {
		  public void run() {
	    	 	activity.finish();
		  }
	    });
	}
    
    // -----------------------------------------------------------------------
    // Store a string inside the app private folder.
    // -----------------------------------------------------------------------
    public static void setSecureValue(String strFilename, String strValue){
        
        FileOutputStream fOut = null;
        try{
            // MODE_PRIVATE replaces any existing content of the file.
            fOut = activity.openFileOutput(strFilename,Context.MODE_PRIVATE);
            // Encoded with the platform default charset, which getSecureValue uses to decode.
            fOut.write(strValue.getBytes());
            fOut.close();
        }
        catch(Exception e){
            LogError("SetValue failed, exception: " + e);
            // Closes the stream if opening succeeded but writing failed; any error from that close
            // is ignored.
            try{ if(fOut != null) fOut.close(); }catch(Exception e2){}
        }
        
    }

	// -----------------------------------------------------------------------
	// Generic os command
	// -----------------------------------------------------------------------
	public static synchronized void startMusic(final String filename, final boolean loop){
		
	    // The synchronized lock only covers posting the task; the player call itself runs later on
	    // the UI thread.
	    activity.runOnUiThread(new Runnable() {
		  public void run() {
	    	 	activity.startMusic(filename, loop);
		  }
	    });
		
	}
	
	
	// -----------------------------------------------------------------------
	// Generic os command
	// -----------------------------------------------------------------------
	public static synchronized void stopMusic(final String filename){
		
	    // Queued on the UI thread like startMusic, so a start and stop posted from one thread run
	    // in that order.
	    activity.runOnUiThread(new Runnable() {
		  public void run() {
	    	 	activity.stopMusic(filename);
		  }
	    });
		
	}

}
