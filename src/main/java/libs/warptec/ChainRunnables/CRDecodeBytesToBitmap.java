package libs.warptec.ChainRunnables;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image bytes, its own Result or else the previous Result, into a Bitmap. Result is null
 * when they do not decode.
 */
public class CRDecodeBytesToBitmap extends ChainRunnable {
	public CRDecodeBytesToBitmap() {
	}

	public CRDecodeBytesToBitmap(byte[] data) {
		Result = data;
	}

	@Override
	public void run() {
		Success = false;
		byte[] data = null;
		try { if (Result instanceof byte[]) data = (byte[]) Result; } catch (Throwable t) { }
		try { if (data == null) data = (byte[]) PreviousRunnable.Result; } catch (Throwable t) { }
		Bitmap bm = null;
		try { if (data != null && data.length > 0) bm = BitmapFactory.decodeByteArray(data, 0, data.length); } catch (Throwable t) { }
		Result = bm;
		Success = (bm != null);
		super.run();
	}
}
