/*
 * Plays a file from the app's assets through an Android MediaPlayer. When hasFocus is set, _Play
 * builds and synchronously prepares a player on a new thread, and onPrepared then starts it on
 * another thread, applies any pending _resume entry, reports the duration and sets Playing. _Stop
 * saves position and duration, then stops, resets and releases the player it captured on a
 * background thread, and posts Stopped. Failures on worker threads are posted as Error through
 * Streamer.myHandler, and the looping flag lives in a field so it survives each rebuilt player.
 */
package libs.warptec.Media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

public class AssetPlayer extends Streamer 
						  implements MediaPlayer.OnCompletionListener,
						  			 MediaPlayer.OnPreparedListener,
						  			 MediaPlayer.OnErrorListener,
						  			 MediaPlayer.OnSeekCompleteListener,
						  			 MediaPlayer.OnBufferingUpdateListener
{
	private volatile MediaPlayer player = null;
	
	/**
	 * Kept here so each MediaPlayer built in _Play gets it: before the first _Play, setLooping
	 * only updates this field.
	 */
	private boolean looping = false;
	
	public AssetPlayer(Context context)
	{
		super(context);
		Log.e("AssetPlayer", "creating");
	}
	
	public void setLooping(boolean flag)
	{
		looping = flag;
		// player is null until _Play has built one, and the exception is swallowed.
		try{ player.setLooping(flag); }catch(Exception ex){}
	}
	
	public boolean getLooping()
	{
		return looping;
	}
	
	@Override
	protected void _Play(final String address) 
	{
		Log.e("AssetPlayer", "_Play");
		_url = address;
        // Without focus the call does nothing and no status changes.
        if(hasFocus)
        {
        	Log.e("AssetPlayer", "AudioFocus granted");
        	Thread t = new Thread(new Runnable()
        	{
        		public void run()
        		{
        			try
        			{
        				player = new MediaPlayer();
        				// The path is relative to the assets folder, and an asset that cannot be
        				// opened as a descriptor, such as a compressed one, lands in the catch and
        				// posts Error.
        				AssetFileDescriptor descriptor = _context.getAssets().openFd(_url);
        				player.setDataSource(
        						descriptor.getFileDescriptor(), 
        						descriptor.getStartOffset(), 
        						descriptor.getLength());
        				// setDataSource keeps what it needs from the descriptor, so it is closed
        				// right away.
        				descriptor.close();
        				player.setOnCompletionListener(AssetPlayer.this);
        				player.setOnPreparedListener(AssetPlayer.this);
        				player.setOnErrorListener(AssetPlayer.this);
        				player.setOnSeekCompleteListener(AssetPlayer.this);
        				player.setOnBufferingUpdateListener(AssetPlayer.this);
        				player.setLooping(looping);
        				// prepare blocks this worker thread until the player is ready, and the
        				// prepared callback then continues in onPrepared.
        				player.prepare();		
        			}
        			catch(Throwable t)
        			{
        				Streamer.myHandler.post(new Runnable()
        				{
        					public void run()
        					{	
        						__SetStreamerStatus(StreamerStatus.Error);
        					}
        				});
        			}
        		}
        	});
        	t.start();
        	
        	// remove any play-spots from the position-handler 
        	try{ _positionHandler.removeCallbacks(postPosition); }catch(Throwable t1){}
        }
	}

	@Override
	protected void _Stop() 
	{
		// remove any play-spots from the position-handler 
		try{ _positionHandler.removeCallbacks(postPosition); }catch(Throwable t){}
		
		// save the last known play-position
		try{
			// With no player the exception skips this block, and the duration is only read while
			// still 0, so a duration taken earlier from a _resume entry is kept.
			_lastKnownPlayPosition = player.getCurrentPosition();
			if(_lastKnownDuration == 0)
				_lastKnownDuration = player.getDuration();
		}catch(Throwable t){}
		
		// because this is all in a seperate thread
		// stuff can happen that is unexpected: it tears down the player of this stop only, not
		// one that a _Play after it has made
		final MediaPlayer player = this.player;
		// The stop, reset and release run off the calling thread, with Stopped posted once they
		// finish.
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				// remove previous listener
				try{ player.setOnCompletionListener(null); player.stop(); }catch(Throwable t){}
				try{ player.reset(); }catch(Throwable t){}
				try{ player.release(); }catch(Throwable t){}
				// Only clears the field when it still holds the captured player.
				if(AssetPlayer.this.player == player) AssetPlayer.this.player = null;
				
				Streamer.myHandler.post(new Runnable()
				{
					public void run()
					{
						__SetStreamerStatus(StreamerStatus.Stopped);
					}
				});
			}
		});
		t.start();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer arg0, int arg1) {
	}

	@Override
	public void onSeekComplete(MediaPlayer arg0) {
	}

	@Override
	public boolean onError(MediaPlayer arg0, int arg1, int arg2) 
	{
		// Returning false makes MediaPlayer also call onCompletion, so Stopped follows Error.
		__SetStreamerStatus(StreamerStatus.Error);
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer arg0) 
	{
		Log.e("AssetPlayer", "prepared");
		try
		{
			// A player that is already playing needs nothing more; an exception here means the
			// player is unusable, so it is released and Error is reported.
			if(player.isPlaying())
				return;
		}
		catch(Exception ex)
		{
			try{ player.release(); }catch(Exception ex2){}
			player = null;
			try{ __SetStreamerStatus(StreamerStatus.Error); }catch(Exception ex2){}
			return;
		}
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					player.start();
					// The resume entry is used once: its Duration always replaces the known
					// duration, but it seeks to its Position only when its Url equals the current
					// _url.
					if(_resume != null)
					{
						_lastKnownDuration = _resume.Duration;
						if(_url.equals(_resume.Url))
							player.seekTo(_resume.Position);
						_resume = null;
					}
					Streamer.myHandler.post(new Runnable()
					{
						public void run()
						{
							// Reports the saved duration when positive, otherwise the player's
							// own, and a missing listener is ignored.
							try{ _durationListener.StreamerDurationChanged(
									AssetPlayer.this,
									(_lastKnownDuration > 0) ? _lastKnownDuration : player.getDuration()
								); }catch(Throwable t){};
						}
					});
				}
				catch(Throwable t)
				{
					Streamer.myHandler.post(new Runnable()
    				{
    					public void run()
    					{
    						__SetStreamerStatus(StreamerStatus.Error);
    					}
    				});
				}
			}
		});
		t.start();
		// Playing is set right away, before the worker thread's start call has necessarily run.
		__SetStreamerStatus(StreamerStatus.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer arg0) {
		__SetStreamerStatus(StreamerStatus.Stopped);
	}
}
