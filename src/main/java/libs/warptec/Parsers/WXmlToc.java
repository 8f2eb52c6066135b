package libs.warptec.Parsers;

import java.util.ArrayList;

import libs.warptec.ChainRunnables.CRDataBundleRequest;
import libs.warptec.ChainRunnables.CRPostFinish;
import libs.warptec.ChainRunnables.CRXmlParser;
import libs.warptec.ChainRunnables.ChainRunnable;
import libs.warptec.Data.DataBundle;
import libs.warptec.Data.DataBundlePreloader;
import libs.warptec.Data.UserDefaults;

/**
 * Loads the table of contents, then the tab bar and preload lists, and starts the shared
 * preloader.
 */
public class WXmlToc implements CRPostFinish.FinishReceiver {
	public interface Listener {
		DataBundlePreloader.Listener ListenerForPreloader();
	}
	
	public static WXmlToc shared = null;
	public static ArrayList<WXmlAppInitInfo> TabBarItems = null;
	public DataBundlePreloader Preloader = new DataBundlePreloader(DataBundle.SharedDataBundle());
	public String BundleUrl = WXmlAppInitInfo.WebBasePath;
	public String DeleteCommand = ""; 
	public String TabBarUrl = "";
	public String PrecacheUrl = "";
	
	private Listener listener;
	private String url;
	private Thread thread = null;
	
	CRXmlParser xml;

	public WXmlToc(String TocUrl, Listener l) {
		// Only the first instance becomes shared; later instances do not replace it.
		if (shared == null) {
			shared = this;
		}
		this.url = TocUrl;
		this.listener = l;
		// Clears any tab bar from an earlier load until this one fills it again.
		TabBarItems = null;
	}
	
	public void SetTocUrl(String TocUrl) {
		url = TocUrl;
		
		// A null or empty address is stored without loading.
		if (url != null && url.length() > 0) {
			LoadToc();
		}
	}
	
	public String TocUrl() {
		return url;
	}
	
	public void LoadToc() {
		// Download the data
		CRDataBundleRequest http = CRDataBundleRequest.CRBundleRequest(url, DataBundle.SharedDataBundle());
		// Both the request and the parser fail into the same finish runnable, so
		// chainRunnableFinished runs on success and failure alike and must check xml.Success().
		http.CRPreferLoadingFromNetwork = true;
		xml = new CRXmlParser();
		CRPostFinish succ = new CRPostFinish(this);
		
		// link xml to http
		http.addNextRunnable(xml);
		
		// Set default actions for failing.
		http.setFailRunnable(succ);
		xml.addNextRunnable(succ);
		
		xml.setFailRunnable(succ);

		// execute the above code from a new thread
		thread = new Thread(http);
		thread.start();
	}
	
