package libs.warptec.Controllers;

import libs.warptec.Helpers.BitmapOption;

/**
 * What a view controller shows of itself to its hosts (returned by ViewController.Item()).
 */
public class ViewControllerItem
{
	public String Title = null;
	public BitmapOption IconOption = null;
}
