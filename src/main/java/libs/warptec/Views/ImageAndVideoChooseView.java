/*
 * A modal view that lets the user pick or record one image or video and keeps it as the view's
 * return value. SetDfiActivity must run before a button click, because it supplies the activity
 * that gets started and creates the dfi helper. A click registers an observer under a uniquely
 * named notification, stores that notification in the static
 * ViewControllerRotatingActivity.PostNotificationWhenStarted field and starts that activity.
 * receivedWNotification then hands dfi to the notification's sender and calls the matching pick or
 * take method. deviceInteroperationFinished copies the result to _mediaPath, rewrites a rotated
 * image into the _cacheFileUrl cache file and loads a thumbnail of it.
 */
package libs.warptec.Views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.Date;

import libs.warptec.Activities.ViewControllerRotatingActivity;
import libs.warptec.ChainRunnables.CRDataBundleThumbnailImageRequest;
import libs.warptec.ChainRunnables.CREncodeBitmapToBytes;
import libs.warptec.ChainRunnables.CRSetText;
import libs.warptec.ChainRunnables.ChainRunnable;
import libs.warptec.Controllers.ThreadController;
import libs.warptec.Controllers.ViewController;
import libs.warptec.Data.DataBundle;
import libs.warptec.Data.WNotification;
import libs.warptec.Interop.DeviceFeatureInteroperation;
import libs.warptec.Interop.WDisplayMetrics;
import libs.warptec.Interop.WNotificationCenter;
import libs.warptec.Parsers.WColor;
import libs.warptec.R;

public class ImageAndVideoChooseView extends UserInteractionModalView implements DeviceFeatureInteroperation.DeviceFeatureInteroperationListener, WNotificationCenter.WNotificationReceiver {

	// Enums
	public enum MediaType {
		Image,
		Video;
	}

	// Constantes
	private static final String kActionPickPhoto = "pickPhoto";
	private static final String kActionTakePhoto = "takePhoto";
	private static final String kActionPickVideo = "pickVideo";
	private static final String kActionTakeVideo = "takeVideo";

	// Member
	private MediaType _mediaType = MediaType.Image;
	private DeviceFeatureInteroperation.DFIEnabledActivity _dfiActivity = null;
	private DeviceFeatureInteroperation dfi = null;
	private String _mediaPath = null;
	private String _cacheFileUrl = null;

	private Activity FinishActivityOnDFIReturn = null; 


	// Constructores
	public ImageAndVideoChooseView(Context context) {
		super(context);
	}

	public ImageAndVideoChooseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageAndVideoChooseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Returns null when inflation fails or the layout's root is not this class, because the cast
	 * exception is caught. The inflated view gets no parent, and the given activity is stored in
	 * the inherited _activity field.
	 */
	public static ImageAndVideoChooseView FromXml(Activity activity, int LayoutId) {
		ImageAndVideoChooseView v = null;
		try{
			LayoutInflater li = (LayoutInflater) activity.getBaseContext().getSystemService
					(Context.LAYOUT_INFLATER_SERVICE);
			v = (ImageAndVideoChooseView) li.inflate(LayoutId, null);
			v._activity=activity;
		}catch(Exception exc){Log.e("ImageAndVideoChooseView", "EXC");exc.printStackTrace();}
		return v;
	}

	// Getter-Setter
	/**
	 * sets the source media type
	 * @param newMediaType
	 */
	public void SetMediaType(ImageAndVideoChooseView.MediaType newMediaType) {
		this._mediaType=newMediaType;
	}
	/**
	 * returns the source media type
	 * @return
	 */
	public MediaType MediaType() {
		return this._mediaType;
	}
	/**
	 * the filename where the media should be copied after picking 
	 * @param newMediaPath
	 */
	public void SetMediaPath(String newMediaPath) {
		// Only ever turns the return value on: an existing file marks the view as holding a
		// result, while a missing file leaves the flag as it was. A null path makes the File
		// constructor throw, and that exception is swallowed.
		this._mediaPath = newMediaPath;
		try {
			File f = new File(this._mediaPath);
			if (f.exists()){
				SetHasReturnValue(true);
			}
		} catch (Exception e) {
		}
		
	}
	/**
	 *  the filename where the image/video should be copied after picking
	 * @return
	 */
	public String MediaPath() {
		return this._mediaPath;
	}
	/**
	 * the cache file where the image/video is stored after picking
	 * @param newCacheFileUrl
	 */
	public void SetCacheFileUrl(String newCacheFileUrl) {
		this._cacheFileUrl=newCacheFileUrl;
	}
	/**
	 * the cache file where the image/video is stored after picking
	 * @return
	 */
	public String CacheFileUrl() {
		return this._cacheFileUrl;
	}



