package com.sydatro;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps one stream per asset file name. A name is either in the map with its stream or absent.
 */
public class egMusicPlayer {

	private Map<String,egMusicStream> m_Players; 

	// -----------------------------------------------------------------------
	// Constructor
	// -----------------------------------------------------------------------
	public egMusicPlayer()
	{
		m_Players = new HashMap<String,egMusicStream>();
	}
	
	// -----------------------------------------------------------------------
	// Pauses all the looping sounds stored in the list, non-looping ones are
	// released and removed.
	// -----------------------------------------------------------------------
	public void pauseAllMusic(){	
		
		Iterator<egMusicStream> it = m_Players.values().iterator();

		while(it.hasNext()) {
			
	        egMusicStream ms = it.next();
	        
	        if(!ms.isLoop()){
	        	ms.stopPlay();
	        	ms.release();
	        	it.remove();	        	
	        }
	        else 
	        	ms.stopPlay();
	    }
		
	}
	
	// -----------------------------------------------------------------------
	// Resume all the looping sounds stored in the list.
	// -----------------------------------------------------------------------
	public void resumeAllMusic(){
		
		Iterator<egMusicStream> it = m_Players.values().iterator();

		while(it.hasNext()) {
			
	        egMusicStream ms = it.next();
	        
	        if(ms.isLoop()){
	        	ms.restartPlay();
	        }
	        
	    }
		
	}
	
	// -----------------------------------------------------------------------
	// This method start playing a music from a file contained in the assets
	// folder, and if loop is checked it will loop infinitely otherwise it
	// will play only once.
	// -----------------------------------------------------------------------
	public void startMusic(Activity activity, String strFilename, boolean bLoop)
	{
		
		try 
		{
			// already in the list
			if(m_Players.containsKey(strFilename))
			{
				egMusicStream musicstream = m_Players.get(strFilename);
				musicstream.restartPlay();
			}
			else {
				
				// create the stream from the file 
		        AssetFileDescriptor afd = activity.getAssets().openFd(strFilename);
		        
		        egMusicStream musicstream = new egMusicStream();
		        musicstream.init(afd);
		        musicstream.startPlay(bLoop);

		        // add the new stream to the list
		        m_Players.put(strFilename, musicstream);

			}	        
			
	    }
	    catch(Exception e)
	    {
	    	egNative.LogError("startMusic failed, error=" + e);
	    }
	}

	// -----------------------------------------------------------------------
	// This method stops all the sounds currently playing and frees them from
	// the device memory.
	// -----------------------------------------------------------------------
	public void stopAllMusic(){

		try 
		{
			Iterator<egMusicStream> it = m_Players.values().iterator();
			
			while(it.hasNext()) {
				
		        egMusicStream musicstream = it.next();
		        musicstream.release();
		        
		    }
			
			m_Players.clear();
			
		}
	    catch(Exception e)
	    {
	    	egNative.LogError("stopAllMusic failed, error=" + e);
	    }
		
	}
	
	// -----------------------------------------------------------------------
	// This method stops a sound currently playing, releases it and removes it
	// from the list.
	// -----------------------------------------------------------------------
	public void stopMusic(String strFilename)
	{
		
		try 
		{
			// already in the list
			if(m_Players.containsKey(strFilename))
			{
				egMusicStream musicstream = m_Players.get(strFilename);
				musicstream.stopPlay();
				musicstream.release();
				m_Players.remove(strFilename);
			}		        

	    }
	    catch(Exception e)
	    {
	    	egNative.LogError("startMusic failed, error=" + e);
	    }

	}

}
