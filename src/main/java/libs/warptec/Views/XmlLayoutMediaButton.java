package libs.warptec.Views;

import android.content.Context;
import android.widget.TextView;

import java.util.ArrayList;

import libs.warptec.Controllers.XmlInitViewController;

/**
 * A button of an XmlLayout form that attaches one medium (Action "audio", "video" or "image").
 * It shows its label, with a check mark while it holds a medium; while one button of a form holds
 * a medium, the others of that form are inactive.
 */
public class XmlLayoutMediaButton extends TextView
{
	private static ArrayList<XmlLayoutMediaButton> __unlinked = new ArrayList<XmlLayoutMediaButton>();

	public String Action = null;
	public boolean Optional = true;

	private String _label = "";
	private XmlInitViewController.HrefAssoc _hrefAssoc = null;
	private ArrayList<XmlLayoutMediaButton> _siblings = new ArrayList<XmlLayoutMediaButton>();

	public XmlLayoutMediaButton(Context context, String label)
	{
		super(context);
		_label = label;
		setText(label);
		__unlinked.add(this);
	}

	/**
	 * Links the buttons made since the last call to each other, as the buttons of one form.
	 */
	public static void LinkAllInstances()
	{
		for (XmlLayoutMediaButton b : __unlinked) b._siblings = __unlinked;
		__unlinked = new ArrayList<XmlLayoutMediaButton>();
	}

	public void SetHrefAssoc(XmlInitViewController.HrefAssoc assoc)
	{
		_hrefAssoc = assoc;
	}

	public void SetMediumData(String data)
	{
		setText(data == null ? _label : _label + " \u2713");
		for (XmlLayoutMediaButton b : _siblings)
		{
			if (b != this && b._hrefAssoc != null) b._hrefAssoc._active = (data == null);
		}
	}
}
