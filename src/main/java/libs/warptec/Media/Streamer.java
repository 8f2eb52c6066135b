/*
 * Base for audio streamers whose subclasses supply _Play and _Stop. Start records the address,
 * asks the shared WAudioManager for audio focus and registers for its callbacks. A .m3u or .pls
 * address is resolved on a background thread whose result comes back through
 * chainRunnableFinished; any other address plays at once. The status, duration and position
 * setters notify listeners only when the value changes. A one-second Handler poll feeds position
 * updates and the last known values that ShouldBeResumed and StreamResume read.
 */
package libs.warptec.Media;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import libs.warptec.ChainRunnables.CRLoadM3U;
import libs.warptec.ChainRunnables.CRLoadPLS;
import libs.warptec.ChainRunnables.CRPostFinish;
import libs.warptec.ChainRunnables.ChainRunnable;
import libs.warptec.Interop.WAudioManager;

public abstract class Streamer implements WAudioManager.FocusListener, CRPostFinish.FinishReceiver
{
    public StreamStatusListener StreamStatusListener(){ return _statusListener; }
    public StreamDurationListener StreamDurationListener() { return _durationListener; }
    private static boolean StreamerDebug = false;
	protected static Handler myHandler = new Handler();
	/**
	 * Runs once a second while a duration listener is set. For an MP3Streamer it fetches the
	 * duration (only while it is still 0), records the current position and reports it. For other
	 * subclasses the cast throws, so only the reschedule runs.
	 */
	protected Runnable postPosition = new Runnable() {
		
		public void run() {
			try
			{
				MP3Streamer streamer = ((MP3Streamer)Streamer.this);
				 if(Streamer.this._lastKnownDuration==0) {Streamer.this._lastKnownDuration = streamer.mediaPlayer().getDuration();}
				Streamer.this._lastKnownPlayPosition = streamer.mediaPlayer().getCurrentPosition();
				Streamer.this._durationListener.StreamerPositionChanged(Streamer.this, Streamer.this._lastKnownPlayPosition);
			}catch(Throwable errorPosting){}
			try
			{
				 // Reposting itself keeps the loop going until SetStreamDurationListener removes
				 // it.
				 Streamer.this._positionHandler.postDelayed(this, 1000);
			}catch(Throwable errorPosting){}
		}
	};
    public String StartUrl = null;
    protected StreamResume _resume = null;
    /**
     * The direct stream address, which stays null while a playlist is still loading so that
     * AudioFocusObtained does not play anything yet.
     */
    protected String _url = null;

    private StreamerStatus _currentStatus = StreamerStatus.Stopped;
    private int _duration = 0;
    private int _position = 0;
    protected StreamStatusListener _statusListener = null;
    protected StreamDurationListener _durationListener = null;

    protected Handler _positionHandler = null;
    protected int _lastKnownPlayPosition = 0;
    protected int _lastKnownDuration = 0;
    protected Context _context;
    protected boolean hasFocus = false;

    public Streamer(Context context)
    {
            _context = context;
    }
//
// Status listener
//
    public void SetStreamStatusListener(StreamStatusListener listener)
    {
            _statusListener = listener;
    }
    public void SetStreamDurationListener(StreamDurationListener listener)
    {
            if(_durationListener!=null)
            {
            	// Removing the pending poll before swapping listeners keeps a single poll loop
            	// running.
            	try{_positionHandler.removeCallbacks(postPosition);}catch(Throwable t){}
            }
            _durationListener = listener;
            if(_durationListener!=null)
            {
            	if(_positionHandler == null) _positionHandler = new Handler();
            	try{
            	// Reports the last known duration and the current position at once rather than
            	// after a second. For non-MP3 subclasses the cast throws after the poll is posted,
            	// so only this immediate report is skipped.
            	_positionHandler.postDelayed(postPosition,1000);
            	MP3Streamer streamer = ((MP3Streamer)Streamer.this);
            	_durationListener.StreamerDurationChanged(Streamer.this, _lastKnownDuration);
				_durationListener.StreamerPositionChanged(Streamer.this, streamer.mediaPlayer().getCurrentPosition());
            	}catch(Throwable t){}
            }
    }
    protected void __SetStreamerStatus(StreamerStatus newStatus)
    {
            // StreamerStatus values are compared by reference, so pass the shared constants;
            // listeners hear only real changes.
            if (_currentStatus != newStatus)
            {
                    _currentStatus = newStatus;
                    if (_statusListener != null)
                    {
                            _statusListener.StreamerStatusChanged(this, _currentStatus);
                    }
            }
    }
    protected void __SetDuration(int newDuration)
    {
            if (newDuration != _duration)
            {
                    _duration = newDuration;
                    if (_durationListener != null)
                    {
                            _durationListener.StreamerDurationChanged(this, _duration);
                    }
            }
    }
    protected void __SetPosition(int newPosition)
    {
            if (newPosition != _position)
            {
                    _position = newPosition;
                    if (_durationListener != null)
                    {
                            _durationListener.StreamerPositionChanged(this, _position);
                    }
            }
    }
//
// Interface Implementation
//
    public StreamerStatus StreamerStatus()
    {
            return _currentStatus;
    }
    public int PositionInMS()
    {
            return _position;
    }
    public int DurationInMS()
    {
            return _duration;
    }
    public void Start(String address)
    {
    	StartUrl = address;
        if(WAudioManager.shared==null) new WAudioManager(_context);
        WAudioManager.shared.ObtainAudioFocus();
        WAudioManager.shared.AddAudioFocusListener(this);
        
            
    	// Playlist suffixes match case-insensitively, so ".M3U" also counts. The loader runs on
    	// its own thread and calls chainRunnableFinished when it is done.
    	if (address.toLowerCase().endsWith(".m3u"))
        {
                _url = null;
                CRLoadM3U m3uCR = new CRLoadM3U(address, this);
                new Thread(m3uCR).start();
        }
        else if(address.toLowerCase().endsWith(".pls"))
        {
                _url = null;
                CRLoadPLS plsCR = new CRLoadPLS(address, this);
                new Thread(plsCR).start();
        }
        else
        {
                _url = address;
                _Play(_url);
        }
    }
    public void Stop()
    {
            // Relies on Start having run, so that WAudioManager.shared exists.
            WAudioManager.shared.RemoveAudioFocusListener(this);
            _Stop();
    }

