package libs.warptec.Helpers;

import android.widget.ImageView;

import libs.warptec.ChainRunnables.CRDataBundleThumbnailImageRequest;
import libs.warptec.Data.DataBundle;

/**
 * Loads the image at url in the background, from the bundle or the network, and shows it on the
 * ImageView; useDrawableCache keeps the drawable in memory too.
 */
public class ImageViewBitmapMaker
{
	public ImageViewBitmapMaker(ImageView view, String url, boolean useDrawableCache)
	{
		CRDataBundleThumbnailImageRequest request = new CRDataBundleThumbnailImageRequest(url, DataBundle.SharedDataBundle(), useDrawableCache);
		request.AddImageView(view, true);
		request.QuickCheckWithThreadControllerforNetworkAccess(null);
	}
}