	// Supermethoden
	@Override
	protected void UpdateTimerFired() {
		
	}
	@Override
	protected TextView ButtonUseAndDismiss() {
		TextView t=null;
		try{t= (TextView)findViewById(R.id.UserInteractionModalView_UseAndDismiss);}catch(Exception exc){}
		return t;
	}
	@Override
	protected TextView ButtonDismiss() {
		// The title view doubles as the dismiss button.
		return this.TitleView();
	}
	protected TextView ButtonRecord() {
		return (TextView)findViewById(R.id.ImageAndVideoChooseView_Record);
	}
	protected TextView ButtonChoose() {
		return (TextView)findViewById(R.id.ImageAndVideoChooseView_Choose);
	}
	protected TextView IconPreview() {
		return (TextView)findViewById(R.id.ImageAndVideoChooseView_IconDisplay);
	}
	protected ImageView ImagePreview() {
		return (ImageView) findViewById(R.id.UserInteractionModalView_LargeImageView);
	}
	@Override
	protected void LoadView() {
		
	}
	@Override
	protected void ViewDidLoad() {
		
	}
	@Override
	protected  void ViewDidAppear() {
		// configure buttons
		
		try {
			// Each button sits in its own try block, so a layout without one of them still
			// configures the other and the preview.
			TextView tv;
			tv = ButtonChoose();
			ConfigureWarptecSymbolsButton(tv, 75);
			tv.setOnClickListener(this);	
		} catch (Exception e) {
		}
		try {
			TextView tv;
			tv = ButtonRecord();
			ConfigureWarptecSymbolsButton(tv, 75);
			tv.setOnClickListener(this);	
		} catch (Exception e) {
		}
		
		
		try {
			TextView tv;
			tv = IconPreview();
			// A video shows status text at 30dip, while an image shows a glyph in the symbol
			// typeface at 145dip until a thumbnail replaces it.
			if (!(_mediaType==MediaType.Image)) {
				tv.setGravity(Gravity.CENTER);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);  
			} else {
				tv.setTypeface(typefaceWarptecSymbols);	
				tv.setGravity(Gravity.CENTER);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 145);  
			}
		} catch (Exception e) {
		}
		
		// Display Media if given
		try {
			// Restores the preview when the view reappears with a cached file from an earlier
			// pick, and marks the result as present again.
			if (MediaExists()) {
				this.SetHasReturnValue(true);
				if (!(_mediaType==MediaType.Image)) {
					IconPreview().setText("Video bereit");
				} else {
					// Preview width is the screen width less ViewController.DPValue(40); after a
					// new pick, deviceInteroperationFinished uses the full screen width.
					CRDataBundleThumbnailImageRequest ir = new CRDataBundleThumbnailImageRequest(_cacheFileUrl, DataBundle.SharedDataBundle(), false, WDisplayMetrics.ScreenWidth - ViewController.DPValue(40));
					ir.AddImageView(this.LargeImageView(), true);
					ir.QuickCheckWithThreadControllerforNetworkAccess(new ThreadController()); 
				}
			}
		} catch (Exception e) {
		}
	}
	@Override
	protected boolean ViewShouldDisappear() {
		return true;
	}




	// DFI
	public void SetDfiActivity(DeviceFeatureInteroperation.DFIEnabledActivity newdfiActivity) {
		this._dfiActivity=newdfiActivity;
		// Instantiate DFI
		if (this._dfiActivity!=null) {
			// Nothing happens when the activity is null, so an earlier dfi stays in place. The
			// other places that create dfi repeat the video length of 30.
			dfi = new DeviceFeatureInteroperation();
			dfi.setVideoLength(30);
		}
	}
	public DeviceFeatureInteroperation.DFIEnabledActivity DfiActivity() {
		return _dfiActivity;
	}
	public void receivedWNotification(WNotification notification) {
			try {
				// The sender must be a ViewControllerRotatingActivity. Any other sender makes the
				// second cast throw, and the action below then runs with whatever sender has
				// already been assigned.
				FinishActivityOnDFIReturn=(Activity)notification.Sender;
				 ((ViewControllerRotatingActivity) FinishActivityOnDFIReturn).SetDFI(dfi);
                 ((ViewControllerRotatingActivity) FinishActivityOnDFIReturn).AutoFinishOnDFIReturn=true;
			} catch (Exception e) {
			}

		try {
			// Comparing by reference matches, because onClick assigns these same constant
			// instances to UserInfo.
			if (notification.UserInfo==kActionPickPhoto) {
				dfi.pickPhoto(this,FinishActivityOnDFIReturn);
			} else if (notification.UserInfo==kActionPickVideo) {
				dfi.pickVideo(this,FinishActivityOnDFIReturn);
			} else if (notification.UserInfo==kActionTakePhoto) {
				dfi.takePhoto(this,FinishActivityOnDFIReturn);
			} else if (notification.UserInfo==kActionTakeVideo) {
				dfi.takeVideo(this,FinishActivityOnDFIReturn);
			} 
		} catch (Exception e) {
		}
		try {
			// Removing the observer here means each click's notification triggers at most one pick
			// or capture.
			WNotificationCenter.RemoveObserver(this, notification.Name);
		} catch (Exception e) {
		}
	}
	@Override
	public void onClick(View v) {
		// The current time in milliseconds makes the name unique per click, so each pick gets its
		// own observer, and receivedWNotification removes exactly that one once it has fired.
		WNotification notification= new WNotification("activityStarted"+(new Date()).getTime(), null,null);
		// start new activity
		Intent i = new Intent(getContext(), ViewControllerRotatingActivity.class);
		
		try {
			// Choose Media
			if (v==ButtonChoose()) {
				WNotificationCenter.AddObserver(this, notification.Name);
				ViewControllerRotatingActivity.PostNotificationWhenStarted=notification;
				switch (_mediaType) {
				case Image:
					notification.UserInfo=kActionPickPhoto;
					((Activity)_dfiActivity).startActivity(i);
					break;

				case Video:
					notification.UserInfo=kActionPickVideo;
					((Activity)_dfiActivity).startActivity(i);
					break;
				default:
					break;
				}
			}
			// Take Media
			else if (v==ButtonRecord()) {
				WNotificationCenter.AddObserver(this, notification.Name);
				ViewControllerRotatingActivity.PostNotificationWhenStarted=notification;
				switch (_mediaType) {
				case Image:
					notification.UserInfo=kActionTakePhoto;
					((Activity)_dfiActivity).startActivity(i);
					break;

				case Video:
					notification.UserInfo=kActionTakeVideo;
					((Activity)_dfiActivity).startActivity(i);
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
		}

		// Runs for every click, so the inherited button handling still applies to the use and
		// dismiss buttons.
		super.onClick(v);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	@Override
	public void deviceInteroperationError(int ErrorCode) {
		if (ErrorCode==2) {
			// launching the camera failed
			Toast.makeText(getContext(), "Die Kamera konnte nicht gestartet werden!", Toast.LENGTH_LONG).show();
		}else if (ErrorCode==1) {
			// the device has no camera
			Toast.makeText(getContext(), "Das Gerät hat keine Kamera!", Toast.LENGTH_LONG).show();
		}else if (ErrorCode==4) {
			// accessing an image failed
			Toast.makeText(getContext(), "Es konnte nicht auf die Bildergalerie zugegriffen werden!", Toast.LENGTH_LONG).show();
		}else if (ErrorCode==3) {
			// accessing a video failed
			Toast.makeText(getContext(), "Es konnte nicht auf die Videos zugegriffen werden!", Toast.LENGTH_LONG).show();
		}
		try {
			// A fresh helper replaces the failed one, so the next click starts from a clean state
			// with the same video length.
			dfi= new DeviceFeatureInteroperation();
			dfi.setVideoLength(30);
		} catch (Exception e) {
		}
	} 
	
	
	@Override
	public void deviceInteroperationFinished(int Action) {
		 // A null result, or a missing dfi, ends the method without any change, and the current
		 // dfi is kept.
		 Uri last = null;
		 try {
			 last = dfi.getLastResult();
		 } catch (Exception e) {
		 }
		if (last!=null) {
			try {
				// The text color is copied before its alpha is set to 255, so the shared style
				// color stays untouched while the icon glyph becomes fully opaque.
				WColor c = this._styleInfo._controllerColorText.Copy();
				c.Alpha=255;
				IconPreview().setTextColor(c.ToIntColor());
			} catch (Exception exc) {
				Log.e("ImageAndVideoChooseView", "error while getting thumbnail");
				exc.printStackTrace();
			}
			
			// rename image in databundle cache so that the controller caches dont get images with the same path and name
			try {
				DataBundle.SharedDataBundle().RenameFileInCache( _cacheFileUrl, _cacheFileUrl+System.currentTimeMillis());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// free data that is still inuse atm
			try {
				LargeImageView().setImageDrawable(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				LargeImageView().setImageBitmap(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				// When the copy throws, the catch below skips the return-value flag and the
				// preview update, but dfi is still renewed afterwards.
				dfi.fileCopyOfMediaStoreUri(last, _mediaPath);
				this.SetHasReturnValue(true);
				
				if (!(_mediaType==MediaType.Image)) {
					IconPreview().setText("Video bereit");
				} else {
					// show a thumbnail
					try {
						// Placeholder glyph while the thumbnail loads; the CRSetText chained
						// below clears it.
						IconPreview().setText("D");
					} catch (Exception e) {
					} 

					Log.v("ImageAndVideoChooseView", "received image");

					// correct rotation
					int rotate = -1;
					// rotate keeps -1 as a marker meaning unknown orientation.
					try {
						String filePath = last.toString().replace("file://", "");
						ExifInterface exif = new ExifInterface(filePath);
						int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

						switch (orientation)
						{
						// Only these four EXIF values set rotate. Flip and transpose orientations
						// leave -1 and so fall through to the media store lookup.
						case ExifInterface.ORIENTATION_ROTATE_90:
							rotate = 90;
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							rotate = 180;
							break;
						case ExifInterface.ORIENTATION_ROTATE_270:
							rotate = 270;
							break;
						case ExifInterface.ORIENTATION_NORMAL:
							rotate = 0;
							break;
						}

						Log.e("Exif Orientation", ""+rotate);
					}
					catch (Exception e)
					{
					} 

					// fall back to the orientation stored in the media store
					try {
						if (rotate==-1) {
							rotate=getOrientation(this.getContext(),last); 
						}
						System.gc();
					} catch (Exception e) {
					}

					// save the rotated image in the cache
					if (rotate!=0 && rotate!=-1) {
						try {    
							System.gc();
							InputStream ims = this.getContext().getContentResolver().openInputStream(last);      
							BitmapFactory.Options o2 = new BitmapFactory.Options();       
							o2.inJustDecodeBounds = false;      
							// The full image is decoded, which also fills outWidth and outHeight
							// in o2. A 4000x3000 photo with rotate 90 therefore becomes a
							// 3000x4000 bitmap.
							Bitmap sourceImage = BitmapFactory.decodeStream(ims, null, o2); 
							ims.close();
							System.gc();
							Matrix matrix = new Matrix(); 
							matrix.postRotate(rotate); 
							Bitmap rotatedBitmap = Bitmap.createBitmap(
									sourceImage, 0, 0, o2.outWidth, o2.outHeight,
									matrix, true);
							System.gc();
							// The encoder runs on this thread, and its JPEG bytes at quality 85
							// overwrite the cache file that the thumbnail request below reads.
							CREncodeBitmapToBytes encoder=new CREncodeBitmapToBytes(rotatedBitmap,Bitmap.CompressFormat.JPEG,85 );
							encoder.run();
							DataBundle.SharedDataBundle().SetContentsOfCacheFile(_cacheFileUrl, (byte[]) encoder.Result);
							System.gc();
						} catch (Exception e) {
						}
					}

					// Display image in bitmap
					CRDataBundleThumbnailImageRequest ir = new CRDataBundleThumbnailImageRequest(_cacheFileUrl, DataBundle.SharedDataBundle(), false, WDisplayMetrics.ScreenWidth);
					ChainRunnable cr = ir.AddImageView(this.LargeImageView(), true);
					ir.IgnoreExistingThumbnail=true;
					// clear the icon once the thumbnail is shown
					cr.addNextRunnable(new CRSetText(IconPreview(), ""));
					ir.QuickCheckWithThreadControllerforNetworkAccess(new ThreadController());
				}
			} catch (Exception e) {
				Log.e("ImageAndVideoChooseView", "error while copying media file");
				e.printStackTrace();
			}
			// renew DFI for being reused
			try {
				// A new helper is created after every non-null result, so a later pick does not
				// see this result as its last one.
				dfi= new DeviceFeatureInteroperation();
				dfi.setVideoLength(30);
			} catch (Exception e) {
			}
		}
	}

	
	
	
	public boolean MediaExists() {
		boolean b=false;
		try {
			// Returns false when the cache lookup throws, for example when no cache file name has
			// been set.
			b=DataBundle.SharedDataBundle().FileExistsInCache(_cacheFileUrl);
		} catch (Exception e) {
		}
		return b;
	}
	 
    /**
     * Returns -1 unless the query yields exactly one row. Exceptions, such as a null cursor, reach
     * the caller; deviceInteroperationFinished catches them.
     */
    public static int getOrientation(Context context, Uri photoUri) {
        // Reads the media store's ORIENTATION column for the URI, which holds an angle in degrees
        // such as 90 and feeds the rotation step above.
        Cursor cursor = context.getContentResolver().query(photoUri,
            new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

        try {
            if (cursor.getCount() != 1) {
                return -1;
            }

            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

}
