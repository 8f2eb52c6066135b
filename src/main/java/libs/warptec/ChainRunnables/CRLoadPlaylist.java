package libs.warptec.ChainRunnables;

/**
 * Loads a playlist; Addresses holds its entries, as the subclass reads them from the playlist's
 * lines. The receiver gets this runnable once, also when loading failed (no addresses then).
 */
public abstract class CRLoadPlaylist extends ChainRunnable {

	public String[] Addresses = new String[0];

	private String _url;
	private CRPostFinish.FinishReceiver _receiver;

	public CRLoadPlaylist(String playlistUrl, CRPostFinish.FinishReceiver receiver) {
		super();
		_url = playlistUrl;
		_receiver = receiver;
	}

	/**
	 * The playlist's addresses, in the order to play them.
	 */
	protected abstract String[] AddressesOfLines(String[] lines);

	@Override
	public void run() {
		Addresses = AddressesOfLines(LoadLines(_url));
		try {
			if (_receiver != null) _receiver.chainRunnableFinished(this);
		} catch (Throwable t) {}
		super.run();
	}

	/**
	 * The lines of the text at url (UTF-8), split at each "\n"; none when it can't be loaded.
	 */
	private static String[] LoadLines(String url) {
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
