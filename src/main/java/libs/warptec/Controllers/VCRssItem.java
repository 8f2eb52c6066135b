/*
 * Shows one parsed RSS "item" element as a list: row 0 holds the description text, row 1 the link,
 * and each later row one image enclosure. On its first appearance the controller precaches the
 * enclosure URLs on a background thread with CRPrecacheFiles and shows progress text. Only the
 * finished callback attaches the controller as its own ListAdapter and removes the precache
 * container. getCount lazily builds the image enclosure list and sizes _imageViews, which getView
 * fills so CreateVCImageView can reuse a drawable that is already loaded. Taps are reported to a
 * Listener, or the link is opened with an ACTION_VIEW intent.
 */
package libs.warptec.Controllers;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import libs.warptec.ChainRunnables.CRHttpConnection;
import libs.warptec.ChainRunnables.CRPrecacheFiles;
import libs.warptec.ChainRunnables.CRXmlParser;
import libs.warptec.Data.UserDefaults;
import libs.warptec.Interop.WReachability;
import libs.warptec.Parsers.ParserElement;
import libs.warptec.R;
import libs.warptec.Views.AsyncImageView;

/**
 * Row positions map to data as follows: 0 is the description, 1 is the link, and position p from 2
 * upward shows _enclosures.get(p-2). For example, with three image enclosures getCount returns 5,
 * and row 4 shows _enclosures.get(2).
 */
public class VCRssItem extends ViewController implements ListAdapter, View.OnClickListener, AdapterView.OnItemClickListener, CRPrecacheFiles.Listener {
	/*
	 * CONFIG
	 */
	private static String _textFollowLink = "Follow link";
	/*
	 * VARS
	 */
	public VCRssFeed _feedVC = null;
	/**
	 * List position of the last tapped row, or -1 before any tap. CreateVCImageView subtracts
	 * enclosuresOffset from it to index _imageViews.
	 */
	protected int _lastSelectedItemIndex = -1;
	protected String _lastSelectedImageUrl = null;
	/**
	 * Copied from the static VCRssFeed_LastUrl when the instance is created, not read again later.
	 */
	protected String _url = VCRssFeed.VCRssFeed_LastUrl;
	protected ImageView _iconViewBack = null;
	protected ImageView _iconView = null;
	protected ImageView _iconViewReload = null;
	protected TextView _textViewTitle = null;
	/**
	 * A value of 0 means no image resource is applied to the back icon.
	 */
	protected int _iconIdBack = R.drawable.libs_vc_rss_feed_Head_IconBack;
	protected Drawable _iconDrawable = null;
	protected Drawable _iconReloadDrawable = null;
	protected String _stringTitle = "Loading Rss Feed";
	protected boolean _iconViewVisible = true;
	protected boolean _iconViewBackVisible = false;
	protected boolean _iconViewReloadVisible = true;
	protected boolean _textViewTitleVisible = true;
	protected ListView _listView = null;
	/**
	 * Required; isEmpty reports true while it is null, and getView and ViewDidLoad read its title,
	 * description and link children.
	 */
	protected ParserElement _itemRoot = null;
	/**
	 * Stays null until the first getCount, then holds only the image enclosures in document order.
	 */
	protected ArrayList<ParserElement> _enclosures = null;
	protected Listener _listener = null;
	protected int _headHeight = 0;
	/**
	 * Empty until getView fills the link row with a non-empty link, so isEnabled keeps row 1
	 * disabled until that row has been bound once.
	 */
	protected String _hasLink = "";
	/**
	 * ARGB values; the link background defaults to a translucent yellow, and the description row
	 * uses a transparent background.
	 */
	protected int _linkBgColor = 0x40FFFF00,_textBgColor = Color.TRANSPARENT;
	protected AsyncImageView _bgImage = null;
	/**
	 * Sized by getCount to the number of image enclosures. Slot i holds the AsyncImageView last
	 * bound to row i+2 in getView.
	 */
	protected AsyncImageView[] _imageViews = new AsyncImageView[0];
	protected View _headBackTapReceiver = null;
	protected int _tapColor = Color.BLACK;
	/*
	 * PRECACHE 
	 */
	protected View _precacheContainer = null;
	protected TextView _precacheText = null;
	protected CRPrecacheFiles _precacheFiles = null;
	/**
	 * Set to true only by CRPrecacheFilesFinished; ViewDidAppear uses it to choose between
	 * starting the precache and attaching the adapter.
	 */
	protected boolean _precached = false;
	/**
	 * Keeps the adapter and item click listener from being attached again on every appearance.
	 */
	protected boolean _dataSourceAttached = false;
	/**
	 * Written on the precache callback thread and read inside the runnable it posts to the
	 * progress TextView.
	 */
	protected String _precachedText = "/",_htmlTextColor = "#ffffff";
	
