/*
 * Plays an AAC stream with the aacdecoder AACPlayer on a worker thread and turns that player's
 * callbacks into Streamer status changes, each posted through myHandler. _Play builds the thread
 * and player only when no thread is stored, and _Stop stops the player and clears both fields so
 * the next _Play builds new ones. The metadata listener is held weakly and is handed to the player
 * when the player is created or when the listener is set later.
 */
package libs.warptec.Media;

import android.content.Context;

import com.spoledge.aacdecoder.AACPlayer;
import com.spoledge.aacdecoder.MetadataChanged;
import com.spoledge.aacdecoder.PlayerCallback;

import java.lang.ref.WeakReference;

public class AACStreamer extends Streamer implements PlayerCallback {

	/**
	 * Held weakly, so this streamer does not keep the listener alive; get() can return null once
	 * the listener has been collected.
	 */
	protected WeakReference<MetadataChanged> changeListener = null;
	
	private AACPlayer player = null;
	private Thread aacThread = null;
	
	public AACStreamer(Context context)
	{
		super(context);
	}
	
	@Override
	protected void _Play(final String address) {
		// The stored thread acts as a guard: a second _Play before _Stop does nothing.
		if(null == aacThread)
		{
			myHandler.post(new Runnable()
			{
				public void run()
				{
					__SetStreamerStatus(StreamerStatus.Initializing);
				}
			});
			aacThread = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						player = new AACPlayer();
						// If no listener was ever set, changeListener is null, and the
						// NullPointerException is swallowed so the player runs without one.
						try{
							player.setMetadataListener(changeListener.get());
						}
						catch(Exception ex)
						{
							
						}
						player.setPlayerCallback(AACStreamer.this);
					}
					catch(Throwable t)
					{
						myHandler.post(new Runnable()
						{
							public void run()
							{
								__SetStreamerStatus(StreamerStatus.Error);
							}
						});
					}
					// Runs on the worker thread, so a failure to play is posted as Error instead
					// of escaping the thread.
					try
					{
						player.play(_url);
					}
					catch(Throwable t)
					{
						myHandler.post(new Runnable()
						{
							public void run()
							{
								__SetStreamerStatus(StreamerStatus.Error);
							}
						});
					}
				}
			});
			
			aacThread.start();
		}
	}

	@Override
	protected void _Stop() {
		// A stop failure, including having no player yet, is ignored, and both fields are cleared
		// either way.
		try{ player.stop(); }catch(Throwable t){}
		player = null;
		aacThread = null;
	}
	
	//------------- Player callback ----------------------------------------------------

	@Override
	public void playerStarted() {
		// Player callbacks arrive on the player's threads, so each status change is posted through
		// myHandler.
		myHandler.post(new Runnable() {
			@Override
			public void run() {
				__SetStreamerStatus(StreamerStatus.Playing);
			}
		});
	}

	@Override
	public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {
		// ignore
	}

	@Override
	public void playerStopped(int perf) {
		myHandler.post(new Runnable() {
			@Override
			public void run() {
				__SetStreamerStatus(StreamerStatus.Stopped);	
			}
		});
	}

	@Override
	public void playerException(Throwable t) {
		myHandler.post(new Runnable() {
			@Override
			public void run() {
				__SetStreamerStatus(StreamerStatus.Error);	
			}
		});
	}
	
	//------------- Public accessers -----------------------------------------------------
	
	public AACPlayer aacPlayer()
	{
		return player;
	}
	
	public void setMetadataListener(MetadataChanged chListener)
	{
		// The reference is stored before the player is touched, so while player is still null the
		// swallowed exception leaves the listener in place for the next _Play.
		try{
			if(null == chListener)
				changeListener = null;
			else
				changeListener = new WeakReference<MetadataChanged>(chListener);
			player.setMetadataListener(chListener);
		}
		catch(Exception ex)
		{
			
		}
	}
	
	public MetadataChanged getMetadataListener()
	{
		MetadataChanged out = null;
		try{
			// With no listener set, changeListener is null, the exception is caught and null is
			// returned.
			out = changeListener.get();
		}
		catch(Exception ex)
		{
			
		}
		return out;
	}
}
