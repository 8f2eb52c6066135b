/*
 * Turns one node of an XML app description into a tree of settings objects, one for each
 * controller, video or playlist element, and can turn a node into a view controller and launch
 * intent. InitWithParserElement reads each known child tag, rewrites address prefixes against
 * static root paths, and then recurses into controller, video and playlist children. All instances
 * share static state: URL root paths that are set lazily, plus lists of source URLs to preload and
 * to overwrite, which fill up as nodes are parsed. Addresses are resolved at parse time, so root
 * paths must be set before parsing. MakeViewController finds a controller class by name and hands
 * it this node, and IntentWithCallingActivity passes the result to ViewControllerActivity through
 * a static field.
 */
package libs.warptec.Parsers;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

import libs.warptec.Activities.ViewControllerActivity;
import libs.warptec.Controllers.ViewController;
import libs.warptec.Controllers.XmlInitViewController;
import libs.warptec.Interop.WDisplayMetrics;
import libs.warptec.Interop.WScreen;

public class WXmlAppInitInfo
{
	
	/**
	 * Default root, used only when UrlRootPath() is called before any SetUrlRootPath.
	 */
	public static String WebBasePath = "http://192.168.0.11/~appuser/SR_Xml/";
	
	public int _expandedPlaylists = 0;
	
	private static String UrlRootPath = null;
	private static String UrlRootPath_Image = null;
	private static ArrayList<String> NeededUrls=null;
	private static ArrayList<String> OverwriteUrls=null;
	private ParserElement _rootElement = null;
	
	public static String kTagNameCommonId="id";
	public static String kTagNameCommonTitle="title";
	public static String kTagNameCommonDescription="description";
	public static String kTagNameCommonImage="image";
	public static String kTagNameCommonTechinfo="techinfo";
	
	public static String kTagNameController="controller";
	public static String kTagNameControllerClass="classname";
	public static String kTagNameControllerAccentColor="coloraccent";
	public static String kTagNameControllerTextColor="colortext";
	public static String kTagNameControllerBgColor="colorbg";
	public static String kTagNameControllerBgImage="bgimage";
	public static String kTagNameControllerIcon="icon";
	public static String kTagNameControllerSource="source";
	public static String kTagNameControllerSubItems="items";
	public static String kTagNameControllerUrlSourceNoAutoload="source-no-autoload";
	public static String kTagNameControllerUrlSourceForceReload="source-forceReload";
	public static String kTagNameControllerUrlSourceForceASCII="source-forceASCII";
	public static String kTagNameControllerPullToRefresh="pullToRefresh";
	
	public boolean _controllerPullToRefresh=false;

	public static String kTagNameVideo="video";
	public static String kTagNameVideoUrl="android-url";
	
	public static String kTagNamePlaylist="playlist";
	
	public boolean _Android_suppressTitleView=false;
	
	public String _Type=null;
	public int _id = -1;
	
	public String _controllerClass = "";
	/**
	 * The defaults stay in effect whenever the matching tag is missing or fails to decode, because
	 * every read below swallows its exception.
	 */
	public WColor _controllerColorText = new WColor(0,0,0,255);
	public WColor _controllerColorSeparator = new WColor(0,0,0,127);
	public WColor _controllerColorBg = new WColor(0,0,0,0);
	public WColor _controllerColorAccent = new WColor(0,0,0,255);
	public String _controllerUrlBgImage = "";
	public String _controllerUrlIcon = "";
	public String _controllerUrlSource = "";
	public boolean _controllerUrlSource_forceASCII=false;
	public boolean _controllerUrlSource_forceReload=false;
	
	public String _strTitle="";
	public String _strDescription="";
	public WXmlAppInitInfo[] _controllerChildren = new WXmlAppInitInfo[0];
	
	public String _image = "";
	public boolean _hasBackIndicator = true;
	
	public String _videoUrl = "";
	
	public String _techInfo = "";
	
