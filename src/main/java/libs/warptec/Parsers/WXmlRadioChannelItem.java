/*
 * Turns a "channels" XML element into radio channel objects and plays one of them through a single
 * streamer shared by every instance. Each channel holds stream addresses, formats, image and vote
 * addresses, and layout insets read from its "item" children. Static fields hold the playing
 * channel, its streamer, a resume object and the last parsed list, and the start and resume paths
 * stop any running streamer before a new one is set. PlayStream runs the channel's start runnable,
 * which picks an address by connection type, builds a streamer for the audio format and registers
 * the channel for status callbacks. Those callbacks set the channel's control state and error
 * text, then notify its listener.
 */
package libs.warptec.Parsers;

import android.app.Activity;

import java.util.ArrayList;

import libs.warptec.Controllers.VCMultipageRadio;
import libs.warptec.Data.UserDefaults;
import libs.warptec.Interop.WReachability;
import libs.warptec.Media.AACStreamer;
import libs.warptec.Media.AssetPlayer;
import libs.warptec.Media.MP3Streamer;
import libs.warptec.Media.StreamResume;
import libs.warptec.Media.Streamer;

/**
 * A radio channel read from an "item" element of the "channels" XML,
 * together with the shared stream playback state.
 */
public class WXmlRadioChannelItem implements Streamer.StreamStatusListener {
	
	private static final boolean WXmlRadioChannelItemDebug = false;

	/**
	 * When false, the low quality address is used on every connection whenever one is given.
	 */
	public static boolean AllowHighStreamQuality = true;

	/**
	 * Child element names are compared with equals, so matching is case-sensitive.
	 */
	public static String kTagNameRoot 			= "channels";
	public static String kTagNameItem 			= "item";
	public static String kTagNameId 			= "id";
	public static String kTagNameType 			= "type";
	public static String kTagNameBgImageUrl 	= "bgimage";
	public static String kTagNameLikeUrl 		= "like";
	public static String kTagNameLikeImageUrl 	= "likeimage";
	public static String kTagNameDislikeUrl 	= "dislike";
	public static String kTagNameDislikeImageUrl= "dislikeimage";
	public static String kTagNameStreamUrl 		= "url";
	public static String kTagNameStreamLQUrl 	= "lq-url";
	public static String kTagNamePlaylistUrl 	= "playlist";
	public static String kTagNameEPGUrl		 	= "epg";
	public static String kTagNameAudioFormat 	= "format";
	public static String kTagNameAudioLQFormat 	= "lq-format";
	public static String kTagNameInsetTop 		= "insetTop";
	public static String kTagNameInsetBottom 	= "insetBottom";
	public static String kTagNameInsetLeft 		= "insetLeft";
	public static String kTagNameInsetRight 	= "insetRight";
	public static String kTagNameCenterTitleText= "center-title";
	
	/**
	 * Values stored in _Type; kValueLive and kValueLoop are the XML texts that map to them.
	 */
	public static final int kStreamTypeLive			= 0;
	public static final int kStreamTypeLoop			= 1;
	public static String kValueLive				= "live";
	public static String kValueLoop				= "loop";
	
	/**
	 * Values stored in _AudioFormat; parsing only ever yields MP3 or AAC, so the asset format must
	 * be assigned in code.
	 */
	public static final int kAudioFormatMP3			= 0;
	public static final int kAudioFormatAAC			= 1;
	public static final int kAudioFormatMP3FromAssets	= 2;
	public static String kValueMP3 				= "mp3";
	public static String kValueAAC 				= "aac";
	
	/**
	 * Shared by all channels: the channel last started, which stays set after a pause and becomes
	 * null after a stop.
	 */
	public static WXmlRadioChannelItem _playingChannel = null;
	public static Streamer _playingStreamer = null;
	/**
	 * Replaced by each ListFromChannelsElement call with the list it built.
	 */
	public static ArrayList<WXmlRadioChannelItem> Channels = null;

	private ParserElement rootItemElement = null;

