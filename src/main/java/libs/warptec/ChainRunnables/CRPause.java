package libs.warptec.ChainRunnables;

/**
 * Pauses a playlist of ChainRunnables for a given time
 * @see ChainRunnable 
 */
public class CRPause extends ChainRunnable {
	
	// we store the milliseconds to pause in this variable
	private final long millis;
	
	/**
	 * Contructor which sets the pause to 0.05 seconds
	 */
	public CRPause() {
		millis = 50;
	}
	
	/**
	 * Constructor which sets the pause to a given time in milliseconds
	 * @param Milliseconds
	 */
	public CRPause(long Milliseconds) {
		millis = Milliseconds;
	}

	@Override
	public void run() {
		Success = false;
		try {
			// Passes the previous result on. Without a previous runnable, Result stays unchanged.
			Result = PreviousRunnable.Result;
		} catch (Exception e) {}
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Set even if the sleep was interrupted.
		Success = true;
	}
}
