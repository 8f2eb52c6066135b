/*
 * Shows one RSS item as a row of thumbnail, title and date, built in code. SetNamedString walks
 * the item's NamedString chain and fills title and pubDate at once. It shows the icon only if an
 * enclosure-image entry exists. The thumbnail is deferred: each call reposts UpdateLater 100 ms
 * ahead, and Update then starts a DataBundle thumbnail request through TC for the first
 * enclosure-image, replacing the previous setter. ViewDidLoad replays SetNamedString, so data set
 * earlier is drawn.
 */
package libs.warptec.Controllers;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import libs.warptec.ChainRunnables.CRDataBundleThumbnailImageRequest;
import libs.warptec.ChainRunnables.CRSetImageViewDrawable;
import libs.warptec.Data.DataBundle;
import libs.warptec.Data.NamedString;
import libs.warptec.Parsers.WXmlAppInitInfo;

public class Cell_VCRssOverview extends ViewController {
	protected WXmlAppInitInfo _styleInfo = null;
	protected NamedString ItemData = null;
	protected ImageView _icon = null;
	protected TextView _date = null;
	protected TextView _title = null;
	protected CRSetImageViewDrawable _lastSetter = null;
	protected ThreadController TC = null;
	/**
	 * A single shared instance lets removeCallbacks drop a pending update before a new one is
	 * posted.
	 */
	protected Runnable UpdateLater = new Runnable() {
		public void run() {
			Cell_VCRssOverview.this.Update();
		}
	};
	
	public Cell_VCRssOverview(Activity A, WXmlAppInitInfo StyleInfo) {
		super(A);
		
		this._styleInfo = StyleInfo;
	}
	
	/**
	 * Sets whatever drawable arrives, whatever its url; a missing icon view is ignored.
	 */
	public void DrawableCache_DrawableIsReady(Drawable drw, String url) {
		try {
			this._icon.setImageDrawable(drw);
		} catch(Throwable t) {}
	}

	@Override
	public void LoadView(ViewControllerView _contentView) {
		int IconSize = DPValue(57);
		int CellHeight = DPValue(71);
		// Centers the icon vertically: with 57 and 71 dp, Margin is (71 - 57) / 2 = 7 dp, in
		// pixels after DPValue.
		int Margin = (CellHeight - IconSize) / 2;
		float NormalTextSize = 15.0f;
		float DateTextSize = 14.0f;
		
		_contentView.setLayoutParams( new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, CellHeight) );
		_contentView.setBackgroundColor(Color.TRANSPARENT);
		
		RelativeLayout.LayoutParams params;
		
		//Icon
		params = new RelativeLayout.LayoutParams(IconSize, IconSize);
		params.leftMargin = Margin;
		params.topMargin = Margin;
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		_icon = new ImageView(this._activity);
		_icon.setBackgroundColor(Color.TRANSPARENT);
		_icon.setVisibility(View.GONE);
		_icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Ids 1 and 2 anchor the RIGHT_OF and BELOW rules of the title and date, so they must stay
		// unique within this row.
		_icon.setId(1);
		_icon.setLayoutParams(params);
		_contentView.addView(_icon);

		//Cell title
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = Margin;
		params.topMargin = DPValue(3);
		params.addRule(RelativeLayout.RIGHT_OF, 1);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		_title = new TextView(this._activity);
		_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, NormalTextSize);
		_title.setTextColor( this._styleInfo._controllerColorText.ToIntColor() );
		_title.setBackgroundColor(Color.TRANSPARENT);
		_title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		_title.setMinHeight( DPValue(38) );
		_title.setId(2);
		_title.setLayoutParams(params);
		_contentView.addView(_title);
		
		//Date
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = Margin;
		params.topMargin = DPValue(6);
		params.bottomMargin = DPValue(5);
		params.addRule(RelativeLayout.RIGHT_OF, 1);
		params.addRule(RelativeLayout.BELOW, 2);
		_date = new TextView(this._activity);
		_date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DateTextSize);
		_date.setTextColor( this._styleInfo._controllerColorText.ToIntColor() );
		_date.setBackgroundColor(Color.TRANSPARENT);
		_date.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		_date.setId(3);
		_date.setLayoutParams(params);
		_contentView.addView(_date);
	}
	
	/**
	 * With a null item the icon is cleared, but the title and date keep their old text.
	 */
	public void SetNamedString(NamedString ns) {
		
		//Reset data
		this.ItemData = ns;
		
		try { this._icon.setImageDrawable(null); } catch (Exception e) {}
		this.Handler().removeCallbacks(this.UpdateLater);
		// Example: three items set within 100 ms leave one pending update, for the last item, so
		// fast scrolling does not start a thumbnail load for every row.
		this.Handler().postDelayed(this.UpdateLater, 100);
		
		if (this.ItemData != null) {
			boolean ShowIcon = false;
			boolean ShowTitle = false;
			boolean ShowDate = false;
			NamedString testobj = this.ItemData;
			while ( testobj != null ) {
				// Later enclosure-image entries fall through to the other tests and are skipped;
				// with repeated title or pubDate entries, the last one wins.
				if ( ("enclosure-image".equals(testobj.Name)) && (! ShowIcon) ) {
					ShowIcon = true;
					testobj = testobj.NextItem;
				}
				else if ( "title".equals(testobj.Name) ) {
					ShowTitle = true;
					try { this._title.setText(Html.fromHtml(testobj.String).toString()); } catch (Throwable t) {}
					testobj = testobj.NextItem;
				}
				else if ( "pubDate".equals(testobj.Name) ) {
					ShowDate = true;
					try { this._date.setText(Html.fromHtml(testobj.String).toString()); } catch (Throwable t) {}
					testobj = testobj.NextItem;
				}
				else testobj = testobj.NextItem;
			}
			while ( testobj != null ) {
				testobj = testobj.NextItem;
			}
			
			if (ShowIcon)
				 try { this._icon.setVisibility(View.VISIBLE); } catch (Throwable t) {}
			else try { this._icon.setVisibility(View.GONE); } catch (Throwable t) {}
			
			// Clearing missing fields keeps a reused row from showing an earlier item's title or
			// date.
			if (! ShowTitle)
				this._title.setText("");
			if (! ShowDate)
				this._date.setText("");
		}
	}
	private void Update() {
		if (this.ItemData != null) {
			NamedString testobj = this.ItemData;
			while ( testobj != null ) {
				if ( "enclosure-image".equals(testobj.Name) ) {
					
					//Init thumbnail
					try { this._lastSetter.RemoveView(); } catch (Exception e) {}
					// Asks for a thumbnail sized to the 57 dp icon; the request is given high
					// network priority and checked against TC.
					CRDataBundleThumbnailImageRequest cr = new CRDataBundleThumbnailImageRequest(WXmlAppInitInfo.ResolveAddress(testobj.String), DataBundle.SharedDataBundle(), false, DPValue(57));
					this._lastSetter = cr.AddImageView(this._icon, true);
					cr.LoadNetworkDataUsingHighPriority = true;
					cr.QuickCheckWithThreadControllerforNetworkAccess(this.TC);
					
					// Only the first enclosure-image is loaded, matching the icon that
					// SetNamedString shows.
					return;
				}
				testobj = testobj.NextItem;
			}
		}
	}

	@Override
	public void ViewDidAppear() {
	}

	@Override
	public void ViewDidDisappear() {
	}

	@Override
	public void ViewDidLoad() {
		SetNamedString(this.ItemData);
	}
	
	@Override
	public boolean ViewWillUnload() {
		return true;
	}
}