	public int _AudioFormat = 0; //MP3
	public int _AudioLQFormat = 0; //MP3
	public int _id = 0;
	public int _Type = 0;
	public String _BgImageUrl = "";
	public String _LikeUrl = "";
	public String _LikeImageUrl = "";
	public String _DislikeUrl = "";
	public String _DislikeImageUrl = "";
	public String _StreamUrl = "";
	public String _StreamLQUrl = "";
	public String _PlaylistUrl = "";
	public String _EpgUrl = "";
	public int _insetTop = 0;
	public int _insetBottom = 0;
	public int _insetLeft = 0;
	public int _insetRight = 0;
	public boolean _centerTitle = false;
	/**
	 * Reload interval in milliseconds: 10 s for live, one hour (3 600 000 ms) for loop.
	 */
	public long _ReloadTimer = 10 * 1000;
	/**
	 * Control the radio page should show; set by the start and stop runnables and by each status
	 * callback.
	 */
	public VCMultipageRadio.ShowWhat _showControl = VCMultipageRadio.ShowWhat.Play;
	public String _errorMessage = "";
	
	//Activity the streamers are created with
	protected Activity _activity = null;
	
	public interface Listener {
		public void WXmlRadioChannelItem_StateChanged(WXmlRadioChannelItem wxmlrci);
	}
	
	/**
	 * Gets every status change of this channel's streamer; it may stay null because the call is
	 * wrapped in a try.
	 */
	public Listener _streamStateListener = null;
	
	public WXmlRadioChannelItem() {}
	
	public WXmlRadioChannelItem(ParserElement ItemElement) {
		InitWithParserElement(ItemElement);
	}
	
	/**
	 * Defaults are reset only for an element named "item"; any other element leaves the object as
	 * it was. Address fields store the text resolved by WXmlAppInitInfo.ResolveAddress, while id,
	 * type, formats, insets and center-title use the raw text. Returns this so it can be chained
	 * after the empty constructor.
	 */
	public WXmlRadioChannelItem InitWithParserElement(ParserElement ItemElement) {
		try {
			// A null element throws here and is swallowed, so the object keeps its previous
			// values.
			if (kTagNameItem.equals(ItemElement.name())) {
				_AudioFormat = kAudioFormatMP3;
				_AudioLQFormat = kAudioFormatMP3;
				_Type = kStreamTypeLive;
				_ReloadTimer = 10 * 1000;
	
				rootItemElement = ItemElement;
	
				for (ParserElement anItem = rootItemElement.child(); anItem != null; anItem = anItem.sibling()) {
					try {
						String ElementName = anItem.name();
						// Children without a name are skipped.
						if (ElementName == null || ElementName.length() == 0)
							continue;
						String Value = anItem.text();
						if (Value == null) Value = "";
						// Resolved for every child, even those whose value is used raw.
						String ResolvedValue = WXmlAppInitInfo.ResolveAddress(Value);
		
						if (kTagNameId.equals(ElementName)) {
							try {
								// A malformed id keeps the previous id, 0 by default.
								_id = Integer.parseInt(Value);
							} catch (Throwable ex) {}
						} else if (kTagNameType.equals(ElementName)) {
							// Text other than "live" or "loop" stores -1, which matches neither
							// stream type, and leaves the reload timer unchanged.
							int t = -1;
							if (kValueLive.equals(Value)) { t = kStreamTypeLive; _ReloadTimer = 10 * 1000; }
							else if (kValueLoop.equals(Value)) { t = kStreamTypeLoop; _ReloadTimer = 60 * 60 * 1000; }
							_Type = t;
						} else if (kTagNameAudioFormat.equals(ElementName)) {
							// Any text other than "aac", including a misspelling, gives MP3.
							int t = kAudioFormatMP3;
							if (kValueAAC.equals(Value)) {
								t = kAudioFormatAAC;
							}
							_AudioFormat = t;
						} else if (kTagNameAudioLQFormat.equals(ElementName)) {
							int t = kAudioFormatMP3;
							if (kValueAAC.equals(Value)) {
								t = kAudioFormatAAC;
							}
							_AudioLQFormat = t;
						} else if (kTagNameBgImageUrl.equals(ElementName)) {
							_BgImageUrl = ResolvedValue;
						} else if (kTagNameLikeUrl.equals(ElementName)) {
							_LikeUrl = ResolvedValue;
						} else if (kTagNameLikeImageUrl.equals(ElementName)) {
							_LikeImageUrl = ResolvedValue;
						} else if (kTagNameDislikeUrl.equals(ElementName)) {
							_DislikeUrl = ResolvedValue;
						} else if (kTagNameDislikeImageUrl.equals(ElementName)) {
							_DislikeImageUrl = ResolvedValue;
						} else if (kTagNameStreamUrl.equals(ElementName)) {
							_StreamUrl = ResolvedValue;
						} else if (kTagNameStreamLQUrl.equals(ElementName)) {
							_StreamLQUrl = ResolvedValue;
						} else if (kTagNamePlaylistUrl.equals(ElementName)) {
							_PlaylistUrl = ResolvedValue;
						} else if (kTagNameEPGUrl.equals(ElementName)) {
							_EpgUrl = ResolvedValue;
						} else if (kTagNameInsetTop.equals(ElementName)) {
							// A non-numeric inset throws to the per-child catch, so that inset
							// keeps its old value and later children are still read.
							_insetTop = Integer.parseInt(Value);
						} else if (kTagNameInsetBottom.equals(ElementName)) {
							_insetBottom = Integer.parseInt(Value);
						} else if (kTagNameInsetLeft.equals(ElementName)) {
							_insetLeft = Integer.parseInt(Value);
						} else if (kTagNameInsetRight.equals(ElementName)) {
							_insetRight = Integer.parseInt(Value);
						} else if (kTagNameCenterTitleText.equals(ElementName)) {
							_centerTitle = false;
							try {
								// Only the first letter counts, case-insensitively: "Yes", "true"
								// and "T" all give true; empty text throws on substring and leaves
								// false.
								String s = Value.substring(0, 1).toLowerCase();
								if ("y".equals(s) || "t".equals(s)) {
									_centerTitle = true;
								}
							} catch (Exception ex) {}
						}
					} catch (Throwable ex2) {}
				}
			}
		} catch (Throwable ex) {}

		return this;
	}

