/*
 * Holds drawables in a static HashMap by key, guarded by the class lock; entries are only ever
 * added or replaced.
 */
package libs.warptec.Data;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * Drawables kept in memory by key for the whole process.
 */
public class DrawableCache
{
	public static final Handler Handler = new Handler(Looper.getMainLooper());

	private static final HashMap<String, Drawable> __drawables = new HashMap<String, Drawable>();

	public static synchronized Drawable DrawableForKey(String key)
	{
		return key == null ? null : __drawables.get(key);
	}

	public static synchronized void AddDrawableForKey(Drawable d, String key)
	{
		// A null drawable or key is ignored; an existing key is replaced.
		if (d != null && key != null) __drawables.put(key, d);
	}
}
