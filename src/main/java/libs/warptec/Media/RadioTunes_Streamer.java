/*
 * Plays internet radio with the radiostreams library: a _url starting with "mms" gets an MMSRadio,
 * and any other gets an HTTPRadio. _Play builds the radio on the calling thread, then on a new
 * thread sets the volume, installs a listener that maps radio states onto StreamerStatus and
 * forwards stream titles to the MetadataChanged listener, and starts playback. _Stop pauses the
 * radio, clears the field and reports Stopped after 200 ms. All status and title updates are
 * posted through myHandler.
 */
package libs.warptec.Media;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.mosteknoloji.radiostreams.core.radio.HTTPRadio;
import com.mosteknoloji.radiostreams.core.radio.IcyMetadata;
import com.mosteknoloji.radiostreams.core.radio.MMSRadio;
import com.mosteknoloji.radiostreams.core.radio.Radio;

import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;

public class RadioTunes_Streamer extends Streamer {

	protected Radio radio = null;
	
	public RadioTunes_Streamer(Context context) {
		super(context);
	}

	@Override
	protected void _Play(final String url) {
		// A radio already made is left playing; _Stop clears it, so the next _Play makes a new one.
		if (radio != null) return;
		try {
			if (_url.startsWith("mms"))
				RadioTunes_Streamer.this.radio = new MMSRadio(new URI(_url));
			else
				RadioTunes_Streamer.this.radio = new HTTPRadio(new URI(_url));
		} catch (ProtocolException e1) {
			// Failures while building the radio are printed and reported as Error.
			e1.printStackTrace();
			myHandler.post(_reportError);
			return;
		} catch (URISyntaxException e2) {
			e2.printStackTrace();
			myHandler.post(_reportError);
			return;
		}
		// Captured so the worker thread and listener keep using this radio even after _Stop sets
		// the field to null.
		final Radio radio = this.radio;
		new Thread(new Runnable()
		{
			
			@Override
			public void run()
			{
				try {
					radio.setVolume(100.0F);
					
					radio.setRadioChangeListener(new Radio.RadioChangeListener()
					{
						// Holds the latest metadata, and each posted runnable reads it when it
						// runs, so if two updates arrive before the handler runs, both posts
						// report the newer title.
						IcyMetadata meta = null;
						
						@Override
						public void radioStateChanged(final Radio.RadioState state)
						{
							myHandler.post(new Runnable()
							{
								public void run()
								{
									switch (state)
									{
									case RADIO_STATE_STOPPED:
										__SetStreamerStatus(StreamerStatus.Stopped);
										break;
									// Connecting and buffering both map to Initializing.
									case RADIO_STATE_CONNECTING:
										__SetStreamerStatus(StreamerStatus.Initializing);
										break;
									case RADIO_STATE_BUFFERING:
										__SetStreamerStatus(StreamerStatus.Initializing);
										break;
									case RADIO_STATE_PLAYING:
										__SetStreamerStatus(StreamerStatus.Playing);
										break;
									case RADIO_STATE_ERROR:
										__SetStreamerStatus(StreamerStatus.Error);
										// Status is already Error, and the specific cause is only
										// logged.
										switch (radio.getRadioError())
										{
										
										case RADIO_ERROR_PLAYLIST_PARSING:
											Log.e("Tunes", "RADIO_ERROR_PLAYLIST_PARSING");
											break;
											
										case RADIO_ERROR_FILE_STREAM_OPEN:
											Log.e("Tunes", "RADIO_ERROR_FILE_STREAM_OPEN");
											break;
											
										case RADIO_ERROR_DECODING:
											Log.e("Tunes", "RADIO_ERROR_DECODING");
											break;
											
										case RADIO_ERROR_NETWORK_ERROR:
											Log.e("Tunes", "RADIO_ERROR_NETWORK_ERROR");
											break;
											
										default:
											Log.e("Tunes", "UNDEF_ERROR");
											break;
										
										}
										break;
									}
								}
							});
						}
						
						@Override
						public void radioMetadataChanged(IcyMetadata metadata)
						{
							meta = metadata;
							
							myHandler.post(new Runnable()
							{
								public void run()
								{
									// A null _listener or metadata throws here and is swallowed.
									try {
										_listener.TunesChangedMetadata(RadioTunes_Streamer.this, meta.radioTitle);
									}
									catch(Throwable t) {}
								}
							});
						}
					});
					radio.play();
				}
				catch(Throwable t)
				{
					t.printStackTrace();
					myHandler.post(_reportError);
				}
			}
		}).start();
	}
	
	/**
	 * One shared instance, posted from each failure point in _Play.
	 */
	private final Runnable _reportError = new Runnable()
	{
		public void run()
		{
			__SetStreamerStatus(StreamerStatus.Error);
		}
	};
	
	@Override
	protected void _Stop() {
		try 
		{
			// With no radio, the NullPointerException is swallowed and no Stopped status is
			// posted.
			radio.pause();
			radio = null;
			
			// new Handler() binds to the calling thread's Looper, so on a thread without one the
			// constructor throws, the exception is swallowed and Stopped is never reported.
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable()
			{
				public void run()
				{
					// Posted 200 ms after the pause.
					__SetStreamerStatus(StreamerStatus.Stopped);
				}
			}, 200);
		}
		catch(Throwable t) {}
	
	}
	
	protected MetadataChanged _listener = null;
	/**
	 * Returns this so the call can be chained.
	 */
	public RadioTunes_Streamer SetMetadataChangedListener(MetadataChanged l) { _listener = l; return this; }
	public MetadataChanged MetadataChangedListener() { return _listener; }

	/**
	 * Receives each new stream title, called through myHandler.
	 */
	public interface MetadataChanged
	{
		public void TunesChangedMetadata(RadioTunes_Streamer streamer, String newTitle);
	}
}
