/*
 * Classifies the active network connection into one of five ordered ReachabilityMode levels, from
 * Offline through GPRS, EDGE and UMTS to WIFI. A single ConnectivityManager, obtained in the
 * constructor, is kept in a static field shared by all instances. SharedWReachability creates the
 * first instance lazily from an activity. ConnectionType reads the active network's type and
 * subtype, falls back to Offline when there is no active network, and maps mobile subtypes onto
 * the intermediate levels.
 */
package libs.warptec.Interop;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Android Interop class.
 * 
 * deals with Reachability intracacies. To use this class, the application MUST have the following lines in the manifest file:
 * Add the following lines to the manifest file
 *  <uses-permission android:name="android.permission.ACCESS_NETWORK_STATE" />

 */
public class WReachability {

	public static WReachability shared = null;
	
    private static ConnectivityManager connMgr = null;
	
	public static ConnectivityManager ConnectivityManager() {
	    return connMgr;
	}
	
	public static WReachability SharedWReachability(Activity activity) {
		if (shared == null) {
			shared = new WReachability(activity);
		}
		return shared;
	}
	
	public static class ReachabilityMode {

		/**
		 * Levels are ordered by _modeValue, which HigherStatus and LowerStatus compare. For
		 * example, GPRS.HigherStatus(WIFI) returns WIFI because 4 > 1, and equal values return the
		 * receiver itself.
		 */
		public static final ReachabilityMode Offline = modeWithValue(0);
		public static final ReachabilityMode GPRS = modeWithValue(1);
		public static final ReachabilityMode EDGE = modeWithValue(2);
		public static final ReachabilityMode UMTS = modeWithValue(3);
		public static final ReachabilityMode WIFI = modeWithValue(4);

		private int _modeValue = 0;
		
		private static ReachabilityMode modeWithValue(int Val) {
			ReachabilityMode m = new ReachabilityMode();
			m._modeValue = Val;
			return m;
		}
		
		public ReachabilityMode HigherStatus(ReachabilityMode otherMode) {
			return otherMode._modeValue > this._modeValue ? otherMode : this;
		}
		
		public ReachabilityMode LowerStatus(ReachabilityMode otherMode) {
			return otherMode._modeValue < this._modeValue ? otherMode : this;
		}
		
		public int ModeValue() {
			return this._modeValue;
		}
	}
	
	/**
	 * Each construction replaces both the shared instance and the static manager, so the latest
	 * activity's service is used everywhere.
	 */
	public WReachability(Activity activity) {
		connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shared = this;
	}	
	
	public ReachabilityMode ConnectionType() {
		
		ReachabilityMode connState = ReachabilityMode.Offline;
		// -1 matches no case below. If getActiveNetworkInfo() returns null, the
		// NullPointerException is logged and the result stays Offline.
		int type = -1;
		int subtype = -1;
		
		try {
			type = connMgr.getActiveNetworkInfo().getType();
		} catch (Exception e){
			Log.e(this.getClass()+"","EXC");
	        e.printStackTrace();
		}
		
		try {
			subtype= connMgr.getActiveNetworkInfo().getSubtype();
		} catch (Exception e){
			Log.e(this.getClass()+"","EXC");
	        e.printStackTrace();
		}
		
		
		switch(type){
		case(ConnectivityManager.TYPE_MOBILE):
			// Mobile subtypes not listed here, such as LTE, count as UMTS.
			switch (subtype) {
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				connState = ReachabilityMode.EDGE;
				break;
			case TelephonyManager.NETWORK_TYPE_CDMA:
				connState = ReachabilityMode.EDGE;
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				connState = ReachabilityMode.EDGE;
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				connState = ReachabilityMode.UMTS;
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				connState = ReachabilityMode.UMTS;
				break;
			case TelephonyManager.NETWORK_TYPE_GPRS:
				connState = ReachabilityMode.GPRS;
				break;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				connState = ReachabilityMode.UMTS;
				break;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				connState = ReachabilityMode.UMTS;
				break;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				connState = ReachabilityMode.UMTS;
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				connState = ReachabilityMode.UMTS;
				break;
			case TelephonyManager.NETWORK_TYPE_IDEN: // 2G
				connState = ReachabilityMode.GPRS;
				break;
			default:
				connState = ReachabilityMode.UMTS;
				break;
			}
			break;

		// WiMAX is reported as WIFI, the highest level. Other network types, such as Ethernet,
		// keep Offline because the switch has no default.
		case(ConnectivityManager.TYPE_WIFI):
			connState = ReachabilityMode.WIFI;
			break;
		case(ConnectivityManager.TYPE_WIMAX):
			connState = ReachabilityMode.WIFI;
			break;
		}
		
		return connState;
	}
}
