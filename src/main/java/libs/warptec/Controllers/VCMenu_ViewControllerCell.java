/*
 * One menu row showing a child controller's icon, title and description, with text colours from
 * the parent's style info. UpdateUI acts only once the view is loaded and a data bundle is set. It
 * resolves the icon address, uses a cached drawable when there is one, and otherwise asks the
 * shared bundle to download it with this cell as listener. The download callback decodes and
 * caches the bytes, then posts the drawable to the icon view.
 */
package libs.warptec.Controllers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import libs.warptec.Data.DataBundle;
import libs.warptec.Data.DrawableCache;
import libs.warptec.Parsers.WXmlAppInitInfo;
import libs.warptec.R;

public class VCMenu_ViewControllerCell extends ViewController implements DataBundle.DownloadListener {

	protected Drawable _iconDrawable = null;
	protected String _iconUrl = null;
	protected ImageView _iconView = null;
	protected TextView _titleView = null;
	protected TextView _descriptionView = null;
	protected WXmlAppInitInfo _myVCMetaInfo = null;
	protected WXmlAppInitInfo _styleInfo = null;
	/**
	 * Gates UpdateUI; icon downloads themselves go through DataBundle.SharedDataBundle(), not this
	 * field.
	 */
	protected DataBundle _dataBundle = null;
	
	public VCMenu_ViewControllerCell(Activity activity, DataBundle dataBundle, WXmlAppInitInfo myVCMetaInfo, WXmlAppInitInfo styleInfo ) {
		super(activity);
		_dataBundle = dataBundle;
		_myVCMetaInfo = myVCMetaInfo;
		_styleInfo = styleInfo;
	}
	
	@Override
	public ViewControllerView View() {
		// The default layout is set only when no XML id was given before.
		if (_xmlId == 0) _xmlId = R.layout.libs_vc_menu_viewcontroller_cell;
		return super.View();
	}
	
	@Override
	public void LoadView(ViewControllerView contentView) {
	}
	
	@Override
	public void ViewDidLoad() {
		try {
			_iconView = (ImageView)_view.findViewById( R.id.VCMenu_ViewControllerCell_Icon );
		} catch( Throwable t ) {}
		try {
			_titleView = (TextView)_view.findViewById( R.id.VCMenu_ViewControllerCell_Title );
			// Title and description both take the same text colour from the style info.
			_titleView.setTextColor(_styleInfo._controllerColorText.ToIntColor());
		} catch( Throwable t ) {}
		try {
			_descriptionView = (TextView)_view.findViewById( R.id.VCMenu_ViewControllerCell_Description );
			_descriptionView.setTextColor(_styleInfo._controllerColorText.ToIntColor());
		} catch( Throwable t ) {}
		UpdateUI();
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
	
	public void UpdateUI() {
		// Does nothing before the view is loaded or without a data bundle; ViewDidLoad calls it
		// once the views are found.
		if ( _view != null && _dataBundle != null ) {
			try {
				_iconUrl = WXmlAppInitInfo.ResolveAddress(_myVCMetaInfo._controllerUrlIcon);
				// The cache is keyed by the resolved URL, so cells with the same icon share one
				// drawable.
				_iconDrawable = DrawableCache.DrawableForKey(_iconUrl);
				if ( _iconDrawable != null ) {
					_iconView.setImageDrawable(_iconDrawable);
				} else {
					// On a cache miss the download is requested and the icon is set later in
					// DownloadCompletedForUrl_Threaded.
					DataBundle.SharedDataBundle().DownloadBundleFileFromUrl(_iconUrl, this);
				}
			} catch( Throwable t ) {
				
			}
			try {
				String title = _myVCMetaInfo._strTitle;
				_titleView.setText(title);
				_titleView.setVisibility(View.VISIBLE);
			} catch( Throwable t ) {
				
			}
			// GONE by default: for "" it stays GONE, for "News" it becomes VISIBLE, and a null
			// description throws at length() and keeps GONE.
			int visibility = View.GONE;
			try {
				String description = _myVCMetaInfo._strDescription;
				_descriptionView.setText(description);
				visibility = description.length()>0?View.VISIBLE:View.GONE;
			} catch( Throwable t ) {
				
			}
			try {
				_descriptionView.setVisibility(visibility);
			} catch( Throwable t ) {
				
			}
		}
	}


	/**
	 * Does not call UpdateUI, so the row shows the new info only after the next UpdateUI.
	 */
	public void SetViewControllerChildInitInfo( WXmlAppInitInfo _info ) {
		_myVCMetaInfo = _info;
	}
	
	public WXmlAppInitInfo ViewControllerChildInitInfo() {
		return _myVCMetaInfo;
	}
	
	public void SetDataBundle( DataBundle dataBundle ) {
		_dataBundle = dataBundle;
	}
	
	public DataBundle DataBundle() {
		return _dataBundle;
	}
	
	@Override
	public void DownloadCompletedForUrl_Threaded(String urlString,
			byte[] byteArray) {
		if ( urlString == _iconUrl )
		try {
			// The cache is checked again because another cell may have stored the same URL in the
			// meantime; only on a miss are the bytes decoded and added.
			_iconDrawable = DrawableCache.DrawableForKey(urlString);
			if ( _iconDrawable == null ) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length); 
				_iconDrawable = new BitmapDrawable(bitmap);

				DrawableCache.AddDrawableForKey(_iconDrawable, urlString);
			}
			// post runs setImageDrawable on the icon view's UI thread instead of the callback's
			// thread.
			_iconView.post( new Runnable() {

				@Override
				public void run() {
					try{ _iconView.setImageDrawable(_iconDrawable); } catch( Throwable t ){}
				}
			});
		} catch( Throwable t ) { }
	}

}
