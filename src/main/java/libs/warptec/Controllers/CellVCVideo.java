/*
 * Drives one list row for a video or playlist entry. LoadView is empty, so the row view comes in
 * ready-made and ViewDidLoad finds its parts by resource id. Style and content arrive as two
 * WXmlAppInitInfo objects through SetStyleInfo and SetVideoInfo. Before ViewDidLoad they are only
 * stored; afterwards they are painted at once. The icon comes from DrawableCache, or on a miss
 * from a DataBundle download whose callback hands the bytes to IconSetter, which decodes, caches
 * and sets the image on DrawableCache.Handler. Expansion lives in the video info's
 * _playlistIsExpanded flag and is drawn by UpdateExpansionState.
 */
package libs.warptec.Controllers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import libs.warptec.Data.DataBundle;
import libs.warptec.Data.DrawableCache;
import libs.warptec.Helpers.DrawableMaker;
import libs.warptec.Parsers.WColor;
import libs.warptec.Parsers.WXmlAppInitInfo;
import libs.warptec.R;

public class CellVCVideo extends ViewController implements DataBundle.DownloadListener {
	/**
	 * Set once ViewDidLoad has looked up the child views; until then the setters only store their
	 * argument.
	 */
	private boolean _loadedView = false;
	protected ImageView _icon = null;
	protected TextView _title = null;
	protected TextView _description = null;
	protected TextView _techinfo = null;
	protected TextView _expandedView = null;
	
	protected WXmlAppInitInfo _styleInfo = null;
	protected WXmlAppInitInfo _videoInfo = null;
	
	public CellVCVideo(Activity A) {
		super(A);
	}
	
	@Override
	public void LoadView(ViewControllerView _contentView) {
	}
	
	@Override
	public void ViewDidLoad() {
		// Rows of an AbsListView need AbsListView.LayoutParams; wrapping the current params keeps
		// their width and height.
		this._view.setLayoutParams( new AbsListView.LayoutParams(_view.getLayoutParams()) );
		_loadedView = true;
				
		//Init views
		try { this._icon = (ImageView)this._view.findViewById(R.id.CellVCVideo_Icon); } catch (Throwable t) {}
		try { this._title = (TextView)this._view.findViewById(R.id.CellVCVideo_Title); } catch (Throwable t) {}
		try { this._description = (TextView)this._view.findViewById(R.id.CellVCVideo_Description); } catch (Throwable t) {}
		try { this._techinfo = (TextView)this._view.findViewById(R.id.CellVCVideo_Techinfo); } catch (Throwable t) {}
		// Expansion arrow. Its color needs _styleInfo; without it only the color is skipped, and
		// UpdateExpansionState sets it later.
		try {
			this._expandedView = (TextView)this._view.findViewById(R.id.CellVCVideo_Expanded);
			try { this._expandedView.setTextColor( this._styleInfo._controllerColorText.ToIntColor() ); } catch (Throwable t) {}
			this._expandedView.setGravity(Gravity.CENTER);
			this._expandedView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 45);
			this._expandedView.setVisibility(View.VISIBLE);
			Typeface tf = Typeface.createFromAsset(this._activity.getAssets(),"fonts/warptec_symbols.ttf");
			this._expandedView.setTypeface(tf);
		} catch (Throwable t) {}
		
