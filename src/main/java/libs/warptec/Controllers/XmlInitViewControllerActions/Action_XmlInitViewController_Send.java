/*
 * Validates a form and sends its text fields plus at most one media file as a multipart POST. When
 * a check fails, run stores a German message in FailReason and returns before anything is sent.
 * When all checks pass, the request is started on its own thread, chained with a completion toast
 * and, if a file was attached, with deleting that file after success or failure.
 */
package libs.warptec.Controllers.XmlInitViewControllerActions;

import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.Charset;

import libs.warptec.ChainRunnables.CRHttpConnection;
import libs.warptec.ChainRunnables.CRShowToast;
import libs.warptec.ChainRunnables.ChainRunnable;
import libs.warptec.Controllers.XmlInitViewController.HrefAssoc;
import libs.warptec.Controllers.XmlInitViewController.InputAssoc;
import libs.warptec.Controllers.XmlInitViewController.XmlInitViewControllerAction;
import libs.warptec.Controllers.XmlInitViewController.XmlInitViewControllerActionParameters;
import libs.warptec.Parsers.WXmlAppInitInfo;
import libs.warptec.Views.XmlLayoutMediaButton;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class Action_XmlInitViewController_Send implements XmlInitViewControllerAction {

	private static final String TAG = "Action_Sender";
	public String FailReason = null;
	
	XmlInitViewControllerActionParameters _params = null;
	@Override
	public void SetActionParameters(
			XmlInitViewControllerActionParameters params) {
		_params = params;
	}

	private class CR_RemoveMediumFile extends ChainRunnable {
		
		private String removeFileFromPath;
		
		public CR_RemoveMediumFile(String FilePath) {
			this.removeFileFromPath = FilePath;
		}
		
		@Override
		public void run() {
			Success = false;
			try{
				File f = new File(removeFileFromPath);
				f.delete();
			}catch(Exception ex) {}
			Success = true;
			super.run();
		}
		
	}
	
	@Override
	public void run() {
		
		try {
		
			CR_RemoveMediumFile cr_removemediumfile = null;
			
			// The failure message is set first and cleared only when a target address exists, so
			// an empty Href returns with it still set.
			FailReason = "Es ist keine Adresse angegeben, an die die Daten gesendet werden sollen.";
			if( _params.HrefAssoc.Href.length() > 0 ) {
				FailReason = null;
			}else return;
				
			CRHttpConnection crhttpc = new CRHttpConnection( CRHttpConnection.kMethodTypePost, WXmlAppInitInfo.ResolveAddress(_params.HrefAssoc.Href));
			
			MultipartEntity me = crhttpc.MultipartEntity();
			
			{
				try{
					String text = "";
					for( InputAssoc iassoc : _params.AllInputAssociations ) {
						View v = iassoc.View;
						text = "";
						// A view that is not an EditText throws on the cast and counts as empty
						// text.
						try { text = ((EditText)v).getText().toString(); } catch(Exception ex) {}
						Log.e(TAG, "name:"+iassoc.Name+"/text:"+text+"/optional:"+((iassoc.Optional)?("Y"):("N")));
						// An empty required field stops the send. An empty optional field is
						// simply left out of the request.
						if( ( text.length() == 0 ) && !iassoc.Optional ) {
							FailReason = "Sie müssen alle Pflichtfelder ausfüllen!";
							return;
						}else{
							if( text.length() > 0 ) {
								StringBody sbody = new StringBody(text, Charset.forName("UTF-8"));
								me.addPart(iassoc.Name, sbody);
							}
						}
					}
				}catch(Exception ex) {
					Log.e(TAG, "EXC while reading InputAssoc");
					ex.printStackTrace();
				}
			}
			
			boolean attachmentIsOptional = true;
			boolean attached = false;
			
			{
			try{
				for( HrefAssoc hassoc : _params.AllHrefAssociations ) {
					try{
						XmlLayoutMediaButton xlmb = (XmlLayoutMediaButton)hassoc.Control;
						// Only buttons up to the first one with media are checked. For [required A
						// without media, optional B with media], B is attached and the check
						// passes.
						if( attachmentIsOptional ) {
							if( !xlmb.Optional ) {
								attachmentIsOptional = false;
							}
						}
						if( hassoc.MediumData() != null ) {
							String filename = "";
							// Unknown actions keep the JPEG content type and the .jpg extension.
							String contenttype = "image/jpeg";
							String encoding = "ASCII";
							String extension = ".jpg";
							 
							if( "audio".equals(xlmb.Action) ) {
								contenttype = "audio/amr";
								extension = ".amr";
							}else if( "video".equals(xlmb.Action) ) {
								contenttype = "video/mp4";
								extension = ".mp4";
							}else if( "image".equals(xlmb.Action) ) {
								contenttype = "image/jpeg";
								extension = ".jpg";
							}
							filename = hassoc.Name+extension;
							
							cr_removemediumfile = new CR_RemoveMediumFile(hassoc.MediumData());
							FileBody fbody = new FileBody(new File(hassoc.MediumData()), filename, contenttype, encoding);
							
							me.addPart(filename, fbody);
							attached = true;
							// Only the first associated medium is attached.
							break;
						}
					}catch(Exception ex) {}
				}
				
				if( ( !attachmentIsOptional ) && ( !attached ) ) {
					FailReason = "Es wird eine Datei zum Hochladen benötigt.";
					return;
				}
			}catch(Exception ex) {}
			}

			Log.e(TAG, "sending data");
			
			CRShowToast show = new CRShowToast("Datenübertragung beendet.");
			crhttpc.addNextRunnable(show);
			// The file is deleted after a successful send and also through the fail runnable.
			if( cr_removemediumfile != null ) {
				crhttpc.setFailRunnable(cr_removemediumfile);
				crhttpc.addNextRunnable(cr_removemediumfile);
			}
			
			// The upload runs on a new thread, so run returns without waiting for the network.
			new Thread(crhttpc).start();
		
		}catch(Exception ex) {
			Log.e(TAG, "EXC");
			ex.printStackTrace();
		}
	}
}
