/*
 * Abstract screen controller for the opt-in choice. It holds its own Apptimizr, which loads the
 * stored record when the controller is built, shows the stored opt-in state in a check box that
 * subclasses supply, and saves each tap through setOptinAsked.
 */
package libs.warptec.Apptimizr;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import libs.warptec.Controllers.ViewController;
import libs.warptec.Controllers.ViewControllerView;
import libs.warptec.R;

abstract public class TOS_TIR_ViewController extends ViewController implements View.OnClickListener {

	
	private Apptimizr myRegistration = null;
	private CheckBox optedIn;
	
	public TOS_TIR_ViewController(final Activity activity) {
		super(activity);
		
		myRegistration = new Apptimizr(activity);
	}
	
	public String title() {
		return "Datenschutz";
	}
		
	public void saveDataImmediately() {	
	}
		
	@Override
	public ViewControllerView View() {
		// Falls back to the opt-in layout only when no layout id was set beforehand.
		if (this._xmlId == 0)
			_xmlId =  R.layout.tune_in_opt_in;
		return super.View();
	}

	@Override
	public void LoadView(ViewControllerView _contentView) {
	}

	@Override
	public void ViewDidLoad() {	
		// Must run before ViewDidAppear and onClick, which both use the box; the id is reassigned
		// so that onClick can recognise it.
		optedIn = optInCheckBox();
		optedIn.setId(R.id.optInActivity_checkBox);
		optedIn.setOnClickListener(this ); 
	}

	@Override
	public void ViewDidAppear() {
		optedIn.setChecked(myRegistration.optedInForLocationServices());
	}

	@Override
	public void ViewDidDisappear() {}

	@Override
	public boolean ViewWillUnload() {
		return false;
	}

	public void selectedOptionsMenuItem(int itemId) {	
	}

	@Override
	public void onClick(View v) { // stores the state of the opt-in check box
		
		// Each tap saves immediately and also marks the question as asked; errors are ignored, so
		// the stored state can differ from the box.
		if (v.getId() == R.id.optInActivity_checkBox){
			try {
				myRegistration.setOptinAsked(optedIn.isChecked());
			} catch (Throwable t) { }
		}
	}
	
	public void clickedOnViewWithId(int id) {		
	}
	
	public abstract CheckBox optInCheckBox();	
}
