/*
 * Player page that starts and stops one live AAC stream and shows its state. The stream lives in
 * the static RadioPlayerActivity.streamer, so every instance sees the same one; null means nothing
 * runs, and the Stopped and Error paths reset it to null. The button, the first-appearance
 * autostart and the start/stop notifications all go through _TunesStreamStartStop. Status
 * callbacks update the button, progress bar and artist text. Metadata is posted to the UI handler
 * and mirrored in a system notification.
 */
package com.huawei.onlineradio;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.spoledge.aacdecoder.AACPlayer;
import com.spoledge.aacdecoder.MetadataChanged;

import libs.warptec.Apptimizr.Apptimizr;
import libs.warptec.ChainRunnables.CRLoadM3U;
import libs.warptec.Controllers.HorizontalPageController;
import libs.warptec.Controllers.ViewController;
import libs.warptec.Controllers.ViewControllerView;
import libs.warptec.Data.WNotification;
import libs.warptec.Interop.NotificationPoster;
import libs.warptec.Interop.WAudioManager;
import libs.warptec.Interop.WNotificationCenter;
import libs.warptec.Media.AACStreamer;
import libs.warptec.Media.Streamer;
import libs.warptec.Media.Streamer.StreamerStatus;

public class VCPlayer extends ViewController implements Streamer.StreamStatusListener, HorizontalPageController.HorizontalPageControllerPushListener, WNotificationCenter.WNotificationReceiver, MetadataChanged
{
	public static final String kNotificationStartStreamer = "StartStreamNotification";
	public static final String kNotificationStopStreamer = "StopStreamNotification";
	
	/**
	 * Static, so only the first ViewDidAppear of any instance in the process starts the stream by
	 * itself.
	 */
	private static boolean autostart = true;
	/**
	 * Last metadata title, kept across instances so a Playing status can show it while the artist
	 * text is still empty.
	 */
	private static String bufferedTitle = null;
	
	protected CRPlaylist playlistLoader = null;
	
	private SeekBar _Volume = null;
	private ImageView _PlayStop = null;
	private ImageView _AACPlayStop = null;
	
	protected TextView _textView_Artist = null;
	
	private ProgressBar _LoadActivity = null;
	
	/**
	 * Changed only in StreamerStatusChanged. The stop notification reads it instead of asking the
	 * streamer.
	 */
	private StreamerStatus lastKnownStatus = StreamerStatus.Stopped;
	
	public VCPlayer(Activity A)
	{
		super(A);
		this.InitWithXmlId(R.layout.vc_player);
		
		WNotificationCenter.AddObserver(this, kNotificationStartStreamer);
		WNotificationCenter.AddObserver(this, kNotificationStopStreamer);
	}

	@Override
	public void LoadView(ViewControllerView _contentView) {

	}

	@Override
	public void ViewDidLoad() {
		try {
			_textView_Artist = (TextView)_view.findViewById(R.id.VCPlayer_Artist);
		} catch(Exception e) { }
		
		_LoadActivity = (ProgressBar)_view.findViewById(R.id.VCPlayer_Activity);
		_PlayStop = (ImageView)_view.findViewById(R.id.VCPlayer_PlayStop);
		_Volume = (SeekBar)_view.findViewById(R.id.VCPlayer_Volume);
		
		BindOnClickListeners();
	}

	@Override
	public void ViewDidDisappear() {

		try {
			// Cancel flags the running playlist loader. A null loader throws here, and the catch
			// skips it.
			playlistLoader.Cancel = true;
			playlistLoader = null;
		}
		catch(Throwable t) { }
		
		// Detaching means status changes while this page is hidden are not applied to its views.
		try { RadioPlayerActivity.streamer.SetStreamStatusListener(null); }
		catch(Throwable t) { }
		
	}

	@Override
	public void ViewDidAppear() {
		WAudioManager.shared.SynchronizeWithSeekBar(_Volume);
		
		try { ((TextView) _view.findViewById(R.id.Nav_Title)).setText("Example Online Radio"); }
		catch(Throwable t) { }
		
		try { RadioPlayerActivity.streamer.SetStreamStatusListener(this); }
		catch(Throwable t) { }
		
		if (RadioPlayerActivity.streamer != null)
		{
			// Replays the current status, because changes made while the listener was detached
			// never reached this page.
			this.StreamerStatusChanged(RadioPlayerActivity.streamer, RadioPlayerActivity.streamer.StreamerStatus());
		}
		
		if (autostart)
		{
			autostart = false;
			_TunesStreamStartStop.onClick(null);
		}
	}

