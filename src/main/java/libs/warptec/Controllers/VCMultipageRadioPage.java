/*
 * One page of a multipage radio view. It sets up a scrolling content area inset by the channel's
 * margins, a background image, and like/dislike buttons whose images come from a drawable cache or
 * are downloaded. Once unpaused, the playlist and programme guide are fetched on worker threads
 * and parsed from XML into lists of cells, which are handed to the UI thread; the UI thread swaps
 * in the new lists and rebuilds the content view. The first playlist entry sets the current song
 * identifier, which the vote logic compares with the stored vote to decide whether the buttons are
 * shown.
 */
package libs.warptec.Controllers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import libs.warptec.ChainRunnables.CRDataBundleThumbnailImageRequest;
import libs.warptec.ChainRunnables.CRHttpConnection;
import libs.warptec.ChainRunnables.CRSetImageViewDrawable;
import libs.warptec.ChainRunnables.CRXmlParser;
import libs.warptec.Data.DataBundle;
import libs.warptec.Data.DrawableCache;
import libs.warptec.Helpers.ImageViewBitmapMaker;
import libs.warptec.Interop.WDisplayMetrics;
import libs.warptec.Parsers.ParserElement;
import libs.warptec.Parsers.WXmlAppInitInfo;
import libs.warptec.Parsers.WXmlRadioChannelItem;
import libs.warptec.R;

import org.apache.http.entity.mime.content.StringBody;

/**
 * Acts as three listeners: for downloads of the button images, for clicks on the four vote views,
 * and for the channel item's stream state, which the constructor registers.
 */
public class VCMultipageRadioPage extends ViewController implements DataBundle.DownloadListener, View.OnClickListener, WXmlRadioChannelItem.Listener
{
	protected VCMultipageRadio _pageController=null;
	protected WXmlRadioChannelItem _channelItem;
	protected Drawable _backgroundImageDrawable=null;
	protected WXmlAppInitInfo _styleInfo;

	protected ScrollView _scrollView=null;
	protected ImageView _backgroundImageView=null;
	protected LinearLayout _contentView=null;
	protected ImageView _likeButton=null;
	protected Drawable _likeButtonDrawable=null;
	protected ImageView _dislikeButton=null;
	protected Drawable _dislikeButtonDrawable=null;
	protected TextView _additionalLikeView=null;
	protected TextView _additionalDislikeView=null;

	/**
	 * Starts true, so the playlist loop does not reschedule itself until Unpause clears the flag.
	 */
	protected boolean Paused=true;
	
	/**
	 * Both lists are replaced as a whole on the UI thread and never changed in place;
	 * RebuildPlaylistAndEPG draws playlist rows first, then programme rows.
	 */
	protected ArrayList<Cell_VCMultipageRadioPage_Item> playlistItems=new ArrayList<Cell_VCMultipageRadioPage_Item>();
	protected ArrayList<Cell_VCMultipageRadioPage_Item> EPGItems=new ArrayList<Cell_VCMultipageRadioPage_Item>();
	
	/**
	 * Registering as the channel item's stream-state listener routes state changes to
	 * WXmlRadioChannelItem_StateChanged.
	 */
	public VCMultipageRadioPage(Activity activity, VCMultipageRadio radioVC, WXmlRadioChannelItem ChannelItem, WXmlAppInitInfo StyleInfo) {
		super(activity);
		InitWithXmlId(R.layout.libs_vc_multipage_radio_page);
		_channelItem=ChannelItem;
		_channelItem._streamStateListener=this;
		_pageController=radioVC;
		_styleInfo=StyleInfo;
	}

	@Override
	public void LoadView(ViewControllerView view) {
	}

