package libs.warptec.ChainRunnables;

/**
 * Ends a chain: hands the chain's first runnable to the receiver, on the chain's own thread,
 * whether it was reached on success or as the fail runnable.
 */
public class CRPostFinish extends ChainRunnable {

	public interface FinishReceiver {
		void chainRunnableFinished(ChainRunnable rn);
	}

	private FinishReceiver _receiver;

	public CRPostFinish(FinishReceiver receiver) {
		super();
		_receiver = receiver;
	}

	@Override
	public void run() {
		ChainRunnable head = this;
		while (head.PreviousRunnable != null) {
			head = head.PreviousRunnable;
		}
		try {
			if (_receiver != null) _receiver.chainRunnableFinished(head);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		Success = true;
		super.run();
	}
}
