/*
 * Shows an RSS feed as a scrolling list under a header that holds icons, a title and a tap area
 * for going back. LoadFeed builds a chain of runnables (HTTP fetch, cache read, XML parse, cache
 * write) and starts it on a new thread. chainRunnableFinished then moves to the UI thread, stores
 * the parsed root and binds the list, with this object as the list's own adapter. Header settings
 * are kept in fields, so setters called before ViewDidLoad still take effect when the views are
 * found. getCount rebuilds _items, and getView, onItemClick and FindAllImageAttachments read that
 * list, so they see the items from the last count.
 */
package libs.warptec.Controllers;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import libs.warptec.ChainRunnables.CRHttpConnection;
import libs.warptec.ChainRunnables.CRPostFinish;
import libs.warptec.ChainRunnables.CRPrecacheFiles;
import libs.warptec.ChainRunnables.CRReadCache;
import libs.warptec.ChainRunnables.CRWriteCache;
import libs.warptec.ChainRunnables.CRXmlParser;
import libs.warptec.ChainRunnables.ChainRunnable;
import libs.warptec.Data.UserDefaults;
import libs.warptec.Interop.WReachability;
import libs.warptec.Parsers.ParserElement;
import libs.warptec.R;
import libs.warptec.Services.PrecacheService;
import libs.warptec.Views.AsyncImageView;

/**
 * One object serves as adapter, chain finish receiver, click handler and image-loaded listener.
 * Callers build it with a feed URL and set it up through chainable setters that return this. A
 * Listener receives close and item-selected events.
 */
