/*
 * Plays one asset through a MediaPlayer subclass. init points the player at the asset and
 * registers itself as the prepared listener. startPlay records the loop flag and prepares
 * asynchronously, so playback actually begins in onPrepared. restartPlay rewinds and plays again,
 * and stopPlay only pauses. Every error is logged rather than thrown.
 */
package com.sydatro;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

public class egMusicStream extends MediaPlayer implements MediaPlayer.OnPreparedListener {
	
	/**
	 * Defaults to true until startPlay stores the caller's choice.
	 */
	private boolean m_bLoop = true;
	
	// -----------------------------------------------------------------------
	// Set the source path
	// -----------------------------------------------------------------------
	public void init(AssetFileDescriptor afd){
		try 
		{
            // Asset files are read through a descriptor, so the offset and length limit playback
            // to this asset's bytes.
            setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // Start playing once prepared
            setOnPreparedListener(this);
		}
		catch (Exception e){
			egNative.LogError("egMusicStream::init failed, error=" + e);
		}

	}

	// -----------------------------------------------------------------------
	// Returns the loop status.
	// -----------------------------------------------------------------------
	public boolean isLoop()
	{
		return m_bLoop;
	}

	// -----------------------------------------------------------------------
	// OnPreparedListener method automatically called after prepareAsync is
	// called.
	// -----------------------------------------------------------------------
	@Override
	public void onPrepared(final MediaPlayer player) {
		player.start();
	}
	
	// -----------------------------------------------------------------------
	// restart an already playing sound
	// -----------------------------------------------------------------------
	public void restartPlay()
	{
		try {
			
			// Pauses first when playing; the player then rewinds to the start and plays from
			// there.
			if(isPlaying()){
				pause();
			}
			
			seekTo(0);
			start();
			
		}
		catch(Exception e)
		{
			egNative.LogError("egMusicStream::restartPlay failed, error=" + e);
		}
	}
	
	// -----------------------------------------------------------------------
	// startPlay will start playing the sound from the beggining
	// -----------------------------------------------------------------------
	public void startPlay(boolean bLoop)
	{
		try 
		{
			m_bLoop = bLoop;
			setLooping(m_bLoop);
			// Returns immediately; the start happens in onPrepared once preparation finishes.
			prepareAsync();
		}
		catch(Exception e)
		{
			egNative.LogError("egMusicStream::startPlay failed, error=" + e);
		}
	}
	
	// -----------------------------------------------------------------------
	// stopPlay will pause the sound
	// -----------------------------------------------------------------------
	public void stopPlay()
	{
		try
		{
			pause();
		}
		catch(Exception e)
		{
			egNative.LogError("egMusicStream::stopPlay failed, error=" + e);
		}
	}

}
