/*
 * Shows a title-less opt-in screen built by a TOS_TIR_ViewController, whose check box is looked up
 * in the controller's own view. optIn starts it from the calling activity, and the close button
 * finishes it.
 */
package libs.warptec.Apptimizr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

import libs.warptec.R;

/**
 * Shows the privacy opt-in screen (layout tune_in_opt_in); its close button ends it.
 */
public class TOS_TIR_Activity extends Activity {

	public static void optIn(Activity caller, Apptimizr registration) {
		caller.startActivity(new Intent(caller, TOS_TIR_Activity.class));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since the platform rejects window features once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		TOS_TIR_ViewController controller = new TOS_TIR_ViewController(this) {
			@Override
			public CheckBox optInCheckBox() {
				return (CheckBox)_view.findViewById(R.id.optInActivity_checkBox);
			}
		};
		setContentView(controller.View());
		findViewById(R.id.optInActivity_closeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