	public WXmlAppInitInfo[] _videoAndPlaylistChildren = new WXmlAppInitInfo[0];
	
	public boolean _playlistIsExpanded = false;
	
	/**
	 * Set only on children parsed under a playlist node, pointing back to that playlist.
	 */
	public WXmlAppInitInfo _masterPlaylist = null; 
	
	/**
	 * Built lazily from the bundle root plus a resolution fragment. It is cached until
	 * SetUrlRootPath clears it, so it is rebuilt against the new root.
	 */
	public static String ImageUrlRootPath()
	{
		if(UrlRootPath_Image==null)
		{
			UrlRootPath_Image = UrlRootPath() + "img/" + WScreen.ResolutionDependentUrlFragment + "/";
		}
		return UrlRootPath_Image;
	}
	
	public static ArrayList<String> NeededUrls()
	{
		if(NeededUrls==null)
		{
			NeededUrls = new ArrayList<String>();
		}
		return NeededUrls;
	}
	
	public static ArrayList<String> OverwriteUrls()
	{
		if(OverwriteUrls==null)
		{
			OverwriteUrls = new ArrayList<String>();
		}
		return OverwriteUrls;
	}
	
	/**
	 * Replaces prefixes anywhere in the string, not just at the start. For example, "image:a.png"
	 * becomes ImageUrlRootPath()+"a.png", and "platform:x" becomes root+"platform/android/x". A
	 * null address throws, and callers catch that.
	 */
	public static String ResolveAddress(String address)
	{
		address = address.replace("bundle:", UrlRootPath());
		address = address.replace("image:", ImageUrlRootPath());
		address = address.replace("platform:", UrlRootPath()+"platform/android/");
		address = address.replace("%SCREENWIDTH%", ""+ WDisplayMetrics.ScreenWidth);
		address = address.replace("%SCREENHEIGHT%", ""+ WDisplayMetrics.ScreenHeight);
		return address;
	}
	
	/**
	 * Tests the raw, unresolved text. Sources that use one of these prefixes are kept out of the
	 * overwrite list.
	 */
	public static boolean ReferencesBundle(String t)
	{
		if(null==t || t.length()==0)
			return false;
		return (t.contains("bundle:") || t.contains("image:") || t.contains("platform:"));
	}
	
	/**
	 * Empty and null URLs are ignored, so a node without a source adds nothing. Duplicates are not
	 * checked here; the caller checks for them.
	 */
	public static void AddNeededUrl(String u)
	{
		if(NeededUrls==null)
		{
			NeededUrls = new ArrayList<String>();
		}
		if(u!=null && u.length() > 0)
		{
			NeededUrls.add(u);
		}
	}
	
	public static void AddOverwriteUrl(String u)
	{
		if(OverwriteUrls==null)
		{
			OverwriteUrls = new ArrayList<String>();
		}
		if(u!=null && u.length() > 0)
		{
			OverwriteUrls.add(u);
		}
	}
	
	/**
	 * A later SetUrlRootPath discards this value, so call it after setting the bundle root.
	 */
	public static void SetImageUrlRootPath(String val)
	{
		if(val!=null && val.length()>0)
		{
			if(!val.endsWith("/"))
			{
				val = val + "/";
			}
			UrlRootPath_Image 	= val;
		}
		
	}
	
	/**
	 * Appends the trailing slash so that prefix replacement joins cleanly, e.g. "a/b" becomes
	 * "a/b/". Null or empty input leaves both roots unchanged.
	 */
	public static void SetUrlRootPath(String val)
	{
		if(val!=null && val.length()>0)
		{
			if(!val.endsWith("/"))
			{
				val = val + "/";
			}
			UrlRootPath 		= val;
			UrlRootPath_Image 	= null;
		}
	}
	
	public static String UrlRootPath()
	{
		if(UrlRootPath==null)
		{
			SetUrlRootPath(WebBasePath);
		}
		return UrlRootPath;
	}
	
