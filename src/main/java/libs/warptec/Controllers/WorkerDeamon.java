/*
 * Runs queued Runnable jobs one at a time on a single shared daemon thread. The queue is a static
 * array that is replaced by a fresh copy on every change, always under the class lock, so the
 * worker can read its length without locking. Callers add jobs and then call finishedAddingJobs to
 * wake the worker from its 30-second idle sleep. When the queue grows past set counts, the worker
 * posts toasts on ToastActivity's UI thread, and it posts one more when the queue drains.
 */
package libs.warptec.Controllers;

import android.app.Activity;
import java.lang.Thread.UncaughtExceptionHandler;
import android.util.Log;
import android.widget.Toast;

public class WorkerDeamon extends Thread implements UncaughtExceptionHandler {
	static public final int kPriorityHigh = 0;
	static public final int kPriorityNormal = 1;
	
	static private WorkerDeamon __sharedInstance = null;
	
	/**
	 * Creates, marks as daemon and starts the worker on first call; the lock keeps a second thread
	 * from starting another.
	 */
	static public synchronized WorkerDeamon instance() {
		if( __sharedInstance == null ) {
			__sharedInstance = new WorkerDeamon();
			__sharedInstance.setDaemon(true);
			__sharedInstance.setUncaughtExceptionHandler(__sharedInstance);
			__sharedInstance.start();
		}
		return __sharedInstance;
	}
	
	/**
	 * Highest threshold already toasted, for example 100 once the queue passes 100 jobs, so each
	 * message shows once until the queue empties and this resets to 0.
	 */
	private int postZeroTasks = 0;
	
	static private volatile Runnable[] runnables = new Runnable[0];
	/**
	 * A Runnable already queued (same reference) is ignored. High priority puts it at the head and
	 * normal at the tail; for example, adding D high to [A,B] gives [D,A,B].
	 */
	static public synchronized void addRunnable( Runnable R, int Priority ) {
		
		for( int ii=0; ii<runnables.length; ii++ ) {
			if( R == runnables[ii] ) return;
		}
		
		Runnable[] r = new Runnable[runnables.length+1];
		int ptr = 0;
		if( Priority == kPriorityHigh ) {
			r[ptr++] = R;
		}
		for( int ii=0; ii<runnables.length; ii++ ) {
			r[ptr++] = runnables[ii];
		}
		if( Priority == kPriorityNormal ) {
			r[ptr++] = R;
		}
		runnables = r;
	}
	
	/**
	 * The copy is one slot shorter, so R must be present: removing B from [A,B,C] gives [A,C], but
	 * removing an absent D overflows at C, sets hadError and leaves the queue unchanged.
	 */
	static public synchronized void removeRunnable( Runnable R ) {
		int rLength = runnables.length -1;
		if( rLength < 0 ) return;
		Runnable[] r = new Runnable[rLength];
		Runnable currentRunnable = null;
		int ptr = 0;
		boolean hadError = false;
		
    	for( int i = 0; i < runnables.length; i++ ) {
    		currentRunnable = runnables[i];
    		if( currentRunnable != R ) {
    			if( ptr < rLength ) {
    				r[ptr++] = currentRunnable;
    			}else{
    				hadError = true;
    			}
    		}
    		if( hadError ) {
    			break;
    		}
    	}
    	if( !hadError ) {
    		runnables = r;
    	}
	}
	
	/**
	 * Drops index 0 and does nothing on an empty queue. The worker calls this while already
	 * holding the class lock, which is reentrant.
	 */
	static public synchronized void removeFirstRunnable() {
		int rLength = runnables.length -1;
		if( rLength > -1 ) {
			Runnable[] r = new Runnable[rLength];
			
	    	int ptr = 0;
	    	for( int i = 1; i < runnables.length; i++ ) {
	    		try{
	    			r[ptr++] = runnables[i];
	    		}catch(Throwable t) {}
	    	}
			
	    	runnables = r;
		}
	}
	
	static private Runnable currentJob = null;
	static private volatile boolean isPaused = false;
	@Override
	public void run() {
		int jobsDone = 0;
		while( true ) {
			if( currentJob == null ) {
				if( runnables.length > 0 ) {
					if( runnables.length > 100 && ToastActivity != null && postZeroTasks < 100 ) {
						postZeroTasks = 100;
						ToastActivity.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(ToastActivity, "Achievement unlocked: 'Surfer' - 100 background tasks", 35000).show();
							}
						});
					}
					if( runnables.length > 500 && ToastActivity != null && postZeroTasks < 500 ) {
						postZeroTasks = 500;
						ToastActivity.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(ToastActivity, "Achievement unlocked: 'Bugged Android' - 500 background tasks", 35000).show();
							}
						});
					}
					if( runnables.length > 1000 && ToastActivity != null && postZeroTasks < 1000 ) {
						postZeroTasks = 1000;
						ToastActivity.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(ToastActivity, "Achievement unlocked: 'CPU Heat' - 1000 background tasks", 35000).show();
							}
						});
					}
					if( runnables.length > 2500 && ToastActivity != null && postZeroTasks < 2500 ) {
						postZeroTasks = 2500;
						ToastActivity.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(ToastActivity, "Achievement unlocked: 'Meltdown' - 2500 background tasks", 35000).show();
							}
						});
					}
										
					if (verbose) Log.v("WorkerDeamon",""+runnables.length+"Jobs");
					// The head is taken before the job runs, so a job that queues new work never
					// sees itself still queued. It is read and removed under the queue's lock, so an
					// add or a removal in between cannot change which job that is.
					synchronized( WorkerDeamon.class ) {
						// The queue may have been emptied by removeAllJobs after the unlocked
						// length check, so the loop starts over.
						if( runnables.length == 0 ) continue;
						currentJob = runnables[0];
						removeFirstRunnable();
					}
					try {
						currentJob.run();
						jobsDone++;
						// Every tenth completed job triggers a System.gc call; failed jobs are not
						// counted.
						if( jobsDone == 10 ) {
							System.gc();
							jobsDone = 0;
						}
					}catch(Throwable t) {
						if (verbose) Log.e("WorkerDeamon", "Exception while executing Runnable!");
						t.printStackTrace();
					}
					currentJob = null;
				}else{
					if( ToastActivity != null && postZeroTasks > 0 ) {
						postZeroTasks = 0;
						ToastActivity.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(ToastActivity, "Achievement unlocked: 'Chilled again' - 0 background tasks", 35000).show();
							}
						});
					}
					
					//sleep
					try {
						// isPaused tells finishedAddingJobs that this sleep can be cut short; an
						// interrupt lands in the catch and the loop re-checks the queue.
						isPaused = true;
						sleep(30000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}else{
				try {
					isPaused = true;
					sleep(30000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			isPaused = false;
		}
	}
	public void uncaughtException(Thread thread, Throwable ex) {
		if (verbose) Log.e("WorkerDeamon", "unhandled Exception");
		ex.printStackTrace();
	}
	
	static public void finishedAddingJobs() {
		// Interrupts the worker when it is sleeping, or when the queue holds exactly one job,
		// meaning the first job was just queued.
		if (isPaused || runnables.length==1) {
			// paused
			try{instance().interrupt();}catch(Throwable t){}
		}
	}
        
    public static boolean verbose = false;
    
    static public int countOfJobs() {
    	return runnables.length;
    }

	public static Activity ToastActivity = null;
	static public synchronized void removeAllJobs() {
		if( runnables.length > 0 ) {
			// Replaces the array rather than clearing it, so a job the worker has already taken
			// still runs.
			runnables = new Runnable[0];
			System.gc();
		}
	}

}
