/*
 * Streams audio from a URL or path through an Android MediaPlayer. When hasFocus is set, _Play
 * builds and synchronously prepares a player on a new thread, and onPrepared then starts it on
 * another thread, applies any pending _resume entry, reports the duration and sets Playing. _Stop
 * saves position and duration, then tears down the player it captured on a background thread and
 * posts Stopped. Failures on worker threads are posted as Error through Streamer.myHandler.
 */
package libs.warptec.Media;

import android.content.Context;
import android.media.MediaPlayer;

public class MP3Streamer extends Streamer
                          implements MediaPlayer.OnPreparedListener, 
										MediaPlayer.OnCompletionListener, 
										MediaPlayer.OnErrorListener,
										MediaPlayer.OnSeekCompleteListener,
										MediaPlayer.OnBufferingUpdateListener
{
	private volatile MediaPlayer player = null;

	public MP3Streamer(Context context)
	{
		super(context);
	}
	
    /**
     * Returns null before the first _Play and after a _Stop teardown has finished.
     */
    public MediaPlayer mediaPlayer()
    {
    	return player;
    }
	
	@Override
	protected void _Play(final String address) 
	{
		_url = address;
        if(hasFocus)
        {
        	Thread t = new Thread(new Runnable()
        	{
        		public void run()
        		{
        			try
        			{
        				player = new MediaPlayer();
        				// The string is given to MediaPlayer as is, so it can be a network URL or
        				// a local path.
        				player.setDataSource(_url);
        				player.setOnCompletionListener(MP3Streamer.this);
        				player.setOnPreparedListener(MP3Streamer.this);
        				player.setOnErrorListener(MP3Streamer.this);
        				player.setOnSeekCompleteListener(MP3Streamer.this);
        				player.setOnBufferingUpdateListener(MP3Streamer.this);
        				// prepare blocks this worker thread while the source is opened and
        				// buffered, which for a network stream can take a while.
        				player.prepare();		
        			}
        			catch(Throwable t1)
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
	protected void _Stop() {
		// remove any play-spots from the position-handler 
		try{ _positionHandler.removeCallbacks(postPosition); }catch(Throwable t){}
		
		// save the last known play-position
		try{ 
			// With no player the exception skips this block, and the duration is only read while
			// still 0, so a duration from a _resume entry is kept.
			_lastKnownPlayPosition = player.getCurrentPosition();
			if(_lastKnownDuration == 0)
				_lastKnownDuration = player.getDuration();
		}catch(Throwable t){}
		
		// because this is all in a seperate thread
		// stuff can happen that is unexpected: it tears down the player of this stop only, not
		// one that a _Play after it has made
		final MediaPlayer player = this.player;
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				// remove previous listener
				try{ 
					player.setOnCompletionListener(null);
					player.stop(); 
				}catch(Throwable t){}
				try{ player.reset(); }catch(Throwable t){}
				try{ player.release(); }catch(Throwable t){}
				// Compares references so a player built by a later _Play stays in place.
				if(MP3Streamer.this.player == player) MP3Streamer.this.player = null;
				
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
	
	//-------------------------------- Media player callbacks --------------------------
	
	@Override
	public void onSeekComplete(MediaPlayer arg0) {
		// do nothing
	}

	@Override
	public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
		// on error, set the status accordingly,
		// placing yourself ready for a new stream-cue
		__SetStreamerStatus(StreamerStatus.Error);
		// Returning false makes MediaPlayer also call onCompletion, so Stopped follows Error.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer arg0) {
		__SetStreamerStatus(StreamerStatus.Stopped);
	}

	@Override
	public void onPrepared(MediaPlayer arg0) {
		try
		{
			// A player already playing needs nothing more; an exception here means the player is
			// unusable, so it is released and Error is reported.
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
					// The resume entry is consumed either way: for example, with Url equal to _url
					// and Position 30000 the player seeks there, while with a different Url it
					// plays from the start but still takes the entry's Duration.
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
									MP3Streamer.this,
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
		// Playing is set immediately, before the worker thread has necessarily started the player.
		__SetStreamerStatus(StreamerStatus.Playing);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer arg0, int arg1) {
	}
}
