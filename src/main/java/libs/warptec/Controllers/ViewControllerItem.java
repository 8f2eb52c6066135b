package libs.warptec.Controllers;

/**
 * What a view controller shows of itself to its hosts (returned by ViewController.Item()).
 */
public class ViewControllerItem
{
	public String Title = null;
}
