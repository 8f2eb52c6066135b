/*
 * Shows a radio screen with one page per channel in a horizontal pager, plus a volume slider, a
 * play/stop button, a busy spinner and a page indicator. The channel list comes through a download
 * callback on a background thread. It is parsed once into the static channels list, and page
 * building is then handed to the UI thread. Page building runs only while pages is empty, then
 * auto-starts a stream unless one is already playing or the user stopped playback. Paging and free
 * scrolling both follow the same steps: pause the page being left, snap the scroll, update the
 * indicator and button state, then unpause the new current page.
 */
package libs.warptec.Controllers;

import android.app.Activity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import libs.warptec.Interop.WAudioManager;
import libs.warptec.Interop.WDisplayMetrics;
import libs.warptec.Parsers.ParserElement;
import libs.warptec.Parsers.WXmlRadioChannelItem;
import libs.warptec.R;
import libs.warptec.Views.PageIndicatorView;
import libs.warptec.Views.WarptecHorizontalScrollView;

/**
 * Acts as its own click, paging and scroll listener; ViewDidLoad registers it with the scroll view
 * and the play/stop button.
 */
public class VCMultipageRadio extends XmlInitViewController implements View.OnClickListener, WarptecHorizontalScrollView.PagingListener, WarptecHorizontalScrollView.Listener
{
	/**
	 * Overwritten by each constructor call, so it holds the most recently created controller.
	 */
	public static VCMultipageRadio SharedInstance = null;
	
	public static int PlayButtonResId = R.drawable.libs_button_play;
	public static int StopButtonResId = R.drawable.libs_button_stop;
	
	protected boolean forcedStop = false;
	public enum ShowWhat { Play, Stop, Activity };
	/**
	 * These lists are static, so they outlive any single controller instance and are shared by
	 * every instance.
	 */
	protected static ArrayList<WXmlRadioChannelItem> channels = new ArrayList<WXmlRadioChannelItem>();
	protected static ArrayList<VCMultipageRadioPage> pages = new ArrayList<VCMultipageRadioPage>();
	protected static WXmlRadioChannelItem _currentPlaybackChannelItem = null;
	
	protected static VCMultipageRadioPage currentPage = null;
	
	protected WarptecHorizontalScrollView _hScroll = null;
	protected LinearLayout _contentView = null;
	protected SeekBar _volumeSlider = null;
	protected TextView _playStopButton = null;
	protected ProgressBar _activityIndicator = null;
	protected PageIndicatorView _pageIndicator = null;
	/**
	 * Starts as Activity so that the first ShowPlayButtonType(Play, this) call in ViewDidLoad
	 * differs from it and takes effect.
	 */
	protected ShowWhat _showing = ShowWhat.Activity;
	
	public VCMultipageRadio(Activity act)
	{
		super(act);
		VCMultipageRadio.SharedInstance = this;
		this.InitWithXmlId(R.layout.libs_vc_multipage_radio);
	}
	