public class VCRssFeed extends ViewController implements ListAdapter, CRPostFinish.FinishReceiver,
		CellRssFeedItem.ImageLoadRequestListener, View.OnClickListener, AdapterView.OnItemClickListener,
		AsyncImageView.ImageLoaded {
	
	/**
	 * Static, so every instance shares it. ViewDidLoad writes its own URL here, and
	 * UpdateBackground keys its lookup on this value, not on _url.
	 */
	protected static String VCRssFeed_LastUrl = null;
	
	/**
	 * Static loading text. ViewDidLoad reads it directly, and _stringTitle copies it when an
	 * instance is created.
	 */
	private static String _textLoadingFeed = "Loading Rss Feed";
	
	
	/**
	 * Pieces of the load in progress. LoadFeed replaces them, and chainRunnableFinished compares
	 * against them to tell whether a result belongs to the latest load.
	 */
	protected CRHttpConnection _conn;
	protected CRXmlParser _parser;
	protected CRReadCache _read;
	protected Thread _thread;

	protected WReachability _reachability;
	protected VCRssItem _lastVcRssItem  = null;
	
	public Drawable backgroundImageDrawable = null;
	
	protected String _url;
	protected ParserElement _lastSelectedElement = null;
	protected ImageView _iconViewBack  = null;
	protected ImageView _iconView  = null;
	protected ImageView _iconViewReload = null;
	protected TextView _textViewTitle = null;
	/**
	 * A value of 0 means keep the layout's own image, because both ViewDidLoad and SetBackIcon
	 * skip 0.
	 */
	protected int _iconIdBack = R.drawable.libs_vc_rss_feed_Head_IconBack;
	protected Drawable _iconDrawable  = null;
	protected Drawable _iconReloadDrawable = null;
	protected boolean _iconViewVisible = true;
	protected boolean _iconViewBackVisible = true;
	protected boolean _iconViewReloadVisible = true;
	protected boolean _textViewTitleVisible = true;
	protected ListView _listView = null;
	protected ParserElement _rssRoot = null;	
	protected ArrayList<ParserElement> _items = null;	
	/**
	 * Layout id used only when getView has to create a new row.
	 */
	public int _cellXmlId = R.layout.libs_cell_rss_feed_item;
	protected Listener _listener = null;
	/**
	 * Read from the header's layout params in ViewDidLoad. getView pads the top of row 0 by this
	 * much so the first item starts below the header height.
	 */
	protected int _headHeight = 0;
	protected AsyncImageView _bgImage = null;
	
	protected View _headBackTapReceiver = null;
	protected int _tapColor = Color.BLACK;
	
	protected ImageView _iconViewPrecache = null;
	protected boolean _iconViewPrecacheVisible = true;
	protected Drawable _iconPrecacheDrawable = null;
	
	/**
	 * ViewDidAppear passes this to LoadFeed: true loads network first, false loads cache first.
	 */
	public boolean _reloadOnAppear = false;
	private String _stringTitle = _textLoadingFeed;
	
	
	public VCRssFeed(Activity activity, String FeedUrl)
	{
		super(activity);
		
		// Starts the precache service as soon as the controller is built, before any precache tap.
		_activity.startService(new Intent(_activity, PrecacheService.class));
		
		_reachability = WReachability.SharedWReachability(activity);
		_url = FeedUrl;
		
		// Highlight color for tap feedback on the header buttons.
		_tapColor = _activity.getResources().getColor(R.color.ActionBarFeedbackColor);
	}
	
	@Override
	public void LoadView(ViewControllerView _contentView) {
		/* Do Nothing */
	}

	@Override
	public ViewControllerView View()
	{
		// Falls back to the default layout only if no layout id was set before the first View()
		// call.
		if (_xmlId == 0) {
			InitWithXmlId(R.layout.libs_vc_rss_feed);			
		}
		return super.View();
	}
	
	@Override
	public void ViewDidLoad() {
		VCRssFeed_LastUrl = _url;
		
		// Each lookup has its own try, so a layout without one of these views skips that part (the
		// null view throws and is caught) and the rest still wires up.
		try {
			_headBackTapReceiver = _view.findViewById(R.id.VCRssFeed_Head_BackTapReceiver);
			_headBackTapReceiver.setOnClickListener(this);
		} catch (Exception e) {
			/* Ignore */
		}
		
		try {
			_bgImage = (AsyncImageView) _view.findViewById(R.id.VCRssFeed_BackgroundImage);
			_bgImage.setImageBitmap(null);
			_bgImage.SetAdjustHeight(false);
			_bgImage.SetFastLoad(true);
			_bgImage.SetResizeImage(true);
			_bgImage.SetLoadedImageListener(this);
			// Runs here because UpdateBackground needs _bgImage to be assigned.
			this.UpdateBackground();
			
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		try {
			_iconView = (ImageView) _view.findViewById(R.id.VCRssFeed_Head_Icon);
			// Applies visibility and drawables stored by setters that ran before the view existed.
			_iconView.setVisibility(_iconViewVisible ? View.VISIBLE : View.GONE);
			if (_iconDrawable != null) _iconView.setImageDrawable(_iconDrawable);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			_iconViewBack = (ImageView) _view.findViewById(R.id.VCRssFeed_Head_IconBack);
			// The back icon and the title hide with INVISIBLE and keep their space, while the
			// other icons use GONE.
			_iconViewBack.setVisibility(_iconViewBackVisible ? View.VISIBLE : View.INVISIBLE);
			if (_iconIdBack != 0) _iconViewBack.setImageResource(_iconIdBack);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			_iconViewReload = (ImageView) _view.findViewById(R.id.VCRssFeed_Head_Reload);
			_iconViewReload.setVisibility(_iconViewReloadVisible ? View.VISIBLE : View.GONE);
			if (_iconReloadDrawable != null) _iconViewReload.setImageDrawable(_iconReloadDrawable);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			_iconViewPrecache = (ImageView) _view.findViewById(R.id.VCRssFeed_Head_Precache);
			_iconViewPrecache.setVisibility(_iconViewPrecacheVisible ? View.VISIBLE : View.GONE);
			if (_iconPrecacheDrawable != null) _iconViewPrecache.setImageDrawable(_iconPrecacheDrawable);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			_textViewTitle = (TextView) _view.findViewById(R.id.VCRssFeed_Head_Title);
			_textViewTitle.setVisibility(_textViewTitleVisible ? View.VISIBLE : View.INVISIBLE);
			// Shows the static loading text; chainRunnableFinished replaces it with the channel
			// title.
			if (_textLoadingFeed != null) _textViewTitle.setText(_textLoadingFeed);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			_iconViewReload.setOnClickListener(this);
		} catch (Exception e) {
			/* Ignore */
		}
		
		try {
			_iconViewPrecache.setOnClickListener(this);
		} catch (Exception e) {
			/* Ignore */
		}
		
		try {
			// If the header's parent layout is not a RelativeLayout, the cast throws, _headHeight
			// stays 0 and row 0 gets no extra padding.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) _view.findViewById(R.id.VCRssFeed_Head).getLayoutParams();
			_headHeight = lp.height;
		} catch (Throwable e) {
			/* Ignore */
		}
	}

	@Override
	public void ViewDidDisappear() {
	}

	@Override
	public void ViewDidAppear() {
		UpdateBackground();
		// Every appearance starts a new load.
		LoadFeed(_reloadOnAppear);
	}

	@Override
	public boolean ViewWillUnload() {
		return false;
	}

	public VCRssFeed SetCellItemXmlId(int id)
	{
		_cellXmlId = id;
		return this;
	}
	
	public int CellItemXmlId()
	{
		return _cellXmlId;
	}
	
	
	/* Icon */
	public VCRssFeed SetIcon(int id)
	{
		try {
			// If the resource lookup throws, _iconDrawable keeps its previous value. The drawable
			// is stored even before the view exists and is applied later in ViewDidLoad.
			_iconDrawable = _activity.getResources().getDrawable(id);
		} catch (Exception e) {
			/* Do nothing */
		}
		if (_iconView == null) return this;
		if (_iconDrawable == null) return this;
		try {
			_iconView.setImageDrawable(_iconDrawable);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}
	
	@SuppressWarnings("deprecation")
	public VCRssFeed SetIcon(Bitmap bm)
	{
		try {
			_iconDrawable = new BitmapDrawable(bm);
		} catch (Exception e) {
			/* Do nothing */
		}
		if (_iconView == null) return this;
		if (_iconDrawable == null) return this;
		try {
			_iconView.setImageDrawable(_iconDrawable);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}
	
	public VCRssFeed SetIcon(Drawable dr)
	{
		try {
			_iconDrawable = dr;
		} catch (Exception e) {
			/* Do nothing */
		}
		if (_iconView == null) return this;
		if (_iconDrawable == null) return this;
		try {
			_iconView.setImageDrawable(_iconDrawable);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}
	
	public Drawable Icon()
	{
		return _iconDrawable;
	}
	
	/* Back Icon */
	public VCRssFeed SetBackIcon(int id)
	{
		// An id of 0 is stored but not applied, so the current image stays.
		_iconIdBack = id;
		if (_iconIdBack == 0) return this;
		if (_iconViewBack == null) return this;
		try {
			_iconViewBack.setImageResource(_iconIdBack);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}
	
	public int BackIcon()
	{
		return _iconIdBack;
	}
	
	/* Title */
	
	public VCRssFeed SetTitle(String t)
	{
		// A null title is stored but leaves the shown text unchanged.
		_stringTitle = t;
		if (_stringTitle == null) return this;
		if (_textViewTitle == null) return this;
		try {
			_textViewTitle.setText(_stringTitle);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}
	
	public String Title()
	{
		return _stringTitle;
	}
	
	/* Reload Icon */
	public VCRssFeed SetReloadIcon(int id)
	{
		try {
			_iconReloadDrawable = _activity.getResources().getDrawable(id);
		} catch (Exception e) {
			/* Do nothing */
		}
		if (_iconViewReload == null) return this;
		if (_iconReloadDrawable == null) return this;
		try {
			_iconViewReload.setImageDrawable(_iconReloadDrawable);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}
	
	@SuppressWarnings("deprecation")
	public VCRssFeed SetReloadIcon(Bitmap bm)
	{
		try {
			_iconReloadDrawable = new BitmapDrawable(bm);
		} catch (Exception e) {
			/* Do nothing */
		}
		if (_iconViewReload == null) return this;
		if (_iconReloadDrawable == null) return this;
		try {
			_iconViewReload.setImageDrawable(_iconReloadDrawable);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}
	
	public VCRssFeed SetReloadIcon(Drawable dr)
	{
		try {
			_iconReloadDrawable = dr;
		} catch (Exception e) {
			/* Do nothing */
		}
		if (_iconViewReload == null) return this;
		if (_iconReloadDrawable == null) return this;
		try {
			_iconViewReload.setImageDrawable(_iconReloadDrawable);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}
	
	public Drawable ReloadIcon()
	{
		return _iconReloadDrawable;
	}
	
	
	public VCRssFeed SetIconVisible(boolean flag)
	{
		// The flag is always stored. If the view is not loaded yet, the null view throws, the
		// error is printed, and ViewDidLoad applies the flag later.
		_iconViewVisible = flag;
		try {
			_iconView.setVisibility(flag ? View.VISIBLE : View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}
	
	
	public VCRssFeed SetBackIconVisible(boolean flag)
	{
		_iconViewBackVisible = flag;
		try {
			_iconViewBack.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}
	
	public VCRssFeed SetReloadIconVisible(boolean flag)
	{
		_iconViewReloadVisible = flag;
		try {
			_iconViewReload.setVisibility(flag ? View.VISIBLE : View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}
	
	
	public VCRssFeed SetTitleVisible(boolean flag)
	{
		_textViewTitleVisible = flag;
		try {
			_textViewTitle.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}
	
	
	
	/* List Handlers */	
	
	@Override
	public int getCount() 
	{
		// _items is rebuilt on every call by walking rss > channel > item and then sibling items.
		// For example, a root named "rss" with three items returns 3 and fills _items with 3
		// elements. A null root, a root with another name, or a missing channel gives 0, and an
		// error part way through returns the items counted so far.
		_items = new ArrayList<ParserElement>();
		int count = 0;
		ParserElement ce = null;
		
		try {
			if (!"rss".equals(_rssRoot.name())) return count;
			
			ce = _rssRoot.childNamed("channel").childNamed("item");
			while (ce != null) {
				count++;
				_items.add(ce);
				ce = ce.siblingNamed("item");
			}
		} catch (Exception e) {
			return count;
		}
		
		return count;
	}

	@Override
	public Object getItem(int position) 
	{
		// Rows read their data from _items, not through getItem.
		return null;
	}

	@Override
	public long getItemId(int position) 
	{
		return 0;
	}

	@Override
	public int getItemViewType(int position) 
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View cellView = convertView;
		CellRssFeedItem cellController = null;
		// The position indexes _items, which getCount filled.
		ParserElement item = _items.get(position);
		
		// A recycled row keeps its controller and is rebound to the new item. If the cast fails,
		// the error is swallowed and the row is returned unchanged.
		if (convertView != null) {
			try {
				cellView = (ViewControllerView) convertView;
				cellController = (CellRssFeedItem) ((ViewControllerView) cellView).ViewController();
				
				cellController.SetItemElement(item);
			} catch (Exception e) {
				
			}
		} else {
			cellController = new CellRssFeedItem(_activity);			
			cellController.InitWithXmlId(_cellXmlId);
			cellController.SetImageLoadRequestListener(this);
			cellController.SetItemElement(item);
			
			cellView = cellController.View();
		}
		
		// Padding is reset on every bind because a row padded at position 0 can be recycled
		// further down the list.
		if (position == 0) {
			cellView.setPadding(0, _headHeight, 0, 0);
		} else {
			cellView.setPadding(0, 0, 0, 0);
		}
		
		return cellView;
	}

	@Override
	public int getViewTypeCount() 
	{
		return 1;
	}

	@Override
	public boolean hasStableIds() 
	{
		return false;
	}

	@Override
	public boolean isEmpty() 
	{
		// True only before the first result arrives; a feed with zero items is not reported as
		// empty.
		return _rssRoot == null;
	}

	/**
	 * Observers are not kept, so the list refreshes only when chainRunnableFinished sets the
	 * adapter again.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) 
	{
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) 
	{
	}

	@Override
	public boolean areAllItemsEnabled() 
	{
		return true;
	}

	@Override
	public boolean isEnabled(int position) 
	{
		return true;
	}
	
	
	@Override
	public void chainRunnableFinished(ChainRunnable rn) 
	{
		// Acts only when the reported runnable is this load's connection or cache read.
		if (rn == _conn || rn == _read) {
			// Keeps the parser of this load. A later LoadFeed replaces _parser, so results from a
			// load that has been superseded are dropped on the UI thread.
			final CRXmlParser parser = _parser;
			try {
				_activity.runOnUiThread(new Runnable () {
					public void run() {
						// A load started since then owns the fields and reports for itself.
						if (parser != _parser) return;
						try {
							// If the result is not a ParserElement, the cast throws, the outer
							// catch prints it, and the list is left as it was.
							_rssRoot = (ParserElement) _parser.Result;
							
							// The list view is looked up and wired the first time a result
							// arrives.
							if (_listView == null) { 
								try {
									_listView = (ListView) _view.findViewById(R.id.VCRssFeed_ListView);
									_listView.setAdapter(VCRssFeed.this);
									_listView.setOnItemClickListener(VCRssFeed.this);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							
							if (_listView.getVisibility() != View.VISIBLE) _listView.setVisibility(View.VISIBLE);
							
							// The adapter ignores data set observers, so setting it again is how
							// the list picks up the new _rssRoot and its count.
							_listView.setAdapter(VCRssFeed.this);
							
							// With these cleared, a repeated report from this same chain fails the
							// parser check and is ignored.
							_conn = null;
							_read = null;
							_parser = null;
							
							try {
								// If channel/title is missing, the exception is caught and the
								// title keeps showing the loading text.
								SetTitle(_rssRoot.childNamed("channel").childNamed("title").text());
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void CellRssFeedItemWantsChainRunnableExecuted(ChainRunnable rn) 
	{
		// Image loads requested by cells go to the shared thread controller at high priority.
		ThreadController.SharedThreadController().AddRunnableHighPriority(rn);
	}

	@Override
	public void onClick(View view) 
	{
		if (view == _iconViewReload) {
			// Highlights the button for 500 ms as tap feedback.
			_iconViewReload.setBackgroundColor(_tapColor);
            _iconViewReload.postDelayed(new Runnable () {
                   public void run() {
                           _iconViewReload.setBackgroundColor(Color.TRANSPARENT);
                   }
           }, 500);
            try {
            	SetTitle("Reloading...");
            } catch (Exception e) {
            	
            }
            // A manual reload always tries the network first.
            LoadFeed(true);
		} else if (view == _headBackTapReceiver) {
			// The back area is highlighted only when a listener exists and the back icon is shown.
			// With no listener, the call below throws and the tap does nothing else.
			if (_listener != null) {
				if (_iconViewBackVisible) _headBackTapReceiver.setBackgroundColor(_tapColor);
			}
			try {
				_listener.VCRssFeedShouldClose();
			} catch (Exception e) {
				
			}
		} else if (view == _iconViewPrecache) {
			_iconViewPrecache.setBackgroundColor(_tapColor);
            _iconViewPrecache.postDelayed(new Runnable () {
                   public void run() {
                           _iconViewPrecache.setBackgroundColor(Color.TRANSPARENT);
                   }
           }, 500);
            
            // When the service has started, it calls BeginPrecache, which scans the items
            // currently listed.
            PrecacheService.startServiceWithCallback(_activity, new BeginPrecache());
		}
	}
	
	
	
	
	/**
	 * Builds a new chain and runs its first step on a new thread. Network first: the connection
	 * feeds the parser and the cache writer; if the connection fails, the cache read feeds the
	 * parser; if that fails too, the post-finish step runs. Cache first: the cache read feeds the
	 * parser; if the read fails, the connection feeds the parser and the writer; if that fails,
	 * the post-finish step runs. A parse success or failure also ends at the post-finish step. The
	 * thread of an earlier load is not stopped, and its result is dropped by the parser check.
	 */
	private void LoadFeed(boolean preferNetwork)
	{
		/* Load feed */
		CRPostFinish succ = null;
		CRWriteCache writ = null;
		
		if (preferNetwork) {
			/* Network first, cache as fallback */
			writ = new CRWriteCache(_activity, _url);
			CRReadCache read = new CRReadCache(_activity, _url);
			
			succ = new CRPostFinish(this);
			_parser = new CRXmlParser();
			_parser.addNextRunnable(succ);
			_parser.setFailRunnable(succ);
			read.addNextRunnable(_parser);
			
			_conn = new CRHttpConnection(CRHttpConnection.kMethodTypeGet, _url);
			_conn.addNextRunnable(_parser);
			_conn.addNextRunnable(writ);
			
			_conn.setFailRunnable(read);
			read.setFailRunnable(succ);
			
			_thread = new Thread(_conn);
			_thread.start();
		} else {
			/* Cached first */
			writ = new CRWriteCache(_activity, _url);
			_read = new CRReadCache(_activity, _url);
			
			succ = new CRPostFinish(this);
			_conn = new CRHttpConnection(CRHttpConnection.kMethodTypeGet, _url);
			_parser = new CRXmlParser();
			_read.addNextRunnable(_parser);
			_parser.addNextRunnable(succ);
			_parser.setFailRunnable(succ);
			
			_read.setFailRunnable(_conn);
			_conn.addNextRunnable(_parser);
			_conn.addNextRunnable(writ);
			_conn.setFailRunnable(succ);
			
			_thread = new Thread(_read);
			_thread.start();
		}
	}
	
	public VCRssFeed SetListener(Listener l)
	{
		_listener = l;
		return this;
	}
	
	public Listener Listener()
	{
		return _listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		try {
			// Uses _items from the last getCount. The selected element is saved for
			// CreateVCRssItem before the listener is told; with no listener the error is
			// swallowed.
			ParserElement itemElement = _items.get(position);
			_lastSelectedElement = itemElement;
			_listener.VCRssFeedSelectedItem(itemElement);
			
		} catch (Exception e) {
		}
	}
	
	/** Controller */
	public VCRssItem CreateVCRssItem()
	{
		// Builds the detail controller for the last tapped item, which is null if no item was
		// tapped. The reference is kept so AsyncImageViewLoadedImage can pass new backgrounds to
		// it.
		_lastVcRssItem = new VCRssItem(_activity, _lastSelectedElement);
		_lastVcRssItem.SetBackIconVisible(true);
		_lastVcRssItem._feedVC = this;
		
		return _lastVcRssItem;
	}
	
	
	/** Interface Listener */
	
	public interface Listener 
	{
		public abstract void VCRssFeedShouldClose();
		public abstract void VCRssFeedSelectedItem(ParserElement currentItem);
	}

	@Override
	public void AsyncImageViewLoadedImage(AsyncImageView aiv) {
		// Stores the loaded background and passes it on. If no item controller exists yet, the
		// null call throws and is ignored.
		backgroundImageDrawable = aiv.getDrawable();
		try {
			_lastVcRssItem.UpdateBackground();
		} catch (Throwable t) {
		}
	}
	
	public void UpdateBackground()
	{
			
		try {
			// Reads the background URL from VCRssDirectory's defaults, under "bgimg" plus the md5
			// of the shared last URL. An empty string leaves the current image; a null value
			// throws on length() and is ignored.
			String bgurl =  VCRssDirectory._ud.StringValueForKey("bgimg" + UserDefaults.md5(VCRssFeed_LastUrl));
			if (bgurl.length() > 0) {
				_bgImage.SetImageUrl(bgurl);
			}
		} catch (Throwable t) {
			/*Ignore */
		}
		
	}
	
	
	/** Precaching */
	
	public VCRssFeed SetPrecacheIcon(int id)
	{
		try {
			_iconPrecacheDrawable = _activity.getResources().getDrawable(id);
		} catch (Exception e) {
			/* Do nothing */
		}
		if (_iconViewPrecache == null) return this;
		if (_iconPrecacheDrawable == null) return this;
		try {
			_iconViewPrecache.setImageDrawable(_iconPrecacheDrawable);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}
	
	@SuppressWarnings("deprecation")
	public VCRssFeed SetPrecacheIcon(Bitmap bm)
	{
		try {
			_iconPrecacheDrawable = new BitmapDrawable(bm);
		} catch (Exception e) {
			/* Do nothing */
		}
		if (_iconViewPrecache == null) return this;
		if (_iconPrecacheDrawable == null) return this;
		try {
			_iconViewPrecache.setImageDrawable(_iconPrecacheDrawable);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}
	
	public VCRssFeed SetPrecacheIcon(Drawable dr)
	{
		try {
			_iconPrecacheDrawable = dr;
		} catch (Exception e) {
			/* Do nothing */
		}
		if (_iconViewPrecache == null) return this;
		if (_iconPrecacheDrawable == null) return this;
		try {
			_iconViewPrecache.setImageDrawable(_iconPrecacheDrawable);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}
	
	public Drawable PrecacheIcon()
	{
		return _iconPrecacheDrawable;
	}
	
	
	
	public VCRssFeed SetPrecacheIconVisible(boolean flag)
	{
		// The flag is always stored; a call made before the view loads prints an error, and
		// ViewDidLoad applies the flag later.
		_iconViewPrecacheVisible = flag;
		try {
			_iconViewPrecache.setVisibility(flag ? View.VISIBLE : View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}
	
	/**
	 * Walks each item's enclosure and its sibling enclosures, keeping each URL that is marked as
	 * an image. If _items is null because getCount has not run, the outer catch returns an empty
	 * list. Duplicate URLs are kept.
	 */
	public ArrayList<String> FindAllImageAttachments()
	{
		ArrayList<String> strArr = new ArrayList<String>();
		
		try {
			String url = null;
			String type = null;
			
			for (ParserElement element : _items) {
				ParserElement enclosure = element.childNamed("enclosure");
				
				while (enclosure != null) {
	
					
					url = null;
					// An empty default lets the startsWith check run when the type attribute is
					// missing or throws.
					type = "";
					try {
						type = enclosure.valueForAttribute("type").toLowerCase();
					} catch (Exception e) {
					}
					
					try {
						url = enclosure.valueForAttribute("url");
						String lcUrl = url.toLowerCase();
						// The check ignores case. For example, a type of "IMAGE/PNG" lowercases to
						// a match, and a URL "a.JPG" with no type matches by its extension. An
						// enclosure without a url attribute throws on toLowerCase and is skipped.
						if (type.startsWith("image/") || 
							lcUrl.endsWith(".jpg") ||
							lcUrl.endsWith(".jpeg") ||
							lcUrl.endsWith(".png") ||
							lcUrl.endsWith(".gif") ||
							lcUrl.endsWith(".bmp")) {
							/* Image */
						} else {
							url = null;
						}
						if (url != null) strArr.add(url);
					} catch (Exception e) {
						
					}
					
					try {
						enclosure = enclosure.siblingNamed("enclosure");
					} catch (Exception e) {
						enclosure = null;
					}
					
				}
			}
			
			return strArr;
			
		} catch (Exception e) {
			
			return strArr;
		}
	}
	
	/**
	 * An inner class, so it reads this feed's items, activity and URL when the service reports it
	 * has started.
	 */
	public class BeginPrecache extends PrecacheService.PrecacheServiceStartedListener
	{
		@Override
		public void PrecacheServiceFinishedStarting(PrecacheService srv) {
			ArrayList<String> strArr = FindAllImageAttachments();
			
			int size = strArr.size();

			try {
				// The precacher starts only if there is at least one image URL; all of them go
				// into one CRPrecacheFiles, passed with this feed's URL.
				if (size > 0) {
					CRPrecacheFiles cr = new CRPrecacheFiles(_activity);
					for (String url : strArr) {
						cr.AddUrl(url);
					}
					
					PrecacheService.sharedService().StartPrecacher(cr, _activity, _url);
				}
			} catch (Exception e) {
				Toast.makeText(_activity, "Error starting preload", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Static, so it affects every instance. Existing titles keep their value, but any ViewDidLoad
	 * that runs afterwards shows the new text.
	 */
	public static void SetTextLoadingFeed(String newtextLoadingFeed) {
		VCRssFeed._textLoadingFeed = newtextLoadingFeed;
	}

	public static String TextLoadingFeed() {
		return _textLoadingFeed;
	}
}
