/*
 * Shows an RSS feed's items as a tappable list and opens a new controller for the tapped item. The
 * class is its own ListAdapter and click listener. RSSXmlUpdated rebuilds Items from the parsed
 * feed, and getView draws each entry into a reusable cell. onItemClick builds a VCRssOverview
 * controller aimed at the item's link and starts its activity. LoadView must run before any of
 * this shows, since it creates _listView and binds it to this adapter.
 */
package libs.warptec.Controllers;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import libs.warptec.Parsers.ParserElement;
import libs.warptec.Parsers.WXmlAppInitInfo;
import libs.warptec.R;

public class VCRssBrowser extends XmlInitViewController implements AdapterView.OnItemClickListener, ListAdapter
{
	public VCRssBrowser(Activity activity )
	{
		super(activity);
		_xmlId = 0;
	}
	
	protected ListView _listView = null;
	/**
	 * RSSXmlUpdated swaps in a new list here rather than clearing this one; every adapter method
	 * reads the field on each call, so all of them see the new list.
	 */
	protected ArrayList<NameLinkAssoc> Items = new ArrayList<NameLinkAssoc>();
	
    /**
     * Observers are ignored, so rows refresh only through the invalidateViews calls in
     * ViewDidAppear and RSSXmlUpdated.
     */
    public void registerDataSetObserver(DataSetObserver x){}
    public void unregisterDataSetObserver(DataSetObserver x){}
    public	int getCount(){return Items.size();}
    public	int getItemViewType(int position){return 0;}
    public	int getViewTypeCount(){return 1;}
    public	boolean hasStableIds(){return false;}
    public	boolean isEmpty(){return Items.size()==0;}
    public	boolean areAllItemsEnabled(){return true;}
    public	boolean isEnabled(int position){return true;}
    public	Object getItem(int position){return Items.get(position);}
    /**
     * Every id is 0 and hasStableIds is false, so the ListView cannot tell rows apart by id.
     */
    public	long getItemId(int position){return 0;}
    
    @Override
    public	View getView(int position, View convertView, ViewGroup parent)
    {
		Cell_VCRssBrowser cell;
		// A convertView of another type fails the cast, and a null one fails on ViewController();
		// either way the catch builds a fresh cell instead of reusing one.
		try
		{
			ViewControllerView vcv = (ViewControllerView)convertView;
			cell = (Cell_VCRssBrowser) vcv.ViewController();
		}
		catch(Throwable t)
		{
			cell = new Cell_VCRssBrowser(_activity,_xmlAppInitInfo);
			cell.View();
		}
		
		// If setting the text fails, the error is ignored and the cell is still returned.
		try
		{
			cell.SetText(Items.get(position).Name);
		}
		catch (Throwable t)
		{
		}
		
		return cell.View();
    }

