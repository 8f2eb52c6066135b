/*
 * Takes an RSS item list from the previous runnable's Result, or from its own Result. It fetches
 * each item's Link with CRHttpGet chained into CRWriteCache, keyed by that link, then passes the
 * list on as Result.
 */
package libs.warptec.ChainRunnables;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class CRFindRssFeedLinkInDirectoryLoadBuffer extends ChainRunnable {
	private Context ctx = null;
	
	public CRFindRssFeedLinkInDirectoryLoadBuffer(Context Ctx) {
		ctx = Ctx;
	}
	
	@Override
	public void run() {
		Success = false;

		ArrayList<CRReadRssParserElements.RssItem> itemArray = null;
		try { if (itemArray == null) itemArray = (ArrayList<CRReadRssParserElements.RssItem>) PreviousRunnable.Result;  } catch (Throwable t) { }
		try { if (itemArray == null) itemArray = (ArrayList<CRReadRssParserElements.RssItem>)Result; } catch (Exception e) {}
		
		try
		{
			for (int i = 0; i<itemArray.size(); i++) {
				Log.e("Loading feed",""+itemArray.get(i).Link);
				CRHttpGet httpGet = new CRHttpGet(itemArray.get(i).Link);
				CRWriteCache writeCache = new CRWriteCache(ctx, itemArray.get(i).Link);
				httpGet.addNextRunnable(writeCache);
				httpGet.run();
			}
		} catch(Throwable e){}
		
		// Success is set regardless, even when the list is null or a fetch throws and ends the
		// loop early.
		Success = true;
		Result = itemArray;
		
		super.run();
	}
}
