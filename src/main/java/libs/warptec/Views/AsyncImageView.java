package libs.warptec.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import libs.warptec.ChainRunnables.CRLoadCachedImage;
import libs.warptec.ChainRunnables.CRLoadScaledCachedImage;
import libs.warptec.ChainRunnables.CRPostFinish;
import libs.warptec.ChainRunnables.ChainRunnable;
import libs.warptec.Controllers.ThreadController;
import libs.warptec.Controllers.ViewController;

/**
 * An ImageView that loads the image at its address in the background, from the file cache when
 * it is kept there, else from the network (and then caches it), and sets it on the UI thread. The
 * drawable it shows stays until the new one arrives; only the last address set is shown.
 */
public class AsyncImageView extends ImageView implements CRPostFinish.FinishReceiver
{
	public interface ImageLoaded
	{
		void AsyncImageViewLoadedImage(AsyncImageView aiv);
	}

	// network loads of all these views, one at a time
	private static final ThreadController __network = new ThreadController();

	private String _url = null;
	private ChainRunnable _request = null;
	private boolean _fastLoad = false;
	private boolean _resizeImage = true;
	private boolean _adjustHeight = true;
	private ImageLoaded _listener = null;

	public AsyncImageView(Context context)
	{
		super(context);
	}

	public AsyncImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void SetImageUrl(String url)
	{
		_url = url;
		ChainRunnable req;
		if (_resizeImage)
		{
			// a thumbnail as wide as the view, or the screen before the view is laid out
			int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
			req = new CRLoadScaledCachedImage(url, width, getContext());
		}
		else
		{
			req = new CRLoadCachedImage(getContext(), url);
		}
		CRPostFinish finish = new CRPostFinish(this);
		req.addNextRunnable(finish);
		req.setFailRunnable(finish);
		_request = req;
		if (_fastLoad) __network.AddRunnableHighPriority(req);
		else __network.AddRunnable(req);
	}

	public String ImageUrl()
	{
		return _url;
	}

	/** true: its network load goes before the queued ones. */
	public void SetFastLoad(boolean fastLoad)
	{
		_fastLoad = fastLoad;
	}

	/** true: a thumbnail of the view's width is loaded, false: the whole image. */
	public void SetResizeImage(boolean resizeImage)
	{
		_resizeImage = resizeImage;
	}

	/** true: the height follows the image's aspect ratio at the view's width. */
	public void SetAdjustHeight(boolean adjustHeight)
	{
		_adjustHeight = adjustHeight;
	}

	public void SetLoadedImageListener(ImageLoaded listener)
	{
		_listener = listener;
	}

	@Override
	public void chainRunnableFinished(final ChainRunnable rn)
	{
		// no scaled copy in the cache: its second stage loads the image, on this thread
		if (rn instanceof CRLoadScaledCachedImage && ((CRLoadScaledCachedImage) rn).NeedsLoadImage())
		{
			rn.run();
			return;
		}
		ViewController.Handler().post(new Runnable() {
			@Override
			public void run()
			{
				// a failed load keeps the drawable; a load of an earlier address is dropped
				if (rn != _request || !(rn.Result instanceof Bitmap)) return;
				_request = null;
				Drawable d = new BitmapDrawable(getResources(), (Bitmap) rn.Result);
				setImageDrawable(d);
				ViewGroup.LayoutParams lp = getLayoutParams();
				int width = getWidth() > 0 ? getWidth() : (lp == null ? 0 : lp.width);
				if (_adjustHeight && width > 0 && d.getIntrinsicWidth() > 0)
				{
					lp.height = width * d.getIntrinsicHeight() / d.getIntrinsicWidth();
					setLayoutParams(lp);
				}
				if (_listener != null) _listener.AsyncImageViewLoadedImage(AsyncImageView.this);
			}
		});
	}
}
