/*
 * Shows a header bar and a list of URL strings kept in UserDefaults under keys made of a
 * one-letter prefix and a running index (k0, k1, … or h0, h1, …), and acts as its own list adapter
 * and click handler. ViewDidLoad looks up the header, menu, URL entry, add button and list views.
 * ViewDidAppear then attaches this object as the list's adapter and item listener. Each time the
 * adapter is set, getCount re-reads the stored strings into _strings, which getView and
 * onItemClick then index by position. Edit mode lets the user append a URL or delete one by
 * tapping it, the menu switches between the two key prefixes, and outside edit mode a tapped URL
 * or a tap on the header's back area is reported to the Listener.
 */
package libs.warptec.Controllers;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.onlineradio.R;

import java.util.ArrayList;

import libs.warptec.Data.UserDefaults;

/**
 * Fills the list itself: the ListAdapter methods read from UserDefaults and the click methods
 * write to it, so any stored change is shown by setting this object on _listView again.
 */
public class VCRssDirectory extends ViewController 
implements ListAdapter, AdapterView.OnItemClickListener, View.OnClickListener
{
    /**
     * Static, so one store is shared by every instance; each constructor reassigns it from its own
     * activity.
     */
    protected static UserDefaults _ud = null;
    
    /**
     * Callbacks to the owner: a chosen URL in normal mode, and a request to close when the
     * header's back area is tapped.
     */
    public interface Listener {
        public void VCRssDirectorySelectedUrl(String url);
        public void VCRssDirectoryShouldClose();
    }
    
    // MARK: $Properties(Init)
    public VCRssDirectory(Activity activity) {
        super(activity);
        
        _ud = UserDefaults.sharedUserDefaults(_activity);
        // Color used as tap feedback on the header's back area and on the reload icon.
        _tapColor = _activity.getResources().getColor(
                libs.warptec.R.color.ActionBarFeedbackColor);
    }
    
    // MARK: $Properties(Private)
    protected int _editBackgroundColor = (- R.attr.label );
    /**
     * View references stay null until ViewDidLoad finds them; setters called earlier only store
     * their value in the plain fields below, and ViewDidLoad applies those values during loading.
     */
    protected ImageView _iconViewBack = null;
    protected ImageView _iconView = null;
    protected ImageView _iconViewReload = null;
    protected TextView _textViewTitle = null;
    
    protected int _iconIdBack = libs.warptec.R.drawable.libs_vc_rss_feed_Head_IconBack;
    protected Drawable _iconDrawable = null;
    protected Drawable _iconReloadDrawable = null;
    protected String _stringTitle = "Rss Directory";
    /**
     * Visibility flags read by ViewDidLoad and the SetXVisible methods; the icon and reload icon
     * use GONE when hidden, while the back icon and title use INVISIBLE, which keeps their space
     * in the layout.
     */
    protected boolean _iconViewVisible = true;
    protected boolean _iconViewBackVisible = false;
    protected boolean _iconViewReloadVisible = true;
    protected boolean _textViewTitleVisible = true;
    
    // MARK: $View(Properties)
    protected ListView _listView = null;
    /**
     * Cache of the stored URLs for the current prefix, rebuilt by each getCount call and indexed
     * by getView and onItemClick.
     */
    protected ArrayList<String> _strings = null;
    protected Listener _listener = null;
    /**
     * Header height read from the layout, added to the top padding of the first row only.
     */
    protected int _headHeight = 0;
    protected int _textColor = Color.WHITE;
    
    protected EditText _urlEntry = null;
    protected View _addButton = null;
    
    /**
     * Number of entries found by the last getCount, which is also the index of the first free key,
     * where the add button writes a new URL.
     */
    protected int _count = 0;
    /**
     * Key prefix, either k or h, selecting which of the two stored lists is shown and edited.
     */
    protected String _prefix = "k";
    
    protected boolean _editMode = false;
    protected View _menu = null;
    protected View _menuEditMode = null;
    protected View _menuSwitchMode = null;
    
    /**
     * List background captured in ViewDidLoad and restored when edit mode is turned off.
     */
    protected Drawable _listBgDrawable = null;
    protected View _headBackTapReceiver = null;
    protected int _tapColor = Color.BLACK;
    
    // MARK: $Methods(ViewController)
    @Override
    public void LoadView(ViewControllerView _contentView) {
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public ViewControllerView View ()
    {
        // Picks the library's directory layout only when no layout id has been set beforehand.
        if (_xmlId == 0)
            InitWithXmlId(libs.warptec.R.layout.libs_vc_rss_directory);
        return super.View();
    }
    
    @SuppressWarnings({ "unused", "deprecation" })
    @Override
    public void ViewDidLoad() {
        // Each lookup is guarded on its own, so a layout lacking one view still wires the rest;
        // the missing field stays null, and most later uses of it are wrapped in catches as well.
        try 
        {
            _headBackTapReceiver = _view.findViewById(
                    libs.warptec.R.id.VCRssDirectory_Head_BackTapReceiver);
            _headBackTapReceiver.setOnClickListener(this);
        }
        catch (Exception e)
        {
        }
        try 
        {
            _menu = _view.findViewById(
                    libs.warptec.R.id.VCRssDirectory_Menu);
            _menu.setOnClickListener(this);
        }
        catch (Throwable e) {} 
        try 
        {
            _menuEditMode = _view.findViewById(
                    libs.warptec.R.id.VCRssDirectory_Menu_ItemEdit);
            _menuEditMode.setOnClickListener(this);
        }
        catch (Throwable e) {}
        try 
        {
            _menuSwitchMode = _view.findViewById(
                    libs.warptec.R.id.VCRssDirectory_Menu_ItemSwitch);
            _menuSwitchMode.setOnClickListener(this);
        }
        catch (Throwable e) {}
        
        try 
        {
            // Applies the flags and drawables that setters stored before the view existed.
            _iconView = (ImageView) _view.findViewById(
                    libs.warptec.R.id.VCRssDirectory_Head_Icon);
            _iconView.setVisibility(_iconViewVisible ? View.VISIBLE : View.GONE);
            if (_iconDrawable != null)
                _iconView.setImageDrawable(_iconDrawable);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        try 
        {
            _iconViewBack = (ImageView) _view.findViewById(
                    libs.warptec.R.id.VCRssDirectory_Head_IconBack);
            _iconViewBack.setVisibility(_iconViewBackVisible ? View.VISIBLE : View.INVISIBLE);
            
            if (_iconIdBack != 0)
                _iconViewBack.setImageResource(_iconIdBack);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        try 
        {
            _iconViewReload = (ImageView) _view.findViewById(
                    libs.warptec.R.id.VCRssDirectory_Head_Reload);
            _iconViewReload.setVisibility(_iconViewReloadVisible ? View.VISIBLE : View.GONE);
            if (_iconReloadDrawable != null)
                _iconViewReload.setImageDrawable(_iconReloadDrawable);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        try 
        {
            _textViewTitle = (TextView) _view.findViewById(
                    libs.warptec.R.id.VCRssDirectory_Head_Title);
            
            _textViewTitle.setVisibility(_textViewTitleVisible ? View.VISIBLE : View.INVISIBLE);
            if (_stringTitle != null)
                _textViewTitle.setText(_stringTitle);
            
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        
        try 
        {
            // The URL field gets no listener; its text is read only when the add button is tapped.
            _urlEntry = (EditText) _view.findViewById(
                    libs.warptec.R.id.VCRssDirectory_Url);

        } 
        catch (Throwable e) 
        {
            e.printStackTrace();
        }
        try
        {
            _addButton = _view.findViewById(
                    libs.warptec.R.id.VCRssDirectory_Add);
            _addButton.setOnClickListener(this);
        }
        catch (Throwable e) 
        {
            e.printStackTrace();
        }
        try
        {
            // Wired after the lookups above; if the reload view was not found this throws and is
            // ignored.
            _iconViewReload.setOnClickListener(this);
        }
        catch (Exception e)
        {
            
        }
        
        
        // Dynamicly reading the head heights
        try
        {
            RelativeLayout.LayoutParams lp;
            // LayoutParams height holds a pixel size only for a fixed height; a wrap or match size
            // yields a negative constant instead, which then goes into the first row's padding.
            lp = (RelativeLayout.LayoutParams) (_view.findViewById(libs.warptec.R.id.VCRssDirectory_Head)).getLayoutParams();
            _headHeight = lp.height;
            
        }
        catch (Throwable e)
        {            
        } 
        try 
        {
            _listView = (ListView) _view.findViewById(libs.warptec.R.id.VCRssDirectory_ListView);
            _listBgDrawable = _listView.getBackground();

        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    @Override
    public void ViewDidDisappear() {
    }
    
    @Override
    public void ViewDidAppear() {
        try 
        {
            // Attaching the adapter here makes the list call getCount, which loads _strings before
            // any getView.
            _listView.setOnItemClickListener(this);
            _listView.setAdapter(this);
        } 
        catch (Throwable e) 
        {
            e.printStackTrace();
        }
    }
    
    @Override
    public boolean ViewWillUnload() {
        return false;
    }
    
    // MARK: $Methods(Update)
    /**
     * @param color the textcolor
     */
    public VCRssDirectory SetTextColor (int color)
    {
        // Only rows created after this call get the color; recycled rows keep the color they were
        // built with.
        _textColor = color;
        return this;
    }
    
    /**
     * @return the textcolor
     */
    public int TextColor ()
    {
       return _textColor;
    }
    
    /**
     * @param iconId the iconId
     */
    @SuppressWarnings("deprecation")
    public VCRssDirectory SetIcon (int iconId)
    {
        try
        {
            // An invalid id throws and is ignored, leaving the previous drawable in place.
            _iconDrawable = _activity.getResources().getDrawable(iconId);
        }
        catch (Exception e)
        {
            
        }
        // Before ViewDidLoad _iconView is null, so the drawable is only stored here and applied
        // during loading.
        if (_iconView != null && _iconDrawable != null)
        {
            try
            {
                _iconView.setImageDrawable(_iconDrawable);
            } 
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
        return this;
    }
    
    /**
     * @param image the image
     */
    public VCRssDirectory SetIcon (Bitmap image)
    {
        try
        {
            // Same store-then-apply path as the id version, wrapping the bitmap in a drawable
            // first.
            _iconDrawable = new BitmapDrawable(image);
        }
        catch (Exception e)
        {
            
        }
        if (_iconView != null && _iconDrawable != null)
        {
            try 
            {
                _iconView.setImageDrawable(_iconDrawable);
            } 
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return this;
    }
    
    /**
     * @param drawable the drawable
     */
    public VCRssDirectory SetIcon (Drawable drawable)
    {
        try
        {
            _iconDrawable = drawable;
        }
        catch (Exception e)
        {
            
        }
        // A null drawable is stored but not applied, so the view keeps whatever image it already
        // showed.
        if (_iconView != null && _iconDrawable != null)
        {
            try
            {
                _iconView.setImageDrawable(_iconDrawable);
            } 
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return this;
    }
    
    /**
     * @return the drawable
     */
    public Drawable Icon ()
    {
        return _iconDrawable;
    }
    
    /**
     * @param iconId the iconId
     */
    public VCRssDirectory SetBackIcon (int iconId)
    {
        _iconIdBack = iconId;
        // An id of 0 is stored but leaves the view's image unchanged; ViewDidLoad makes the same
        // check.
        if (_iconIdBack != 0 && _iconViewBack != null)
        {
            try
            {
                _iconViewBack.setImageResource(_iconIdBack);
            } 
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return this;
    }
    
    /**
     * @return the back icon id
     */
    public int BackIcon ()
    {
        return _iconIdBack;
    }
    
    /**
     * @param string the title
     */
    public VCRssDirectory SetTitle (String string)
    {
        _stringTitle = string;
        // A null title is kept in the field, but the text already shown stays as it was.
        if (_stringTitle != null && _textViewTitle != null)
        {
            try
            {
                _textViewTitle.setText(_stringTitle);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return this;
    }
    
    /**
     * @return the title
     */
    public String Title ()
    {
        return _stringTitle;
    }
    
    /**
     * @param iconId the iconId
     */
    @SuppressWarnings("deprecation")
    public VCRssDirectory SetReloadIcon (int iconId)
    {
        try
        {
            // As with SetIcon, a failed lookup keeps the previous reload drawable.
            _iconReloadDrawable = _activity.getResources().getDrawable(iconId);
        }
        catch (Exception e)
        {
            
        }
        if (_iconViewReload != null && _iconReloadDrawable != null)
        {
            try
            {
                _iconViewReload.setImageDrawable(_iconReloadDrawable);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return this;
    }
    
    /**
     * @param image the image
     */
    public VCRssDirectory SetReloadIcon (Bitmap image)
    {
        try
        {
            _iconReloadDrawable = new BitmapDrawable(image);
        }
        catch (Exception e)
        {
            
        }
        if (_iconViewReload != null && _iconReloadDrawable != null)
        {
            try 
            {
                _iconViewReload.setImageDrawable(_iconReloadDrawable);
            } 
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return this;
    }
    
    /**
     * @param drawable the drawable
     */
    public VCRssDirectory SetReloadIcon (Drawable drawable)
    {
        try
        {
            _iconReloadDrawable = drawable;
        }
        catch (Exception e)
        {
            
        }
        if (_iconViewReload != null && _iconReloadDrawable != null)
        {
            try
            {
                _iconViewReload.setImageDrawable(_iconReloadDrawable);
            } 
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return this;
    }
    
    /**
     * @return the drawable
     */
    public Drawable ReloadIcon ()
    {
        return _iconReloadDrawable;
    }
    
    
    /**
     * @param isVisible whether the icon is visible
     */
    public VCRssDirectory SetIconVisible (boolean isVisible)
    {
        _iconViewVisible = isVisible;
        // Before ViewDidLoad the view is null and this throws; the flag is still stored and
        // ViewDidLoad applies it later.
        try
        {
            _iconView.setVisibility(_iconViewVisible ? View.VISIBLE : View.GONE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return this;
    }
    
    /**
     * @param isVisible whether the back icon is visible
     */
    public VCRssDirectory SetBackIconVisible (boolean isVisible)
    {
        _iconViewBackVisible = isVisible;
        try
        {
            // INVISIBLE rather than GONE keeps the back icon's space in the header layout.
            _iconViewBack.setVisibility(_iconViewBackVisible ? View.VISIBLE : View.INVISIBLE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return this;
    }
    
    /**
     * @param isVisible whether the reload icon is visible
     */
    public VCRssDirectory SetReloadIconVisible (boolean isVisible)
    {
        _iconViewReloadVisible = isVisible;
        try
        {
            _iconViewReload.setVisibility(_iconViewReloadVisible ? View.VISIBLE : View.GONE);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return this;
    }
    
    /**
     * @param isVisible whether the title is visible
     */
    public VCRssDirectory SetTitleVisible (boolean isVisible)
    {
        _textViewTitleVisible = isVisible;
        try
        {
            _textViewTitle.setVisibility(_textViewTitleVisible ? View.VISIBLE : View.INVISIBLE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return this;
    }
    
    /**
     * @param color the background color
     */
    public VCRssDirectory SetEditBackgroundColor (int color)
    {
        // Read only when edit mode is next turned on; a list already in edit mode keeps its
        // current color.
        _editBackgroundColor = color;
        return this;
    }
    
    /**
     * @return the background color
     */
    public int EditBackgroundColor ()
    {
        return _editBackgroundColor;
    }
    
    // MARK: $Methods(ListAdapter)
    @Override
    public int getCount ()
    {
        // Rebuilds the cache on every call by reading prefix+0, prefix+1 and so on until a null or
        // empty value, so a blank key ends the list. Example: k0 and k1 set and k2 empty give a
        // count of 2 and two URLs in _strings.
        _strings = new ArrayList<String>();
        _count = 0;
        try
        {
            String tmp;
            tmp = _ud.StringValueForKey(_prefix + _count); 
            while (tmp != null && tmp.length() > 0)
            {
                _count ++;
                _strings.add(tmp);
                tmp = _ud.StringValueForKey(_prefix + _count);
            }
        }
        catch (Exception e)
        {
            
        }
        return _count;
    }

    @Override
    public Object getItem (int position)
    {
        // Rows are looked up through _strings by position instead, so no item object or id is
        // supplied.
        return null;
    }

    @Override
    public long getItemId (int position)
    {
        return 0;
    }

    @Override
    public int getItemViewType (int position)
    {
        return 0;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent)
    {
        // Relies on getCount having filled _strings for the same prefix; the list calls getCount
        // after each setAdapter.
        String obj = _strings.get(position);
        int padding = DPValue(15);
        // Only a newly created row gets the minimum height, gravity and text color; a recycled
        // convertView keeps what it already had.
        if (convertView == null)
        {
            TextView tv;
            convertView = tv = new TextView(_activity);
            tv.setMinHeight(DPValue(64));
            tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            tv.setTextColor(_textColor);
        }
        try 
        {
            TextView tv = (TextView) convertView;
            tv.setText(obj);
        }
        catch (Throwable e) {}
        // Padding is set on every call because a recycled row can move between the first position
        // and another. Example: with a 100 px header the first row's top padding is DPValue(15) +
        // 100, while every other row gets DPValue(15) on all sides.
        if (position == 0)
        {
            convertView.setPadding(padding, padding + _headHeight, padding, padding);
        }
        else
        {
            convertView.setPadding(padding, padding, padding, padding);
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount ()
    {
        return 1;
    }

    @Override
    public boolean hasStableIds ()
    {
        return false;
    }

    @Override
    public boolean isEmpty ()
    {
        // _strings is null until the first getCount, so the adapter reports empty before then.
        if (_strings == null || _strings.size() == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Observers are not kept, so stored changes are shown by setting this adapter on the list
     * again, which re-reads the count (invalidateViews alone would not).
     */
    @Override
    public void registerDataSetObserver (DataSetObserver observer)
    {
    }

    @Override
    public void unregisterDataSetObserver (DataSetObserver observer)
    {
    }

    @Override
    public boolean areAllItemsEnabled ()
    {
        return true;
    }

    @Override
    public boolean isEnabled (int position)
    {
        return true;
    }
    
    @Override
    public void onClick(View v)
    {
        if (v == _headBackTapReceiver)
        {
            // The close request runs whether or not the highlight is shown; with no listener the
            // resulting exception is swallowed.
            if (_listener != null && _iconViewBackVisible) 
                _headBackTapReceiver.setBackgroundColor(_tapColor);
            try {
                _listener.VCRssDirectoryShouldClose();
            } catch (Exception e) {}
        }
        else if (v == _addButton)
        {
            try
            {
                String str = _urlEntry.getText().toString();
                if (str.startsWith("http://") && str.length() > 7)
                {
                    _ud.SetValueForKey(str, _prefix + _count);
                    _ud.Synchronize();
                }
                _urlEntry.setText("");
                // Setting the adapter again makes the list call getCount, so the new entry appears
                // and _count advances.
                _listView.setAdapter(this);
            }
            catch (Throwable e) 
            {
            }
        }
        else if (v == _iconViewReload)
        {
            // Flashes the tap color on the reload icon for 500 ms, then shows the menu overlay.
            _iconViewReload.setBackgroundColor(_tapColor);
            _iconViewReload.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    _iconViewReload.setBackgroundColor(Color.TRANSPARENT);
                }
            }, 500);
            try
            {
                _menu.setVisibility(View.VISIBLE);
            }
            catch (Throwable e) {}
        }
        else if (v == _menu)
        {
            try
            {
                // A tap on the menu view itself, outside its items, hides the menu.
                _menu.setVisibility(View.GONE);
            }
            catch (Throwable e) {}
        }
        else if (v == _menuSwitchMode)
        {
            try
            {
                _menu.setVisibility(View.GONE);
            }
            catch (Throwable e) {}
            // Toggles between the two stored lists; any prefix other than k switches to k.
            if ("k".equals(_prefix))
            {
                _prefix = "h";
            }
            else
            {
                _prefix = "k";
            }
            // Reloads from the other prefix, and _count then refers to that list.
            _listView.setAdapter(this);
        }
        else if (v == _menuEditMode)
        {
            try
            {
                _menu.setVisibility(View.GONE);
            }
            catch (Throwable e) {}
            SetEditMode(!_editMode);
        }
    }
    
    /**
     * @param listener the listener to set
     * @return VCRssDirectory
     */
    public VCRssDirectory SetListener (Listener listener)
    {
        _listener = listener;
        return this;
    }
    
    /**
     * @return the listener
     */
    public Listener Listener ()
    {
        return _listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        try
        {
            if (_editMode)
            {
                // Clear all stored entries, then write back the remaining ones in order
                int c = 0;
                // Blanking every old key matters because the list shrinks by one, and the last old
                // slot must end up empty so that getCount stops there. Example: with k0=a, k1=b,
                // k2=c and a tap on position 1, all three keys are blanked, b is removed, then
                // k0=a and k1=c are written and k2 stays empty.
                String str = _ud.StringValueForKey(_prefix + c);
                while (str != null && str.length() > 0)
                {
                    _ud.SetValueForKey("", _prefix + c);
                    c++;
                    str = _ud.StringValueForKey(_prefix + c);
                }
                // The position indexes _strings, which follows the stored order because getCount
                // read it from key 0 upward.
                _strings.remove(position);
                c = 0;
                for (String s : _strings)
                {
                    _ud.SetValueForKey(s, _prefix + c);
                    c++;
                }
                _listView.setAdapter(this);
                _ud.Synchronize();
            }
            else {
            // Outside edit mode the URL goes to the listener; with no listener the exception is
            // swallowed and the tap does nothing.
            String str = _strings.get(position);
            _listener.VCRssDirectorySelectedUrl(str);
        }
        }
        catch (Exception e)
        {
            
        }
        
    }
    
    /**
     * @param mode the edit mode
     * @return VCRssDirectory this
     */
    public VCRssDirectory SetEditMode (boolean mode)
    {
        // Edit mode shows the URL field and add button, tints the list, and changes a row tap from
        // selecting a URL to deleting it.
        _editMode = mode;
        try
        {
            _menu.setVisibility(View.GONE);
        }
        catch (Throwable e) {}
        if (_editMode)
        {
            try
            {
                _urlEntry.setVisibility(View.VISIBLE);
            }
            catch (Throwable e) {}
            try
            {
                _addButton.setVisibility(View.VISIBLE);
            }
            catch (Throwable e) {}
            _listView.setBackgroundColor(_editBackgroundColor);
        }
        else
        {
            try
            {
                _urlEntry.setVisibility(View.GONE);
            }
            catch (Throwable e) {}
            try
            {
                _addButton.setVisibility(View.GONE);
            }
            catch (Throwable e) {}
            _listView.setBackgroundDrawable(_listBgDrawable);
        }
        return this;
    }
    
    /**
     * @return boolean edit mode
     */
    public boolean EditMode ()
    {
        return _editMode;
    }
}
