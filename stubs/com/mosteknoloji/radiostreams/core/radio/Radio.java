/*
 * Stand-in for the outside library com.mosteknoloji.radiostreams.core.radio, written from this
 * project's callers. Radio has the members RadioTunes_Streamer uses: the RadioState and RadioError
 * enums, the RadioChangeListener interface, setVolume, setRadioChangeListener, play, pause and
 * getRadioError. The subclasses read the audio and drop it: decoding and sounding it is the
 * device's part and is not rebuilt here, so the volume is only kept.
 */
package com.mosteknoloji.radiostreams.core.radio;

import java.net.ProtocolException;
import java.net.URI;

/**
 * A radio stream played by play(), which blocks until the stream ends, fails or pause() is called.
 * After pause() the listener gets no more calls.
 */
public abstract class Radio
{
	public enum RadioState
	{
		RADIO_STATE_STOPPED,
		RADIO_STATE_CONNECTING,
		RADIO_STATE_BUFFERING,
		RADIO_STATE_PLAYING,
		RADIO_STATE_ERROR
	}

	public enum RadioError
	{
		RADIO_ERROR_NONE,
		RADIO_ERROR_PLAYLIST_PARSING,
		RADIO_ERROR_FILE_STREAM_OPEN,
		RADIO_ERROR_DECODING,
		RADIO_ERROR_NETWORK_ERROR
	}

	/**
	 * Receives state and metadata changes, from the thread running play().
	 */
	public interface RadioChangeListener
	{
		public void radioStateChanged(RadioState state);

		public void radioMetadataChanged(IcyMetadata metadata);
	}

	protected final URI _uri;
	protected volatile boolean _paused = false;
	private volatile RadioChangeListener _listener = null;
	private volatile RadioError _error = RadioError.RADIO_ERROR_NONE;
	private volatile float _volume = 100.0F;

	protected Radio(URI uri) throws ProtocolException
	{
		if(uri == null)
			throw new ProtocolException("No stream address");
		_uri = uri;
	}

	/** Kept only: the audio is dropped, so there is nothing to make louder or quieter. */
	public void setVolume(float percent)
	{
		_volume = percent;
	}

	public void setRadioChangeListener(RadioChangeListener l)
	{
		_listener = l;
	}

	/** Plays the stream; blocks until it ends, fails or pause() is called. */
	public abstract void play();

	/** Ends play() and silences the listener; callable from any thread, more than once. */
	public void pause()
	{
		_paused = true;
	}

	/** The last error, or RADIO_ERROR_NONE; never null. */
	public RadioError getRadioError()
	{
		return _error;
	}

	protected void ChangeState(RadioState state)
	{
		RadioChangeListener l = _listener;
		if(!_paused && l != null)
			l.radioStateChanged(state);
	}

	protected void ChangeTitle(String title)
	{
		RadioChangeListener l = _listener;
		if(!_paused && l != null)
			l.radioMetadataChanged(new IcyMetadata(title));
	}

	/** Sets the error, then reports RADIO_STATE_ERROR; does nothing after pause(). */
	protected void Fail(RadioError radioError)
	{
		if(_paused)
			return;
		_error = radioError;
		ChangeState(RadioState.RADIO_STATE_ERROR);
	}
}
