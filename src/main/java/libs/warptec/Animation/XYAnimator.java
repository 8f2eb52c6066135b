/*
 * Slides a child view of a RelativeLayout in from, or out to, one screen border. run optionally
 * adds the child to the master layout and then posts the appear or disappear translation. This
 * object listens to that animation, and at the end of a disappear it hides the child, optionally
 * removes it, and runs AnimationFinishRunnable. Offsets come from the child's measured size, so
 * the slide distance equals the view's own width or height.
 */
package libs.warptec.Animation;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

public class XYAnimator implements Animation.AnimationListener,Runnable{
	
	public static final int kScreenBorderLeft=0,kScreenBorderRight=1,kScreenBorderTop=2,kScreenBorderBottom=3;
	public static final int kViewAnimationTypeAppear=0,kViewAnimationTypeDisappear=1;
	
	private int _AnimationType=-1;
	
	private RelativeLayout masterView=null;
	
	private View childView=null;
	
	private int Type=-1;//kViewAnimationTypeAppear or kViewAnimationTypeDisappear
	
	private int Direction=-1;//kScreenBorderLeft,kScreenBorderRight, Top or Bottom
	
	public int animationDuration=300;
	
	public boolean addOrRemoveAsSubview=true;
	
	public Runnable AnimationFinishRunnable=null;
	
	/**
	 * Slides AnimateView in from, or out to, the given screen border of MasterView when run.
	 */
	public XYAnimator(RelativeLayout MasterView, View AnimateView, int ViewAnimationType, int ScreenBorder){
		setupStuff(MasterView,AnimateView,ViewAnimationType,ScreenBorder,null);
	}
	
	public XYAnimator(RelativeLayout MasterView, View AnimateView, int ViewAnimationType, int ScreenBorder, Runnable ExecuteWhenDone){
		setupStuff(MasterView,AnimateView,ViewAnimationType,ScreenBorder,ExecuteWhenDone);
	}
	
	public void onAnimationEnd(Animation animation) {
		if (Type==kViewAnimationTypeDisappear){
			childView.setVisibility(View.INVISIBLE);
			// Removal mirrors the add step in run, since both depend on addOrRemoveAsSubview.
			if (addOrRemoveAsSubview){masterView.removeView(childView);}
		}
		
		try {
			// A null AnimationFinishRunnable is absorbed by the catch; only failures from a
			// runnable that is set are printed.
			AnimationFinishRunnable.run();
		} catch (Throwable e) {if (AnimationFinishRunnable != null) e.printStackTrace();}
		

	}

	public void onAnimationRepeat(Animation animation) {

	}

	public void onAnimationStart(Animation animation) {

	}
	
	private void setupStuff(RelativeLayout MasterView, View AnimateView, int ViewAnimationType, int ScreenBorder, Runnable ExecuteWhenDone){
		masterView=MasterView;
		childView=AnimateView;
		Type=ViewAnimationType;
		Direction=ScreenBorder;
		AnimationFinishRunnable=ExecuteWhenDone;
		
		_AnimationType=ViewAnimationType;
	}
	
	public void run() {
		try {
			if (addOrRemoveAsSubview){
				// addView throws if the child already has a parent; the catch lets a child that is
				// already attached be animated as it is.
				masterView.addView(childView);
			}
		} catch (Throwable e) {}
		
		if (_AnimationType==kViewAnimationTypeAppear){
			// Kept hidden until the posted slide begins, so the child does not show at its resting
			// position in between.
			try {childView.setVisibility(View.INVISIBLE);} catch (Throwable e) {}
			// The slide runs as a later message rather than inline; its offsets read the child's
			// measured size, which is 0 for a child that was never measured, giving no movement.
			startAnimationHandler.postDelayed(appearRunnable, 1);
		} else {
			startAnimationHandler.postDelayed(disappearRunnable, 1);
		}
	}
	
	 /**
	  * Bound to the Looper of the constructing thread, like any new Handler(), so build XYAnimator
	  * on a thread with a Looper.
	  */
	 private Handler startAnimationHandler=new Handler();
	 
	 public Runnable appearRunnable=new Runnable() {
	    	
	    	public void run() {
	    		int Xstart=0;
	    		int Xend=0;
	    		
	    		try {
	    			int Ystart=0;
	    			int Yend=0;
	    			//go off screen(XYstart), visible(XYend)
	    			if (Direction==kScreenBorderBottom){
	    				// Example: a child measured 200 px high starts 200 px below its place and
	    				// slides up to 0 when entering from the bottom.
	    				Ystart=childView.getMeasuredHeight();
	    			} else if (Direction==kScreenBorderTop){
	    				Ystart=-childView.getMeasuredHeight();
	    			} else if (Direction==kScreenBorderLeft){
	    				Xstart=-childView.getMeasuredWidth();
		    		} else if (Direction==kScreenBorderRight){
		    			Xstart=childView.getMeasuredWidth();
		    		}
	    			
	    			childView.setVisibility(View.VISIBLE);
	    			// TranslateAnimation offsets are relative to the view's laid-out position, so
	    			// (0,0) is its normal place; an unknown Direction leaves all four values at 0
	    			// and the view does not move.
	    			Animation anim = new TranslateAnimation(Xstart, Xend,Ystart, Yend);
	    			anim.setDuration(animationDuration);
	    			anim.setAnimationListener(XYAnimator.this);
	    			childView.startAnimation(anim);
	    		} catch (Throwable e) {}
	        }
	    };
	    
	 public Runnable disappearRunnable=new Runnable() {
	    	
	    	public void run() {
	    		int Xstart=0;
	    		int Xend=0;
	    		
	    		try {
	    			int Ystart=0;
	    			int Yend=0;
	    			//go visible(XYstart), offscreen (XYend)
	    			if (Direction==kScreenBorderBottom){
	    				// Mirror of the appear slide, from (0,0) out to the border; for example, a
	    				// 300 px wide child leaving to the left ends at Xend = -300.
	    				Yend=childView.getMeasuredHeight();
	    			} else if (Direction==kScreenBorderTop){
	    				Yend=-childView.getMeasuredHeight();
	    			} else if (Direction==kScreenBorderLeft){
	    				Xend=-childView.getMeasuredWidth();
		    		} else if (Direction==kScreenBorderRight){
		    			Xend=childView.getMeasuredWidth();
		    		}
	    			
	    			Animation anim = new TranslateAnimation(Xstart, Xend,Ystart, Yend);
	    			anim.setDuration(animationDuration);
	    			anim.setAnimationListener(XYAnimator.this);
	    			// The child stays VISIBLE during the slide; onAnimationEnd then makes it
	    			// INVISIBLE, because the translation is not kept after it ends.
	    			childView.startAnimation(anim);
	    		} catch (Throwable e) {}
	        }
	    };

}
