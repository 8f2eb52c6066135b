/*
 * Builds a vertical list of cells, one for each child controller description, and opens the
 * matching controller in a new activity when a cell is tapped. On load the child list comes from
 * the XML init info, unless SetChildControllers set it earlier. Each UpdateUI call rebuilds the
 * whole list. A tap creates the controller, gives it this menu's data bundle, hands it over
 * through a static field on ViewControllerActivity and starts the activity from the controller's
 * intent.
 */
package libs.warptec.Controllers;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import libs.warptec.Activities.ViewControllerActivity;
import libs.warptec.Parsers.WXmlAppInitInfo;
import libs.warptec.R;

public class VCMenu extends XmlInitViewController implements View.OnClickListener {

	private static final boolean VCMenuDebug = false;
	
	/**
	 * Starts empty; _ViewDidLoad fills it from the init info only while it is still empty, so
	 * controllers set beforehand are kept.
	 */
	protected WXmlAppInitInfo[] _childControllers = new WXmlAppInitInfo[0];
	protected LinearLayout _ContentView = null;
	
	public VCMenu(Activity activity) {
		super(activity);
		_xmlId = R.layout.libs_vc_menu;
	}
	
	@Override
	public void LoadView(ViewControllerView contentView) {
		
	}
	
	@Override
	public void _ViewDidLoad() {
		try {
			if ( _childControllers.length == 0 ) _childControllers = _xmlAppInitInfo._controllerChildren;
		} catch( Throwable t ) {}
		try {
			_ContentView = (LinearLayout)_view.findViewById( R.id.VCMenu_ContentView );
		} catch( Throwable t ) {}
		UpdateUI();
	}
	
	@Override
	public void ViewDidDisappear() {
		UnloadView();
	}
	
	@Override
	public void ViewDidAppear() {
		UpdateUI();
	}
	
	@Override
	public boolean ViewWillUnload() {
		// Clears the content view reference after ViewDidDisappear calls UnloadView.
		_ContentView = null;
		return true;
	}
	
	public void _DownloadCompletedForUrl_Threaded(String urlString, byte[] byteArray) {
		
	}
	
	public void UpdateUI() {
		try {
			// Nothing is built until a data bundle is present; any failure, such as a null
			// _ContentView before load, is caught and printed.
			if ( _dataBundle != null ) {
				int i = 0; 
				// Old cells go first so repeated calls do not stack copies.
				_ContentView.removeAllViews();
				View separator;
				// Separators are 1 px high and cells 56 dp, converted by DPValue; every added view
				// shares these two param objects.
				LinearLayout.LayoutParams
					separatorLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1),
					controllerLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, DPValue(56));
				VCMenu_ViewControllerCell cell;
				for( WXmlAppInitInfo info : _childControllers ) {
					++i;
					
					// a separator goes between consecutive cells
					if ( i > 1 ) {
						separator = new View(_activity);
						separator.setBackgroundColor(_xmlAppInitInfo._controllerColorSeparator.ToIntColor());
						separator.setLayoutParams(separatorLp);
						_ContentView.addView(separator);
					}
					
					cell = new VCMenu_ViewControllerCell(_activity, _dataBundle, info, _xmlAppInitInfo);
					cell.View().setLayoutParams(controllerLp);
					_ContentView.addView(cell.View());
					// The listener sits on the cell's view, so onClick gets that
					// ViewControllerView and reaches the cell through it.
					cell.View().setOnClickListener(this);
				}
			}
		} catch( Throwable t ) { t.printStackTrace(); }
	}

	public void SetChildControllers(WXmlAppInitInfo[] childControllers) {
		_childControllers = childControllers;
		UpdateUI();
	}
	
	public void SetChildControllers( ArrayList<WXmlAppInitInfo> infos ) {
		// Copies into a new array, so later changes to the list are not seen by the menu.
		_childControllers = new WXmlAppInitInfo[ infos.size() ];
		for ( int i = 0; i < infos.size(); ++i ) {
			_childControllers[i] = infos.get(i);
		}
		UpdateUI();
	}
	
	public ArrayList<WXmlAppInitInfo> ChildControllers() {
		ArrayList<WXmlAppInitInfo> infos = new ArrayList<WXmlAppInitInfo>();
		// Builds a new list on each call; editing it changes nothing until it is passed back to
		// SetChildControllers.
		for ( WXmlAppInitInfo info : _childControllers ) infos.add(info);
		return infos;
	}

	@Override
	public void onClick(View v) {
		ViewControllerView vcv = null;
		try {
			// A view of another type leaves vcv null, and the exception in the next block is
			// caught and printed.
			vcv = (ViewControllerView)v;
		} catch( Throwable t ) { }
		try {
			VCMenu_ViewControllerCell vc = (VCMenu_ViewControllerCell)vcv.ViewController();
			
			XmlInitViewController vci = vc.ViewControllerChildInitInfo().MakeViewController(_activity);
			vci.SetDataBundle(_dataBundle);
			
			// The new controller is handed over through the static DisplayViewController field
			// before startActivity. A failure here is only logged.
			ViewControllerActivity.DisplayViewController = vci;
			Intent i = vci.IntentForPresentingControllerWithActivity();
			_activity.startActivity(i);
			
		} catch( Throwable t ) { t.printStackTrace(); }
	}
}
