package libs.warptec.Controllers.XmlInitViewControllerActions;

import libs.warptec.Controllers.XmlInitViewController.XmlInitViewControllerAction;
import libs.warptec.Controllers.XmlInitViewController.XmlInitViewControllerActionParameters;

/**
 * Loads the tapped link's document into the same controller, which shows it when it arrives.
 */
public class Action_XmlInitViewController_Load implements XmlInitViewControllerAction {

	XmlInitViewControllerActionParameters p = null;

	@Override
	public void SetActionParameters(XmlInitViewControllerActionParameters Params) {
		p = Params;
	}

	@Override
	public void run() {
		if (p.HrefAssoc.Href.length() > 0) {
			p.LoadXml(p.HrefAssoc.Href);
		}
	}
}
