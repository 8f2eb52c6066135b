package libs.warptec.ChainRunnables;

import java.util.TreeMap;

/**
 * Loads a PLS playlist; Addresses holds its FileN entries ordered by N. The receiver gets this
 * runnable once, also when loading failed (no addresses then).
 */
public class CRLoadPLS extends ChainRunnable {

	public String[] Addresses = new String[0];

	private String _url;
	private CRPostFinish.FinishReceiver _receiver;

	public CRLoadPLS(String playlistUrl, CRPostFinish.FinishReceiver receiver) {
		super();
		_url = playlistUrl;
		_receiver = receiver;
	}

	@Override
	public void run() {
		Success = false;
		TreeMap<Integer, String> files = new TreeMap<Integer, String>();
		for (String line : CRLoadM3U.LoadLines(_url)) {
			int eq = line.indexOf('=');
			if (eq < 0) continue;
			String key = line.substring(0, eq).trim().toLowerCase();
			if (key.matches("file\\d+")) {
				files.put(Integer.parseInt(key.substring(4)), line.substring(eq + 1).trim());
			}
		}
		Addresses = files.values().toArray(new String[0]);
		Result = Addresses;
		Success = Addresses.length > 0;
		try {
			if (_receiver != null) _receiver.chainRunnableFinished(this);
		} catch (Throwable t) {}
		super.run();
	}
}
