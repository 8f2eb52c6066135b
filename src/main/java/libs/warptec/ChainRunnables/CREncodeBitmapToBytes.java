package libs.warptec.ChainRunnables;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Encodes a bitmap to a byte array of compressed format data, and outputs it as Result
 * */
public class CREncodeBitmapToBytes extends ChainRunnable {

	private Bitmap.CompressFormat Format;
	private int Quality;
	
	/****
	 * Encodes the Bitmap from previous runnable's result.
	 * Format: PNG, JPEG, etc
	 * */
	public CREncodeBitmapToBytes(Bitmap.CompressFormat format,int quality)
	{
		Format = format;
		Quality = quality;
	}

	/****
	 * Encodes the Bitmap from BitMap argument.
	 * Format: PNG, JPEG, etc
	 * */
	public CREncodeBitmapToBytes(Bitmap BM, Bitmap.CompressFormat format,int quality)
	{
		Format = format;
		Quality = quality;
		Result = BM;
	}

	@Override
	public void run() {
		
		Success = false;

		if(Result == null)
		{
			// This cast is outside the try. A null PreviousRunnable, or a previous Result that is
			// not a Bitmap, throws out of run() and the chain stops.
			Result = (Bitmap)PreviousRunnable.Result;
		}
		try
		{
			Bitmap BM = (Bitmap) Result;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BM.compress(Format,Quality, baos);
			Result = baos.toByteArray();
			Success = true;
		} catch(Throwable t){}
		super.run();
	}
}