	/**
	 * Hook for subclasses, run once at the end of InitWithParserElement with the stored root
	 * element.
	 */
	protected void InitializeSubclassData(ParserElement root)
	{
		
	}
	
	/**
	 * Each tag is read in its own try block, so a missing or bad tag only leaves that field at its
	 * default.
	 */
	public void InitWithParserElement(ParserElement root)
	{
		boolean useItemsPointer = false;
		String buffer = null;
		
		try
		{
			buffer = root.name();
			// An "items" wrapper node keeps the existing _Type and _rootElement. Only its children
			// are scanned, and the field reads are skipped.
			if("items".equals(buffer))
			{
				useItemsPointer = true;
				buffer = _Type;
			}
			else
			{
				_rootElement = root;
			}
			_Type = buffer;
		}
		catch(Throwable t){}
		
		boolean preload = true;
		String bufferRaw=null;
		if(!useItemsPointer)
		{
			try
			{
				_id = Integer.parseInt(_rootElement.childNamed(kTagNameCommonId).text());
			}
			catch(Throwable t){}
			try
			{
				_controllerClass = _rootElement.childNamed(kTagNameControllerClass).text();
			}
			catch(Throwable t){}
			try
			{
				_controllerColorText.Decode(_rootElement.childNamed(kTagNameControllerTextColor).text());
				// The separator colour is decoded from the text colour tag and then given half its
				// alpha, e.g. 255 becomes 127 by integer division.
				_controllerColorSeparator.Decode(_rootElement.childNamed(kTagNameControllerTextColor).text());
				_controllerColorSeparator.Alpha = _controllerColorSeparator.Alpha/2;
			}
			catch(Throwable t){}
			try
			{
				_controllerColorBg.Decode(_rootElement.childNamed(kTagNameControllerBgColor).text());
			}
			catch(Throwable t){}
			try
			{
				_controllerColorAccent.Decode(_rootElement.childNamed(kTagNameControllerAccentColor).text());
			}
			catch(Throwable t){}
			try
			{
				_controllerUrlBgImage = ResolveAddress(_rootElement.childNamed(kTagNameControllerBgImage).text());
			}
			catch(Throwable t){}
			try
			{
				_controllerUrlIcon = ResolveAddress(_rootElement.childNamed(kTagNameControllerIcon).text());
			}
			catch(Throwable t){}
			try
			{
				// Only the first character counts: a value starting with "y" or "t" in any case
				// disables preloading. An empty value throws on substring, so preloading stays on.
				buffer = _rootElement.childNamed(kTagNameControllerUrlSourceNoAutoload).text().toLowerCase().substring(0,1);
				preload = !("y".equals(buffer) || "t".equals(buffer));
			}
			catch(Exception e){}
			try
			{
				// The raw text is kept so that ReferencesBundle can test it before its prefixes
				// are resolved.
				bufferRaw = _rootElement.childNamed(kTagNameControllerSource).text();
				_controllerUrlSource = ResolveAddress(bufferRaw);
			}
			catch(Throwable t){}
			try
			{
				_strTitle = _rootElement.childNamed(kTagNameCommonTitle).text();
			}
			catch(Throwable t){}
			try
			{
				_strDescription = _rootElement.childNamed(kTagNameCommonDescription).text();
			}
			catch(Throwable t){}
			try
			{
				_image = ResolveAddress(_rootElement.childNamed(kTagNameCommonImage).text());
			}
			catch(Throwable t){}
			try
			{
				_videoUrl = ResolveAddress(_rootElement.childNamed(kTagNameVideoUrl).text());
			}
			catch(Throwable t){}
			try
			{
				_techInfo =  _rootElement.childNamed(kTagNameCommonTechinfo).text();
			}
			catch(Throwable t){}
			try
			{
				// Each flag is reset to false before reading, so "Yes" or "true" gives true, while
				// "no" or an empty or missing tag gives false.
				_controllerUrlSource_forceASCII = false;
				buffer = _rootElement.childNamed(kTagNameControllerUrlSourceForceASCII).text().toLowerCase().substring(0,1);
				_controllerUrlSource_forceASCII = ("y".equals(buffer) || "t".equals(buffer));
			}
			catch(Throwable t){}
			
			try
			{
				_controllerUrlSource_forceReload=false;
				buffer = _rootElement.childNamed(kTagNameControllerUrlSourceForceReload).text().toLowerCase().substring(0,1);
				_controllerUrlSource_forceReload = ("y".equals(buffer) || "t".equals(buffer));
			}
			catch(Throwable t){}
			try
			{
				_controllerPullToRefresh=false;
				buffer = _rootElement.childNamed(kTagNameControllerPullToRefresh).text().toLowerCase().substring(0,1);
				_controllerPullToRefresh = ("y".equals(buffer) || "t".equals(buffer));
			}
			catch(Throwable t){}
		}
		
		// On an items node, _controllerUrlSource keeps its earlier value. An empty source is
		// dropped by AddNeededUrl.
		if(preload && !NeededUrls().contains(_controllerUrlSource))
		{
			AddNeededUrl(_controllerUrlSource);
		}
		// Only sources that do not use a bundle, image or platform prefix go into the overwrite
		// list. bufferRaw is null on an items node, so that test passes there.
		if(preload && !ReferencesBundle(bufferRaw) && !OverwriteUrls().contains(_controllerUrlSource))
		{
			AddOverwriteUrl(_controllerUrlSource);
		}
		
		try
		{
			ParserElement loopRoot;
			// A playlist scans its own children, a controller scans its "items" child, and an
			// items wrapper scans itself.
			if(kTagNamePlaylist.equals(_Type))
			{
				loopRoot = root;
			}
			else if(!useItemsPointer)
			{
				loopRoot = _rootElement.childNamed(kTagNameControllerSubItems);
			}
			else
			{
				loopRoot = root;
			}
			ArrayList<ParserElement> controllers = new ArrayList<ParserElement>();
			ArrayList<ParserElement> videosAndPlaylists = new ArrayList<ParserElement>();
			
			ParserElement subi = loopRoot.child();
			if(kTagNamePlaylist.equals(_Type))
			{
				subi = root.child();
			}
			while(subi!=null)
			{
				if(kTagNameController.equals(subi.name()))
				{
					controllers.add(subi);
				}
				else if(kTagNameVideo.equals(subi.name()))
				{
					videosAndPlaylists.add(subi);
				}
				else if(kTagNamePlaylist.equals(subi.name()))
				{
					videosAndPlaylists.add(subi);
				}
				// Tags other than controller, video and playlist are skipped.
				subi = subi.sibling();
			}
			
			try
			{
				int idx=0;
				// If a child throws, the loop stops, and the array keeps nulls in the remaining
				// slots.
				_controllerChildren = new WXmlAppInitInfo[controllers.size()];
				for(ParserElement el: controllers)
				{
					WXmlAppInitInfo child = new WXmlAppInitInfo();
					child.InitWithParserElement(el);
					_controllerChildren[idx++] = child;
				}
			}
			catch(Throwable t){}
			
			try
			{
				int idx=0;
				_videoAndPlaylistChildren = new WXmlAppInitInfo[videosAndPlaylists.size()];
				for(ParserElement el: videosAndPlaylists)
				{
					WXmlAppInitInfo child = new WXmlAppInitInfo();
					child.InitWithParserElement(el);
					// This tests the parent's type, so only children of a playlist get a back
					// link.
					if(kTagNamePlaylist.equals(_Type))
					{
						child._masterPlaylist = this;
					}
					_videoAndPlaylistChildren[idx++] = child;
				}
			}
			catch(Throwable t){}
		}
		catch(Throwable t){}
		
		try
		{
			InitializeSubclassData(_rootElement);
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	/**
	 * Shallow copy: the child arrays, colour objects and master playlist are shared with the
	 * original, not duplicated. _Android_suppressTitleView and _expandedPlaylists are not copied
	 * and keep their defaults.
	 */
	public WXmlAppInitInfo Copy()
	{
		
		WXmlAppInitInfo info = new WXmlAppInitInfo();
		
		try
		{
			info._controllerChildren = _controllerChildren;
			info._controllerClass = _controllerClass;
			info._controllerColorBg = _controllerColorBg;
			info._controllerColorSeparator = _controllerColorSeparator;
			info._controllerColorText = _controllerColorText;
			info._controllerColorAccent = _controllerColorAccent;
			info._controllerUrlBgImage = _controllerUrlBgImage;
			info._controllerUrlIcon = _controllerUrlIcon;
			info._controllerUrlSource = _controllerUrlSource;
			info._controllerUrlSource_forceASCII = _controllerUrlSource_forceASCII;
			info._controllerPullToRefresh = _controllerPullToRefresh;
			info._controllerUrlSource_forceReload = _controllerUrlSource_forceReload;
			info._id = _id;
			info._image = _image;
			info._masterPlaylist = _masterPlaylist;
			info._playlistIsExpanded = _playlistIsExpanded;
			info._rootElement = _rootElement;
			info._strDescription = _strDescription;
			info._strTitle = _strTitle;
			info._techInfo = _techInfo;
			info._Type = _Type;
			info._hasBackIndicator = _hasBackIndicator;
			info._videoAndPlaylistChildren = _videoAndPlaylistChildren;
			info._videoUrl = _videoUrl;
		}
		catch(Throwable t){}
		return info;
	}
	
	public Intent IntentWithCallingActivity(Activity callingActivity)
	{
		ViewController vc = MakeViewController(callingActivity);
		// The controller reaches the new activity through a static field, not through intent
		// extras. The field holds one controller, so a later call replaces it.
		ViewControllerActivity.DisplayViewController = vc;
		
		Intent launchIntent = new Intent(callingActivity, ViewControllerActivity.class);
		return launchIntent;
	}
	
	public Intent IntentWithCallingActivity(Activity callingActivity, ViewController vc)
	{
		ViewControllerActivity.DisplayViewController = vc;
		
		Intent launchIntent = new Intent(callingActivity, ViewControllerActivity.class);
		return launchIntent;
	}
	
	public XmlInitViewController MakeViewController(Activity callingActivity)
	{
		XmlInitViewController vc = null;
		
		// Try the class name as given, then relative to the app package, then relative to the controllers package
		Class<?> vcClass = null;		
		// vcClass is always null at this point, so the first lookup always runs.
		if(vcClass==null)
		{
			try
			{
				vcClass = Class.forName(_controllerClass);
			}catch(Throwable t){}
		}
		if(vcClass==null)
		{
			try
			{
				String tmp = callingActivity.getApplicationContext().getPackageName()+"."+_controllerClass;
				vcClass = Class.forName(tmp);
			}catch(Throwable t){}
		}
		if(vcClass==null)
		{
			try
			{
				String tmp = XmlInitViewController.class.getPackage().getName()+"."+_controllerClass;
				vcClass = Class.forName(tmp);
			}catch(Throwable t){}
		}
		if(vcClass!=null)
		{
			try
			{
				// The class needs a public constructor that takes an Activity and must be an
				// XmlInitViewController. Otherwise the cast or lookup fails, the exception is
				// logged, and null is returned.
				Constructor<?> constr = vcClass.getConstructor(Activity.class);
				vc = (XmlInitViewController)constr.newInstance(callingActivity);
				vc.SetControllerXmlMetaInfo(this);
			}
			catch(Exception oE)
			{
				vc = null;
				Log.e("AppInfo","Exception "+oE);
				oE.printStackTrace();
			}
		}
		
		// Null is returned when no lookup resolves the class name.
		return vc;
	}
	
}
