package libs.warptec.Controllers;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import libs.warptec.Activities.ViewControllerActivity;

/**
 * Base of all view controllers. The constructor and InitWithXmlId only store state; the first
 * View() builds the view (inflate _xmlId, LoadView, ViewDidLoad) and later calls return the same
 * one. ViewDidAppear / ViewDidDisappear follow the view's attach to / detach from a window.
 */
public abstract class ViewController
{
	protected static Handler _handler = new Handler(Looper.getMainLooper());

	protected Activity _activity = null;
	protected ViewControllerView _view = null;
	protected int _xmlId = 0;
	protected ViewControllerItem _item = new ViewControllerItem();

	public ViewController(Activity activity)
	{
		_activity = activity;
	}

	/**
	 * The one shared handler of the UI thread.
	 */
	public static Handler Handler()
	{
		return _handler;
	}

	public ViewController InitWithXmlId(int xmlId)
	{
		_xmlId = xmlId;
		return this;
	}

	public ViewControllerItem Item()
	{
		return _item;
	}

	public ViewControllerView View()
	{
		if (_view == null)
		{
			ViewControllerView view = null;
			if (_xmlId != 0)
			{
				// Inflated against a throw-away RelativeLayout, so the root keeps its XML size
				View root = LayoutInflater.from(_activity).inflate(_xmlId, new RelativeLayout(_activity), false);
				if (root instanceof ViewControllerView)
				{
					view = (ViewControllerView)root;
				}
				else
				{
					view = new ViewControllerView(_activity);
					view.setLayoutParams(root.getLayoutParams());
					view.addView(root, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				}
			}
			else
			{
				view = new ViewControllerView(_activity);
				view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			}
			view.SetViewController(this);
			_view = view;
			LoadView(_view);
			ViewDidLoad();
		}
		return _view;
	}

	/**
	 * Drops the view, so that the next View() builds it anew. The view stays where it is.
	 */
	public void UnloadView()
	{
		if (_view != null)
		{
			_view.SetViewController(null);
			_view = null;
		}
	}

	public abstract void LoadView(ViewControllerView contentView);
	public abstract void ViewDidLoad();
	public abstract void ViewDidAppear();
	public abstract void ViewDidDisappear();
	public abstract boolean ViewWillUnload();

	/**
	 * dp in pixels of this display.
	 */
	public static int DPValue(int dp)
	{
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	public void SetActivity(Activity activity)
	{
		_activity = activity;
	}

	public void ShowToastMessage(final String message)
	{
		_activity.runOnUiThread(new Runnable() {
			public void run()
			{
				Toast.makeText(_activity, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Keeps the focus on the view itself, so that a rebuilt form does not open the keyboard.
	 */
	protected void PreventSubviewsFromAutofocus()
	{
		_view.setFocusableInTouchMode(true);
		_view.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		_view.requestFocus();
	}

	/**
	 * Hands this controller to a ViewControllerActivity; start the returned intent to show it.
	 */
	public Intent IntentForPresentingControllerWithActivity()
	{
		ViewControllerActivity.DisplayViewController = this;
		return new Intent(_activity, ViewControllerActivity.class);
	}
}
