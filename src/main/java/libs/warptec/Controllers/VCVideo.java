/*
 * Shows a scrolling list of videos and playlists, acting as its own ListAdapter and click
 * listener. The rows come from flattening the tree in _xmlAppInitInfo._videoAndPlaylistChildren:
 * every direct child is listed, and an expanded playlist is followed by its own children,
 * recursively. Clicking a playlist row flips its expansion flag, adjusts the _expandedPlaylists
 * counter and rebuilds the flat list; clicking a video starts an activity built by
 * VideoViewController. LoadView creates the views in code, ViewDidLoad fills the list, and
 * ViewWillUnload folds all playlists and drops the ListView. Because observer registration does
 * nothing, every rebuild calls invalidateViews so the ListView asks for fresh rows.
 */
package libs.warptec.Controllers;

import android.app.Activity;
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

import libs.warptec.Parsers.WXmlAppInitInfo;
import libs.warptec.R;

public class VCVideo extends XmlInitViewController implements ListAdapter, AdapterView.OnItemClickListener {

    /**
     * Flattens in pre-order. For example, children [P (expanded, with V1 and V2), V3] give [P, V1,
     * V2, V3], while a collapsed P gives [P, V3]. Nested expanded playlists add their children the
     * same way.
     */
    private static ArrayList<WXmlAppInitInfo> VideoItemsFromAII(WXmlAppInitInfo iAii) {

        ArrayList<WXmlAppInitInfo> list = new ArrayList<WXmlAppInitInfo>();
        for (WXmlAppInitInfo listedAii : iAii._videoAndPlaylistChildren) {
            list.add(listedAii);
            if (listedAii._playlistIsExpanded) {
                list.addAll(VCVideo.VideoItemsFromAII(listedAii));
            }
        }
        return list;
    }

    /**
     * Clears the flag on this node and on every descendant, expanded or not, so the tree starts
     * fully collapsed the next time it is shown.
     */
    private static void FoldAllPlaylists(WXmlAppInitInfo iAii) {

        iAii._playlistIsExpanded = false;
        for (WXmlAppInitInfo listedAii : iAii._videoAndPlaylistChildren) {
            FoldAllPlaylists(listedAii);
        }
    }

    private ListView _listView = null;
    /**
     * The flattened rows now shown; getCount, getItemViewType and getView all index into it, so it
     * must be rebuilt after any change in expansion.
     */
    private ArrayList<WXmlAppInitInfo> listContents = new ArrayList<WXmlAppInitInfo>();


