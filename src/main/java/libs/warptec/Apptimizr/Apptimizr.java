/*
 * Keeps a small XML record in app-private storage (start and end times in epoch seconds, a device
 * id and two opt-in flags) and, once the user has opted in, posts a registration form to a fixed
 * server. The constructors load that record through readTimes and save it again only when makeUuid
 * had to invent a new id. setStarted, setEnded and setOptinAsked each change fields and then
 * rewrite the whole file. sendApptimizr gathers OS and app versions, the hashed id, a session id,
 * an optional last-known network location and the stored times into parallel key and value lists.
 * The inner NetworkTask subclass turns those lists into multipart fields.
 */
package libs.warptec.Apptimizr;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import libs.warptec.Legacy.NetworkTask;
import libs.warptec.Parsers.Parser;
import libs.warptec.Parsers.ParserElement;
import libs.warptec.R;

import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.protocol.BasicHttpContext;

/**
 * Acts as its own network listener; both callbacks only log, so a failed post is neither retried
 * nor recorded.
 */
public class Apptimizr implements NetworkTask.NetworkTaskListener {

// send general application info to tuneIn server
	

	public static boolean DEBUG = false;
	/**
	 * Static, so the variant set by setStarted on one instance is what every instance sends; it is
	 * not written to the file, and a new process starts again from "0".
	 */
	private static String Variant = "0";
	/**
	 * Cached for the whole process after the first sendApptimizr, so later calls skip the package
	 * lookup.
	 */
	private static String appVersion = null;
	/**
	 * Session id, created lazily by sid() and shared by all instances in the process.
	 */
	public static String sid = null;
	/**
	 * Set only by makeUuid when it falls back to a random id; the constructors use it to save that
	 * id at once, and writeTimesToDisk clears it.
	 */
	private boolean changedData = false;
	
	
	/**
	 * Keep the last location seen, so a send without a fix reuses this instance's previous
	 * coordinates, or "0.0".
	 */
	String lat  = "0.0";
	String lon  = "0.0";
	String OS   = "";
	String Version = "";
	String AppName = "";
	String HASH    = "";
	String Salt    = "";

	/**
	 * Tags of the stored record; readTimes replaces these objects with the ones parsed from the
	 * file, so the fields may point into a parsed tree until writeTimesToDisk relinks them.
	 */
	private ParserElement _started = new ParserElement("st", null);
	private ParserElement _ended = new ParserElement("en", null);
	private ParserElement _uuid = new ParserElement("uu", null);
	private ParserElement _optin = new ParserElement("op", null);
	private ParserElement _optinAsked = new ParserElement("opa", null);
	
	LocationManager locationMan = null;
	
	Context ctx = null;
	
	TuneInRegistrationNetworkTask transmission = null;
	
	/**
	 * Constructor salt; when null, sendApptimizr reads the salt from a string resource instead.
	 */
	private String secSalt;
	
	/**
	 * Posts keys[i] with values[i] as one multipart field, so the two lists must stay the same
	 * length and in the same order.
	 */
	private class TuneInRegistrationNetworkTask extends NetworkTask {
		public ArrayList<String> keys = new ArrayList<String>();
		public ArrayList<String> values = new ArrayList<String>();
		
		
		public TuneInRegistrationNetworkTask(){
			super(true);
			
			// NetworkTask.DEBUG is static, so this switches logging for every NetworkTask, not
			// just this one.
			NetworkTask.DEBUG = Apptimizr.DEBUG;
			
			if (Apptimizr.DEBUG) Log.e("AppTimizr", "creating NetworkTask");
			
			method = kMethodPost;
			url = "https://api.example/php/post.php";
			
			useCookies = false;
			debug = false;
			
		}

		@Override
		protected int methodForRequest() { return kMethodPost; } 

		@Override
		protected int countOfMultipartEntities() { return keys.size(); }
		
		@Override
		protected String nameOfMultipartEntity(int index) {
			String rs = keys.get(index);

			if(debug) Log.e("WarptecLog", "key: <" + rs + ">");
			
			return rs;
		}