	/*
	 * CONNECTION
	 */
	protected WReachability _reachability;
	protected CRHttpConnection _conn;
	protected CRXmlParser _parser;
	protected Thread _thread;
	
	/*
	 * ENCLOSURE INDEXES
	 */
	private static final int textIndex = 0,
							linkIndex = 1,
							enclosuresOffset = 2;
	protected int _textColor;
	
	
	/**
	 * Constructor. The <code>_itemRoot</code> is 
	 * necessary to initialize this list!
	 * @param context The calling activity's context.
	 */
	public VCRssItem(Activity context,ParserElement itemRoot) {
		super(context);
		_reachability = WReachability.SharedWReachability(context);
		_itemRoot = itemRoot;
		// Both colors are read from resources once, here, and reused for every row the adapter
		// creates.
		_textColor = _activity.getResources().getColor(R.color.libs_cell_rss_feed_item_Description_textcolor);
		_tapColor = _activity.getResources().getColor(R.color.ActionBarFeedbackColor);
		_precached = false;
		_dataSourceAttached = false;
	}
	@Override
	public void LoadView(ViewControllerView contentView) {
		// We do not load anything here	
	}
	@Override
	public ViewControllerView View() {
		// The default layout is set only when no xml id has been chosen yet, so a different layout
		// can be set before View() is called.
		if (_xmlId == 0) InitWithXmlId(R.layout.libs_vc_rss_item);
		return super.View();
	}
	@Override
	public void ViewDidLoad() {
		// Each lookup has its own try block, so a view missing from the layout leaves only its own
		// field null and the later setup steps still run.
		try {
			_precacheContainer = _view.findViewById(R.id.VCRssItem_Precache);
			_precacheText=(TextView)_view.findViewById(R.id.VCRssItem_Precache_TextView);
			_precacheText.setText("");
		} catch(Exception e) {}
		
		
		
		try {
			_headBackTapReceiver = _view.findViewById(R.id.VCRssItem_Head_BackTapReceiver);
			_headBackTapReceiver.setOnClickListener(this);
		} catch(Exception e) {}
		/*
		 * Update BackgroundImage
		 */
		try {
			_bgImage = (AsyncImageView)_view.findViewById(R.id.VCRssItem_BackgroundImage);
			// Clears any previous image before UpdateBackground chooses the source.
			_bgImage.setImageBitmap(null);
			_bgImage.SetAdjustHeight(false);
			_bgImage.SetFastLoad(true);
			_bgImage.SetResizeImage(true);
			UpdateBackground();
		} catch(Throwable e) {}
		/*
		 * Make sure no background loading is done!!
		 */
		try {
			ThreadController.SharedThreadController().AbortAll();
		} catch(Exception e) {}
		/*
		 * Icon
		 */
		try {
			_iconView = (ImageView)_view.findViewById(R.id.VCRssItem_Head_Icon);
			_iconView.setVisibility(_iconViewVisible?View.VISIBLE:View.GONE);
			if (_iconDrawable!=null) {
				_iconView.setImageDrawable(_iconDrawable);
			}
		} catch(Exception e) {e.printStackTrace();}
		/*
		 * Back Icon
		 */
		try {
			_iconViewBack = (ImageView)_view.findViewById(R.id.VCRssItem_Head_IconBack);
			_iconViewBack.setVisibility(_iconViewBackVisible?View.VISIBLE:View.INVISIBLE);
			if (_iconIdBack!=0) {
				_iconViewBack.setImageResource(_iconIdBack);
			}
		} catch(Exception e) {e.printStackTrace();}
		
		/*
		 * Reload Icon
		 */
		try {
			_iconViewReload = (ImageView)_view.findViewById(R.id.VCRssItem_Head_Reload);
			_iconViewReload.setVisibility(_iconViewReloadVisible?View.VISIBLE:View.GONE);
			if (_iconReloadDrawable!=null) {
				_iconViewReload.setImageDrawable(_iconReloadDrawable);
			}
		} catch(Exception e) {e.printStackTrace();}
		/*
		 * Title
		 */
		try {
			// Despite the _stringTitle check, the text shown comes from the item's "title" child,
			// with HTML entities decoded (for example "&amp;" becomes "&").
			_textViewTitle = (TextView)_view.findViewById(R.id.VCRssItem_Head_Title);
			_textViewTitle.setVisibility(_textViewTitleVisible?View.VISIBLE:View.INVISIBLE);
			if (_stringTitle!=null) {
				
				String t=Html.fromHtml(_itemRoot.childNamed("title").text()).toString();
				
				_textViewTitle.setText(t);
			}
		} catch(Exception e) {e.printStackTrace();}
		/*
		 * Listview
		 */
		try {
			_listView = (ListView)_view.findViewById(R.id.VCRssItem_ListView);
		} catch(Exception e) {e.printStackTrace();}
		
		
		try {
			// If the reload view was not found, the NullPointerException here is swallowed.
			_iconViewReload.setOnClickListener(this);
		} catch(Exception e) {
		}
		
		try {
			// _headHeight is later added to the description row's top padding, so the text starts
			// below a header of that height.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)_view.findViewById(R.id.VCRssItem_Head).getLayoutParams();
			_headHeight = lp.height;
		} catch(Throwable t) {
			
		}
		
	}
	@Override
	public void ViewDidDisappear() {
	}
	@Override
	public void ViewDidAppear() {
		// The background is refreshed on every appearance, because the feed controller's drawable
		// or the stored URL may have changed.
		UpdateBackground();
		
		// The first appearance schedules the precache 100 ms later on the view's handler. The
		// _precacheFiles null check stops a second run from starting while one is still in
		// progress.
		if (_precached==false) {
			_view.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (_precacheFiles==null) Precache();
				}
			},100);
		} else {
			// Update
			if (_dataSourceAttached==false) {
				try {
					if (_listView.getVisibility()!=View.VISIBLE) _listView.setVisibility(View.VISIBLE);
					_listView.setAdapter(this);
					_listView.setOnItemClickListener(this);
					_dataSourceAttached=true;
				} catch (Exception e){}
			}
		}
	}
	@Override
	public boolean ViewWillUnload() {
		return false;
	}
	/**
	 * Calls getCount only to build _enclosures. It queues each image URL, skipping any that fail,
	 * and sets the listener before it starts the runnable on a new thread, so progress and finish
	 * callbacks have a target.
	 */
	public void Precache() {
		_precacheFiles=new CRPrecacheFiles(_activity);
		getCount();
		for (int i=0;i<_enclosures.size();i++) {
			try {
				_precacheFiles.AddUrl(_enclosures.get(i).valueForAttribute("url"));
			} catch(Exception e) {
			}
		}
		_precacheFiles.SetListener(this);
		new Thread(_precacheFiles).start();
	}
	
	/*
	 * PUBLIC ACCESSORS
	 */
	public VCRssItem SetIcon(int id) {
		try {
			_iconDrawable = _activity.getResources().getDrawable(id);
		} catch(Exception e) {}
		if (_iconView!=null && _iconDrawable!=null) {
			try {
				_iconView.setImageDrawable(_iconDrawable);
			} catch(Exception e) {}
		}
		
		return this;
	}
	public VCRssItem SetIcon(Bitmap bm) {
		try {
			_iconDrawable = new BitmapDrawable(bm);
		} catch(Exception e) {}
		if (_iconView!=null && _iconDrawable!=null) {
			try {
				_iconView.setImageDrawable(_iconDrawable);
			} catch(Exception e) {}
		}
		return this;
	}
	public VCRssItem SetIcon(Drawable dr) {
		try {
			_iconDrawable = dr;
		} catch(Exception e) {}
		if (_iconView!=null && _iconDrawable!=null) {
			try {
				_iconView.setImageDrawable(_iconDrawable);
			} catch(Exception e) {}
		}
		return this;
	}
	public Drawable Icon() {
		return _iconDrawable;
	}
	
	/**
	 * An id of 0 is stored but leaves the currently shown back image unchanged.
	 */
	public VCRssItem SetBackIcon(int id) {
		_iconIdBack = id;
		if (_iconIdBack!=0 && _iconViewBack!=null) {
			try {
				_iconViewBack.setImageResource(_iconIdBack);
			} catch(Exception e) {}
		}
		return this;
	}
	public int BackIcon() {
		return _iconIdBack;
	}
	
	/**
	 * The text is shown at once only if the view is already loaded; ViewDidLoad later replaces it
	 * with the item's own title.
	 */
	public VCRssItem SetTitle(String t) {
		_stringTitle = t;
		if (_stringTitle!=null && _textViewTitle!=null) {
			try {
				_textViewTitle.setText(_stringTitle);
			} catch(Exception e) {}
		}
		return this;
	}
	public String Title() {
		return _stringTitle;
	}
	
	public VCRssItem SetReloadIcon(int id) {
		try {
			_iconReloadDrawable = _activity.getResources().getDrawable(id);
		} catch(Exception e) {}
		if (_iconViewReload!=null && _iconReloadDrawable!=null) {
			try {
				_iconViewReload.setImageDrawable(_iconReloadDrawable);
			} catch(Exception e) {}
		}
		return this;
	}
	public VCRssItem SetReloadIcon(Bitmap bm) {
		try {
			_iconReloadDrawable = new BitmapDrawable(bm);
		} catch(Exception e) {}
		if (_iconViewReload!=null && _iconReloadDrawable!=null) {
			try {
				_iconViewReload.setImageDrawable(_iconReloadDrawable);
			} catch(Exception e) {}
		}
		return this;
	}
	public VCRssItem SetReloadIcon(Drawable dr) {
		try {
			_iconReloadDrawable = dr;
		} catch(Exception e) {}
		if (_iconViewReload!=null && _iconReloadDrawable!=null) {
			try {
				_iconViewReload.setImageDrawable(_iconReloadDrawable);
			} catch(Exception e) {}
		}
		return this;
	}
	public Drawable ReloadIcon() {
		return _iconReloadDrawable;
	}
	
	public VCRssItem SetIconVisible(boolean flag) {
		_iconViewVisible = flag;
		try {
			_iconView.setVisibility(flag?View.VISIBLE:View.GONE);
		} catch(Exception e) {}
		return this;
	}
	/**
	 * The back icon uses INVISIBLE rather than GONE, so when hidden it still takes its space in
	 * the header.
	 */
	public VCRssItem SetBackIconVisible(boolean flag) {
		_iconViewBackVisible = flag;
		try {
			_iconViewBack.setVisibility(flag?View.VISIBLE:View.INVISIBLE);
		} catch(Exception e) {}
		return this;
	}
	public VCRssItem SetReloadIconVisible(boolean flag) {
		_iconViewReloadVisible = flag;
		try {
			_iconViewReload.setVisibility(flag?View.VISIBLE:View.GONE);
		} catch(Exception e) {}
		return this;
	}
	public VCRssItem SetTitleVisible(boolean flag) {
		_textViewTitleVisible = flag;
		try {
			_textViewTitle.setVisibility(flag?View.VISIBLE:View.INVISIBLE);
		} catch(Exception e) {}
		return this;
	}
	
	/**
	 * The first call walks the item's enclosure siblings. An enclosure counts as an image if its
	 * type starts with "image/" or its lowercased URL ends in a listed extension. Example:
	 * enclosures typed image/png, audio/mpeg "a.mp3" and untyped "b.JPG" give two images, so 4 is
	 * returned. A root that is not named "item" gives 2. Later calls return the cached size plus
	 * 2.
	 */
	@Override
	public int getCount() {
		int ret;
		if (_enclosures==null) {
			_enclosures = new ArrayList<ParserElement>();
			ret=enclosuresOffset;
			try {
				if ("item".equals(_itemRoot.name())) {
					ParserElement encl = _itemRoot.childNamed("enclosure");
					for (;encl!=null;encl=encl.siblingNamed("enclosure")) {
						String type = "";
						boolean isImage = false;
						try {
							// If reading the type fails, type stays empty and only the URL
							// extension decides.
							type = encl.valueForAttribute("type").toLowerCase();
						} catch(Exception e) {}
						
						try {
							// If reading the URL fails, isImage stays false and the enclosure is
							// skipped, even when its type is an image type.
							String url = encl.valueForAttribute("url").toLowerCase();
							isImage = 
									type.startsWith("image/") ||
									url.endsWith(".jpg") ||
									url.endsWith(".jpeg") ||
									url.endsWith(".png") ||
									url.endsWith(".gif") ||
									url.endsWith(".bmp");
						} catch(Exception e) {}
						if (isImage) {
							ret++;
							_enclosures.add(encl);
						}
					}
				}
			} catch(Exception e) {
			}
			/*
			 * Re-allocate imageviews
			 */
			try {
				// The array is replaced only when the image count changes, which drops any views
				// recorded earlier.
				if (_imageViews.length!=ret-enclosuresOffset) {
					_imageViews = new AsyncImageView[ret-enclosuresOffset];
				}
			} catch(Throwable t) {
			}
		} else {
			ret=_enclosures.size()+enclosuresOffset;
		}
		return ret;
	}
	@Override
	public Object getItem(int position) {
		return null;
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	@Override
	public int getItemViewType(int position) {
		// The description row, the link row and the image rows each have their own view type, out
		// of the three types declared by getViewTypeCount.
		return position<enclosuresOffset?position:enclosuresOffset;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Rows are built in code. Because getItemViewType gives each kind of row its own type, a
		// recycled convertView always has the shape that this branch casts to.
		if (position==textIndex) {
			TextView tv = null;
			if (convertView==null) {
				/*
				 * Initialize cell
				 */
				int padding = DPValue(10);
				tv = new TextView(_activity);
				tv.setBackgroundColor(_textBgColor);
				tv.setTextColor(_textColor);
				// Example: if DPValue(10) gives 20 px and the head is 120 px tall, the top padding
				// is 140 px and the other sides are 20 px.
				tv.setPadding(padding, padding+_headHeight, padding, padding);
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				tv.setLayoutParams(lp);
				
				convertView = tv;
			} else {
				try {
					tv = (TextView)convertView;
				} catch(Exception e) {}
			}
			/*
			 * Fill cell
			 */
			try {
				// The description is decoded twice. The first pass turns escaped markup into tags,
				// the second strips them. Example: "&lt;b&gt;Hi&lt;/b&gt;" becomes "<b>Hi</b>",
				// then "Hi".
				String t=Html.fromHtml(_itemRoot.childNamed("description").text()).toString();
				try {
					t=Html.fromHtml(t).toString();
				} catch(Exception e) {}
				tv.setText(t);
				
			} catch(Exception e) {
				try {
					tv.setText("");
				} catch(Exception e1) {}
			}
		} else if (position==linkIndex) {
			TextView tv = null;
			if (convertView==null) {
				/*
				 * Initialize cell
				 */
				int padding = DPValue(10);
				tv = new TextView(_activity);
				tv.setTextColor(_textColor);
				tv.setPadding(padding, padding, padding, padding);
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				tv.setLayoutParams(lp);
				
				convertView = tv;
			} else {
				try {
					tv = (TextView)convertView;
				} catch(Exception e) {}
			}
			/*
			 * Fill cell
			 */
			try {
				// The text defaults to "No link attached" and is replaced only for a non-empty
				// link, which also records _hasLink and enables the row.
				tv.setText("No link attached");
				String s = _itemRoot.childNamed("link").text();
				if (s.length()>0) {
					_hasLink = s;
					tv.setText(_textFollowLink);
					tv.setBackgroundColor(_linkBgColor);
				}
			} catch(Exception e) {}
		} else {
			AsyncImageView v = null; RelativeLayout l = null;
			if (convertView==null) {
				/*
				 * Initialize cell
				 */
				l = new RelativeLayout(_activity);
				
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				l.setLayoutParams(lp);
				
				// The image is half the list's width and centred horizontally in a full-width
				// RelativeLayout.
				RelativeLayout.LayoutParams rlp =
						new RelativeLayout.LayoutParams(_listView.getWidth() / 2, ViewGroup.LayoutParams.WRAP_CONTENT);
				rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				
				v = new AsyncImageView(_activity);
				v.SetResizeImage(true);
				v.SetFastLoad(false);
				v.setLayoutParams(rlp);
				
				l.addView(v);
				convertView = l;
				try {
					// Records the view for this enclosure so CreateVCImageView can copy its
					// drawable.
					_imageViews[position-enclosuresOffset]=v;
				} catch(Throwable t) {t.printStackTrace();}
			} else {
				try {
					l = (RelativeLayout)convertView;
					v = (AsyncImageView)l.getChildAt(0);
					try {
						_imageViews[position-enclosuresOffset]=v;
					} catch(Throwable t) {t.printStackTrace();}
				} catch(Exception e) {}
			}
			/*
			 * Fill cell
			 */
			try {
				// A missing element or URL is logged first; the failure that follows is caught and
				// logged as "EXC", and the cell is left unfilled.
				ParserElement _el = _enclosures.get(position-enclosuresOffset);
				if (_el==null) {
					Log.e("VCRssItem","_el==null");
				}
				String _Url = _el.valueForAttribute("url");
				if (_Url==null) {
					Log.e("VCRssItem","_Url==null");
				}
				v.SetImageUrl(_Url);
			} catch(Exception e) {
				Log.e("VCRssItem","EXC");
				e.printStackTrace();
			}
		}
		return convertView;
	}
	@Override
	public int getViewTypeCount() {
		return 3;
	}
	@Override
	public boolean hasStableIds() {
		return true;
	}
	@Override
	public boolean isEmpty() {
		return _itemRoot==null;
	}
	
	/**
	 * Observers are not stored, so the list is never notified of data changes; the reload icon
	 * redraws the rows through invalidateViews instead.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}
	@Override
	public boolean isEnabled(int position) {
		// The description row is never enabled. The link row is enabled only once _hasLink is set,
		// and image rows are always enabled.
		return position!=textIndex && (position!=linkIndex || _hasLink.length()!=0);
	}
	/**
	 * OnClickListener: Either tells the listener that the
	 * <code>Head_BackTapReceiver</code> was tapped, or redraws
	 * the list.
	 */
	@Override
	public void onClick(View view) {
		// The tap tint is shown only when a listener exists and the back icon is visible, but
		// VCRssItemShouldClose is called whatever the icon's visibility; a null listener's
		// exception is swallowed.
		if (view==_headBackTapReceiver) {
			if (_listener!=null && _iconViewBackVisible) {
				_headBackTapReceiver.setBackgroundColor(_tapColor);
			}
			try {
				_listener.VCRssItemShouldClose();
			} catch(Exception e) {}
		} else if (view==_iconViewReload) {
			// Tints the reload icon for 500 ms, then rebinds every visible row, so getView sets
			// each image URL again.
			_iconViewReload.setBackgroundColor(_tapColor);
			_iconViewReload.postDelayed(new Runnable() {
				@Override
				public void run() {
					_iconViewReload.setBackgroundColor(Color.TRANSPARENT);
				}
			},500);
			_listView.invalidateViews();
		}
	}
	public VCRssItem SetListener(Listener listener) {
		_listener = listener;
		return this;
	}
	public Listener Listener() {
		return _listener;
	}
	/**
	 * Informs the listener when an image is selected,
	 * opens the link when the link cell is selected.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Stores the index and URL that CreateVCImageView reads later. The link row opens
		// _hasLink, which is set only when the link row is enabled.
		_lastSelectedItemIndex = position;
		if (position>=enclosuresOffset) {
			try {
				_lastSelectedImageUrl = _enclosures.get(position-enclosuresOffset).valueForAttribute("url");
				_listener.VCRssItemSelectedImage(_lastSelectedImageUrl);
			} catch(Exception e) {}
		} else if (position==linkIndex) {
			Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(_hasLink));
			_activity.startActivity(i);
		}
	}
	public VCRssItem SetLinkBgColor(int color) {
		_linkBgColor = color;
		return this;
	}
	public int LinkBgColor() {
		return _linkBgColor;
	}
	public VCRssItem SetTextBgColor(int color) {
		_textBgColor = color;
		return this;
	}
	public int TextBgColor() {
		return _textBgColor;
	}

	/**
	 * Creates a view controller that shows the selected image.
	 */
	public VCImageView CreateVCImageView() {
		// Meant to be called after an image row was selected. vc.View() runs first so its image
		// view exists before the list cell's drawable is copied in for immediate display. With no
		// selection the index is -3, and the caught exception returns vc with only its URL set.
		VCImageView vc = new VCImageView(_activity, _lastSelectedImageUrl);
		vc._itemVC = this;
		vc.View();
		/*
		 * Try to load image from Listview
		 */

		try {
			AsyncImageView aiv = vc.ImageView();
			int index=_lastSelectedItemIndex-enclosuresOffset;
			Drawable d = _imageViews[index].getDrawable();
			aiv.setImageDrawable(d);
			aiv.SetImageUrl(_lastSelectedImageUrl);
		} catch(Throwable t) {t.printStackTrace();}
		
		return vc;
	}

	/**
	 * Without a feed controller, the background URL is read from user defaults under "bgimg" plus
	 * the MD5 of the last feed URL, and an empty value leaves the image unchanged. With a feed
	 * controller, its background drawable is used directly.
	 */
	public void UpdateBackground() {
		try {
			if (_feedVC==null) {
				String bgurl = VCRssDirectory._ud.StringValueForKey("bgimg"+UserDefaults.md5(VCRssFeed.VCRssFeed_LastUrl));
				if (bgurl.length()>0) {
					_bgImage.SetImageUrl(bgurl);
				}
			} else {
				_bgImage.setImageDrawable(_feedVC.backgroundImageDrawable);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	synchronized public void CRPrecacheFilesLoadedFile(
			CRPrecacheFiles runnable, 
			int CurrentIndex, 
			int MaxIndex) {
			try {
				_precachedText=(CurrentIndex+1)+" / "+(MaxIndex+1);
				_precacheText.post(new Runnable() {
					@Override
					public void run() {
						try {
							_precacheText.setText(_precachedText);
						} catch(Exception e) {}
					}
				});
			} catch(Exception e) {}
	}
	@Override
	synchronized public void CRPrecacheFilesFinished(
			CRPrecacheFiles runnable) {
		_precached = true;
		_precacheFiles=null;
		_precacheText=null;
		_precachedText=null;
		
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (_listView.getVisibility()!=View.VISIBLE) _listView.setVisibility(View.VISIBLE);
					_listView.setAdapter(VCRssItem.this);
					_listView.setOnItemClickListener(VCRssItem.this);
					_dataSourceAttached=true;
				} catch (Exception e){}
				try {
					_view.removeView(_precacheContainer);
					_precacheContainer=null;
				}catch (Exception e){}
				UpdateBackground();
			}
		});
	}
	/**
	 * Changes the link text for all instances, in link rows filled after the call.
	 */
	public static void SetTextFollowLink(String newtextFollowLink) {
		_textFollowLink = newtextFollowLink;
	}
	public static String TextFollowLink() {
		return _textFollowLink;
	}
	
	
	
	/*
	 * LISTENER
	 */
	public interface Listener {
		public void VCRssItemSelectedImage(String imageUrl);
		public void VCRssItemShouldClose();
	}
}
