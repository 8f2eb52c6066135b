/*
 * Polls a Shoutcast status page every ten seconds, cuts out the bold text after "Current Song:",
 * splits it into artist and title, and posts them to two TextViews. The static idCount lets only
 * the newest instance keep polling: each constructor raises it, and an older instance cancels
 * itself once its myId no longer matches. The static Artist and Title are shared by all instances,
 * so artistOrTitleChanged fires only when the text really differs from the last one seen.
 * Subclasses override artistOrTitleChanged to react to a change.
 */
package libs.warptec.ChainRunnables;

import android.text.Html;
import android.util.Log;
import android.widget.TextView;

public class CRLoadShoutcastTitleAndArtist extends ChainRunnable {
	
	public boolean Cancel = false;
	
	protected static String Artist = "";
	protected static String Title = "";
	protected static int idCount = 0;
	
	protected int myId;
	
	
	protected String Url;
	protected String html;
	protected TextView ArtistTV;
	protected TextView TitleTV;
	
	protected String _artist, _title;
	
	private CRHttpConnection conn;
	
	public CRLoadShoutcastTitleAndArtist(String url, TextView artistTV, TextView titleTV) {
		super();
		Url = url;
		conn = null;
		ArtistTV = artistTV;
		TitleTV = titleTV;
		idCount++;
		myId = idCount;
	}
	
	@Override
	public void run() {
		Success = false;
		
		// Runs until Cancel is set. super.run is called after every poll, so it repeats once per
		// poll.
		while ((!Cancel)) {
			if (myId == idCount) {
				try {
					
					conn = new CRHttpConnection(CRHttpConnection.kMethodTypeGet, Url);
					conn.AddHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_7_5) AppleWebKit/536.28.10 (KHTML, like Gecko) Version/6.0.3 Safari/536.28.10");
					conn.run();
					if (conn.Success()) {
						html = new String((byte[])conn.Result());
					}
				} catch (Throwable t) {}

				try {
					parseAndApplyText();
				} catch (Throwable t) {}

				conn = null;
				html = null;
				// Set after every poll whatever the download gave. With no body, html is null,
				// parsing fails silently, and the views keep their old text.
				Success = true;
				super.run();

				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
			} else {
				Cancel = true;
				super.run();
			}
		}
	}
	
	protected void parseAndApplyText() {
		try {
			// If the marker is missing, indexOf returns -1 and the search for the bold tag starts
			// at 0, so the page's first bold text is used.
			int CurrentSongText = html.indexOf("Current Song:");
			int StartingB = html.indexOf("<b>", CurrentSongText);
			int EndingB = html.indexOf("</b>", StartingB);
			
			// Skip the "<b>" tag
			StartingB = StartingB + 1 + 1 + 1;
			
			String WholeSong = html.substring(StartingB, EndingB);
			
			
			
			// fromHtml decodes entities. For example, "A - B - C" gives artist "A" and title "B",
			// while text without " - " gives an empty title.
			String[] Components = Html.fromHtml(WholeSong).toString().split(" - ");
	
			try {
				_artist = Components[0];
			} catch (Throwable t) {
				_artist = "";
			}
			
			try {
				_title = Components[1];
			} catch (Throwable t) {
				_title = "";
			}
			
			if (!Artist.equals(_artist) || !Title.equals(_title)) {
				Artist = _artist;
				Title = _title;
				artistOrTitleChanged(Artist, Title);
			}
			
			if (myId == idCount) {
				try {
					// The posted Runnables read _artist and _title when they run on the UI thread,
					// not when they are posted.
					ArtistTV.post(new Runnable() {
						public void run() {
							ArtistTV.setText(_artist);
						}
					});
				} catch (Exception e) {}
				try {
					TitleTV.post(new Runnable() {
						public void run() {
							TitleTV.setText(_title);
						}
					});
				} catch (Exception e) {}
			} else {
				Cancel = true;
			}
			
		} catch (Throwable v) {}
	}
	
	/**
	 * Overwrite this method if you need special behavior when the 
	 * artist or the title has changed.
	 */
	public void artistOrTitleChanged(String artist, String title) {
		Log.v("TitleLoader", "Special behavior must be implemented in subclasses.");
	}
}
