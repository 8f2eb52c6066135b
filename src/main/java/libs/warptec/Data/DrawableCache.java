package libs.warptec.Data;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Drawables kept in memory by key for the whole process; the oldest go when more than 100 are kept.
 */
public class DrawableCache
{
	public static final Handler Handler = new Handler(Looper.getMainLooper());

	private static final LinkedHashMap<String, Drawable> __drawables = new LinkedHashMap<String, Drawable>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Drawable> eldest)
		{
			return size() > 100;
		}
	};

	public static synchronized Drawable DrawableForKey(String key)
	{
		return key == null ? null : __drawables.get(key);
	}

	public static synchronized void AddDrawableForKey(Drawable d, String key)
	{
		if (d != null && key != null) __drawables.put(key, d);
	}
}