	@Override
	public void chainRunnableFinished(ChainRunnable rn) {
		// When the toc fails, only the parser and thread references are cleared. The preloader is
		// not started.
		if (xml.Success()) {
			// read the bundle, delete, tabbar and preload addresses from the toc
			try {
				ParserElement root = (ParserElement) xml.Result;
				for (ParserElement child = root.child(); child != null; child = child.sibling()) {
					if ("bundle".equals(child.name())) {
						BundleUrl = child.valueForAttribute("value");
					} else if ("delete".equals(child.name())) {
						DeleteCommand = child.valueForAttribute("value");
					} else if ("tabbar".equals(child.name())) {
						TabBarUrl = child.valueForAttribute("value");
					} else if ("preload".equals(child.name())) {
						PrecacheUrl = child.valueForAttribute("value");
					}
				}
			} catch (Throwable t) {
				android.util.Log.e("WXmlToc", "Exception occoured.");
				t.printStackTrace();
			}
			
			//na osnovu rezultata parsiranja, gde se nalazi bundle
			try {
				// Must come before the tab bar and precache requests, which resolve their
				// addresses against this root path.
				WXmlAppInitInfo.SetUrlRootPath(BundleUrl);
			} catch (Throwable t) {
				android.util.Log.e("WXmlToc", "Exception occoured.");
				t.printStackTrace();
			}
			
			// zatim proverava i da li postoji naredba za brisanje bundle-a i
			// ukoliko postoji i ne poklapa se sa onom koju je poslednju put primio, sam brise bundle
			try {
				String lastDeleteCmd = UserDefaults.sharedUserDefaults().StringValueForKey("del");
				android.util.Log.e("Del", DeleteCommand + " / " + lastDeleteCmd);
				// Any change in the delete command clears the whole bundle once, then stores the
				// new command so the next load with the same value does not clear again.
				if (!DeleteCommand.equals(lastDeleteCmd)) {
					DataBundle.SharedDataBundle().ClearBundle();
					UserDefaults.sharedUserDefaults().SetValueForKey(DeleteCommand, "del");
				}
			} catch (Throwable t) {
				android.util.Log.e("WXmlToc", "Exception occoured.");
				t.printStackTrace();
			}
			
			// potom uzima podatke o tabbar-u i to cisto za tabbar
			try {
				CRDataBundleRequest http = CRDataBundleRequest.CRBundleRequest(WXmlAppInitInfo.ResolveAddress(TabBarUrl), DataBundle.SharedDataBundle());
				// Runs synchronously on the current thread, unlike the toc request.
				http.run();

				// an empty or unreadable cached file is deleted and loaded once more
				boolean loadagain = false;
				try {
					byte[] arr = (byte[]) http.Result();
					// An empty body, or a result that is null or not a byte array, deletes the
					// cached copy and requests it one more time. The second result is not checked
					// again.
					if (arr.length == 0) {
						DataBundle.SharedDataBundle().DeleteFileInBundle(WXmlAppInitInfo.ResolveAddress(TabBarUrl));
						loadagain = true;
					}
				} catch (Exception ex) {
					DataBundle.SharedDataBundle().DeleteFileInBundle(WXmlAppInitInfo.ResolveAddress(TabBarUrl));
					loadagain = true;
				}
				if (loadagain) {
					http = CRDataBundleRequest.CRBundleRequest(WXmlAppInitInfo.ResolveAddress(TabBarUrl), DataBundle.SharedDataBundle());
					http.run();
				}
				
				if (http.Success()) {
					// download was ok, the parser should be executed and the data forwarded there.
					xml = new CRXmlParser((byte[]) http.Result);
					xml.run();
					if (xml.Success()) {
						// hier hatte der Parser nun keinen Fehler und es ist alle gut.
						ParserElement root = (ParserElement) xml.Result;
						String name = root.name();
						if ("tabbar".equals(name)) {
							// TabBarItems is set only when the root is "tabbar". Otherwise it
							// stays as it was.
							TabBarItems = new ArrayList<WXmlAppInitInfo>();
							for (ParserElement tbi = root.child(); tbi != null; tbi = tbi.sibling()) {
								try {
									if ("controller".equals(tbi.name())) {
										WXmlAppInitInfo aii = new WXmlAppInitInfo();
										aii.InitWithParserElement(tbi);
										TabBarItems.add(aii);
									}
								} catch (Throwable t) {
									android.util.Log.e("WXmlToc", "Exception occoured.");
									t.printStackTrace();
								}
							}
						}
					}
				}
			} catch (Throwable t) {
				android.util.Log.e("WXmlToc", "Exception occoured.");
				t.printStackTrace();
			}
			
			// ... a potom slicno i za precache podatke
			try {
				CRDataBundleRequest http = CRDataBundleRequest.CRBundleRequest(WXmlAppInitInfo.ResolveAddress(PrecacheUrl), DataBundle.SharedDataBundle());
				http.run();

				if (http.Success()) {
					// download was ok, the parser should be executed and the data forwarded there.
					xml = new CRXmlParser((byte[]) http.Result);
					xml.run();
					if (xml.Success()) {
						// hier hatte der Parser nun keinen Fehler und es ist alle gut.
						// push preload items to preloader
						ParserElement root = (ParserElement) xml.Result;
						if ("preload".equals(root.name())) {
							// Preload entries are appended without a duplicate check.
							ArrayList<String> preloaderAddresses = Preloader.URLs();
							String url;
							for (ParserElement tbi = root.child(); tbi != null; tbi = tbi.sibling()) {
								try {
									url = WXmlAppInitInfo.ResolveAddress(tbi.valueForAttribute("url"));
									preloaderAddresses.add(url);
								} catch (Throwable t) {
									android.util.Log.e("WXmlToc", "Exception occoured.");
									t.printStackTrace();
								}
							}
						}
					}
				}
			} catch (Throwable t) {
				android.util.Log.e("WXmlToc", "Exception occoured.");
				t.printStackTrace();
			}
			
			//the next steps are to be taken in any case!!!
			try {
				// finally add the addresses from WXmlAppInitInfo.NeededUrls() to the preload collection
				ArrayList<String> preloaderAddresses = Preloader.URLs();
				String url;
				for (String s : WXmlAppInitInfo.NeededUrls()) {
					url = WXmlAppInitInfo.ResolveAddress(s);
					// Needed URLs are added only when not already present.
					if (!preloaderAddresses.contains(url)) {
						preloaderAddresses.add(url);
					}
				}

				ArrayList<String> _overUrls = Preloader.OverwriteURLs();
				for (String overwr : WXmlAppInitInfo.OverwriteUrls()) {
					url = WXmlAppInitInfo.ResolveAddress(overwr);
					
					if (!_overUrls.contains(url)) {
						_overUrls.add(url);
					}
				}
			} catch (Throwable t) {}
			
			try {
				// A null listener is swallowed, and the preloader still starts.
				Preloader.SetListener(listener.ListenerForPreloader());
			} catch (Throwable t) {}
			
			// i startuje preloader
			Preloader.Start();
		}
		
		// Drops the parser and thread so the next LoadToc starts fresh.
		xml = null;
		thread = null;
	}
}