		//Apply data
		if ( _styleInfo != null )
			__applyStyle();
		// Either info may still be null here; the matching setter applies it later, since
		// _loadedView is now true.
		if ( _videoInfo != null )
			__applyData();
	}

	@Override
	public void ViewDidDisappear() {
	}

	@Override
	public void ViewDidAppear() {
	}

	@Override
	public boolean ViewWillUnload() {
		return false;
	}
	
	private void __applyStyle() {
		WColor textcolor = null;
		// Without a style text color nothing can be painted, so the method leaves the text colors
		// as they are.
		try { textcolor = this._styleInfo._controllerColorText; } catch (Throwable t) { return; }
		
		//Dim standalone videos while playlists are expanded
		try {
			// Dims only rows of type video that have no master playlist while _expandedPlaylists
			// is above zero, setting Alpha to 64 on a Copy() of the style color. A null _videoInfo
			// makes the test throw, and the undimmed color is used.
			if ( (this._videoInfo._masterPlaylist == null) && (this._styleInfo._expandedPlaylists > 0) && (WXmlAppInitInfo.kTagNameVideo.equals(this._videoInfo._Type)) ) {
				textcolor = textcolor.Copy();
				textcolor.Alpha = 64;
			}
		} catch (Throwable t) {}
		
		try { this._title.setTextColor( textcolor.ToIntColor() ); } catch (Throwable t) {}
		try { this._description.setTextColor( textcolor.ToIntColor() ); } catch (Throwable t) {}
		try { this._techinfo.setTextColor( textcolor.ToIntColor() ); } catch (Throwable t) {}
	}
	private void __applyData() {
		//Image
		try {
			// An empty resolved address hides the icon; a non-empty one marks the icon view with
			// its url before the lookup.
			String iconurl = WXmlAppInitInfo.ResolveAddress(this._videoInfo._image);
			if (iconurl.length() > 0) {
				try {
					this._icon.setVisibility(View.VISIBLE);
					// Clears the previous image first, so a reused row shows nothing until the
					// cached or downloaded icon arrives. The tag names the icon this row waits for.
					this._icon.setImageDrawable(null);
					this._icon.setTag(iconurl);
				} catch (Throwable x) {}
				// A cache hit is shown at once; a miss starts a download with this row as
				// listener, which ends in DownloadCompletedForUrl_Threaded.
				Drawable cached = DrawableCache.DrawableForKey(iconurl);
				if (cached != null)
					this._icon.setImageDrawable(cached);
				else
					DataBundle.SharedDataBundle().DownloadBundleFileFromUrl(iconurl, this);
			} else
				this._icon.setVisibility(View.GONE);
		} catch (Throwable t) {}
		
		//Title
		try {
			String value = this._videoInfo._strTitle;
			// Title, description and tech info follow one rule: null or empty hides the view, so a
			// reused row does not keep an earlier entry's text.
			if ( (value != null) && (value.length() > 0) ) {
				this._title.setText(value);
				this._title.setVisibility(View.VISIBLE);
			} else
				this._title.setVisibility(View.GONE);
		} catch (Throwable t) {}
		
		//Description
		try {
			String value = this._videoInfo._strDescription;
			if ( (value != null) && (value.length() > 0) ) {
				this._description.setText(value);
				this._description.setVisibility(View.VISIBLE);
			} else
				this._description.setVisibility(View.GONE);
		} catch (Throwable t) {}
		
		//TechInfo
		try {
			String value = this._videoInfo._techInfo;
			if ( (value != null) && (value.length() > 0) ) {
				this._techinfo.setText(value);
				this._techinfo.setVisibility(View.VISIBLE);
			} else
				this._techinfo.setVisibility(View.GONE);
		} catch (Throwable t) {}
		
		//Background
		try {
			// Entries inside a playlist get the accent color as background; UpdateExpansionState
			// below repaints the row if it is an expanded playlist.
			WXmlAppInitInfo playlistMaster = this._videoInfo._masterPlaylist;
			if (playlistMaster != null)
				this._view.setBackgroundColor( this._styleInfo._controllerColorAccent.ToIntColor() );
			else
				this._view.setBackgroundColor(Color.TRANSPARENT);
		} catch (Throwable t) {}
		
		//Update expansion state
		this.UpdateExpansionState();
	}
	
	/**
	 * A null argument is ignored, so an existing style cannot be cleared this way.
	 */
	public void SetStyleInfo(WXmlAppInitInfo aii) {
		if (aii != null) {
			this._styleInfo = aii;
			if ( this._loadedView )
				__applyStyle();
		}
	}
	public WXmlAppInitInfo StyleInfo() {
		return this._styleInfo;
	}
	public void SetVideoInfo(WXmlAppInitInfo aii) {
		if (aii != null) {
			this._videoInfo = aii;
			// Style is reapplied as well, because the dimming in __applyStyle depends on the video
			// info.
			if ( this._loadedView ) {
				__applyStyle();
				__applyData();
			}
		}
	}
	public WXmlAppInitInfo VideoInfo() {
		return this._videoInfo;
	}
	
	/**
	 * Only flips the flag on playlist rows; the row is redrawn once UpdateExpansionState runs.
	 * RepresentsPlaylist needs _videoInfo set, or this call throws.
	 */
	public void SetExpanded(boolean expanded) {
		if ( this.RepresentsPlaylist() )
			this._videoInfo._playlistIsExpanded = expanded;
	}
	
	/**
	 * When expanded, the arrow uses the accent color and the row gets a gradient from fully
	 * transparent background color to accent. Otherwise an entry of a playlist gets the accent
	 * color and any other row no background.
	 */
	public void UpdateExpansionState() {
		// If _expandedView, _videoInfo or _styleInfo is null, the first statement throws and the
		// catch leaves the background as it was.
		try {
			//Arrow style
			this._expandedView.setTextColor( (this._videoInfo._playlistIsExpanded) ? this._styleInfo._controllerColorAccent.ToIntColor() : this._styleInfo._controllerColorText.ToIntColor() );
			
			//Background stuff
			boolean expanded = this._videoInfo._playlistIsExpanded;
			if ( expanded && (this._expandedView != null) ) {
				WColor top = this._styleInfo._controllerColorBg.Copy();
				top.Alpha = 0;
				WColor bot = this._styleInfo._controllerColorAccent.Copy();
				this._view.setBackgroundDrawable( DrawableMaker.MakeVerticalGradient(top.ToIntColor(), bot.ToIntColor()) );
			} else
				this._view.setBackgroundColor( (this._videoInfo._masterPlaylist != null) ? this._styleInfo._controllerColorAccent.ToIntColor() : Color.TRANSPARENT );
		} catch (Throwable t) {}
	}
	
	/**
	 * Two-stage runnable. The first run() decodes and caches on the calling thread, then posts
	 * itself to DrawableCache.Handler, where the second run() sets the drawable if the view still
	 * waits for that url.
	 */
	private static class IconSetter implements Runnable {
		ImageView iv;
		Bitmap bm = null;
		Drawable drw = null;
		byte[] BA;
		String url;
		/**
		 * 0 before the first run() and 1 after it, so the posted second run() only sets the image.
		 */
		int stage = 0;
		public IconSetter(ImageView iconView, byte[] Data, String iconUrl) {
			this.iv = iconView;
			this.BA = Data;
			this.url = iconUrl;
		}
		public void run() {
			try {
				if (this.stage == 0) {
					this.stage++;
					this.bm = BitmapFactory.decodeByteArray(this.BA, 0, this.BA.length);
					this.drw = new BitmapDrawable( this.bm );
					DrawableCache.AddDrawableForKey(this.drw, this.url);
					// Posting this same object carries the decoded drawable over to the handler's
					// thread.
					DrawableCache.Handler.post(this);
				} else {
					// Example: a recycled row now waits for url B when A's download ends. Its tag
					// is B, so A is only cached, and B is shown once it arrives.
					if (this.url.equals(this.iv.getTag())) this.iv.setImageDrawable(this.drw);
				}
			} catch (Throwable t) {}
		}
	}
	
	/**
	 * Stage one runs on whichever thread calls this callback; stage two compares the downloaded
	 * url, not the current tag, against the icon's tag.
	 */
	@Override
	public void DownloadCompletedForUrl_Threaded(String url, byte[] data) {
		(new IconSetter(this._icon, data, url)).run();
	}
	
	/**
	 * The constant goes first, so a null _Type yields false; a null _videoInfo throws.
	 */
	public boolean RepresentsPlaylist() {
		return WXmlAppInitInfo.kTagNamePlaylist.equals(this._videoInfo._Type);
	}
}
