package libs.warptec.ChainRunnables;

import java.util.ArrayList;

/**
 * Loads an M3U playlist; Addresses holds its entries in file order. The receiver gets this
 * runnable once, also when loading failed (no addresses then).
 */
public class CRLoadM3U extends ChainRunnable {

	private static int _trimEnd = 0;

	public String[] Addresses = new String[0];

	private String _url;
	private CRPostFinish.FinishReceiver _receiver;

	public CRLoadM3U(String playlistUrl, CRPostFinish.FinishReceiver receiver) {
		super();
		_url = playlistUrl;
		_receiver = receiver;
	}

	/**
	 * Each entry loses up to n trailing line-end characters.
	 */
	public static void SetTrimEnd(int n) {
		_trimEnd = n;
	}

	@Override
	public void run() {
		Success = false;
		ArrayList<String> entries = new ArrayList<String>();
		for (String line : LoadLines(_url)) {
			if (line.trim().length() == 0 || line.trim().startsWith("#")) continue;
			int cut = 0;
			while (cut < _trimEnd && line.length() > cut && (line.charAt(line.length() - 1 - cut) == '\r' || line.charAt(line.length() - 1 - cut) == '\n')) cut++;
			entries.add(line.substring(0, line.length() - cut));
		}
		Addresses = entries.toArray(new String[0]);
		Result = Addresses;
		Success = Addresses.length > 0;
		try {
			if (_receiver != null) _receiver.chainRunnableFinished(this);
		} catch (Throwable t) {}
		super.run();
	}

	/**
	 * The lines of the text at url (UTF-8), split at each "\n"; none when it can't be loaded.
	 */
	static String[] LoadLines(String url) {
		try {
			CRHttpConnection http = new CRHttpConnection(CRHttpConnection.kMethodTypeGet, url);
			http.run();
			if (!http.Success) return new String[0];
			String text = new String((byte[])http.Result, "UTF-8");
			if (text.startsWith("\uFEFF")) text = text.substring(1);
			return text.split("\n");
		} catch (Throwable t) {
			return new String[0];
		}
	}
}