	/**
	 * Other children of the root are ignored, and a root with another name gives an empty list. A
	 * null root throws before Channels is assigned, so Channels keeps its old list and an empty
	 * list is returned.
	 */
	public static ArrayList<WXmlRadioChannelItem> ListFromChannelsElement(ParserElement ChannelsElement) {
		ArrayList<WXmlRadioChannelItem> list = new ArrayList<WXmlRadioChannelItem>();

		try {
			if (kTagNameRoot.equals(ChannelsElement.name())) {
				for (ParserElement item = ChannelsElement.child(); item != null; item = item.sibling()) {
					try {
						if (kTagNameItem.equals(item.name())) {
							list.add(new WXmlRadioChannelItem(item));
						}
					} catch (Throwable ex2) {}
				}
			}
			
			Channels = list;
		} catch (Throwable ex) {}

		return list;
	}
	
	/**
	 * A null activity reuses the one stored by an earlier call; if none was ever stored, nothing
	 * starts. The start runs on the caller's thread.
	 */
	public static void PlayStream(WXmlRadioChannelItem Channel, Activity _act) { 
		if (_act != null) {
			Channel._activity = _act;
		}
		try {
			if (Channel._activity != null) {
				Channel.runStartStream.run();
			}
		} catch (Exception ex) {}
	}
	
	/**
	 * With no playing channel the null dereference is caught and nothing happens.
	 */
	public static void StopStream() {
		try {
			_playingChannel.runStopStream.run();
		} catch (Throwable ex) {}
	}
	
	protected static StreamResume _resume = null;
	
	/**
	 * The streamer is cleared but _playingChannel is kept, so PlayingChannel still reports the
	 * paused channel while IsPlaying returns false. Returns true only when a streamer was running.
	 */
	public static boolean PauseStream() {
		boolean wasPlaying = false;
		if (_playingStreamer != null) {
			_resume = _playingStreamer.ResumeObject();
			_playingStreamer.Stop();
			_playingStreamer = null;
			wasPlaying = true;
		}
		return wasPlaying;
	}
	
	public static void ResumeStream() {
		// _resume is kept after a resume, so the last paused stream can be resumed again until a
		// stop clears it. A streamer already running is stopped first.
		if (_resume != null) {
			if (_playingStreamer != null) {
				_playingStreamer.Stop();
			}
			_playingStreamer = _resume.ResumeStreamer();
		}
	}
	
	public static boolean IsPlaying() {
		return (_playingStreamer != null);
	}
	
