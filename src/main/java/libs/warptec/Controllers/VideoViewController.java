package libs.warptec.Controllers;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

/**
 * Full-screen page that plays one video address in a VideoView with the platform's media
 * controls: it starts when the page appears, stops when it goes, and back closes it.
 */
public class VideoViewController extends ViewController
{
	protected String _videoUrl;
	protected VideoView _video = null;

	public VideoViewController(Activity activity, String videoUrl)
	{
		super(activity);
		_videoUrl = videoUrl;
	}

	@Override
	public void LoadView(ViewControllerView contentView)
	{
		contentView.setBackgroundColor(Color.BLACK);
		_video = new VideoView(_activity);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		contentView.addView(_video, lp);
		MediaController controls = new MediaController(_activity);
		controls.setAnchorView(_video);
		_video.setMediaController(controls);
	}

	@Override
	public void ViewDidLoad()
	{
		_video.setVideoURI(Uri.parse(_videoUrl));
	}

	@Override
	public void ViewDidAppear()
	{
		_video.start();
	}

	@Override
	public void ViewDidDisappear()
	{
		_video.stopPlayback();
	}

	@Override
	public boolean ViewWillUnload()
	{
		return true;
	}
}
