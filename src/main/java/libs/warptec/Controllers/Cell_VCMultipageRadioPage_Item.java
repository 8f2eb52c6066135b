/*
 * Shows one radio page entry: a playlist track, or a programme guide item after
 * EPGToPlaylistMapper.MapTo. The caller fills the public Titel, Interpret, Stand, Cover and
 * centerText fields before the view loads. ViewDidLoad then resolves the cover address, finds the
 * child views and centers them when asked. It shows each non-empty text in the style text color
 * after stripping HTML and hides the view of each empty field.
 */
package libs.warptec.Controllers;

import android.app.Activity;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import libs.warptec.Helpers.ImageViewBitmapMaker;
import libs.warptec.Parsers.WXmlAppInitInfo;
import libs.warptec.R;

public class Cell_VCMultipageRadioPage_Item extends ViewController {
	public boolean centerText = false;
	public String Titel = "";
	public String Interpret = "";
	public String Stand = "";
	public String Cover = "";
	protected ImageView _cover = null;
	protected TextView _titel = null;
	protected TextView _interpret = null;
	protected TextView _stand = null;
	protected WXmlAppInitInfo _styleInfo;
	
	/**
	 * With a null StyleInfo the color call throws inside each try, so no non-empty text gets set.
	 */
	public Cell_VCMultipageRadioPage_Item(Activity A, WXmlAppInitInfo StyleInfo) {
		super(A);
		this._styleInfo = StyleInfo;
		this.InitWithXmlId(R.layout.libs_cell_vc_multipageradiopage_playlistitem);
	}

	@Override
	public void LoadView(ViewControllerView _contentView) {
	}

	@Override
	public void ViewDidLoad() {
		// The field is overwritten with the resolved address, just as the text fields are
		// overwritten with their decoded text below.
		this.Cover = WXmlAppInitInfo.ResolveAddress(this.Cover);
		try {
			this._cover = (ImageView)this._view.findViewById(R.id.Cell_VCMultipageRadioPage_PlaylistItem_Cover);
		} catch (Throwable t) {}
		try {
			this._titel = (TextView)this._view.findViewById(R.id.Cell_VCMultipageRadioPage_PlaylistItem_Titel);
			if (this.centerText)
				this._titel.setGravity(Gravity.CENTER_HORIZONTAL);
		} catch (Throwable t) {}
		try {
			this._interpret = (TextView)this._view.findViewById(R.id.Cell_VCMultipageRadioPage_PlaylistItem_Interpret);
			if (this.centerText)
				this._interpret.setGravity(Gravity.CENTER_HORIZONTAL);
		} catch (Throwable t) {}
		try {
			this._stand = (TextView)this._view.findViewById(R.id.Cell_VCMultipageRadioPage_PlaylistItem_Stand);
			if (this.centerText)
				this._stand.setGravity(Gravity.CENTER_HORIZONTAL);
		} catch (Throwable t) {}
		
		try {
			if (this.Cover.length() == 0)
				this._cover.setVisibility(View.GONE);
			else
				new ImageViewBitmapMaker(this._cover, this.Cover, true);
		} catch (Throwable t) {}
		try {
			if (this.Titel.length() > 0) {
				this._titel.setTextColor( this._styleInfo._controllerColorText.ToIntColor() );
				// Html.fromHtml turns markup into plain text; for example "A &amp; B" becomes "A &
				// B".
				this.Titel = Html.fromHtml(this.Titel).toString();
				this._titel.setText(this.Titel);
			} else
				this._titel.setVisibility(View.GONE);
		} catch (Throwable t) {}
		try {
			if (this.Interpret.length() > 0) {
				this._interpret.setTextColor( this._styleInfo._controllerColorText.ToIntColor() );
				this.Interpret = Html.fromHtml(this.Interpret).toString();
				this._interpret.setText(this.Interpret);
			} else
				this._interpret.setVisibility(View.GONE);
		} catch (Throwable t) {}
		try {
			if (this.Stand.length() > 0) {
				this._stand.setTextColor( this._styleInfo._controllerColorText.ToIntColor() );
				this.Stand = Html.fromHtml(this.Stand).toString();
				this._stand.setText(this.Stand);
			} else
				this._stand.setVisibility(View.GONE);
		} catch (Throwable t) {}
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
	
	public static class EPGToPlaylistMapper {
		public String Starttime = "";
		public String Headline = "";
		public String Content = "";
		public String Image = "";
		
		/**
		 * Must run before the cell's view loads, because ViewDidLoad reads the fields set here. It
		 * calls InitWithXmlId again with the EPG layout after the constructor used the playlist
		 * one. Start time maps to Stand, headline to Titel, content to Interpret and image to
		 * Cover.
		 */
		public void MapTo(Cell_VCMultipageRadioPage_Item cell) {
			cell.InitWithXmlId(R.layout.libs_cell_vc_multipageradiopage_epgitem);
			cell.Stand = this.Starttime;
			cell.Titel = this.Headline;
			cell.Interpret = this.Content;
			cell.Cover = this.Image;
		}
	}
}