	@Override
	public boolean ViewWillUnload() {

		return false;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void StreamerStatusChanged(Streamer str, StreamerStatus newStatus)
	{
		try
		{
			lastKnownStatus = newStatus;
			
			if (newStatus == StreamerStatus.Playing)
			{
				Apptimizr appzr = new Apptimizr(_activity.getApplicationContext());
				appzr.setStarted();
				appzr.sendApptimizr();
				
				_LoadActivity.setVisibility(View.GONE);
				_PlayStop.setImageResource(R.drawable.b_stop);
				_PlayStop.setOnClickListener(_TunesStreamStartStop);
				
				_PlayStop.setVisibility(View.VISIBLE);
				
				// Starting clears this text, so the first Playing shows the buffered title or the
				// fallback. A title that metadata already set is kept.
				if (_textView_Artist.getText().equals("")) {
					_textView_Artist.setText((bufferedTitle != null ? bufferedTitle : "Stream started"));
				}
				
				String metadata = "Nur die beste Musik";
				
				try {
					NotificationPoster.showNotification( R.drawable.ic_launcher, "Example Online Radio", metadata, R.drawable.ic_launcher);
				}
				catch(Throwable t) { t.printStackTrace(); }
			}
			else if (newStatus == StreamerStatus.Stopped)
			{
				Apptimizr appzr = new Apptimizr(_activity.getApplicationContext());
				appzr.setEnded();
				
				_LoadActivity.setVisibility(View.GONE);
				_PlayStop.setImageResource(R.drawable.b_play);
				_PlayStop.setOnClickListener(_TunesStreamStartStop);
				_PlayStop.setVisibility(View.VISIBLE);
				_textView_Artist.setText("Stream stopped");
				// Clearing the shared streamer lets the next tap or start notification create a
				// fresh stream.
				RadioPlayerActivity.streamer = null;
			}
			else if (newStatus == StreamerStatus.Error)
			{
				_LoadActivity.setVisibility(View.GONE);
				_PlayStop.setImageResource(R.drawable.b_play);
				_PlayStop.setOnClickListener(_TunesStreamStartStop);
				_textView_Artist.setText("Error starting stream!");
				RadioPlayerActivity.streamer = null;
			}
			
		} catch(Throwable t) {
			Log.e("VCPlayer", "EXC");
			t.printStackTrace();
		}
	}
	
	private View.OnClickListener _TunesStreamStartStop = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ViewController.Handler();
			// Start/Stop Stream
			if (RadioPlayerActivity.streamer == null)
			{
				AACPlayer.parseIcyMetadata = true;
				String addr = "http://stream.radioapp.example/live";
				
				CRLoadM3U.SetTrimEnd(1);
				
				// Both listeners are set before Start, so callbacks triggered by starting reach
				// this page.
				_textView_Artist.setText("");
				_PlayStop.setImageResource(R.drawable.b_stop); //Icon schon vorher ändern
				_LoadActivity.setVisibility(View.VISIBLE);
				RadioPlayerActivity.streamer = new AACStreamer(RadioPlayerActivity.shared);
				((AACStreamer)RadioPlayerActivity.streamer).setMetadataListener(VCPlayer.this);
				RadioPlayerActivity.streamer.SetStreamStatusListener(VCPlayer.this);
				RadioPlayerActivity.streamer.Start(addr);
			}
			else
			{
				// Stop is followed by a direct Stopped report. That report runs synchronously, so
				// it replaces this stop icon with the play icon and hides the progress bar again.
				_PlayStop.setImageResource(R.drawable.b_stop); //Icon sofort ändern
				_LoadActivity.setVisibility(View.VISIBLE);
				RadioPlayerActivity.streamer.Stop();
				
				// Report the stopped status directly after stopping the streamer.
				StreamerStatusChanged(RadioPlayerActivity.streamer, StreamerStatus.Stopped);
				RadioPlayerActivity.streamer = null;
			}

		}
	};
	
	@Override
	public void HorizontalPageControllerWillPushViewController() {
		WAudioManager.shared.SynchronizeWithSeekBar(_Volume);
	}

	@Override
	public void HorizontalPageControllerDidPushViewController() {
		
	}

	@Override
	public void HorizontalPageControllerWillPopViewController() {

	}

	@Override
	public void HorizontalPageControllerDidPopViewController() {

	}
	
	/*
	 * Helpers ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	 */
	private void BindOnClickListeners()
	{
		_PlayStop.setOnClickListener(_TunesStreamStartStop);
		_view.findViewById(R.id.Nav_MenuButton).setOnClickListener(RadioPlayerActivity.shared._menuHelper);
	}

	@Override
	public void receivedWNotification(WNotification notification)
	{
		Log.e("Notification", ""+notification.Name);
		if (kNotificationStartStreamer.equals(notification.Name))
		{
			// Start acts only when no stream runs, and stop only at exactly Playing. A repeated
			// notification therefore cannot toggle the stream twice.
			if (RadioPlayerActivity.streamer == null)
			{
				Log.e("Notification Done:", ""+notification.Name);
				_TunesStreamStartStop.onClick(null);
			}
		}
		else if (kNotificationStopStreamer.equals(notification.Name))
		{
			// Only a stream last reported as Playing is stopped. Stopped, Error or a status not
			// yet reported are ignored.
			if (lastKnownStatus.StatusValue() == StreamerStatus.Playing.StatusValue())
			{
				Log.e("Notification Done:", ""+notification.Name);
				_TunesStreamStartStop.onClick(null);
			}
		}
	}

	@Override
	public void AACPlayerChangedMetadata(String metadata) {
		// Stored before posting, so a later Playing status can use it even if the post throws.
		bufferedTitle = metadata;
		
		
		try
		{
			// Views are touched only inside the posted SetMetadata, on the thread behind the
			// ViewController handler.
			ViewController.Handler().post(new SetMetadata(metadata));
		}
		catch(Exception e) { Log.e("EXC in VCPlayer.java.AACPlayerChangedMetadata", "See stack trace on next line."); e.printStackTrace(); }
	}
	
	private class SetMetadata implements Runnable {
		
		private String metadata;
		
		public SetMetadata(String meta) {
			metadata = meta;
		}
		
		@Override
		public void run() {
			try
			{
				_textView_Artist.setText(metadata);
				
				try {
					// For "Artist - Song" the notification gets title Artist and text Song. Text
					// without the separator gives one element, so arr[1] throws and the catch
					// posts the app name with empty text.
					String arr[] = metadata.split(" - ");
					NotificationPoster.showNotification( R.drawable.ic_launcher, arr[0], arr[1], R.drawable.ic_launcher);
				}
				catch(Exception e) {
					NotificationPoster.showNotification( R.drawable.ic_launcher, "Example Online Radio", "", R.drawable.ic_launcher);
				}
			}
			catch(Exception e) { Log.e("EXC in VCPlayer.java.run", "See stack trace on next line."); e.printStackTrace(); }
		}
		
		
	}
}
