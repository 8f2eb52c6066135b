/*
 * Records enough of a Streamer to rebuild it later: its URL, listeners, context and the subclass
 * it was. For an MP3Streamer it also records the playback position and duration in milliseconds.
 * ResumeStreamer then builds a new streamer of that kind, reattaches the listeners and starts it
 * on the stored URL.
 */
package libs.warptec.Media;

import android.content.Context;

public class StreamResume {
	public int Duration;
	public int Position;
	public String Url;
	
	/**
	 * Decides which Streamer subclass ResumeStreamer constructs.
	 */
	private enum StreamerClass{MediaPlayer, AACDecoder, RTunes}
	public StreamerClass streamerClass = StreamerClass.MediaPlayer;
	public Streamer.StreamDurationListener dListener = null;
	public Streamer.StreamStatusListener sListener = null;
	public Context context = null;
	
	@SuppressWarnings("unused")
	public StreamResume(Streamer source)
	{
		dListener = null;
		sListener = null;
		this.streamerClass = StreamerClass.MediaPlayer;
		this.context = null;
		// Each field is read in its own try, so if one read throws, that field keeps the default
		// set just above.
		try{this.Url = source._url;}catch(Throwable t){}
		try{this.dListener = source._durationListener;}catch(Throwable t){}
		try{this.sListener = source._statusListener;}catch(Throwable t){}
		try{this.context = source._context;}catch(Throwable t){}
		Duration = 0;
		Position = 0;
		// The casts run in turn, and a failing cast throws before its assignment, so the recorded
		// class is the last cast that succeeds. A null source passes every cast and ends as
		// RTunes.
		try
		{
		
		MP3Streamer mp3 = (MP3Streamer)source;
		Duration = mp3.mediaPlayer().getDuration(); Position = mp3.mediaPlayer().getCurrentPosition();
		this.streamerClass = StreamerClass.MediaPlayer;
		
		}catch(Throwable t){}
		try
		{
		
		AACStreamer aac = (AACStreamer)source;
		this.streamerClass = StreamerClass.AACDecoder;
		
		}catch(Throwable t){}
		try
		{
		
		RadioTunes_Streamer rt = (RadioTunes_Streamer)source;
		this.streamerClass = StreamerClass.RTunes;
		
		}catch(Throwable t){}
	}
	
	@SuppressWarnings("unused")
	public StreamResume(String url, int position, int duration)
	{
		// With this constructor, streamerClass stays MediaPlayer and the listeners and context
		// stay null.
		Url = url;
		Duration = duration;
		Position = position;
	}
	
	public String Url()
	{
		return Url;
	}
	public int Position()
	{
		return Position;
	}
	public void CopyFrom(StreamResume otherResume)
	{
		this.Url = otherResume.Url;
		this.Position = otherResume.Position;
		this.Duration = otherResume.Duration;
		
		this.dListener = otherResume.dListener;
		this.sListener = otherResume.sListener;
		this.streamerClass = otherResume.streamerClass;
	}
	public Streamer ResumeStreamer()
	{
		Streamer streamer = null;
		switch(this.streamerClass)
		{
		case AACDecoder:
			streamer = new AACStreamer(this.context);
			break;
		case MediaPlayer:
			streamer = new MP3Streamer(this.context);
			break;
		case RTunes:
			streamer = new RadioTunes_Streamer(this.context);
			break;
		default:
			break;
		
		}
		// The listeners are attached before Start so they receive its first status and duration
		// events.
		try{streamer.SetStreamDurationListener(this.dListener);}catch(Throwable t){}
		try{streamer.SetStreamStatusListener(this.sListener);}catch(Throwable t){}
		try{streamer.Start(this.Url);}catch(Throwable t){}
		return streamer;
	}
}
