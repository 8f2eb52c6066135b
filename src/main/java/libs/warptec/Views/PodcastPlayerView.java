/*
 * Streams one MP3 in a modal player and keeps the title, cover image, elapsed and total time, and
 * a seek slider in step with playback. When it appears, it pauses any radio stream and remembers
 * whether one was playing, binds the volume slider to the shared audio manager, starts an
 * MP3Streamer and polls the position once a second through the base class timer. Streamer
 * callbacks set the duration label and slider range, and they switch the play/stop glyph. The
 * play/stop button stops playback while saving a resume object, or restarts from that object and
 * seeks back once playback reports Playing. Dismissal stops the timer and the streamer, restores
 * the former volume seek bar and resumes the radio stream if this view paused it.
 */
package libs.warptec.Views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import libs.warptec.ChainRunnables.CRDataBundleThumbnailImageRequest;
import libs.warptec.Data.DataBundle;
import libs.warptec.Interop.WAudioManager;
import libs.warptec.Interop.WDisplayMetrics;
import libs.warptec.Media.MP3Streamer;
import libs.warptec.Media.StreamResume;
import libs.warptec.Media.Streamer;
import libs.warptec.Parsers.WXmlRadioChannelItem;
import libs.warptec.R;

public class PodcastPlayerView extends UserInteractionModalView
implements SeekBar.OnSeekBarChangeListener
, Streamer.StreamDurationListener
, Streamer.StreamStatusListener {

    private static final String TAG = "PodcastPlayerView";
    
    /**
     * Inflates the layout with no parent and casts its root to this class, then sets _activity.
     * Because _activity is set after inflation, onFinishInflate runs without it, and the font load
     * in onAttachedToWindow relies on it being set here. Any failure, including a root of another
     * type, is logged and yields null.
     */
    public static PodcastPlayerView FromXml(Activity activity, int LayoutId) {
    	PodcastPlayerView ppv = null;
    	try {
	        ppv = (PodcastPlayerView) ((LayoutInflater)activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutId, null);
	        ppv._activity = activity;
    	}
		catch(Exception exc) {
			Log.e(TAG, "EXC");
			exc.printStackTrace();
        }
        return ppv;
    }
    
    @Override
    protected TextView ButtonUseAndDismiss() {
    	// There is no use-and-dismiss button, so the base class calls on this result fail inside
    	// their own try blocks and are ignored.
    	return null;
    }
    
    @Override
    protected View ButtonDismiss() {
    	// Tapping the title bar dismisses the player.
    	return this.TitleView();
    }
    
    public PodcastPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public PodcastPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PodcastPlayerView(Context context) {
        super(context);
    }
    
    /**
     * Millisecond offset to seek to when the stream next reports Playing. It is set only from a
     * resume object.
     */
    private int _streamResumePos = 0;
    private StreamResume _streamResumeObject = null;
    /**
     * True when appearing paused a radio stream; ViewShouldDisappear resumes that stream only in
     * this case.
     */
    private boolean resume = false;
    /**
     * Marks the next Stopped status as caused by the user, so the view stays open instead of
     * dismissing itself.
     */
    private boolean _pressedStop = false;
    
    private MP3Streamer _streamer = null;
    
    private String mp3Address = null;
    
    private final boolean ignorePositionChanges = false;
    
    @Override
    protected void ViewDidLoad() {
       
    }
    
    @Override
    protected void LoadView() {
    	
    }
    
    @Override
    protected void ViewDidAppear() {
    	
    	// Each widget is set up in its own try block, so a missing or mistyped view only skips its
    	// own styling and not the steps after it.
    	try {
    		// PPV_PlayStop
        	TextView tv = this.PlayStopButton();
        	tv.setOnClickListener(this);
        	tv.setTextColor(_styleInfo._controllerColorText.ToIntColor());
    		tv.setTypeface(typefaceWarptecSymbols);
    		tv.setText(">");
    		tv.setGravity(Gravity.CENTER);
    		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 55.0f);
    	}
		catch(Exception exc) {
			Log.e(this.getClass()+"", "EXC");
			exc.printStackTrace();
        }
    	
    	try {
    		// PPV_Speaker
        	TextView tv = this.SpeakerLabel();
    		tv.setTextColor(_styleInfo._controllerColorText.ToIntColor());
    		tv.setTypeface(typefaceWarptecSymbols);
    		tv.setText("J");
    		tv.setGravity(Gravity.CENTER);
    		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 55.0f);
        }
		catch(Exception exc) {
			Log.e(this.getClass()+"", "EXC");
			exc.printStackTrace();
        }
    	
    	try {
    		// PPV_Position
        	SeekBar sb = this.PositionSlider();
        	sb.setOnSeekBarChangeListener(this);
        }
		catch(Exception exc) {
			Log.e(this.getClass()+"", "EXC");
			exc.printStackTrace();
        }
    	
    	try {
    		// PPV_ PodcastTitle
        	TextView tv = this.TitleLabel();
    		tv.setText(this._podcastTitle);
    		tv.setTextColor(_styleInfo._controllerColorText.ToIntColor());
        }
		catch(Exception exc) {
			Log.e(this.getClass()+"", "EXC");
			exc.printStackTrace();
        }
    	
    	try {
    		// PPV_CurrentPosition
        	TextView tv = this.CurrentPositionLabel();
        	tv.setTextColor(_styleInfo._controllerColorText.ToIntColor());
        }
		catch(Exception exc) {
			Log.e(this.getClass()+"", "EXC");
			exc.printStackTrace();
        }
    	
    	try {
    		// PPV_Duration
        	TextView tv = this.DurationLabel();
        	tv.setTextColor(_styleInfo._controllerColorText.ToIntColor());
        }
		catch(Exception exc) {
			Log.e(this.getClass()+"", "EXC");
			exc.printStackTrace();
        }
    	
    	try {
    		ImageView iv = this.LargeImageView();
    		if(iv != null && _imageUrl != null) {
    			
    			// Requested thumbnail width is the screen width minus the image's horizontal
    			// margins. If the layout params are not RelativeLayout params, the width stays 0.
    			int width = 0;
    			
    			try {
    				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)iv.getLayoutParams();
    				width = WDisplayMetrics.ScreenWidth - (lp.leftMargin + lp.rightMargin);
    			} catch(Exception e) {
    			}
    			
    			CRDataBundleThumbnailImageRequest cr = new CRDataBundleThumbnailImageRequest(this._imageUrl, DataBundle.SharedDataBundle(), true, width);
    			cr.AddImageView(iv, true);
    			cr.QuickCheckWithThreadControllerforNetworkAccess(DataBundle.SharedDataBundle().Thread());
    		}
		}
		catch(Exception exc) {
			Log.e(this.getClass()+"", "EXC");
			exc.printStackTrace();
        }
    	
    	// Pausing comes before the MP3 starts so two streams never play at once; the returned flag
    	// decides whether the radio stream resumes on dismissal.
    	resume = WXmlRadioChannelItem.PauseStream();
        try {
    		SeekBar sb = this.VolumeSlider();
    		if(sb != null) {
				WAudioManager.shared.SynchronizeWithSeekBar(sb);
			} 
		}
		catch(Exception exc) {
			Log.e(this.getClass()+"", "EXC");
			exc.printStackTrace();
        }
        
        try {
        	// The streamer is created with the activity, so SetActivity or FromXml must have run
        	// before the view is attached.
        	_streamer = new MP3Streamer(_activity);
        	_streamer.SetStreamDurationListener(this);
        	_streamer.SetStreamStatusListener(this);
            _streamer.Start(mp3Address);
            // Runs the first UpdateTimerFired right away and then once every 1000 ms until
            // StopPeriodicUpdates.
            StartPeriodicUpdates(1000);
		}
		catch(Exception exc) {
			Log.e(this.getClass()+"", "EXC");
			exc.printStackTrace();
        }
        
    }
    
    private TextView PlayStopButton() {
    	// Returns null when the id maps to a view of another type; callers wrap their use in try
    	// blocks, so a null result only skips that step.
    	try{return (TextView)findViewById(R.id.PodcastPlayerView_PlayStop);}catch(Exception e){return null;}
    }
    
    private TextView DurationLabel() {
    	try{return (TextView)findViewById(R.id.PodcastPlayerView_Duration);}catch(Exception e){return null;}
    }
    
    private TextView CurrentPositionLabel() {
    	try{return (TextView)findViewById(R.id.PodcastPlayerView_CurrentPosition);}catch(Exception e){return null;}
    }
    
    private TextView TitleLabel() {
    	try{return (TextView)findViewById(R.id.PodcastPlayerView_PodcastTitle);}catch(Exception e){return null;}
    }
    
    private TextView SpeakerLabel() {
    	try{return (TextView)findViewById(R.id.PodcastPlayerView_Speaker);}catch(Exception e){return null;}
    }
    
    private SeekBar VolumeSlider() {
    	try{return (SeekBar)findViewById(R.id.PodcastPlayerView_Volume);}catch(Exception e){return null;}
    }
    
    private SeekBar PositionSlider() {
    	try{return (SeekBar)findViewById(R.id.PodcastPlayerView_Position);}catch(Exception e){return null;}
    }
    
	protected boolean ViewShouldDisappear() {
    	// The timer stops before the streamer is cleared, so no later tick reads the stopped
    	// player.
    	this.StopPeriodicUpdates();
    	
    	try {
    		_streamer.Stop();
    		_streamer = null;
    	}
    	catch(Exception e) {}
        
        try {
			// Undoes the SynchronizeWithSeekBar binding made in ViewDidAppear.
			WAudioManager.shared.RestoreFormerSeekBar();
			if(resume) {
				WXmlRadioChannelItem.ResumeStream();
			}			
		}
		catch(Exception e) {}
    	
    	// Always returns true, so a dismissal request is never vetoed.
    	return true;
    }

	public String Mp3Address() {
		return mp3Address;
	}

	public void SetMp3Address(String mp3Address) {
		this.mp3Address = mp3Address;
	}
	
	private String _imageUrl = null;
	public void SetImageUrl(String newimageUrl) {
		this._imageUrl = newimageUrl;
	}
	
	public String ImageUrl() {
		return this._imageUrl;
	}
	
	private String _podcastTitle = "";
	public void SetPodcastTitle(String newPodcastTitle) {
		this._podcastTitle = newPodcastTitle;
	}
	
	public String PodcastTitle() {
		return this._podcastTitle;
	}
	
	public void SetStreamResumeObject(StreamResume newStreamResumeObject) {
		this._streamResumeObject = newStreamResumeObject;
	}
	
	public StreamResume StreamResumeObject() {
		return this._streamResumeObject;
	}
	
	public void StreamerStatusChanged(Streamer streamer, Streamer.StreamerStatus status) {
		if(status == Streamer.StreamerStatus.Playing) {
			// Seeking has to wait for Playing, because the media player is only ready once the
			// stream has started; a position of 0 means a fresh start with no seek.
			if(_streamResumePos > 0) {
				try {
					_streamer.mediaPlayer().seekTo(_streamResumePos);
				} 
				catch(Exception e) {}
			}
			try {
				this.PlayStopButton().setText("S");
			}
			catch(Exception e) {}
		} 
		else if(status == Streamer.StreamerStatus.Stopped) {
			try {
				this.PlayStopButton().setText(">");
				// A stop the user did not request, such as the end of the stream, closes the
				// player. A user stop only clears the flag.
				if(!_pressedStop)
					this.DismissModalView();
				else
					this._pressedStop = false;
			}
			catch(Exception e) {}
		}
	}
	
	public void StreamerDurationChanged(Streamer streamer, int DurationInMS) {
		// Update the duration
		try{
			// Example: 125000 ms gives 125 s, shown as "2:05"; minutes are not padded, and seconds
			// are padded to two digits.
			int secs = DurationInMS/1000;
			
			String min = ""+(secs/60);
			String sec = String.format("%02d", (secs % 60));
			this.DurationLabel().setText(min+":"+sec);
		}catch(Exception e){}
		
		// And update the range of the seek bar
		try {this.PositionSlider().setMax(DurationInMS);} catch(Exception e) {}
	}
	
	public void StreamerPositionChanged(Streamer streamer, int PositionInMS) {
		Log.e(this.getClass()+"", "StreamerPositionChanged");
		
		// Update the position
		try{
			int secs = PositionInMS/1000;
			
			String min = ""+(secs/60);
			String sec = String.format("%02d", (secs % 60));
			this.CurrentPositionLabel().setText(min+":"+sec);
		}catch(Exception e){}
		
		// And update the position of the seek bar
		try {this.PositionSlider().setProgress(PositionInMS);} catch(Exception e) {}
	}
	
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags seek. The timer's programmatic setProgress also lands here, and without
		// this check every tick would seek.
		if(fromUser) {
			try{
				_streamer.mediaPlayer().seekTo(progress);
				
				// Update the position
				try{
					int secs = progress/1000;
					
					String min = ""+(secs/60);
					String sec = String.format("%02d", (secs % 60));
					this.CurrentPositionLabel().setText(min+":"+sec);
				}catch(Exception e){}
				
			}catch(Exception e){}
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	
	@Override
	public void onClick(View view) {
		if(view == this.PlayStopButton()) {
			try {
				// A saved resume object is used only when no streamer is left; a running one is
				// stopped below.
				if(_streamer == null && this._streamResumeObject != null) {
					
					// Resuming rebuilds the streamer from the saved object and restarts the timer.
					// The saved position is applied later in StreamerStatusChanged, and the object
					// is cleared so the next press takes the stop branch.
					_streamer = (MP3Streamer) _streamResumeObject.ResumeStreamer();
					this.StartPeriodicUpdates(1000);
					_streamResumePos = _streamResumeObject.Position;
					_streamResumeObject = null;
					
				} else {
					if(_streamer.mediaPlayer().isPlaying()) {
						// The flag is set and the resume object captured before Stop, because Stop
						// can fire the Stopped callback, which reads the flag.
						_pressedStop = true;
						this._streamResumeObject = _streamer.ResumeObject();
						_streamer.Stop();
						_streamer = null;
						this.StopPeriodicUpdates();
					}
				}
			} catch(Exception e) {}
		}
		else {
			// Clicks on any other view, including the title used as the dismiss button, go to the
			// base class handling.
			super.onClick(view);
		}
	}
	
	@Override
	protected void UpdateTimerFired() {
		
		int PositionInMS = 0;
		
		// Update the position
		try{
			// With no streamer, the exception leaves PositionInMS at 0, so the slider drops back
			// to the start while playback is stopped.
			PositionInMS = _streamer.mediaPlayer().getCurrentPosition();
			
			int secs = PositionInMS/1000;
			
			String min = ""+(secs/60);
			String sec = String.format("%02d", (secs % 60));
			this.CurrentPositionLabel().setText(min+":"+sec);
		}catch(Exception e){}
		
		// And update the position of the seek bar
		try {this.PositionSlider().setProgress(PositionInMS);} catch(Exception e) {}
	}
	
}
