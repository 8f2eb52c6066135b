/*
 * Draws src through a clamped bitmap shader into a new ARGB_8888 bitmap of the same size, filling
 * only a rounded rectangle, so the pixels beyond the corners stay transparent.
 */
package libs.warptec.ChainRunnables;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Makes the corners of src transparent with the given radius. On failure Result is src
 * unchanged.
 */
public class CRRoundBitmapCorners extends ChainRunnable {
	public Bitmap src = null;
	private float _radius;

	public CRRoundBitmapCorners(float radius) {
		_radius = radius;
	}

	@Override
	public void run() {
		Success = false;
		Bitmap in = src;
		// Set first so that when any step throws, for example on a null src, Result is still src.
		Result = in;
		try {
			Bitmap out = Bitmap.createBitmap(in.getWidth(), in.getHeight(), Bitmap.Config.ARGB_8888);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setShader(new BitmapShader(in, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
			new Canvas(out).drawRoundRect(new RectF(0, 0, in.getWidth(), in.getHeight()), _radius, _radius, paint);
			Result = out;
			Success = true;
		} catch (Throwable t) { }
		super.run();
	}
}
