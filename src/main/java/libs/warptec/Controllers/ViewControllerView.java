package libs.warptec.Controllers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The root view of a view controller. It tells its controller when it appears on a window and
 * when it leaves it.
 */
public class ViewControllerView extends RelativeLayout
{
	private ViewController _controller = null;

	public ViewControllerView(Context context)
	{
		super(context);
	}

	public ViewControllerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ViewController ViewController()
	{
		return _controller;
	}

	void SetViewController(ViewController controller)
	{
		_controller = controller;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (_controller != null) _controller.ViewDidAppear();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (_controller != null) _controller.ViewDidDisappear();
	}
}
