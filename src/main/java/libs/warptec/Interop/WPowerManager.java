package libs.warptec.Interop;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;

/**
 * Android Interop class.
 * 
 * Deals with power related operations.
 * 
 *
 */
public class WPowerManager {

	public static WPowerManager shared = null;

	/**
	 * One wake lock is shared by all retains: acquired on the first, released when the count
	 * returns to zero.
	 */
	private static int _wlRetainCount = 0;
	private static PowerManager _pwrMgr = null;
	private static PowerManager.WakeLock _wakeLock = null;

	/**
	 * Replaces the static PowerManager used by every instance.
	 */
	public WPowerManager(Activity activity) {
		_pwrMgr = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
		WPowerManager.shared = this;
	}
	
	/**
	 * This method will check if a wake-lock had been previously retained through the activity and then
	 * release that wake-lock. In the real world this means that the app will not force the device
	 * to stay awake and let the system determine again according to the app's needs if the device goes to sleep or not.
	 */
	public void ReleaseWakeLock() {
		try {
			// Extra releases are ignored, so the count never drops below zero.
			if (_wlRetainCount > 0) {
				_wlRetainCount--;
				if (_wlRetainCount == 0 && _wakeLock != null) {
					_wakeLock.release();
					_wakeLock = null;
				}
			}
		} catch(Throwable t) {}
	}
	
	/**
	 * This method will check if a wake-lock had been retained yet through the activity and then
	 * retain another wake-lock. In the real world this means that the app will keep the device's
	 * CPU awake until no wake-locks are held anymore. When retaining wake-locks,
	 * the app is responsible of releasing them again, otherwise they will remain retained in the system.
	 */
	public void RetainWakeLock() {
		try {
			// The count rises before the lock is created. If creation or acquire throws, the error
			// is swallowed and a matching release is still expected.
			_wlRetainCount++;
			if (_wlRetainCount > 0) {
				if (_wakeLock == null) {
					// A partial wake lock keeps the CPU running while the screen may turn off.
					_wakeLock = _pwrMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLockForStreaming");
					_wakeLock.acquire();
				}
			}
		} catch(Throwable t) {}
	}

}