    public VCVideo(Activity activity) {

        super(activity);
        // Kept at 0 here, and InitWithXmlId also keeps it at 0 whatever id it is given, while
        // LoadView adds the views in code.
        _xmlId = 0;
    }


    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        return listContents.size();
    }

    @Override
    public Object getItem(int position) {

        // Rows are never looked up through getItem; onItemClick reads the item from the clicked
        // cell instead.
        return null;
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }


    /**
     * Returned view types must stay within 0 to getViewTypeCount() - 1, which is why
     * getViewTypeCount returns 2.
     */
    private final static int kViewTypePlaylist = 0;
    private final static int kViewTypeVideo = 1;

    @Override
    public int getItemViewType(int position) {

        Log.e("VCVideo", "ListView is Querying View type for position " + position);

        String stype = listContents.get(position)._Type;
        // Any type other than the video tag is treated as a playlist row.
        int itype = kViewTypePlaylist;
        if (WXmlAppInitInfo.kTagNamePlaylist.equals(stype))
            itype = kViewTypePlaylist;
        if (WXmlAppInitInfo.kTagNameVideo.equals(stype))
            itype = kViewTypeVideo;

        return itype;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Log.e("VCVideo", "ListView is Querying view for position " + position);

        if (position >= listContents.size())
            Log.e("VCVideo", "will raise exception");


        WXmlAppInitInfo item = listContents.get(position);

        ViewControllerView vcv = null;
        try {
            // A null convertView, one that is not a ViewControllerView, or one whose controller is
            // not a CellVCVideo makes these steps throw; cellController then stays null and a
            // fresh cell is built.
            vcv = (ViewControllerView) convertView;
        } catch (Throwable e1) {
        }

        CellVCVideo cellController = null;
        try {
            cellController = (CellVCVideo) vcv.ViewController();
        } catch (Throwable e1) {
        }

        //wenn item in convertView kongruent mit gesuchtem, cellController ist scho gsetzt
        boolean needsPlaylist = (WXmlAppInitInfo.kTagNamePlaylist.equals(item._Type));
        // A recycled cell is kept only when its kind matches the row, because playlist and video
        // cells use different layouts.
        if (cellController != null) {

            if ((cellController.RepresentsPlaylist()) && (needsPlaylist)) {
                // ist playlist und soll playlist sein: passt schon
                cellController.SetVideoInfo(item);

            } else if ((!cellController.RepresentsPlaylist()) && (!needsPlaylist)) {
                // ist video und soll video sein: passt scho
                cellController.SetVideoInfo(item);

            } else {
                // bringt nix...
                cellController = null;
            }

        }

        if (cellController == null) {
            cellController = new CellVCVideo(_activity);
            // The layout follows the row kind, so a playlist row gets libs_cell_vc_video_playlist;
            // the style comes from this controller's own init info.
            cellController.InitWithXmlId(needsPlaylist ? R.layout.libs_cell_vc_video_playlist : R.layout.libs_cell_vc_video_video);
            cellController.SetStyleInfo(_xmlAppInitInfo);
            cellController.SetVideoInfo(item);
        }
        // Called for both reused and new cells, so the cell reflects the item's current expansion
        // flag.
        cellController.UpdateExpansionState();
        return cellController.View();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public ViewController InitWithXmlId(int xmlId) {

        _xmlId = 0;
        return this;
    }

    @Override
    public boolean isEmpty() {
        // Counts only the direct children; each of them is always a row, so this is zero exactly
        // when the rebuilt flat list would be empty.
        return (_xmlAppInitInfo._videoAndPlaylistChildren.length == 0);
    }

    @Override
    public boolean isEnabled(int position) {

        return true;
    }

    @Override
    public void ItemsUpdated() {
        // Does nothing before LoadView or after ViewWillUnload, when _listView is null; the
        // rebuilt list follows each playlist's current expansion flag.
        if (_listView != null) {
            _xmlAppInitInfo._expandedPlaylists = 0;
            listContents = VCVideo.VideoItemsFromAII(_xmlAppInitInfo);
            // Needed because registerDataSetObserver ignores observers, so the ListView gets no
            // change notice; invalidateViews makes it ask for every visible row again.
            _listView.invalidateViews();

        }
    }

    @Override
    public void LoadView(ViewControllerView _contentView) {

        super.LoadView(_contentView);
        _view.setBackgroundColor(Color.TRANSPARENT);

        {
            // The background image and color views fill the view and are added before the list, so
            // the list, added to _view later, draws above them.
            _backgroundImageView = new ImageView(_activity);
            _backgroundImageView.setBackgroundColor(_xmlAppInitInfo._controllerColorBg.ToIntColor());
            _backgroundImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            _backgroundImageView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            _view.addView(_backgroundImageView);

            _backgroundColorView = new View(_activity);
            _backgroundColorView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            _backgroundColorView.setBackgroundColor(_xmlAppInitInfo._controllerColorBg.ToIntColor());
            _view.addView(_backgroundColorView);

            RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DPValue(48));
            // The list is placed with a BELOW rule on id 99, so changing this id means changing
            // that rule as well.
            _titleTextView = new TextView(_activity);
            _titleTextView.setId(99); // Ja komischer ort, man kann ihn aber wenn man will per id adressieren
            _titleTextView.setLayoutParams(titleLayoutParams);
            _contentView.addView(_titleTextView);

            RelativeLayout.LayoutParams backIndicatorLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DPValue(48));
            backIndicatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            backIndicatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            _backIndicatorView = new TextView(_activity);
            // The back indicator sits at the top left, inside the 48 dp band the title uses, with
            // its own id 98.
            _backIndicatorView.setId(98);
            _backIndicatorView.setLayoutParams(backIndicatorLayoutParams);
            _contentView.addView(_backIndicatorView);
        }

        // list View
        {
            RelativeLayout.LayoutParams listLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            listLayoutParams.addRule(RelativeLayout.BELOW, 99); // Ja komischer ort, man kann ihn aber wenn man will per id adressieren
            _listView = new ListView(_activity);
            _listView.setDivider(new ColorDrawable(_xmlAppInitInfo._controllerColorSeparator.ToIntColor()));
            _listView.setDividerHeight(DPValue(1));
            _listView.setLayoutParams(listLayoutParams);
            // This controller is both the adapter and the click listener for the list.
            _listView.setAdapter(this);
            _listView.setOnItemClickListener(this);
            _listView.setBackgroundColor(Color.TRANSPARENT);
            try {
                _listView.setCacheColorHint(Color.TRANSPARENT);

            } catch (Throwable e) {
            }
            // A transparent selector keeps pressed rows from drawing a highlight.
            _listView.setSelector(R.drawable.libs_transparent);
            _view.addView(_listView);
        }

        // RefreshView
        {
            TextView tv = new TextView(_activity);
            tv.setId(R.id.XmlInitViewController_RefreshView);
            _contentView.addView(tv);
        }

        // progressbar
        {
            // A full-size overlay with a centered large spinner; both start hidden (GONE).
            RelativeLayout.LayoutParams progressLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            _updateInProgressView = new RelativeLayout(_activity);
            _updateInProgressView.setBackgroundColor(0x80000000); // Black Alpha 0.5
            _updateInProgressView.setLayoutParams(progressLayoutParams);
            _updateInProgressView.setVisibility(View.GONE);
            _contentView.addView(_updateInProgressView);

            RelativeLayout.LayoutParams indicatorLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            indicatorLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            _updateInProgressView_ActivityIndicator = new ProgressBar(_activity, null, android.R.attr.progressBarStyleLarge);
            _updateInProgressView_ActivityIndicator.setVisibility(View.GONE);
            _updateInProgressView_ActivityIndicator.setLayoutParams(indicatorLayoutParams);

            ((RelativeLayout) _updateInProgressView).addView(_updateInProgressView_ActivityIndicator);

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        try {
            // The item comes from the clicked cell, not from position; any cast or null failure,
            // or a failure to start the activity, is swallowed and the click does nothing.
            ViewControllerView vcv = (ViewControllerView) view;
            CellVCVideo cell = (CellVCVideo) vcv.ViewController();
            WXmlAppInitInfo aii = cell.VideoInfo();
            if (WXmlAppInitInfo.kTagNamePlaylist.equals(aii._Type)) {
                aii._playlistIsExpanded = !aii._playlistIsExpanded;
                if (aii._playlistIsExpanded) {
                    // The counter tracks how many playlists are open and is set back to 0 by
                    // ItemsUpdated and ViewWillUnload.
                    _xmlAppInitInfo._expandedPlaylists++;
                } else {
                    _xmlAppInitInfo._expandedPlaylists--;
                }
                // The clicked cell is updated at once; the rebuild and invalidateViews then add or
                // remove the playlist's child rows below it.
                cell.UpdateExpansionState();
                listContents = VCVideo.VideoItemsFromAII(_xmlAppInitInfo);
                _listView.invalidateViews();

            } else {
                // Videos open in a separate activity, using the intent that VideoViewController
                // builds for the item's _videoUrl.
                VideoViewController vc = new VideoViewController(_activity, aii._videoUrl);
                _activity.startActivity(vc.IntentForPresentingControllerWithActivity());
            }
        } catch (Throwable e) {
        }
    }


    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

        //Do nothing
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

        //Do nothing
    }

    @Override
    public void ViewDidAppear() {

        super.ViewDidAppear();
    }

    @Override
    public void ViewDidDisappear() {

        super.ViewDidDisappear();
    }

    @Override
    public void ViewDidLoad() {

        super.ViewDidLoad();
        // Needs LoadView to have run first, since _listView is used here without a null check.
        listContents = VCVideo.VideoItemsFromAII(_xmlAppInitInfo);
        _listView.invalidateViews();
    }

    @Override
    public boolean ViewWillUnload() {
        try {
            // Folding from each listed row reaches the whole tree, because every direct child of
            // the root is always a row and folding goes through all descendants; errors are
            // ignored so the unload goes on.
            for (WXmlAppInitInfo aii : listContents) {
                FoldAllPlaylists(aii);
            }
        } catch (Exception e) {
        }
        _xmlAppInitInfo._expandedPlaylists = 0;
        // With the list view gone, ItemsUpdated does nothing until LoadView creates a new one.
        _listView = null;
        return super.ViewWillUnload();
    }


}
