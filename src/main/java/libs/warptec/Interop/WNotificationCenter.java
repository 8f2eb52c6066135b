/*
 * Delivers named notifications to the observers registered for that name, in the style of a
 * publish/subscribe center. Observers are stored per name in a map whose value is the head element
 * of a WListElement chain. The head is skipped during iteration, and the real entries follow it
 * through NextElement, each wrapping a weak reference. PostNotification queues a runnable on a
 * Handler created when the class loads, so it is bound to that thread's looper. The runnable walks
 * the chain for the notification's name, calls each live receiver, and unlinks entries whose
 * receiver was collected. Failures, including posting a name with no observers, are swallowed and
 * logged only when DebugMessages is true.
 */
package libs.warptec.Interop;

import android.os.Handler;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import libs.warptec.Data.WListElement;
import libs.warptec.Data.WNotification;

/**
 * An Android version of Apples NSNotificationCenter class
 *
 *
 */
public class WNotificationCenter {

    protected static Handler myHandler = new Handler();

    protected static HashMap<String, WListElement<WeakReference<WNotificationReceiver>>> receivers = new HashMap<String, WListElement<WeakReference<WNotificationReceiver>>>();

	/**
	 * enable debugging in order to receive some help
	 * debugging...
	 */
	public static boolean DebugMessages = false;
	
	public static interface WNotificationReceiver {
		public void receivedWNotification(WNotification notification);
	}
	
	/**
	 * Removing first keeps a receiver registered at most once per name. The first registration for
	 * a name creates the empty head element.
	 */
	public static void AddObserver(WNotificationReceiver receiver, String name) {
	    RemoveObserver(receiver, name);
		try {
	           WeakReference<WNotificationReceiver> wrReceiver = new WeakReference<WNotificationCenter.WNotificationReceiver>(
	                   receiver);
		    WListElement<WeakReference<WNotificationReceiver>> head = receivers.get(name);
		    if (head == null) {
		        head = new WListElement<WeakReference<WNotificationReceiver>>();
                receivers.put(name, head);
		    }
            head.AddElement(new WListElement<WeakReference<WNotificationReceiver>>(wrReceiver));
		} catch (Exception e) {
			if (WNotificationCenter.DebugMessages) {
				Log.e("WNotificationCenter", "EXC");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * An unknown name makes head null; the exception is caught and only logged when
	 * DebugMessages is on.
	 */
	public static void RemoveObserver(WNotificationReceiver receiver, String name) {
	    if (name != null)
	        try {
	            WListElement<WeakReference<WNotificationReceiver>> head = receivers.get(name);
	            WListElement<WeakReference<WNotificationReceiver>> current = head.NextElement;
	            while (current != null)
	            {
	                if (current.Object.get() == receiver) {
	                    // The successor is saved before RemoveElement so the walk can continue
	                    // past the element being unlinked.
	                    WListElement<WeakReference<WNotificationReceiver>> deletingElement = current;
	                    current = current.NextElement;
	                    deletingElement.RemoveElement();
	                } else 
	                    current = current.NextElement;
	            }
	            return;
	        } catch (Exception e) {
				if (WNotificationCenter.DebugMessages) {
					Log.e("WNotificationCenter", "EXC");
					e.printStackTrace();
				}
	        }
	    else
	        try {
	            // A null name removes the receiver under every registered name by recursing once
	            // per key.
	            String[] keys = WNotificationCenter.receivers.keySet().toArray(new String[0]);
	            for (String key : keys) 
	                RemoveObserver(receiver, key);
	        } catch (Exception e) { 
                if (WNotificationCenter.DebugMessages) {
                    Log.e("WNotificationCenter", "EXC");
                    e.printStackTrace();
                }
	        }
	}

	public static void PostNotification(WNotification notification) {
	    // Delivery is deferred to the handler's thread, so observers run after this call returns,
	    // not inside it.
	    myHandler.post(new PostNotification(notification));
	}

	public static void PostNotification(String name, Object sender, Object userInfo) {
		WNotification notification = new WNotification();
		notification.Name = name;
		notification.Sender = sender;
		notification.UserInfo = userInfo;
		PostNotification(notification);
	}
	
	protected static class PostNotification implements Runnable {

        final private WNotification notification;
		public PostNotification(WNotification notification) {this.notification = notification;}

        @Override
        synchronized
        public void run() {
    		try {
    			myHandler.removeCallbacks(this);

                WListElement<WeakReference<WNotificationReceiver>> head = receivers.get(notification.Name);
                WListElement<WeakReference<WNotificationReceiver>> current = head.NextElement;
                while (current != null)
                {
                    // The weak reference is resolved once per entry. A collected receiver is
                    // unlinked instead of called, so stale entries are pruned lazily on each post
                    // of that name.
                    WNotificationReceiver rec = current.Object.get();
                    WListElement<WeakReference<WNotificationReceiver>> temp = current;
                    current = current.NextElement;
                    if (rec != null)
                        rec.receivedWNotification(notification);
                    else
                        temp.RemoveElement();
                }
    		} catch (Exception e) {
    			if (WNotificationCenter.DebugMessages) {
    				Log.e("WNotificationCenter", "EXC delivering notification <" + notification.Name + ">");
    				e.printStackTrace();
    			}
    		}
		}
	    
	}
}
