package libs.warptec.Controllers.XmlInitViewControllerActions;

import libs.warptec.Controllers.XmlInitViewController.XmlInitViewControllerAction;
import libs.warptec.Controllers.XmlInitViewController.XmlInitViewControllerActionParameters;

/**
 * Loads the tapped link's document into the same controller, which shows it when it arrives.
 */
public class Action_XmlInitViewController_Load implements XmlInitViewControllerAction {

	XmlInitViewControllerActionParameters _params = null;

	@Override
	public void SetActionParameters(XmlInitViewControllerActionParameters params) {
		_params = params;
	}

	@Override
	public void run() {
		if (_params.HrefAssoc.Href.length() > 0) {
			_params.LoadXml(_params.HrefAssoc.Href);
		}
	}
}