	@Override
	public void ViewDidLoad() {
		// Each page is exactly one screen wide.
		_view.setLayoutParams(new LinearLayout.LayoutParams(WDisplayMetrics.ScreenWidth,ViewGroup.LayoutParams.MATCH_PARENT));
		try {
			_scrollView=(ScrollView)_view.findViewById(R.id.VCMultipageRadioPage_ScrollView);
			RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams) _scrollView.getLayoutParams();
			// Insets are converted through DPValue before being used as pixel margins.
			lp.topMargin=DPValue(_channelItem._insetTop);
			lp.bottomMargin=DPValue(_channelItem._insetBottom);
			lp.leftMargin=DPValue(_channelItem._insetLeft);
			lp.rightMargin=DPValue(_channelItem._insetRight);
			_scrollView.setLayoutParams(lp);
		} catch (Throwable t) {
			Log.e("EXC","EXC");
			t.printStackTrace();
		}
		try {
			_backgroundImageView=(ImageView)_view.findViewById(R.id.VCMultipageRadioPage_BackgroundImageView);
			RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams) _backgroundImageView.getLayoutParams();
			// The image spans the space between the side insets. For example, a 1080 px screen
			// with insets converting to 30 px each gives 1080 - (30 + 30) = 1020 px, the same
			// width as the scroll view.
			lp.width=WDisplayMetrics.ScreenWidth-(DPValue(_channelItem._insetLeft)+DPValue(_channelItem._insetRight));
			lp.height=RelativeLayout.LayoutParams.WRAP_CONTENT;
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			_backgroundImageView.setLayoutParams(lp);
		} catch (Throwable t) {
			Log.e("EXC","EXC");
			t.printStackTrace();
		}
		try {
			_contentView=(LinearLayout)_view.findViewById(R.id.VCMultipageRadioPage_Content);
		} catch (Throwable t) {
			Log.e("EXC","EXC");
			t.printStackTrace();
		}
		
		// These text views are optional, so a failure is ignored without logging; later uses of
		// them are guarded as well.
		try {
			_additionalLikeView=(TextView)_view.findViewById(R.id.VCMultipageRadioPage_LikeText);
			_additionalLikeView.setOnClickListener(this);
			_additionalLikeView.setTextColor(_styleInfo._controllerColorText.ToIntColor());
		} catch (Exception e) {
		}
		
		try {
			_additionalDislikeView=(TextView)_view.findViewById(R.id.VCMultipageRadioPage_DislikeText);
			_additionalDislikeView.setOnClickListener(this);
			_additionalDislikeView.setTextColor(_styleInfo._controllerColorText.ToIntColor());
		} catch (Exception e) {
		}
		
		try {
			_likeButton=(ImageView)_view.findViewById(R.id.VCMultipageRadioPage_Like);
			_likeButton.setOnClickListener(this);
			// The address is resolved before both the cache lookup and the download. A cache hit
			// is applied at once; otherwise the image arrives through
			// DownloadCompletedForUrl_Threaded.
			String imageUrl=WXmlAppInitInfo.ResolveAddress(_channelItem._LikeImageUrl);
			_likeButtonDrawable=DrawableCache.DrawableForKey(imageUrl);
			new ImageViewBitmapMaker(_likeButton, imageUrl, false);
			if (_likeButtonDrawable!=null)
				ApplyLikeButtonImage();
			else
				DataBundle.SharedDataBundle().DownloadBundleFileFromUrl(imageUrl, this);
		} catch (Throwable t) {
			Log.e("EXC","EXC");
			t.printStackTrace();
		}
		try {
			_dislikeButton=(ImageView)_view.findViewById(R.id.VCMultipageRadioPage_Dislike);
			_dislikeButton.setOnClickListener(this);
			String imageUrl=WXmlAppInitInfo.ResolveAddress(_channelItem._DislikeImageUrl);
			_dislikeButtonDrawable=DrawableCache.DrawableForKey(imageUrl);
			if (_dislikeButtonDrawable!=null)
				ApplyDislikeButtonImage();
			else
				DataBundle.SharedDataBundle().DownloadBundleFileFromUrl(imageUrl, this);
		} catch (Throwable t) {
			Log.e("EXC","EXC");
			t.printStackTrace();
		}
		
		// Visibility can only be set once all button views have been looked up above.
		ManageLikeButtons();
	}

	@Override
	public void ViewDidDisappear() {
	}

	@Override
	public void ViewDidAppear() {
		try {
			// Runs on every appearance. The chained request fetches the background image and fits
			// the image view to it, and any failure is ignored.
			String imageUrl=WXmlAppInitInfo.ResolveAddress(_channelItem._BgImageUrl);
			CRDataBundleThumbnailImageRequest cr=new CRDataBundleThumbnailImageRequest(imageUrl, DataBundle.SharedDataBundle(),true);
			CRSetImageViewDrawable sid = cr.AddImageView(_backgroundImageView,true);
			sid.ResizeImageView=true;
			sid.Debug=true;
			cr.QuickCheckWithThreadControllerforNetworkAccess(ThreadController.SharedThreadController());
		}
		catch(Exception e)
		{
		}
		// Redraws from whatever lists the page already holds, for example from an earlier load.
		RebuildPlaylistAndEPG();
	}
	@Override
	public boolean ViewWillUnload() {
		return false;
	}
	
	/**
	 * Both StartThreaded runnables are run directly, so each starts its worker thread at once
	 * instead of waiting for a posted delay.
	 */
	public void Unpause()
	{
		Paused=false;
		LoadEPGData_StartThreaded.run();
		ReloadPlaylistData_StartThreaded.run();
	}
	public void Pause()
	{
		Paused=true;
	}
	
	/**
	 * The constructor parses on the caller's worker thread. It then posts the instance itself to
	 * the UI thread, where run swaps in the finished list, so views are only touched on the UI
	 * thread.
	 */
	protected class MakePlaylistOnScreen implements Runnable
	{
		ParserElement root;
		ArrayList<Cell_VCMultipageRadioPage_Item> cells=new ArrayList<Cell_VCMultipageRadioPage_Item>();
		public MakePlaylistOnScreen(ParserElement pe)
		{
			root=pe;
			try {
				int item = 0;
				while (!"ti".equals(root.name())) root=root.child();
				while (root!=null)
				{
					item++;
					Cell_VCMultipageRadioPage_Item cell = new Cell_VCMultipageRadioPage_Item(_activity,_styleInfo);
					cell.centerText = _channelItem._centerTitle;
					// Each field is optional; a missing child leaves that field at its default.
					try {
						ParserElement e = root.childNamed("titel");
						cell.Titel=e.text();
					} catch (Throwable e) {}
					try {
						ParserElement e = root.childNamed("interpret");
						cell.Interpret=e.text();
					} catch (Throwable e) {}
					try {
						ParserElement e = root.childNamed("stand");
						cell.Stand=e.text();
					} catch (Throwable e) {}
					try {
						cell.Cover=root.childNamed("cover").valueForAttribute("url");
					} catch (Throwable e) {}
					cells.add(cell);
					root=root.sibling();
					// the first playlist entry identifies the song currently playing
					if (item == 1) {
						try {
							// The four fields are joined with "/-/", and a missing field shows up
							// as "null" in the text. For example, title Song, artist Band, no
							// cover and stand 12:00 give "Song/-/Band/-/null/-/12:00".
							String newId = cell.Titel + "/-/" + cell.Interpret + "/-/" + cell.Cover + "/-/" + cell.Stand;
							if (newId != null && (!currentSongIdentifier.equals(newId)))
								currentSongIdentifier = newId;
						} catch (Throwable e) {
						}

					}

				}

			} catch (Throwable e) {
			}
			try
			{
				_activity.runOnUiThread(this);
			}
			catch (Throwable e) {}
		}
		@Override
		public void run() {
			playlistItems=cells;
			RebuildPlaylistAndEPG();
		}
	}
	/**
	 * Runs on a worker thread. It cancels any pending restart, downloads and parses the playlist,
	 * and reschedules itself after _ReloadTimer milliseconds while not paused. The cancel keeps
	 * repeated Unpause calls from stacking several loops.
	 */
	protected Runnable ReloadPlaylistData = new Runnable() {
		
		@Override
		public void run() {
			try
			{
				_view.removeCallbacks(ReloadPlaylistData_StartThreaded);
			}
			catch (Throwable t) {}
			try {
				// An empty playlist address means no fetch and no rescheduling, so the loop stops
				// here.
				if (_channelItem._PlaylistUrl.length()>0)
				{
					CRHttpConnection conn=new CRHttpConnection(CRHttpConnection.kMethodTypeGet,_channelItem._PlaylistUrl);
					CRXmlParser parser=new CRXmlParser();
					conn.addNextRunnable(parser);
					conn.run();
					// The parser's result is read right after the connection has run inline on
					// this worker thread.
					ParserElement pe=(ParserElement)parser.Result;
					if (parser.Success()) new MakePlaylistOnScreen(pe); // a failed load keeps the old rows
					if (!Paused)
						_view.postDelayed(ReloadPlaylistData_StartThreaded, _channelItem._ReloadTimer);
				}
			}
			catch (Throwable t) {}
		}
	};
	/**
	 * This wrapper is what gets posted on the view, so the timer fires on the UI thread while the
	 * network work moves to a fresh thread.
	 */
	protected Runnable ReloadPlaylistData_StartThreaded = new Runnable() {
		
		@Override
		public void run() {
			new Thread(ReloadPlaylistData).start();
			
		}
	};
	
	/**
	 * Same pattern as the playlist: parse on the worker thread, then swap the list on the UI
	 * thread.
	 */
	protected class MakeEPGOnScreen implements Runnable
	{
		ParserElement root;
		ArrayList<Cell_VCMultipageRadioPage_Item> cells=new ArrayList<Cell_VCMultipageRadioPage_Item>();

		public MakeEPGOnScreen(ParserElement pe)
		{
			root=pe;
			try {
				while (!"broadcast".equals(root.name())) root=root.child();
				do
				{
					Cell_VCMultipageRadioPage_Item cell=new Cell_VCMultipageRadioPage_Item(_activity, _styleInfo);
					Cell_VCMultipageRadioPage_Item.EPGToPlaylistMapper mapper=new Cell_VCMultipageRadioPage_Item.EPGToPlaylistMapper();
					try {
						ParserElement e=root.childNamed("headline");
						mapper.Headline=e.text();
					} catch (Throwable e) {}
					try {
						ParserElement e=root.childNamed("content");
						mapper.Content=e.text();
					} catch (Throwable e) {}
					try {
						ParserElement e=root.childNamed("starttime");
						mapper.Starttime=e.text();
					} catch (Throwable e) {}
					try {
						mapper.Image=root.childNamed("image").valueForAttribute("url");
					} catch (Throwable e) {}
					// Copies headline, content, start time and image into a cell shaped like a
					// playlist row.
					mapper.MapTo(cell);
					cells.add(cell);
					root=root.sibling();
				}
				while (root!=null);
			} catch (Throwable e) {
			}
			try
			{
				_activity.runOnUiThread(this);
			}
			catch (Throwable e) {}
		}

		@Override
		public void run() {
			EPGItems=cells;
			RebuildPlaylistAndEPG();
		}
	}
	/**
	 * Same as the playlist loader, but it always reschedules after 60 × 60 × 1000 = 3,600,000 ms,
	 * regardless of Paused.
	 */
	protected Runnable LoadEPGData = new Runnable() {
		
		@Override
		public void run() {
			try
			{
				_view.removeCallbacks(LoadEPGData_StartThreaded);
			}
			catch (Throwable t) {}
			try {
				if (_channelItem._EpgUrl.length()>0)
				{
					CRHttpConnection conn=new CRHttpConnection(CRHttpConnection.kMethodTypeGet,_channelItem._EpgUrl);
					CRXmlParser parser=new CRXmlParser();
					conn.addNextRunnable(parser);
					conn.run();
					ParserElement pe=(ParserElement)parser.Result;
					if (parser.Success()) new MakeEPGOnScreen(pe);
					// The programme is reloaded hourly.
					_view.postDelayed(LoadEPGData_StartThreaded, 60L*60L*1000L);
				}
			}
			catch (Throwable t) {}
		}
	};
	protected Runnable LoadEPGData_StartThreaded = new Runnable() {
		
		@Override
		public void run() {
			new Thread(LoadEPGData).start();
			
		}
	};

	/**
	 * Holds the identifier of the song that received a vote, or null when no vote stands.
	 */
	protected String sentLikeOrDislike=null;
	protected String currentSongIdentifier="";
	protected void ApplyLikeButtonImage()
	{
		try {
			_likeButton.setImageDrawable(_likeButtonDrawable);
		} catch (Throwable t) {
			Log.e("EXC","EXC");
			t.printStackTrace();
		}
	}
	protected void ApplyDislikeButtonImage()
	{
		try {
			_dislikeButton.setImageDrawable(_dislikeButtonDrawable);
		} catch (Throwable t) {
			Log.e("EXC","EXC");
			t.printStackTrace();
		}
	}
	
	/**
	 * Called off the UI thread. It decodes the bytes, caches the drawable under the received URL
	 * and applies it on the UI thread. The URL is matched against the like and dislike image
	 * addresses to choose the button.
	 */
	@Override
	public void DownloadCompletedForUrl_Threaded(final String url,
			byte[] data) {
		if (data!=null)
		{
			Bitmap BM=null;
			try
			{
				try {
					BM=BitmapFactory.decodeByteArray(data, 0, data.length);
				} catch (Throwable t) {
					Log.e("EXC","EXC");
					t.printStackTrace();
				}

				if (url.equals(_channelItem._LikeImageUrl))
				{
					try {
						_likeButtonDrawable=new BitmapDrawable(BM);
						DrawableCache.AddDrawableForKey(_likeButtonDrawable, url);
						_activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								ApplyLikeButtonImage();
							}
						});
					} catch (Throwable t) {
						Log.e("EXC","EXC");
						t.printStackTrace();
					}
				}
				else if (url.equals(_channelItem._DislikeImageUrl))
				{
					try {
						_dislikeButtonDrawable=new BitmapDrawable(BM);
						DrawableCache.AddDrawableForKey(_dislikeButtonDrawable, url);
						_activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								ApplyDislikeButtonImage();
							}
						});
					} catch (Throwable t) {
						Log.e("EXC","EXC");
						t.printStackTrace();
					}
				}
			}
			catch (Throwable t) {
				Log.e("EXC","EXC");
				t.printStackTrace();
			}
		}
	}

	/**
	 * Allows one vote per song. The first click records the current song identifier and chooses
	 * the address and action; later clicks only show a notice. The vote is posted on a new thread
	 * as multipart fields: action, song and utime.
	 */
	@Override
	public void onClick(View v) {
		try {
			String url = null;
			String action = null;
			// Whole seconds since the epoch: for example, 1,700,000,000,123 ms becomes
			// 1,700,000,000.
			long utime = System.currentTimeMillis() / 1000;
			if ((v == _likeButton || v == _additionalLikeView) && _channelItem._LikeUrl.length() > 0) {
				if (sentLikeOrDislike == null) {
					sentLikeOrDislike = currentSongIdentifier;
					url = _channelItem._LikeUrl;
					action = "like";
				} else
					ShowToastMessage("Es kann immer nur einmal abgestimmt werden.");
				try {
					ManageLikeButtons();
				} catch (Throwable t) {
				}
			} else if ((v == _dislikeButton || v == _additionalDislikeView) && _channelItem._DislikeUrl.length() > 0) {
				if (sentLikeOrDislike == null) {
					sentLikeOrDislike = currentSongIdentifier;
					url = _channelItem._DislikeUrl;
					action = "dislike";
				} else
					ShowToastMessage("Es kann immer nur einmal abgestimmt werden.");
				try {
					ManageLikeButtons();
				} catch (Throwable t) {
				}
			}

			CRHttpConnection httpconn = new CRHttpConnection(CRHttpConnection.kMethodTypePost,url);
			httpconn.MultipartEntity().addPart("action", new StringBody(action));
			httpconn.MultipartEntity().addPart("song", new StringBody(currentSongIdentifier));
			httpconn.MultipartEntity().addPart("utime", new StringBody(""+utime));
			new Thread(httpconn).start();
			ShowToastMessage("Die Stimme wurde gezählt.");
		} catch (Throwable t) {
			Log.e("EXC","EXC");
			t.printStackTrace();
		}
	}
	/**
	 * Works out whether the stored vote belongs to the current song. Each button and its text are
	 * hidden if its address or image address is empty or the vote stands, and shown otherwise. The
	 * stored vote is then cleared when the song has changed.
	 */
	protected void ManageLikeButtons()
	{
		boolean sentLikeForThisSong =false;
		try
		{
			// The second comparison throws when no vote is stored and is caught, so the result
			// stays false in that case.
			sentLikeForThisSong =currentSongIdentifier.equals(sentLikeOrDislike);
		}
		catch(Throwable t)
		{
		}
		try
		{
			sentLikeForThisSong =sentLikeOrDislike.equals(currentSongIdentifier);
		}
		catch(Throwable t)
		{
		}
		try
		{
			if(_channelItem._LikeUrl.length() == 0 || _channelItem._LikeImageUrl.length() == 0|| sentLikeForThisSong)
			{
				_likeButton.setVisibility(View.GONE);
				try {
					_additionalLikeView.setVisibility(View.GONE);
				}
				catch (Exception e)
				{}
			}
			else if(_channelItem._LikeUrl.length() > 0 && _channelItem._LikeImageUrl.length() > 0|| !sentLikeForThisSong)
			{
				_likeButton.setVisibility(View.VISIBLE);
				try {
					_additionalLikeView.setVisibility(View.VISIBLE);
				}
				catch (Exception e)
				{}
			}

		}
		catch(Throwable t)
		{}
		try
		{
			if(_channelItem._DislikeUrl.length() == 0 || _channelItem._DislikeImageUrl.length() == 0|| sentLikeForThisSong)
			{
				_dislikeButton.setVisibility(View.GONE);
				try {
					_additionalDislikeView.setVisibility(View.GONE);
				}
				catch (Exception e)
				{}
			}
			else if(_channelItem._DislikeUrl.length() > 0 || _channelItem._DislikeImageUrl.length() > 0|| !sentLikeForThisSong)
			{
				_dislikeButton.setVisibility(View.VISIBLE);
				try {
					_additionalDislikeView.setVisibility(View.VISIBLE);
				}
				catch (Exception e)
				{}
			}
		}
		catch(Throwable t)
		{}
		// Voting opens again for a new song. For example, after a vote on A, a refresh that makes
		// B the first entry shows the buttons again and sets the stored vote back to null.
		if(!sentLikeForThisSong)
			sentLikeOrDislike =null;

	}


	/**
	 * Runs on the UI thread. It refreshes the buttons, clears the content, then adds the playlist
	 * rows followed by the programme rows. The shared counter puts a one-pixel separator before
	 * every row except the first overall, so 3 playlist rows and 2 programme rows give 5 rows and
	 * 4 separators.
	 */
	protected void RebuildPlaylistAndEPG()
	{
		try {
			ManageLikeButtons();
		} catch (Throwable t) {
			Log.e("EXC","EXC");
			t.printStackTrace();
		}
		try {
			_contentView.removeAllViews();
		} catch (Throwable t) {
			Log.e("EXC","EXC");
			t.printStackTrace();
		}
		int added=0;
		try {
			for (Cell_VCMultipageRadioPage_Item cell: playlistItems)
			{
				if (added>0)
				{
					View v=new View(_activity);
					v.setBackgroundColor(_styleInfo._controllerColorSeparator.ToIntColor());
					LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,1);
					v.setLayoutParams(lp);
					_contentView.addView(v);
				}
				LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				cell.View().setLayoutParams(lp);
				_contentView.addView(cell.View());
				added++;
			}
		} catch (Throwable t) {
			Log.e("EXC","EXC");
			t.printStackTrace();
		}
		try {
			for (Cell_VCMultipageRadioPage_Item cell: EPGItems)
			{
				if (added>0)
				{
					View v=new View(_activity);
					v.setBackgroundColor(_styleInfo._controllerColorSeparator.ToIntColor());
					LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,1);
					v.setLayoutParams(lp);
					_contentView.addView(v);
				}
				LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				cell.View().setLayoutParams(lp);
				_contentView.addView(cell.View());
				added++;
			}
		} catch (Throwable t) {
			Log.e("EXC","EXC");
			t.printStackTrace();
		}
	}


	/**
	 * Forwards stream state changes to the page controller, which updates the play button
	 * according to the channel's control setting.
	 */
	@Override
	public void WXmlRadioChannelItem_StateChanged(
			WXmlRadioChannelItem radioChannelItem) {
		try {
			_pageController.ShowPlayButtonType(_channelItem._showControl,_channelItem);
		} catch (Throwable t) {
			Log.e("EXC","EXC");
			t.printStackTrace();
		}
		
	}

}