    public void AudioFocusLost() 
    {
    	// Stop also leaves the focus listeners, so a later grant does not restart this stream
    	// beside another one.
    	hasFocus = false;
    	Stop();
    }

    public void AudioFocusObtained() 
    {
    	hasFocus = true;
    	// Plays the current address again when focus returns. Nothing plays while a playlist
    	// loads, because _url is null then.
    	if(_url!=null)
    		{
    			if(StreamerDebug) Log.e("Streamer_Play", _url); 
    			_Play(_url);
    		}
    }

    // Takes the last address of a loaded playlist and plays it once audio focus is held
    public void chainRunnableFinished(ChainRunnable rn)
    {
    	try
    	{
    		// Tries the M3U cast first and falls back to PLS. An empty address list or any other
    		// failure ends silently and nothing plays.
    		CRLoadM3U m3u = (CRLoadM3U)rn;
    		_url = m3u.Addresses[m3u.Addresses.length - 1];
    		_url = _url.replace("\r", "");
    		// Without focus, the address waits in _url until AudioFocusObtained plays it.
    		if(hasFocus)
    		{
    			if(StreamerDebug) Log.e("Streamer_Play", _url);
    			_Play(_url);
    		}
    	}catch(Throwable notM3U)
    	{
    		try
    		{
    			CRLoadPLS pls = (CRLoadPLS)rn;
    			_url = pls.Addresses[pls.Addresses.length - 1];
    			_url = _url.replace("\r", "");
    			if(hasFocus)
    			{
    				if(StreamerDebug) Log.e("Streamer_Play", _url);
    				_Play(_url);
    			}
    		}catch(Throwable notPLS){}
    	}
    }
//
//private methods that will have to be implemented
// by decendant classes
//
    protected abstract void _Play(String address);
    protected abstract void _Stop();

    public int LastKnownPlayPosition(){return _lastKnownPlayPosition;}
	public int LastKnownDuration(){return _lastKnownDuration;}
	/**
	 * True only when the duration is known and the position is above 0 but more than 2 s before
	 * the end. For example, position 60000 of 180000 ms gives true, while 179000 gives false. Both
	 * values come only from the MP3 poll.
	 */
	public boolean ShouldBeResumed()
	{
		return (_lastKnownPlayPosition < _lastKnownDuration - 2000) && _lastKnownDuration > 0 && _lastKnownPlayPosition > 0;
	}
	public StreamResume ResumeObject()
	{
		return new StreamResume(this);
	}
    public void SetStreamresume(StreamResume ResumeObject)
	{
		_resume = ResumeObject;
	}
    public interface StreamStatusListener
    {
            void StreamerStatusChanged(Streamer sender, StreamerStatus status);
    }

    public interface StreamDurationListener
    {
            void StreamerDurationChanged(Streamer sender, int DurationInMS);
            void StreamerPositionChanged(Streamer sender, int PositionInMS);
    }


    /**
     * Ordered values let HigherStatus and LowerStatus pick between two statuses: Playing (3) ranks
     * highest and SliderProgressChanged (-4) lowest.
     */
    public static class StreamerStatus
    {
    	public static final StreamerStatus SliderProgressChanged = statusWithValue(-4);
    	public static final StreamerStatus Offline = statusWithValue(-3);
            public static final StreamerStatus Error = statusWithValue(-2);
            public static final StreamerStatus NoUrl = statusWithValue(-1);
            public static final StreamerStatus Stopped = statusWithValue(0);
            public static final StreamerStatus Initializing = statusWithValue(1);
            public static final StreamerStatus Paused = statusWithValue(2);
            public static final StreamerStatus Playing = statusWithValue(3);

            public int StatusValue() { return _statusValue; }
            public StreamerStatus HigherStatus(StreamerStatus otherStatus)
            {
                    // On a tie it returns this. For example, Paused.HigherStatus(Playing) gives
                    // Playing, and Playing.HigherStatus(Playing) gives this.
                    if (otherStatus._statusValue > _statusValue)
                    {
                            return otherStatus;
                    }
                    else
                    {
                            return this;
                    }
            }
            public StreamerStatus LowerStatus(StreamerStatus otherStatus)
            {
                    if (otherStatus._statusValue < _statusValue)
                    {
                            return otherStatus;
                    }
                    else
                    {
                            return this;
                    }
            }

            private int _statusValue = 0;
            private static StreamerStatus statusWithValue(int Val)
            {
                    StreamerStatus s = new StreamerStatus();
                    s._statusValue = Val;
                    return s;
            }

    }

 

}
