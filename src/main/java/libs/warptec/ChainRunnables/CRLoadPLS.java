/*
 * Collects the FileN values in a TreeMap keyed by N, so the addresses come out in numeric order
 * whatever their order in the file.
 */
package libs.warptec.ChainRunnables;

import java.util.TreeMap;

/**
 * Loads a PLS playlist: its FileN entries, ordered by N.
 */
public class CRLoadPLS extends CRLoadPlaylist {

	public CRLoadPLS(String playlistUrl, CRPostFinish.FinishReceiver receiver) {
		super(playlistUrl, receiver);
	}

	@Override
	protected String[] AddressesOfLines(String[] lines) {
		TreeMap<Integer, String> files = new TreeMap<Integer, String>();
		for (String line : lines) {
			int eq = line.indexOf('=');
			if (eq < 0) continue;
			String key = line.substring(0, eq).trim().toLowerCase();
			// The lowercased key must be "file" followed by digits only: "File2" and "FILE10"
			// match, "Title2" does not.
			if (key.matches("file\\d+")) {
				// A repeated N keeps the later line.
				files.put(Integer.parseInt(key.substring(4)), line.substring(eq + 1).trim());
			}
		}
		return files.values().toArray(new String[0]);
	}
}
