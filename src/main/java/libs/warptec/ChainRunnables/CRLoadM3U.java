package libs.warptec.ChainRunnables;

import java.util.ArrayList;

/**
 * Loads an M3U playlist: every line that is neither blank nor a "#" comment, in file order.
 */
public class CRLoadM3U extends CRLoadPlaylist {

	private static int _trimEnd = 0;

	public CRLoadM3U(String playlistUrl, CRPostFinish.FinishReceiver receiver) {
		super(playlistUrl, receiver);
	}

	/**
	 * Each entry loses up to n trailing line-end characters.
	 */
	public static void SetTrimEnd(int n) {
		_trimEnd = n;
	}

	@Override
	protected String[] AddressesOfLines(String[] lines) {
		ArrayList<String> entries = new ArrayList<String>();
		for (String line : lines) {
			if (line.trim().length() == 0 || line.trim().startsWith("#")) continue;
			int cut = 0;
			while (cut < _trimEnd && line.length() > cut && (line.charAt(line.length() - 1 - cut) == '\r' || line.charAt(line.length() - 1 - cut) == '\n')) cut++;
			entries.add(line.substring(0, line.length() - cut));
		}
		return entries.toArray(new String[0]);
	}
}
