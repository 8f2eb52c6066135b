/*
 * Four independent Robolectric tests of the Interop helpers. They cover the order of
 * WNotificationCenter delivery and removal, NotificationPoster's defaults and flags,
 * WPowerManager's counted wake lock, and how WReachability maps the active network to a
 * ReachabilityMode.
 */
package libs.warptec.Interop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import libs.warptec.Data.WNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class InteropTest
{
	@Test
	public void notificationsReachTheirObserversInOrderAfterThePost()
	{
		List<String> heard = new ArrayList<String>();
		WNotificationCenter.WNotificationReceiver first = n -> heard.add("first " + n.Name + " " + n.UserInfo);
		WNotificationCenter.WNotificationReceiver second = n -> heard.add("second " + n.Name + " " + n.UserInfo);
		WNotificationCenter.AddObserver(first, "Tick");
		WNotificationCenter.AddObserver(second, "Tick");
		// first is added a second time; the expected result has it called once, after second.
		WNotificationCenter.AddObserver(first, "Tick");
		WNotificationCenter.PostNotification("Tick", this, 1);
		// Posting only queues the delivery; observers run when the main looper is idled.
		assertTrue(heard.isEmpty());
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("second Tick 1", "first Tick 1"), heard);
		// A null name removes second from Tick.
		WNotificationCenter.RemoveObserver(second, null);
		WNotificationCenter.PostNotification(new WNotification("Tick", this, 2));
		// No observer is registered for Other, so only "first Tick 2" is added.
		WNotificationCenter.PostNotification("Other", this, 3);
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("second Tick 1", "first Tick 1", "first Tick 2"), heard);
	}

	@Test
	public void aNotificationAsksForVibrationAndSound() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		// Clears the private static notificationManager so that a manager kept from an earlier
		// test is not reused. The notification then lands in this activity's manager, where the
		// shadow reads it.
		Field manager = NotificationPoster.class.getDeclaredField("notificationManager");
		manager.setAccessible(true);
		manager.set(null, null);
		NotificationPoster.setContext(activity, Activity.class);
		NotificationPoster.Vibrate = true;
		NotificationPoster.Noise = true;
		NotificationPoster.showNotification(7, "Titel", "Text", android.R.drawable.ic_media_play);
		Notification n = shadowOf((NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
		// With Vibrate and Noise set, defaults are exactly DEFAULT_VIBRATE | DEFAULT_SOUND, and
		// the notification is not marked ongoing.
		assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND, n.defaults);
		assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
	}

	@Test
	public void wakeLockIsHeldUntilTheLastRelease()
	{
		WPowerManager pm = new WPowerManager(Robolectric.buildActivity(Activity.class).create().get());
		// Retains are counted: two retains need two releases before the lock is let go. A release
		// at zero does not stop the next retain from taking the lock again.
		pm.RetainWakeLock();
		pm.RetainWakeLock();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		pm.ReleaseWakeLock();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		pm.ReleaseWakeLock();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		pm.ReleaseWakeLock();
		pm.RetainWakeLock();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void reachabilityTellsTheConnectionType()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		WReachability reach = new WReachability(activity);
		// WIFI gives WIFI; mobile HSDPA and LTE give UMTS; mobile GPRS gives GPRS; no active
		// network gives Offline.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(WReachability.ReachabilityMode.WIFI, reach.ConnectionType());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSDPA, true, NetworkInfo.State.CONNECTED));
		assertEquals(WReachability.ReachabilityMode.UMTS, reach.ConnectionType());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_GPRS, true, NetworkInfo.State.CONNECTED));
		assertEquals(WReachability.ReachabilityMode.GPRS, reach.ConnectionType());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
		assertEquals(WReachability.ReachabilityMode.UMTS, reach.ConnectionType());
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(WReachability.ReachabilityMode.Offline, reach.ConnectionType());
	}
}