	/**
	 * Ignores any document whose root tag is not the channels root, and ignores every channels
	 * document after the first. Any failure is only printed.
	 */
	@Override
	public void _DownloadCompletedForUrl_Threaded(final String completedURL, byte[] content, final ParserElement root)
	{
		try
		{
			if (WXmlRadioChannelItem.kTagNameRoot.equals(root.name()))
			{
				if (VCMultipageRadio.channels.size() == 0)
				{
					VCMultipageRadio.channels = WXmlRadioChannelItem.ListFromChannelsElement(root);
					// ChannelsUpdated touches views, so it must run on the UI thread, not on this
					// download thread.
					_activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							VCMultipageRadio.this.ChannelsUpdated();
						}
					});
				}
			}
		}
		catch (Throwable t)
		{
			Log.e("EXC", "trace on next line");
			t.printStackTrace();
		}
	}
	
	@Override
	public void ViewDidAppear()
	{
		super.ViewDidAppear();
		try { WAudioManager.shared.SynchronizeWithSeekBar(_volumeSlider); } catch (Exception e) { }
		try
		{
			// currentPage is still null until channels have arrived; the resulting exception is
			// swallowed.
			VCMultipageRadio.currentPage.Unpause();
		}
		catch (Throwable t)
		{
		}
	}
	
	@Override
	public void ViewDidLoad()
	{
		super.ViewDidLoad();
		
		try
		{
			_pageIndicator = (PageIndicatorView)_view.findViewById(R.id.VCMultipageRadio_PageIndicatorView);
			_pageIndicator.setActivePageDrawable(_activity.getResources().getDrawable(R.drawable.libs_page_indicator_active_white));
			_pageIndicator.setInactivePageDrawable(_activity.getResources().getDrawable(R.drawable.libs_page_indicator_inactive));
		}
		catch (Exception ignore) { }
		
		try
		{
			this._volumeSlider = (SeekBar)this._view.findViewById(R.id.VCMultipageRadio_Volume);
			WAudioManager.shared.SynchronizeWithSeekBar(_volumeSlider);
		}
		catch (Throwable t)
		{
		}
		
		try
		{
			this._playStopButton = (TextView)this._view.findViewById(R.id.VCMultipageRadio_PlayStop);
			this._playStopButton.setTextColor(this._xmlAppInitInfo._controllerColorText.ToIntColor());
			this._playStopButton.setTypeface(typefaceWarptecSymbols);
			this._playStopButton.setText(">");
			this._playStopButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
			this._playStopButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 55);
			this._playStopButton.setOnClickListener(this);
		}
		catch (Throwable t)
		{
		}
		
		try
		{
			TextView TV = (TextView)this._view.findViewById(R.id.VCMultipageRadio_Speaker);
			TV.setTextColor(this._xmlAppInitInfo._controllerColorText.ToIntColor());
			TV.setTypeface(typefaceWarptecSymbols);
			TV.setText("J");
			TV.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
			TV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 55);
		}
		catch (Exception ignore) { }
		
		try
		{
			this._activityIndicator = (ProgressBar)this._view.findViewById(R.id.VCMultipageRadio_Activity);
		}
		catch (Throwable t)
		{
		}
		
		try
		{
			this._hScroll = (WarptecHorizontalScrollView)this._view.findViewById(R.id.VCMultipageRadio_HorizontalScrollview);
			this._hScroll.pagingListener = this;
			this._hScroll.listener = this;
			// DPValue turns 30 dp into pixels, the drag distance the scroll view uses as its
			// paging threshold.
			this._hScroll.PagingThreshold = this.DPValue(30);
		}
		catch (Throwable t)
		{
		}
		
		try
		{
			this._contentView = (LinearLayout)_view.findViewById(R.id.VCMultipageRadio_PageContainer);
		}
		catch (Throwable t)
		{
		}
		
		// Sets the initial button to Play, with the spinner hidden.
		ShowPlayButtonType(ShowWhat.Play, this);
		// Covers channels that were already loaded, for example into the static list by an earlier
		// instance, before this view existed.
		ChannelsUpdated();
	}
	
	@Override
	public void SetActivity(Activity act)
	{
		super.SetActivity(act);
		for (VCMultipageRadioPage page : pages)
		{
			page.SetActivity(_activity);
		}
	}
	
	/**
	 * Builds one page per channel, adds each page's view to the container, and makes the first
	 * page current. It then picks a stream to start. Any exception is caught and printed.
	 */
	protected void ChannelsUpdated()
	{
		try
		{
			// Pages are built only once; a non-empty static list means the work is already done.
			if (pages.size() != 0)
			{
				return;
			}
			
			pages = new ArrayList<VCMultipageRadioPage>();
			
			for (WXmlRadioChannelItem item : channels)
			{
				final VCMultipageRadioPage page = new VCMultipageRadioPage(_activity, this, item, _xmlAppInitInfo);
				pages.add(page);
				page.View();
				_contentView.addView(page.View());
				page.Unpause();
			}
			
			// If channels is empty, the indicator shows zero pages and pages.get(0) below throws,
			// which the inner catch swallows.
			_pageIndicator.setNumberOfPages(pages.size());
			
			try
			{
				_pageIndicator.setActivePageIndex(0);
				VCMultipageRadio.currentPage = pages.get(0);
				VCMultipageRadio.currentPage.Unpause();
			}
			catch (Throwable t)
			{
			}

			int StreamId = WXmlRadioChannelItem.StreamIdToPlay();
			// No auto-start when a stream is already playing, or when the user stopped playback
			// and no alarm asked to resume.
			if (WXmlRadioChannelItem.IsPlaying())
			{
				return;
			}
			else if (forcedStop && !libs.warptec.Interop.AlarmReceiver.TodoResumePlayback)
			{
				return;
			}
			
			boolean started = false;
			try
			{
				// Plays the channel whose _id matches StreamIdToPlay and clears the pending-resume
				// flag. For example, if the id is 7 and no channel has _id 7, the first entry of
				// Channels is played instead.
				for (WXmlRadioChannelItem channel : WXmlRadioChannelItem.Channels)
				{
					if (channel._id == StreamId)
					{
						WXmlRadioChannelItem.PlayStream(channel, _activity);
						libs.warptec.Interop.AlarmReceiver.TodoResumePlayback = false;
						started = true;
						break;
					}
				}
				if (started == false)
				{
					WXmlRadioChannelItem.PlayStream(WXmlRadioChannelItem.Channels.get(0), _activity);
				}
			}
			catch (Throwable t)
			{
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	/**
	 * Changes the button only when the requested state differs and the sender is this controller
	 * or the current page's channel item, so reports from other channels are ignored. It returns
	 * what either way, even when nothing changed.
	 */
	protected ShowWhat ShowPlayButtonType(ShowWhat what, Object sender)
	{
		try
		{
			if (_showing == what)
			{
			}
			else if (sender == this || VCMultipageRadio.currentPage._channelItem == sender)
			{
				switch (what)
				{
				// Play and Stop show the button with a different symbol-font glyph and hide the
				// spinner; Activity hides the button and shows the spinner.
				case Play:
				{
					try
					{
						_showing = what;
						_playStopButton.setText(">");
						_playStopButton.setVisibility(View.VISIBLE);
						FinishedActivity();
						_activityIndicator.setVisibility(View.GONE);
					}
					catch (Throwable t)
					{
					}
					break;
				}
				case Stop:
				{
					try
					{
						_showing = what;
						_playStopButton.setText("S");
						_playStopButton.setVisibility(View.VISIBLE);
						FinishedActivity();
						_activityIndicator.setVisibility(View.GONE);
					}
					catch (Throwable t)
					{
					}
					break;
				}
				case Activity:
				{
					try
					{
						_showing = what;
						_playStopButton.setVisibility(View.INVISIBLE);
						StartedActivity();
						_activityIndicator.setVisibility(View.VISIBLE);
					}
					catch (Throwable t)
					{
					}
					break;
				}
				}
			}
		}
		catch (Throwable t)
		{
			Log.e("EXC", "trace on next line");
			t.printStackTrace();
		}
		return what;
	}
	
	/**
	 * Taps while the spinner is showing (Activity) do nothing.
	 */
	public void onClick(View v)
	{
		if (v == _playStopButton)
		{
			switch (_showing)
			{
			case Play:
			{
				// Before the channels arrive there is no page, and nothing to play.
				if (VCMultipageRadio.currentPage != null)
					WXmlRadioChannelItem.PlayStream(VCMultipageRadio.currentPage._channelItem, _activity);
				break;
			}
			case Stop:
			{
				forcedStop = true;
				WXmlRadioChannelItem.StopStream();
				break;
			}
			default:
			{
				break;
			}
			}
		}
	}

	/**
	 * Moves exactly one page per paging event. The scroll offset assumes each page is ScreenWidth
	 * pixels wide, so going Right from index 1 scrolls to 2 × ScreenWidth and makes pages[2]
	 * current.
	 */
	public void pagingEventOccoured(WarptecHorizontalScrollView wsv, WarptecHorizontalScrollView.PagingDirection direction)
	{
		int currentPageIndex = VCMultipageRadio.pages.indexOf(VCMultipageRadio.currentPage);
		switch (direction)
		{
		case Right:
		{
			// Bounds are checked against channels.size(), so the last page cannot be paged past.
			if (currentPageIndex < VCMultipageRadio.channels.size() - 1)
			{
				try
				{
					VCMultipageRadio.currentPage.Pause();
				}
				catch (Throwable t)
				{
				}
				_hScroll.smoothScrollTo(WDisplayMetrics.ScreenWidth * (currentPageIndex + 1), 0);
				VCMultipageRadio.currentPage = VCMultipageRadio.pages.get(currentPageIndex + 1);
				_pageIndicator.setActivePageIndex(currentPageIndex + 1);
				// The new page's channel decides whether Play, Stop or the spinner shows.
				ShowPlayButtonType(VCMultipageRadio.currentPage._channelItem._showControl, this);
				try
				{
					VCMultipageRadio.currentPage.Unpause();
				}
				catch (Throwable t)
				{
				}
			}
			break;
		}
		case Left:
		{
			// Index 0 is the first page, so Left stops there.
			if (currentPageIndex > 0)
			{
				try
				{
					VCMultipageRadio.currentPage.Pause();
				}
				catch (Throwable t)
				{
				}
				_hScroll.smoothScrollTo(WDisplayMetrics.ScreenWidth * (currentPageIndex - 1), 0);
				VCMultipageRadio.currentPage = VCMultipageRadio.pages.get(currentPageIndex - 1);
				_pageIndicator.setActivePageIndex(currentPageIndex - 1);
				ShowPlayButtonType(VCMultipageRadio.currentPage._channelItem._showControl, this);
				try
				{
					VCMultipageRadio.currentPage.Unpause();
				}
				catch (Throwable t)
				{
				}
			}
			break;
		}
		}
	}

	public void scrollViewScrolled(WarptecHorizontalScrollView wsv)
	{
	}

	/**
	 * After a free drag, snaps to the page the scroll view reports. For example, index 2 makes
	 * pages[2] current and scrolls to 2 × ScreenWidth. Any exception, such as an out-of-range
	 * index, ends the method silently.
	 */
	public void scrollViewFinishedScrolling(WarptecHorizontalScrollView wsv)
	{
		try
		{
			int currentPageIndex = (int)(wsv.currentIndex());
			_pageIndicator.setActivePageIndex(currentPageIndex);
			// Like paging, a scroll to another page pauses the one it leaves.
			if (VCMultipageRadio.currentPage != VCMultipageRadio.pages.get(currentPageIndex)) VCMultipageRadio.currentPage.Pause();
			VCMultipageRadio.currentPage = VCMultipageRadio.pages.get(currentPageIndex);
			wsv.smoothScrollTo(WDisplayMetrics.ScreenWidth * currentPageIndex, 0);
			ShowPlayButtonType(VCMultipageRadio.currentPage._channelItem._showControl, this);
			VCMultipageRadio.currentPage.Unpause();
		}
		catch (Exception ignore) { }
	}
}
