/*
 * Builds a plain text row in code. SetText turns HTML into plain text and keeps it in
 * _text_buffer, so text set before LoadView appears when ViewDidLoad copies the buffer into the
 * TextView.
 */
package libs.warptec.Controllers;

import android.app.Activity;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import libs.warptec.Parsers.WXmlAppInitInfo;

public class Cell_VCRssBrowser extends ViewController {
	protected String _text_buffer = "";
	protected TextView _text = null;
	protected View _separator = null;
	protected WXmlAppInitInfo _styleInfo = null;
	
	public Cell_VCRssBrowser(Activity A, WXmlAppInitInfo StyleInfo) {
		super(A);
		
		this._styleInfo = StyleInfo;
	}

	@Override
	public void LoadView(ViewControllerView _contentView) {
		// Rows are at least 44 dp tall but grow with wrapped text.
		int CellHeight = DPValue(44);
		
		_contentView.setLayoutParams( new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT) );
		_contentView.setBackgroundColor(Color.TRANSPARENT);
		
		RelativeLayout.LayoutParams params;
		
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = DPValue(15);
		this._text = new TextView(this._activity);
		this._text.setBackgroundColor(Color.TRANSPARENT);
		// The style must be non-null by now, because the text color comes from it.
		this._text.setTextColor( this._styleInfo._controllerColorText.ToIntColor() );
		this._text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		this._text.setLayoutParams(params);
		this._text.setMinHeight(CellHeight);
		_contentView.addView(this._text);
	}

	@Override
	public void ViewDidLoad() {
		try {
			this._text.setText(this._text_buffer);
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
		return true;
	}
	
	/**
	 * Null becomes the empty string, so Text() never returns null.
	 */
	public void SetText(String ns) {
		if (ns != null)
			ns = Html.fromHtml(ns).toString();
		else
			ns = "";
		this._text_buffer = ns;
		if (this._text != null)
			this._text.setText(ns);
	}
	public String Text() {
		return this._text_buffer;
	}
}
