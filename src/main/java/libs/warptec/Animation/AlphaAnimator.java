/*
 * Fades a view in or out when run. run posts the matching fade after AnimationDelay, the view
 * animation reports back to this listener, and onAnimationEnd hides a disappearing view and runs
 * AnimationFinishRunnable. A check posted 100 ms after starting calls the start and end callbacks
 * itself if the animation has not begun, so the visibility change and the finish runnable still
 * happen.
 */
package libs.warptec.Animation;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AlphaAnimator implements Animation.AnimationListener,Runnable{
	
	public static final int kViewAnimationTypeAppear=0,kViewAnimationTypeDisappear=1;
	
	public static boolean Verbose=false;
	
	public Runnable AnimationFinishRunnable=null;
	
	private View alphaView=null;
	
	private int Type=-1;//kViewAnimationTypeAppear or kViewAnimationTypeDisappear
	
	/**
	 * new Handler() binds to the Looper of the thread that builds this object, so instances need a
	 * thread with a Looper, such as the main thread.
	 */
	private Handler startAnimationHandler=new Handler();
	
	 public int AnimationDuration=300;
	 public int AnimationDelay=0;
	 
	 private boolean Timeout=true;//True while the animation has not started
	 /**
	  * Runs onAnimationStart before onAnimationEnd so an appearing view is made visible before the
	  * finish runnable runs; onAnimationStart clears Timeout, so this does nothing once the real
	  * animation has started.
	  */
	 private Runnable TimeoutRunnable=new Runnable(){public void run(){if (Timeout){onAnimationStart(null);onAnimationEnd(null);}}};
	 
	public AlphaAnimator(View view, int ViewAnimationType){
		alphaView=view;
		Type=ViewAnimationType;
		if (ViewAnimationType==kViewAnimationTypeAppear){
			// A GONE view takes no layout space; INVISIBLE lets it be laid out while still hidden
			// until the fade starts.
			if (alphaView.getVisibility()==View.GONE){
				alphaView.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void onAnimationEnd(Animation animation) {
		if (Verbose){
			Log.e("AlphaAnimation","finished");
		}
		if (Type==kViewAnimationTypeDisappear){
			// AlphaAnimation does not keep its end state by default, so without this the view
			// would return to full opacity after fading out.
			alphaView.setVisibility(View.INVISIBLE);
		}
		
		try {
			// The catch lets AnimationFinishRunnable be null; a failure inside it is printed.
			AnimationFinishRunnable.run();
		} catch (Throwable e){if (AnimationFinishRunnable != null) e.printStackTrace();}
	    
	}

	public void onAnimationRepeat(Animation animation) {
		
	}

	public void onAnimationStart(Animation animation) {
		Timeout=false;
		if (Verbose){
			Log.e("AlphaAnimation","starting");
		}
		if (Type==kViewAnimationTypeAppear){
			alphaView.setVisibility(View.VISIBLE);
		}
	}
	
	public void run() {
		if (Type==kViewAnimationTypeAppear){
			startAnimationHandler.postDelayed(appearAnimation, AnimationDelay);
		} else {
			startAnimationHandler.postDelayed(disappearAnimation, AnimationDelay);
		}
	}
	 
	 private Runnable appearAnimation=new Runnable() {
	    	
	    	public void run() {
	    		if (Verbose){Log.e("AlphaAnimation","init");}
	    		
	    		AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);//0.0=invisible, 1.0=visible
	    		aa.setAnimationListener(AlphaAnimator.this);
	    		aa.setDuration(AnimationDuration);
	    		
	    		alphaView.startAnimation(aa);
	    		startAnimationHandler.postDelayed(TimeoutRunnable, 100);
	        }
	    };
	    
	 private Runnable disappearAnimation=new Runnable() {
	    	
	    	public void run() {
	    		if (Verbose){Log.e("AlphaAnimation","init");}
	    		
	    		AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);//0.0=invisible, 1.0=visible
	    		aa.setAnimationListener(AlphaAnimator.this);
	    		aa.setDuration(AnimationDuration);
	    		
	    		alphaView.startAnimation(aa);
	    		startAnimationHandler.postDelayed(TimeoutRunnable, 100);
	        }
	    };

}
