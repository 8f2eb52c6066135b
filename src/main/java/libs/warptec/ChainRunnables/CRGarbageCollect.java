/*
 * Passes the previous runnable's result through unchanged, requests garbage collection and always
 * reports success.
 */
package libs.warptec.ChainRunnables;

public class CRGarbageCollect extends ChainRunnable {
	
	@Override
	public void run() {
		try { Result = PreviousRunnable.Result; } catch (Exception e) { }
		System.gc();
		Success = true;
		super.run();
	}

}
