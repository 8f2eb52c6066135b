package libs.warptec.Interop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reaches device features (camera, gallery) for an activity: starts the device's camera or
 * gallery for a result and hands the chosen medium to its listener.
 */
public class DeviceFeatureInteroperation
{
	/**
	 * An activity that passes its activity results to its current DeviceFeatureInteroperation.
	 */
	public interface DFIEnabledActivity
	{
		void SetDFI(DeviceFeatureInteroperation dfiInstance);
		DeviceFeatureInteroperation DFI();
	}

	public interface DeviceFeatureInteroperationListener
	{
		void onActivityResult(int requestCode, int resultCode, Intent data);
		/** 2: the camera could not start, 3: no access to the videos, 4: no access to the images */
		void deviceInteroperationError(int ErrorCode);
		void deviceInteroperationFinished(int Action);
	}

	public static final int kActionTakePhoto = 1;
	public static final int kActionTakeVideo = 2;
	public static final int kActionPickPhoto = 3;
	public static final int kActionPickVideo = 4;

	private DeviceFeatureInteroperationListener _listener = null;
	private Activity _activity = null;
	private int _action = 0;
	private int _videoLength = 0;
	private Uri _output = null;
	private Uri _lastResult = null;

	/**
	 * Longest video the camera records, in seconds; 0 leaves it to the camera.
	 */
	public void setVideoLength(int seconds)
	{
		_videoLength = seconds;
	}

	public void takePhoto(DeviceFeatureInteroperationListener listener, Activity activity)
	{
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the photo to this file, which becomes the result
		_output = Uri.fromFile(new File(activity.getExternalCacheDir(), "dfi_photo.jpg"));
		i.putExtra(MediaStore.EXTRA_OUTPUT, _output);
		Start(listener, activity, kActionTakePhoto, i, 2);
	}

	public void takeVideo(DeviceFeatureInteroperationListener listener, Activity activity)
	{
		Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		if (_videoLength > 0) i.putExtra(MediaStore.EXTRA_DURATION_LIMIT, _videoLength);
		Start(listener, activity, kActionTakeVideo, i, 2);
	}

	public void pickPhoto(DeviceFeatureInteroperationListener listener, Activity activity)
	{
		Start(listener, activity, kActionPickPhoto, new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 4);
	}

	public void pickVideo(DeviceFeatureInteroperationListener listener, Activity activity)
	{
		Start(listener, activity, kActionPickVideo, new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), 3);
	}

	private void Start(DeviceFeatureInteroperationListener listener, Activity activity, int action, Intent i, int errorCode)
	{
		_listener = listener;
		_activity = activity;
		_action = action;
		try
		{
			activity.startActivityForResult(i, action);
		}
		catch (Exception e)
		{
			listener.deviceInteroperationError(errorCode);
		}
	}

	/**
	 * Takes the result of the started camera or gallery: the medium's address (the photo file for
	 * the camera), then tells the listener.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != _action) return;
		_listener.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK) return;
		_lastResult = (data != null && data.getData() != null) ? data.getData() : _output;
		_listener.deviceInteroperationFinished(_action);
	}

	public Uri getLastResult()
	{
		return _lastResult;
	}

	/**
	 * Copies the medium at uri to the file at path.
	 */
	public void fileCopyOfMediaStoreUri(Uri uri, String path) throws Exception
	{
		InputStream in = _activity.getContentResolver().openInputStream(uri);
		OutputStream out = new FileOutputStream(path);
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		out.close();
		in.close();
	}
}