	public static WXmlRadioChannelItem PlayingChannel() {
		return _playingChannel;
	}
	
	@Override
	public void StreamerStatusChanged(Streamer s, Streamer.StreamerStatus ss) {
		// The error text is cleared first, so only Error and Offline leave a message;
		// SliderProgressChanged keeps the control but still notifies the listener.
		_errorMessage = "";
		try {
			if (ss == Streamer.StreamerStatus.Error) {
				_showControl = VCMultipageRadio.ShowWhat.Play;
				_errorMessage = "Stream-Fehler aufgetreten";
			} else if (ss == Streamer.StreamerStatus.Initializing) {
				_showControl = VCMultipageRadio.ShowWhat.Activity; 
			} else if (ss == Streamer.StreamerStatus.NoUrl) {
				_showControl = VCMultipageRadio.ShowWhat.Play; 
			} else if (ss == Streamer.StreamerStatus.Offline) {
				_showControl = VCMultipageRadio.ShowWhat.Play;
				_errorMessage = "Der Stream kann nicht starten, Sie sind offline.";
			} else if (ss == Streamer.StreamerStatus.Paused) {
				_showControl = VCMultipageRadio.ShowWhat.Play;
			} else if (ss == Streamer.StreamerStatus.Playing) {
				_showControl = VCMultipageRadio.ShowWhat.Stop;
			} else if (ss == Streamer.StreamerStatus.SliderProgressChanged) {
			} else if (ss == Streamer.StreamerStatus.Stopped) {
				_showControl = VCMultipageRadio.ShowWhat.Play;
			}
		} catch (Throwable ex) {}
		
		try {
			_streamStateListener.WXmlRadioChannelItem_StateChanged(this);
		} catch (Throwable ex) {}
	}
	
	protected Runnable runStartStream = new Runnable() {
		@Override
		public void run() {
			try {
				// the high quality stream is used without a low quality one or on WIFI
				String streamUrl = _StreamLQUrl; 
				if (streamUrl.length() == 0 || (AllowHighStreamQuality && WReachability.shared.ConnectionType() == WReachability.ReachabilityMode.WIFI)) {
					streamUrl = _StreamUrl;
				}
				
				// Must come before _playingChannel is reassigned, because the stop runnable resets
				// the old channel's control and then nulls the shared fields and _resume.
				runStopStream.run(); // dispose of old
	
				_showControl = VCMultipageRadio.ShowWhat.Activity;
				
				// Set before the streamer exists so status callbacks from Start already find the
				// new playing channel.
				_playingChannel = WXmlRadioChannelItem.this;
				if (_AudioFormat == kAudioFormatAAC) {
					_playingStreamer = new AACStreamer(_activity);
				}
				else if (_AudioFormat == kAudioFormatMP3) {
					_playingStreamer = new MP3Streamer(_activity);
				}
				else if (_AudioFormat == kAudioFormatMP3FromAssets) {
					_playingStreamer = new AssetPlayer(_activity);
					((AssetPlayer) _playingStreamer).setLooping(true);
				}
				_playingStreamer.SetStreamStatusListener(WXmlRadioChannelItem.this);
				_playingStreamer.Start(streamUrl);
				// Asset playback is not stored, so StreamIdToPlay keeps the id of the last network
				// stream.
				if (_AudioFormat != kAudioFormatMP3FromAssets) {
					UserDefaults.sharedUserDefaults().SetValueForKey(_id, "stream");
				}
			} catch (Throwable e) {}
		}
	};
	
	protected Runnable runStopStream = new Runnable() {
		@Override
		public void run() {
			try {
				// With no channel set this throws at once and the later resets, including clearing
				// _resume, are skipped; after a pause the channel is still set, so _resume is
				// cleared before the null streamer throws.
				_playingChannel._showControl = VCMultipageRadio.ShowWhat.Play;
				_playingChannel = null; 
				// A stopped stream is not resumed, even when it was paused.
				_resume = null;
				_playingStreamer.Stop();
				_playingStreamer = null;
			} catch (Throwable e) {}
		}
	};

	protected Runnable nextStreamAction = runStartStream;
	
	public static int StreamIdToPlay() {
		// returns the ID of the last started stream
		return UserDefaults.sharedUserDefaults().IntValueForKey("stream");
	}
}
