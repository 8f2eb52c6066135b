package libs.warptec.ChainRunnables;

/**
 * An HTTP GET of url; Result is the body.
 */
public class CRHttpGet extends CRHttpConnection {
	public CRHttpGet(String url) {
		super(kMethodTypeGet, url);
	}
}