		@Override
		protected ContentBody bodyOfMultipartEntity(int index) {
			// Preset to the placeholder so an index with no value still yields a body; null and
			// empty values are also sent as "(null)", never as an empty field.
			StringBody body = null;

			try { body = new StringBody("(null)"); } catch (Exception e) {}
			
			try {
				String rs = values.get(index);
				if (rs == null || rs.equals("")) 
					rs = "(null)";
				
				if(debug) Log.e("WarptecLog", "value: <" + rs + ">");
				
				body = new StringBody(rs);	
			}catch (Exception e) {}
				
			return body;
		}
		
	}

	/**
	 * Loads the record first; if makeUuid had to make a random id, the record is written straight
	 * back so the same id is found next time. With a usable Wi-Fi address nothing is written,
	 * since the same address is read again on the next start.
	 */
	public Apptimizr (Context context){
		ctx = context;
		
		secSalt = null;
		
		readTimes();
		
		if (changedData) writeTimesToDisk();
	}
	
	/**
	 * Same as the one-argument constructor, but the given salt takes precedence over the resource
	 * in every later send.
	 */
	public Apptimizr (Context context, String salt){
		ctx = context;
		
		secSalt = salt;
		
		readTimes();
		
		if (changedData) writeTimesToDisk();
	}

	/**
	 * Both methods hand the activity and this instance to TOS_TIR_Activity.optIn.
	 */
	public void testOptIn(Activity activity) {
		TOS_TIR_Activity.optIn(activity, this);
	}
	
	public void showOptIn(Activity activity) {
		TOS_TIR_Activity.optIn(activity, this);
	}

	/**
	 * True only when the stored op text is exactly "1"; a missing element or any other text gives
	 * false.
	 */
	public boolean optedInForLocationServices(){
		boolean rs = false;
		try {
			rs = _optin.text().equals("1");
		}catch(Throwable t) { }
		
		return rs;
	}
	
	/**
	 * Does nothing until the user has opted in. Builds a fresh task on every call and returns
	 * before the post completes; the outcome only reaches the listener callbacks.
	 */
	public void sendApptimizr() {
		if (Apptimizr.DEBUG) Log.e("AppTimizr", "sendApptimizr");
		
		if (!optedInForLocationServices()){
			if (Apptimizr.DEBUG) Log.e("AppTimizr", "sendApptimizr: No user permissions. Aborting.");
			return;
		}
		
		// If the package lookup fails, pinfo stays null and the NullPointerException on reading
		// versionName sets "1.0.0".
		if (Apptimizr.appVersion == null) {
			if (Apptimizr.DEBUG) Log.e("AppTimizr", "sendApptimizr: getting app version");
  			PackageInfo pinfo = null;
            try {
                pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            } catch (Exception e) {}
            
            try {
                Apptimizr.appVersion = pinfo.versionName;
            } catch (Exception e) { Apptimizr.appVersion = "1.0.0"; }
 
			if (Apptimizr.DEBUG) Log.e("AppTimizr", "sendApptimizr: app version is " + appVersion);
        }

		String useLocation = "";
		
		try { 
			if (secSalt != null) Salt = secSalt;
			else Salt = ctx.getResources().getString(R.string.tuneInSecurityNumber);
		}
		catch (Exception e){}
		
		try { useLocation = ctx.getResources().getString(R.string.tuneInUsesLocation);   } catch (Exception e){}
		
		// The location flag counts as on for any non-empty resource text other than "0", "no" or
		// "false" (the last two in any case); a missing resource leaves it empty, so off.
		if (useLocation.equals("0")) 	useLocation = ""; 
		if (useLocation.toLowerCase().equals("no")) 	useLocation = "";
		if (useLocation.toLowerCase().equals("false")) 	useLocation = "";
		if (useLocation.length() > 0){
			if (optedInForLocationServices()){
				try { locationMan = (android.location.LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE); } catch(Exception e) {}; 
			}
		}

		Location loc = null;
		
		// Only the network provider's cached fix is read; no location request is started. Without
		// permission or a manager, loc stays null.
		try { 
			if (locationMan != null){
				loc = locationMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);   
			}
		}
		catch (SecurityException e){
		}
		catch (IllegalArgumentException e){
		}
		catch (NullPointerException e){
		}
		catch (Exception e){
		}
		
