/*
 * Keeps a list of page controllers and a horizontal LinearLayout of their views at the same
 * indices, inside a WarptecHorizontalScrollView. LoadView creates that layout, so View() must have
 * run before pages are added or replaced. Showing a page sums the widths of the pages before it
 * and scrolls to that offset. PushViewController wraps this in will and did calls to every page
 * that implements the listener.
 */
package libs.warptec.Controllers;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import libs.warptec.Interop.WDisplayMetrics;
import libs.warptec.Views.WarptecHorizontalScrollView;

/**
 * Pages side by side in one horizontal scroll view. Showing page i scrolls so that it starts at
 * the screen's left edge.
 */
public class HorizontalPageController extends ViewController
{
	public interface HorizontalPageControllerPushListener
	{
		void HorizontalPageControllerWillPushViewController();
		void HorizontalPageControllerDidPushViewController();
		void HorizontalPageControllerWillPopViewController();
		void HorizontalPageControllerDidPopViewController();
	}

	private WarptecHorizontalScrollView _scrollView = null;
	private LinearLayout _pages = null;
	private final ArrayList<ViewController> _controllers = new ArrayList<ViewController>();
	/**
	 * Index last passed to ScrollViewControllerVisible; PushViewController compares against it to
	 * choose push or pop.
	 */
	private int _currentIndex = 0;

	public HorizontalPageController(Activity activity)
	{
		super(activity);
	}

	public WarptecHorizontalScrollView ScrollView()
	{
		// Built on the first call and then reused.
		if (_scrollView == null)
		{
			_scrollView = new WarptecHorizontalScrollView(_activity);
			_scrollView.setHorizontalScrollBarEnabled(false);
			_scrollView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		}
		return _scrollView;
	}

	public void SetUserScrollingEnabled(boolean enabled)
	{
		ScrollView().SetUserScrollingEnabled(enabled);
	}

	public ArrayList<ViewController> ViewControllers()
	{
		return _controllers;
	}

	public void AddViewController(ViewController vc)
	{
		_controllers.add(vc);
		_pages.addView(vc.View(), PageParams(vc));
	}

	/**
	 * Puts newVc in oldVc's place, in the list and on screen.
	 */
	public void ReplaceViewController(ViewController oldVc, ViewController newVc)
	{
		// List and layout share indices, so the list position is also the child to swap; a
		// controller that is not a page is ignored.
		int index = _controllers.indexOf(oldVc);
		if (index < 0) return;
		_controllers.set(index, newVc);
		_pages.removeViewAt(index);
		_pages.addView(newVc.View(), index, PageParams(newVc));
	}

	public void ScrollViewControllerVisible(final int index, final boolean animated)
	{
		_currentIndex = index;
		if (_scrollView.getWidth() == 0)
		{
			// Not laid out yet: the scroll view would clamp the offset to 0
			_scrollView.post(new Runnable() {
				@Override
				public void run()
				{
					ScrollViewControllerVisible(index, animated);
				}
			});
			return;
		}
		int x = 0;
		// Widths come from the layout params PageParams set, so they are pixels: with pages 480
		// wide, index 2 gives x = 960. An index past the end stops at the total width.
		for (int i = 0; i < index && i < _controllers.size(); i++)
		{
			x += _controllers.get(i).View().getLayoutParams().width;
		}
		if (animated)
			_scrollView.smoothScrollTo(x, 0);
		else
			_scrollView.scrollTo(x, 0);
	}

	public void PushViewController(int index)
	{
		// Moving right counts as a push; the same index or a lower one counts as a pop.
		boolean push = index > _currentIndex;
		for (ViewController vc : _controllers)
		{
			if (vc instanceof HorizontalPageControllerPushListener)
			{
				if (push) ((HorizontalPageControllerPushListener)vc).HorizontalPageControllerWillPushViewController();
				else ((HorizontalPageControllerPushListener)vc).HorizontalPageControllerWillPopViewController();
			}
		}
		// The did calls follow at once, while an animated scroll may still be running or may even
		// be posted for later.
		ScrollViewControllerVisible(index, true);
		for (ViewController vc : _controllers)
		{
			if (vc instanceof HorizontalPageControllerPushListener)
			{
				if (push) ((HorizontalPageControllerPushListener)vc).HorizontalPageControllerDidPushViewController();
				else ((HorizontalPageControllerPushListener)vc).HorizontalPageControllerDidPopViewController();
			}
		}
	}

	/**
	 * A page keeps the size its caller gave it; a page as wide as its parent gets the screen's
	 * width, since a scroll view leaves the width open.
	 */
	private LinearLayout.LayoutParams PageParams(ViewController vc)
	{
		ViewGroup.LayoutParams lp = vc.View().getLayoutParams();
		int width = ViewGroup.LayoutParams.MATCH_PARENT;
		int height = ViewGroup.LayoutParams.MATCH_PARENT;
		if (lp != null)
		{
			width = lp.width;
			height = lp.height;
		}
		// Example: on a screen 720 pixels wide a MATCH_PARENT page becomes exactly 720 wide, so
		// each such page fills one screen.
		if (width == ViewGroup.LayoutParams.MATCH_PARENT) width = WDisplayMetrics.ScreenWidth;
		return new LinearLayout.LayoutParams(width, height);
	}

	@Override
	public void LoadView(ViewControllerView contentView)
	{
		_pages = new LinearLayout(_activity);
		_pages.setOrientation(LinearLayout.HORIZONTAL);
		// Wrapping the width lets the content grow past the screen, so the scroll view has room to
		// scroll.
		contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		contentView.addView(_pages, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void ViewDidLoad()
	{
	}

	@Override
	public void ViewDidAppear()
	{
	}

	@Override
	public void ViewDidDisappear()
	{
	}

	@Override
	public boolean ViewWillUnload()
	{
		return false;
	}
}
