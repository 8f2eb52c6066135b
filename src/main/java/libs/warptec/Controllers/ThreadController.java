package libs.warptec.Controllers;

import android.util.Log;

import java.util.ArrayList;

/**
 * One worker thread that runs queued Runnables one at a time. The thread starts on demand and ends
 * after about 100 ms with an empty queue.
 */
public class ThreadController implements Runnable {
	private static ThreadController __shared = null;
	public static ThreadController SharedThreadController() {
		if (ThreadController.__shared == null)
			ThreadController.__shared = new ThreadController();
		return ThreadController.__shared;
	}
	public static void SetSharedThreadController(ThreadController tc) {
		ThreadController.__shared = tc;
	}
	
	private Thread worker = null;
	private ArrayList<Runnable> Runnables = null;
	private boolean IsRunning = false;
	
	public ThreadController() {
		this.Runnables = new ArrayList<Runnable>();
	}
	
	private synchronized void __CancelRunnable(Runnable r) {
		this.Runnables.remove(r);
	}
	private void __StartThreadIfNeeded() {
		if ( (this.Runnables.size() > 0) && (this.worker == null) && (!this.IsRunning) )
		{
			this.IsRunning = true;
			this.worker = new Thread(this);
			this.worker.start();
		}
	}
	private synchronized void __ThreadEnded() {
		// A worker that AbortAll let go leaves the state of the one that followed it alone.
		if (this.worker != Thread.currentThread()) return;
		this.IsRunning = false;
		this.worker = null;
		// Work added after the worker's last look at the queue gets a fresh thread.
		this.__StartThreadIfNeeded();
	}
	
	/**
	 * Empties the queue and lets the next add start a new thread. A runnable already executing is
	 * not interrupted.
	 */
	public synchronized void AbortAll() {
		this.worker = null;
		this.IsRunning = false;
		this.Runnables = new ArrayList<Runnable>();
	}
	/**
	 * Rejects a runnable already queued (by equals) and returns false.
	 */
	public synchronized boolean AddRunnable(Runnable r) {
		if ( ! this.Runnables.contains(r) ) {
			this.Runnables.add(r);
			this.__StartThreadIfNeeded();
			return true;
		}
		return false;
	}
	public synchronized boolean AddRunnables(ArrayList<Runnable> r) {
		boolean added = false;
		for ( Runnable rnbl : r )
			if ( ! this.Runnables.contains(rnbl) ) {
				this.Runnables.add(rnbl);
				added = true;
			}
		if (added) this.__StartThreadIfNeeded();
		return added;
	}
	public synchronized boolean AddRunnableHighPriority(Runnable r) {
		if ( ! this.Runnables.contains(r) ) {
			this.Runnables.add(0, r);
			this.__StartThreadIfNeeded();
			return true;
		}
		return false;
	}
	/**
	 * Each item is inserted at index 0, so the batch runs in reverse: [a, b] runs b, then a, then
	 * the older entries.
	 */
	public synchronized boolean AddRunnablesHighPriority(ArrayList<Runnable> r) {
		boolean added = false;
		for ( Runnable rnbl : r )
			if ( ! this.Runnables.contains(rnbl) ) {
				this.Runnables.add(0, rnbl);
				added = true;
			}
		if (added) this.__StartThreadIfNeeded();
		return added;
	}
	public synchronized boolean CancelRunnable(Runnable r) {
		if ( this.Runnables.contains(r) ) {
			this.Runnables.remove(r);
			return true;
		}
		return false;
	}
	
	public boolean IsRunning() {
		return this.IsRunning;
	}
	
	public void run() {
		try {
			while(true) {
				Runnable r;
				synchronized (this) {
					// A worker that AbortAll let go ends here; the next add started its own.
					if (this.worker != Thread.currentThread()) break;
					// With an empty queue it waits 100 ms and checks once more before ending, so
					// closely spaced adds reuse the thread; the wait lets adds take the lock.
					if (this.Runnables.size() <= 0) {
						this.wait(100);
						if (this.Runnables.size() > 0) {
							Log.e("ThreadController", "re-entering run loop");
							continue;
						}
						break;
					}
					// The runnable stays queued while it runs, so adding the same instance meanwhile
					// is rejected. It is removed only after it finishes, even if it throws.
					r = this.Runnables.get(0);
				}
				try {
					r.run();
				} catch (Throwable t) {
					Log.e("ThreadController", "Exception while executing Runnable. StackTrace on next line.");
					t.printStackTrace();
				}
				try { this.__CancelRunnable(r); } catch (Exception e) {}
			}
		} catch (Throwable t) {}
		// Clears worker, so the next add starts a fresh thread.
		this.__ThreadEnded();
	}
}