		String latC = "";
		String lonC = "";
		
		// A null loc throws here and leaves both strings empty, so lat and lon below keep their
		// previous values.
		try { 
			latC = "" + loc.getLatitude();
			lonC = "" + loc.getLongitude();
		}
		catch (NullPointerException e){}
		catch (Exception e){}
        
		if(latC.length() > 0) lat = latC;
		if(lonC.length() > 0) lon = lonC;
		
        OS = "Android";
		
		try {
	        Version = android.os.Build.VERSION.RELEASE;				
		}
		catch (Exception e){
			Version = "none...caughtException";
		}
		
		String _Started = _started.text();
		String _Ended   = _ended.text();
		
		// Ties the two stored times to the salt: started "100", salt "s" and ended "200" hash the
		// string "100s200". The raw id is never sent, only its MD5 hex.
		HASH    = md5(_Started + Salt + _Ended);
		
		String UDID = md5(_uuid.text());
		
			
		try {
			AppName = ctx.getResources().getString(R.string.tuneInPackageName);
		}
		catch (Exception e){ AppName = "android.fail"; }
      
				
        if (Apptimizr.DEBUG) Log.e("AppTimizr", "sendApptimizr: creating network task");
		
		// Twelve fields go out in a fixed order; the lat and lng branch adds both keys and then
		// both values in the same order, so indexes still line up.
		transmission = new TuneInRegistrationNetworkTask();
        transmission.listener = this;        
        
		transmission.keys.add("os"); 				transmission.values.add(OS);
		transmission.keys.add("version"); 			transmission.values.add(Version);
		transmission.keys.add("AppName"); 			transmission.values.add(AppName); 
		transmission.keys.add("UDID"); 				transmission.values.add(UDID); 
		transmission.keys.add("sid"); 				transmission.values.add(sid());
		transmission.keys.add("variant"); 			transmission.values.add(Variant); 
		transmission.keys.add("appVersion");		transmission.values.add(appVersion);
        
        transmission.keys.add("securityNumber");    transmission.values.add(HASH);
        
        if(lat != null && lat.length() > 0 &&
           lon != null && lon.length() > 0) {
	        transmission.keys.add("lat"); 				transmission.keys.add("lng"); 
	        transmission.values.add(lat); 				transmission.values.add(lon);        	
        }
        else {
        	transmission.keys.add("lat"); 				transmission.keys.add("lng"); 
	        transmission.values.add("0.0"); 			transmission.values.add("0.0");
        }       
        
        transmission.keys.add("started");			transmission.values.add(_Started); 
        transmission.keys.add("ended");  			transmission.values.add(_Ended);
		
        if(transmission.debug) Log.e("WarptecLog", "logging");
        
        if (Apptimizr.DEBUG) Log.e("AppTimizr", "sendApptimizr: executing network task");
		