    public void LoadView(ViewControllerView _contentView)
	{
		// Children are added in drawing order, later ones on top: background image, colour layer,
		// title row, back indicator, list, refresh view, and last the progress overlay, so it
		// covers everything when shown.
		super.LoadView(_contentView);
		_contentView.setBackgroundColor(Color.TRANSPARENT);

		_backgroundImageView = new ImageView(_activity);
		_backgroundImageView.setBackgroundColor(_xmlAppInitInfo._controllerColorBg.ToIntColor());
		_backgroundImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		_backgroundImageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
		_contentView.addView(_backgroundImageView);
		
		_backgroundColorView = new View(_activity);
		_backgroundColorView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
		_backgroundColorView.setBackgroundColor(_xmlAppInitInfo._controllerColorBg.ToIntColor());
		_contentView.addView(_backgroundColorView);
		
		RelativeLayout.LayoutParams lp= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,DPValue(48));
		_titleTextView= new TextView(_activity);
		// The list's BELOW rule names id 1, so the list starts under this 48dp title row.
		_titleTextView.setId(1);
		_titleTextView.setLayoutParams(lp);
		_contentView.addView(_titleTextView);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,DPValue(48));
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		_backIndicatorView= new TextView(_activity);
		_backIndicatorView.setId(98);
		_backIndicatorView.setLayoutParams(lp);
		_contentView.addView(_backIndicatorView);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.BELOW, 1);
		_listView = new ListView(_activity);
		_listView.setDivider(new ColorDrawable(_xmlAppInitInfo._controllerColorSeparator.ToIntColor()));
		_listView.setDividerHeight(DPValue(1));
		_listView.setLayoutParams(lp);
		_listView.setAdapter(this);
		_listView.setOnItemClickListener(this);
		_listView.setBackgroundColor(Color.TRANSPARENT);
		try
		{
			// A transparent cache colour hint keeps the list from painting a solid colour over the
			// background while scrolling; if the call fails, the error is ignored.
			_listView.setCacheColorHint(Color.TRANSPARENT);
		}
		catch(Throwable t)
		{
		}
		_listView.setSelector(R.drawable.libs_transparent);
		_contentView.addView(_listView);
		
		// It is added without layout params, so RelativeLayout gives it wrap-content size at its
		// top-left.
		TextView t= new TextView(_activity);
		t.setId(R.id.XmlInitViewController_RefreshView);
		_contentView.addView(t);
		
		lp= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		_updateInProgressView= new RelativeLayout(_activity);
		// The ARGB value has alpha 0x80, so the overlay is about half-transparent black.
		_updateInProgressView.setBackgroundColor( 0x80000000 );
		_updateInProgressView.setLayoutParams(lp);
		_updateInProgressView.setVisibility(View.GONE);
		_contentView.addView(_updateInProgressView);
		
		lp= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		_updateInProgressView_ActivityIndicator = new ProgressBar(_activity,null,android.R.attr.progressBarStyleLarge);
		_updateInProgressView_ActivityIndicator.setVisibility(View.GONE);
		_updateInProgressView_ActivityIndicator.setLayoutParams(lp);
		((RelativeLayout)_updateInProgressView).addView(_updateInProgressView_ActivityIndicator);
	}


		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
		{
			try
			{
				NameLinkAssoc x = Items.get(position);
				// The tapped item's title and link go into the object Copy() returns, which is
				// relabelled as a VCRssOverview controller; its intent then opens the next screen.
				// Any failure is logged under the tag "VCRssOverview" and the tap does nothing.
				WXmlAppInitInfo aii = _xmlAppInitInfo.Copy();
				aii._controllerClass = "VCRssOverview";
				aii._strTitle = x.Name;
				aii._controllerUrlSource = x.Link;
				
				XmlInitViewController xivc = aii.MakeViewController(_activity);
				Intent i = xivc.IntentForPresentingControllerWithActivity();
				_activity.startActivity(i);
			}
			catch(Throwable t)
			{
				Log.e("VCRssOverview","EXC on click");
				t.printStackTrace();
			}
		}
	
	    @Override
	    public void ViewDidAppear()
	    {
	    	super.ViewDidAppear();
	    	try
	    	{
	    		// FinishedActivity runs here only if items are already loaded; with an empty list,
	    		// RSSXmlUpdated calls it once parsing ends.
	    		if(Items.size()>0)
	    			FinishedActivity();
	    		_listView.invalidateViews();
	    	}
	    	catch (Throwable t)
	    	{
	    	}
	    }
	    
	    @Override
	    public void RSSXmlUpdated()
	    {
	    	super.RSSXmlUpdated();
	    	// Items is reset first, so any parse failure below leaves an empty list.
	    	Items = new ArrayList<NameLinkAssoc>();
	    	
	    	try
	    	{
	    		String name = _RSSXml.name();
	    		// Only an "rss" root is read; any other root name leaves Items empty.
	    		if("rss".equals(name))
	    		{
	    			String TITLE = null;
	    			String LINK = null;
	    			
	    			// If channel or its first item is missing and this throws, the outer catch
	    			// leaves Items empty.
	    			ParserElement rssitem = _RSSXml.childNamed("channel").childNamed("item");
	    			while(rssitem!=null)
	    			{
	    				// A bad item is skipped; sibling() is outside this try, so the walk goes
	    				// on past it.
	    				try
	    				{
	    					TITLE = rssitem.childNamed("title").text();
	    					LINK = rssitem.childNamed("link").text();
	    					NameLinkAssoc a = new NameLinkAssoc();
	    					a.Name = TITLE;
	    					a.Link = LINK;
	    					// An item with an empty or missing title or link is dropped; for
	    					// example, title "" with link "x" is not added.
	    					if(a.IsValid())
	    						Items.add(a);
	    				}
	    				catch(Throwable t)
	    				{
	    				}
	    				
	    				rssitem = rssitem.sibling();
	    			}
	    		}
	    	}
	    	catch(Throwable t)
	    	{
	    	}
	    	
	    	// FinishedActivity runs whether parsing worked or not.
	    	FinishedActivity();
	    	try
	    	{
	    		_listView.invalidateViews();
	    	}
	    	catch(Throwable t)
	    	{
	    	}
	    	
	    }
	    
	    protected static class NameLinkAssoc
	    {
	    	public String Name = null;
	    	public String Link = null;
	    	
	    	public boolean IsValid()
	    	{
	    		return (Name!=null && Link!=null && Name.length()>0 && Link.length()>0);
	    	}
	    }

		
}
