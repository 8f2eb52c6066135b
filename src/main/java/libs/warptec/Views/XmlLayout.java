package libs.warptec.Views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import libs.warptec.ChainRunnables.CRDataBundleThumbnailImageRequest;
import libs.warptec.Controllers.ViewController;
import libs.warptec.Data.DataBundle;
import libs.warptec.Parsers.ParserElement;
import libs.warptec.Parsers.WXmlAppInitInfo;

/**
 * A form built from a "ui" document, one view per child element, top to bottom:
 * text (a paragraph), image (src), input (a text field; its text is the hint), link (a tap acts on
 * href and selector) and media (a button that attaches audio, video or an image). Named elements
 * are reported to the listener as they are built. The README describes the grammar.
 */
public class XmlLayout extends LinearLayout
{
	public interface Listener
	{
		int ForegroundColorForXmlLayout(XmlLayout xmlLayout);
		void XmlLayoutAddedHrefWithNameAndSelector(XmlLayout xmlLayout, View newView, String name, String href, String selector);
		void XmlLayoutAddedInputWithName(XmlLayout xmlLayout, View newView, String name, boolean isOptional);
		void XmlLayoutAddedViewWithName(XmlLayout xmlLayout, View newView, String name);
	}

	private Listener _listener = null;
	private ScrollView _scrollView = null;
	private String _title = null;
	private ArrayList<CRDataBundleThumbnailImageRequest> _crs = null;

	public XmlLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void SetListener(Listener listener)
	{
		_listener = listener;
	}

	public void SetEnclosingScrollView(ScrollView scrollView)
	{
		_scrollView = scrollView;
	}

	public boolean canUpdate()
	{
		return true;
	}

	public String Title()
	{
		return _title;
	}

	public ArrayList<CRDataBundleThumbnailImageRequest> CRsToExecute()
	{
		return _crs;
	}

	public void SetCRsToExecute(ArrayList<CRDataBundleThumbnailImageRequest> crs)
	{
		_crs = crs;
	}

	/**
	 * Adds the views of the document's elements.
	 */
	public void ReadFromXmlRoot(ParserElement ui)
	{
		_crs = new ArrayList<CRDataBundleThumbnailImageRequest>();
		_title = ui.valueForAttribute("title");
		for (ParserElement e = ui.child(); e != null; e = e.sibling())
		{
			AddElement(e);
		}
		if (_scrollView != null) _scrollView.scrollTo(0, 0);
	}

	private void AddElement(ParserElement e)
	{
		String kind = e.name();
		String name = Value(e, "name");
		int color = _listener.ForegroundColorForXmlLayout(this);
		int pad = ViewController.DPValue(8);
		View v;
		if ("image".equals(kind))
		{
			ImageView iv = new ImageView(getContext());
			iv.setAdjustViewBounds(true);
			CRDataBundleThumbnailImageRequest cr = new CRDataBundleThumbnailImageRequest(WXmlAppInitInfo.ResolveAddress(Value(e, "src")), DataBundle.SharedDataBundle(), true);
			cr.AddImageView(iv, true);
			_crs.add(cr);
			v = iv;
		}
		else if ("input".equals(kind))
		{
			EditText et = new EditText(getContext());
			et.setHint(e.text());
			et.setTextColor(color);
			v = et;
		}
		else if ("media".equals(kind))
		{
			XmlLayoutMediaButton mb = new XmlLayoutMediaButton(getContext(), e.text());
			mb.Action = Value(e, "action");
			mb.Optional = Flag(e, "optional");
			mb.setTextColor(color);
			v = mb;
		}
		else if ("text".equals(kind) || "link".equals(kind))
		{
			TextView tv = new TextView(getContext());
			tv.setText(e.text());
			tv.setTextColor(color);
			if ("link".equals(kind)) tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			v = tv;
		}
		else
		{
			return;
		}
		v.setPadding(pad, pad, pad, pad);
		addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// A media button reports the href "activated", which makes its tap attach a medium
		if ("link".equals(kind) || "media".equals(kind))
			_listener.XmlLayoutAddedHrefWithNameAndSelector(this, v, name, "media".equals(kind) ? "activated" : Value(e, "href"), Value(e, "selector"));
		else if ("input".equals(kind))
			_listener.XmlLayoutAddedInputWithName(this, v, name, Flag(e, "optional"));
		else if (name.length() > 0)
			_listener.XmlLayoutAddedViewWithName(this, v, name);
	}

	private static String Value(ParserElement e, String attribute)
	{
		String s = e.valueForAttribute(attribute);
		return s == null ? "" : s;
	}

	/**
	 * True when the attribute starts with y or t, in either case.
	 */
	private static boolean Flag(ParserElement e, String attribute)
	{
		String s = Value(e, attribute).toLowerCase();
		return s.startsWith("y") || s.startsWith("t");
	}
}