		transmission.execute();
		
	}

	/**
	 * Stores the current epoch second as the start, together with the variant, then saves the file
	 * at once. A getTime() of 1700000000123 ms gives "1700000000". Any exception leaves the old
	 * time in place.
	 */
	public void setStarted(int variantCode) {
		
		try {
			final Date now = new Date();
			
			// get the seconds since epoch
			long secs = now.getTime();
			secs /= 1000;

			_started.setText("" + secs);
			
			Variant = "" + variantCode;
			
			writeTimesToDisk();
		}catch (Exception e){ /* just don't update the time */}	
	
	}
	
	public void setStarted() {	
		setStarted(0);
	}

	/**
	 * Same conversion and save as setStarted, but for the end time; the variant is untouched.
	 */
	public void setEnded() {
		try{
			final Date now = new Date();
			
			// get the seconds since epoch
			long secs = now.getTime();
			secs /= 1000;

			_ended.setText("" + secs);
			
			writeTimesToDisk();
			
		}catch (Exception e){ /* just don't update the time */}
	}

	/**
	 * Any failure at open, read, parse or lookup resets all five fields to defaults with a new id.
	 * The parse-failure path skips closeStream because the stream is already closed by then.
	 */
	private void readTimes() {
		FileInputStream fis = null;
		
		try {
			// On a first run the file is missing; defaults are set, including both opt-in flags as
			// "0": nothing is sent before the user opts in.
			fis = ctx.getApplicationContext().openFileInput("StartTimes"); // it will not exist the first time you run
		}
		catch (Exception e) {
			_started.setText("0"); // not yet set
			_ended.setText("0");
			_uuid.setText(makeUuid());
			_optin.setText("0");
			_optinAsked.setText("0");
			
			closeStream(fis);
			
			return;
		}
		
		// One read of at most 1024 bytes, so the record must fit; unused bytes stay zero in the
		// decoded string.
		byte[] fileData = new byte[1024]; // stored as xml
		
		try { fis.read(fileData); }
		catch (Exception e) {
			_started.setText("0");
			_ended.setText("0");
			_uuid.setText(makeUuid());
			_optin.setText("0");
			_optinAsked.setText("0");
			
			closeStream(fis);

			return;
		}
		
		closeStream(fis);
		
		Parser parser = new Parser();
		try {
			String fileString = new String (fileData);
			parser.setInputString(fileString);
		}
		catch (Exception e){
			_started.setText("0");
			_ended.setText("0");
			_uuid.setText(makeUuid());
			_optin.setText("0");
			_optinAsked.setText("0");
		
		 return;
		}
		
		try {
			// Replaces the default elements with the parsed ones, so the times, id and flags saved
			// earlier are used from here on.
			_started  = parser.rootParserElement.childNamed("st");
			_ended    = parser.rootParserElement.childNamed("en");
			_uuid     = parser.rootParserElement.childNamed("uu");
			_optin    = parser.rootParserElement.childNamed("op");
			_optinAsked    = parser.rootParserElement.childNamed("opa");			
		}
		catch (Exception e){
			_started.setText("0");
			_ended.setText("0");
			_uuid.setText(makeUuid());
			_optin.setText("0");
			_optinAsked.setText("0");
		}
	}

	/**
	 * Swallows every error, including the null stream passed when opening failed.
	 */
	private void closeStream(FileInputStream stream){
		try { stream.close(); } 
		catch (Exception e){}
	}
	/**
	 * Rewrites the whole record from the five current elements under a root "r", in the order st,
	 * en, uu, op, opa.
	 */
	private void writeTimesToDisk() {
		
		FileOutputStream out = null;
		
		try {
			// The private mode replaces the whole file on each write.
			out = ctx.getApplicationContext().openFileOutput("StartTimes", Context.MODE_PRIVATE);
		}
			
		catch (final FileNotFoundException e){
			Log.e(">>> WarptecLog","could not open data file for writing");	
			
			closeOutputStream(out);
			return;
		}
		catch (final NullPointerException e){
			Log.e(">>> WarptecLog","could not open data file for writing");	
			Toast.makeText(ctx, "Files not supported on your device. Please mail info@company.example and report your device and system. Thanks!", Toast.LENGTH_LONG).show();
			return;
		}
		catch (final Exception e){
			Log.e(">>> WarptecLog","could not open data file for writing");	
			return;
		}
	
        // package up the saved state for writing to disk
		_started.setPrevSibling(null);
		_ended.setPrevSibling(null);
		_uuid.setPrevSibling(null);
		_optin.setPrevSibling(null);
		_optinAsked.setPrevSibling(null);
		
		_started.setSibling(null);
		_ended.setSibling(null);
		_uuid.setSibling(null);
		_optin.setSibling(null);
		_optinAsked.setSibling(null);
		
		_started.setChild(null);
		_ended.setChild(null);
		_uuid.setChild(null);
		_optin.setChild(null);
		_optinAsked.setChild(null);
		
		ParserElement data = new ParserElement("r", null);
		data.setChild(_started);

		_started.setSibling(_ended);
		_ended.setSibling(_uuid);
		_uuid.setSibling(_optin);
		_optin.setSibling(_optinAsked);
		_optinAsked.setSibling(null);
		
		// write this thing away
		
		String outputString = data.encodeXML(null, 0);
		try {
			out.write(outputString.getBytes());
		}
		catch (Exception e) {
			Log.e(">>> WarptecLog", "could not write to file");
		}
		// Cleared even when the write failed, so nothing tries to save the record again.
		changedData = false;

		closeOutputStream(out);
	}

	private void closeOutputStream(FileOutputStream out) {
		try { out.close(); }
		catch (Exception e){}
	}
	
	/**
	 * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
	 * charset, or "MD5_error" on any failure.
	 */
	private String md5(String in) {
	    MessageDigest digest;
	    try {
	        digest = java.security.MessageDigest.getInstance("MD5");
	        try { digest.reset();      }
	        catch (Throwable t) {}
	        try { digest.update(in.getBytes()); }
	        catch (Throwable t) {}
  
		    String s;
	    	try {
			    byte[] bytes = digest.digest();
			    final int l = bytes.length;  
			    final StringBuilder sb = new StringBuilder(l << 1);
			    // Each byte gives two hex digits, high nibble first, and the masks drop the sign
			    // of negative bytes. Byte 0xA3 gives "a" then "3"; 16 digest bytes give 32
			    // characters.
			    for (int i=0; i<l; ++i) {
			        sb.append(Character.forDigit((bytes[i] & 0xF0) >> 4, 16));
			        sb.append(Character.forDigit((bytes[i] & 0x0F), 16));
			    }
			
			    return sb.toString();
	    	}
	    	catch (Throwable t) {
	    		s = "MD5_error";
	    	}

	        return s;
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	        	
		return "MD5_error";
	}

	@Override
	public void networkTaskFinished(NetworkTask request) {
		if (Apptimizr.DEBUG) Log.e("AppTimizr", "networkTaskFinished");
		if(request.debug) Log.e(">>> WarptecLog", "success");
	}

	@Override
	public void networkTaskFailed(NetworkTask request) {
		if (Apptimizr.DEBUG) Log.e("AppTimizr", "networkTaskFailed");
		if(request.debug) Log.e(">>> WarptecLog", "fail");
	}

	/**
	 * Ignores the context; the task itself is built with useCookies false.
	 */
	public void setHttpContext(BasicHttpContext httpContext) {
		// don't use cookies
	}

	public BasicHttpContext httpContext() {
		// don't use cookies
		return null;
	}

	/**
	 * Uses the Wi-Fi MAC address when it is usable. Otherwise it takes a random UUID with the
	 * current milliseconds appended and flags the record as changed so that it gets saved.
	 */
	private String makeUuid() {
		boolean wasSet = false;
		String UDID = null;
		
		try { 
			final WifiManager wimanager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);		
			// The Wi-Fi MAC address is used as the id; a missing or empty one, or the placeholder
			// that devices report in place of their own, leads to the random fallback.
			UDID = wimanager.getConnectionInfo().getMacAddress();
			wasSet = UDID != null && UDID.length() > 0 && !UDID.equals("02:00:00:00:00:00");
		}
		catch (NullPointerException e){ }

		// fall back to a random UUID plus the current time
		if (!wasSet){
			Date now = new Date();
			
			UUID uuid = UUID.randomUUID();
			UDID = uuid.toString() + now.getTime();

			changedData = true;
		}
		
		// Never null here: a null address takes the random fallback above.
		if(UDID == null) UDID = "";
		
		return UDID;
	}
	
	/**
	 * Always records that the user was asked, stores the answer as "1" or "0" and saves at once,
	 * so optedInForLocationServices reflects the choice immediately.
	 */
	public void setOptinAsked(boolean result) {
		_optinAsked.setText("1");

		if (result)
			_optin.setText("1");
		else
			_optin.setText("0");
		
		writeTimesToDisk();
	}
	
	
	/**
	 * MD5 hex of the stored id, the same value sendApptimizr sends as UDID.
	 */
	public String obfuscatedUuid() {
		return md5(_uuid.text());
	}
	
	/**
	 * Created on first use from the current milliseconds and then fixed for the life of the
	 * process; it is not saved to the file.
	 */
	public String sid() {
		if (sid == null)
			sid = md5("" + (new Date()).getTime());
		
		return sid;
	}
	
}
