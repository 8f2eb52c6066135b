/*
 * Wraps the "UserDefaults" shared preferences in a lazily created singleton built from
 * WDisplayMetrics.AppContext, so that context must be set first, which the Context overload does
 * when it is still null.
 */
package libs.warptec.Data;

import android.content.Context;
import android.content.SharedPreferences;

import libs.warptec.ChainRunnables.ChainRunnable;
import libs.warptec.Interop.WDisplayMetrics;

/**
 * Small values kept by key in the app's stored preferences; each write is kept at once.
 */
public class UserDefaults
{
	private static UserDefaults __shared = null;

	public static synchronized UserDefaults sharedUserDefaults()
	{
		if (__shared == null) __shared = new UserDefaults(WDisplayMetrics.AppContext);
		return __shared;
	}

	public static UserDefaults sharedUserDefaults(Context c)
	{
		if (WDisplayMetrics.AppContext == null) WDisplayMetrics.AppContext = c.getApplicationContext();
		return sharedUserDefaults();
	}

	public static String md5(String s)
	{
		return ChainRunnable.md5(s);
	}

	private final SharedPreferences _prefs;

	private UserDefaults(Context c)
	{
		_prefs = c.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE);
	}

	public String StringValueForKey(String key)
	{
		// Reads via getAll, so a value of any stored type comes back as text: an int 5 gives "5".
		Object v = _prefs.getAll().get(key);
		return v == null ? null : v.toString();
	}

	public int IntValueForKey(String key)
	{
		Object v = _prefs.getAll().get(key);
		// A stored Integer comes back as is, and text such as "42" is parsed; a missing key or
		// text that is not a number gives 0.
		try { return v instanceof Integer ? (Integer) v : Integer.parseInt(v.toString()); } catch (Exception e) { return 0; }
	}

	public void SetValueForKey(String value, String key)
	{
		_prefs.edit().putString(key, value).apply();
	}

	public void SetValueForKey(int value, String key)
	{
		_prefs.edit().putInt(key, value).apply();
	}

	public void Synchronize()
	{
		_prefs.edit().commit();
	}
}
