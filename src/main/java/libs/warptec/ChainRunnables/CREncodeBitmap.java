/*
 * Compresses a Bitmap to bytes in the given format and quality. The bitmap comes from the
 * constructor or, if none was given, from the previous runnable's Result.
 */
package libs.warptec.ChainRunnables;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

@Deprecated
public class CREncodeBitmap extends ChainRunnable {

 
	private Bitmap.CompressFormat Format;
	private int Quality;
	
	@Deprecated
	public CREncodeBitmap(Bitmap BM,Bitmap.CompressFormat format,int quality)
	{
		Format = format;
		Quality = quality;
		Result = BM;
	}
	
	@Deprecated
	public CREncodeBitmap(Bitmap.CompressFormat format,int quality)
	{
		Format = format;
		Quality = quality;
	}
	
	@Override
	public void run() {
		
		Success = false;

		if(Result == null)
		{
			Result = PreviousRunnable.Result;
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
