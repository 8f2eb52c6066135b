/*
 * Slides one child view into or out of a RelativeLayout from a chosen screen border using a
 * TranslateAnimation. Building an instance does all the work: setupStuff stores the arguments,
 * adds the child to the master layout, and posts appearRunnable or disappearRunnable on a Handler
 * one millisecond later. The posted runnable builds the translation from the child's measured size
 * and registers this object as listener. onAnimationEnd then hides and removes a disappearing view
 * and calls the finish runnable. Because the start is posted, animationDuration and
 * AnimationFinishRunnable set on the same thread right after the constructor returns still apply
 * to that animation.
 */
package com.huawei.onlineradio;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

/**
 * Acts as its own AnimationListener; only onAnimationEnd does work, and the start and repeat
 * callbacks are empty.
 */
public class RelativeLayoutXYAnimator implements Animation.AnimationListener
{		
	//------------------------------------------------------------------------------------------------------------------------------------------		
	// Class constants
	//------------------------------------------------------------------------------------------------------------------------------------------			
	public static final int kViewAnimationTypeAppear   = 0;
	/**
	 * Any Type other than kViewAnimationTypeAppear takes the slide-out path in setupStuff.
	 * onAnimationEnd hides and removes the view only for exactly this value, so any other value
	 * animates the view out but leaves it visible and attached.
	 */
	public static final int kViewAnimationTypeDisappear = 1;
	//------------------------------------------------------------------------------------------------------------------------------------------		
	public static final int kScreenBorderLeft  = 0;
	/**
	 * The border picks which offset the runnables set: left and right move X by the measured
	 * width, top and bottom move Y by the measured height, and left and top use the negative
	 * value.
	 */
	public static final int kScreenBorderRight = 1;
	public static final int kScreenBorderTop = 2;
	/**
	 * A Direction that matches none of the four constants leaves every offset at 0. The animation
	 * then runs its full duration without moving and still ends through onAnimationEnd.
	 */
	public static final int kScreenBorderBottom = 3;
	//------------------------------------------------------------------------------------------------------------------------------------------		

	//------------------------------------------------------------------------------------------------------------------------------------------		
	// Class attributes
	//------------------------------------------------------------------------------------------------------------------------------------------	
	private RelativeLayout masterView = null;
	private View childView = null; 
	/**
	 * Stays -1 only until setupStuff copies the constructor argument; onAnimationEnd reads it to
	 * decide whether to hide and remove the child.
	 */
	private int Type = -1;
	private int Direction = -1;	
	//------------------------------------------------------------------------------------------------------------------------------------------			

	//------------------------------------------------------------------------------------------------------------------------------------------		
	// Public attributes which you can modify
	//------------------------------------------------------------------------------------------------------------------------------------------				
	public int animationDuration = 300; // 300ms default
	/**
	 * The first add in setupStuff happens before a caller can change this field. Turning it off
	 * after construction therefore only stops the removal in onAnimationEnd.
	 */
	public boolean addOrRemoveAsSubview = true; 
	/**
	 * Called at the end of either kind of animation. If a runnable throws before it starts the
	 * animation, onAnimationEnd never fires and this never runs.
	 */
	public Runnable AnimationFinishRunnable = null;
	//------------------------------------------------------------------------------------------------------------------------------------------			
	
	//------------------------------------------------------------------------------------------------------------------------------------------		
	// Constructor(s)
	//------------------------------------------------------------------------------------------------------------------------------------------			
		
	public RelativeLayoutXYAnimator(RelativeLayout MasterView, 
									View AnimateView, 
									int ViewAnimationType, 
									int ScreenBorder)
	{		
		// No finish runnable here; one can still be assigned to AnimationFinishRunnable at any
		// time before the animation ends, because onAnimationEnd reads the field then.
		setupStuff(MasterView, AnimateView, ViewAnimationType, ScreenBorder, null);
	}		
	//------------------------------------------------------------------------------------------------------------------------------------------		
	
	
	public RelativeLayoutXYAnimator(RelativeLayout MasterView, 
			View AnimateView, 
			int ViewAnimationType, 
			int ScreenBorder,
			Runnable ExecuteWhenDone)
	{		
		setupStuff(MasterView, AnimateView, ViewAnimationType, ScreenBorder, ExecuteWhenDone);
	}
	
	//------------------------------------------------------------------------------------------------------------------------------------------		
	// Needed callback handler
	//------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onAnimationEnd(Animation arg0) 
	{
		// Determine whether a view must be hidden or shown
		if (this.Type == RelativeLayoutXYAnimator.kViewAnimationTypeDisappear)
		{										
			// A TranslateAnimation does not keep its end offset once it finishes. Without hiding
			// the view first, the slid-out view would snap back into its layout position.
			this.childView.setVisibility(View.INVISIBLE);
			
			// Read at end time, so the caller's latest value decides; when it is false the view is
			// only made invisible, not detached.
			if (this.addOrRemoveAsSubview)
			{
				// remove view from root view
				this.masterView.removeView(this.childView);
			}
		}	
		
		// -------------------
		if (this.AnimationFinishRunnable != null)
		{
			// For a disappear with removal turned on, this runs after the child has been hidden
			// and removed, so the callback sees the master layout without it.
			this.AnimationFinishRunnable.run();
		}
		// -------------------		
	}
	//------------------------------------------------------------------------------------------------------------------------------------------		
	@Override
	public void onAnimationRepeat(Animation arg0) 
	{		
	}
	//------------------------------------------------------------------------------------------------------------------------------------------		
	@Override
	public void onAnimationStart(Animation arg0) 
	{
	}
	//------------------------------------------------------------------------------------------------------------------------------------------	
	
	
	//------------------------------------------------------------------------------------------------------------------------------------------		
	// Needed setup
	//------------------------------------------------------------------------------------------------------------------------------------------
	private void setupStuff(RelativeLayout MasterView, View AnimateView, int ViewAnimationType, int ScreenBorder, Runnable ExecuteWhenDone)
	{	
		// Store dat
		this.masterView = MasterView;
		this.childView = AnimateView;
		this.Type = ViewAnimationType;
		this.Direction = ScreenBorder;
		// Null is allowed; onAnimationEnd checks for it before running.
		this.AnimationFinishRunnable = ExecuteWhenDone;
				
		// Add the animated view to the master view
		try
		{			
			// Always true at this point, because field initializers run before the constructor
			// body and no caller code runs in between.
			if (this.addOrRemoveAsSubview)
			{
				// Adding a view that already has a parent throws IllegalStateException, which the
				// catch swallows. Such a child stays in its current parent and is still animated.
				this.masterView.addView(this.childView);
			}
		}
		catch (Throwable e)
		{
		}
		
		// Check animation type
		if (Type == RelativeLayoutXYAnimator.kViewAnimationTypeAppear)
		{
			// Hide the view before the appear animation starts, so it doesn't show up
			// at its final position before moving in from the screen border
			try
			{
				// The catch covers a null AnimateView. addView above has already failed, and the
				// posted runnable also throws and is caught, so nothing animates and the finish
				// runnable never runs.
				this.childView.setVisibility(View.INVISIBLE);
			}
			catch (Throwable e)
			{
			}			
			
			// Start it now, but give the view.setVisibility() call above the chance to get completed
			this.startAnimationHandler.postDelayed(this.appearRunnable, 1);
		}
		else
		{		
			// Start in 1 ms
			this.startAnimationHandler.postDelayed(this.disappearRunnable, 1);
		}		
	}
	//------------------------------------------------------------------------------------------------------------------------------------------		


	//------------------------------------------------------------------------------------------------------------------------------------------		
	// Needed objects
	//------------------------------------------------------------------------------------------------------------------------------------------	
	private Handler startAnimationHandler = new Handler();					
	//------------------------------------------------------------------------------------------------------------------------------------------							

	
	//------------------------------------------------------------------------------------------------------------------------------------------		
	// Needed runnable section to start the animation stuff
	//------------------------------------------------------------------------------------------------------------------------------------------	
	public Runnable appearRunnable = new Runnable() 
	{
		@Override
		public void run() 
		{
			// Vars
			int Xstart = 0;
			// Start offsets default to 0, and the end stays at 0,0 relative to the layout
			// position, so the view slides from the border offset onto its own place. Example:
			// bottom border with a measured height of 120 px gives TranslateAnimation(0, 0, 120,
			// 0), moving the view up 120 px over animationDuration.
			int Ystart = 0;
			int Xend = 0;
			int Yend = 0;
											
			// Build animation
			try
			{
				// Determine the animations start X,Y position (end X,Y position is the view's own position)				
				if (RelativeLayoutXYAnimator.this.Direction == RelativeLayoutXYAnimator.kScreenBorderBottom)
				{
					// A measured height of 0, as for a view not yet measured, produces no movement
					// at all.
					Ystart = RelativeLayoutXYAnimator.this.childView.getMeasuredHeight();
				}
				else if (RelativeLayoutXYAnimator.this.Direction == RelativeLayoutXYAnimator.kScreenBorderTop)
				{
					Ystart = -RelativeLayoutXYAnimator.this.childView.getMeasuredHeight();
				}
				else if (RelativeLayoutXYAnimator.this.Direction == RelativeLayoutXYAnimator.kScreenBorderLeft)
				{
					Xstart = -RelativeLayoutXYAnimator.this.childView.getMeasuredWidth();
				}
				else if (RelativeLayoutXYAnimator.this.Direction == RelativeLayoutXYAnimator.kScreenBorderRight)
				{
					Xstart = RelativeLayoutXYAnimator.this.childView.getMeasuredWidth();
				}
												
				// Unhide it now
				RelativeLayoutXYAnimator.this.childView.setVisibility(View.VISIBLE);		
			
				// Which x,y position - bottom, left?						
				Animation anim = new TranslateAnimation(Xstart, Xend, Ystart, Yend);				
					
				// Animation duration
				anim.setDuration(RelativeLayoutXYAnimator.this.animationDuration);
			
				// Assign animation event system
				anim.setAnimationListener(RelativeLayoutXYAnimator.this);
			
				// Start now
				RelativeLayoutXYAnimator.this.childView.startAnimation(anim);								
			}
			catch (Throwable e)
			{
			}
		}            
	};
	//------------------------------------------------------------------------------------------------------------------------------------------		
	public Runnable disappearRunnable = new Runnable() 
	{
		// Mirrors appearRunnable: the view's own position is the start and the border offset
		// becomes the end. Example: top border with height 80 gives TranslateAnimation(0, 0, 0,
		// -80), moving the view up out of place.
		@Override
		public void run() 
		{
			// Vars
			int Xstart = 0;
			int Ystart = 0;
			int Xend = 0;
			// The view is not made visible here and keeps whatever visibility it had, so a view
			// that is already hidden animates unseen.
			int Yend = 0;
											
			// Build animation
			try
			{
				// Determine the animations end X,Y position (start X,Y position is the view's own position)				
				if (RelativeLayoutXYAnimator.this.Direction == RelativeLayoutXYAnimator.kScreenBorderBottom)
				{
					Yend = RelativeLayoutXYAnimator.this.childView.getMeasuredHeight();
				}
				else if (RelativeLayoutXYAnimator.this.Direction == RelativeLayoutXYAnimator.kScreenBorderTop)
				{
					Yend = -RelativeLayoutXYAnimator.this.childView.getMeasuredHeight();
				}
				else if (RelativeLayoutXYAnimator.this.Direction == RelativeLayoutXYAnimator.kScreenBorderLeft)
				{
					Xend = -RelativeLayoutXYAnimator.this.childView.getMeasuredWidth();
				}
				else if (RelativeLayoutXYAnimator.this.Direction == RelativeLayoutXYAnimator.kScreenBorderRight)
				{
					// Right border with width 300 gives Xend 300, sliding the view right by its
					// own width before onAnimationEnd hides it.
					Xend = RelativeLayoutXYAnimator.this.childView.getMeasuredWidth();
				}
								
				// Which x,y position - bottom, left?						
				Animation anim = new TranslateAnimation(Xstart, Xend, Ystart, Yend);				
					
				// Animation duration
				anim.setDuration(RelativeLayoutXYAnimator.this.animationDuration);		
				
				// Assign animation event system
				anim.setAnimationListener(RelativeLayoutXYAnimator.this);
			
				// Start now
				RelativeLayoutXYAnimator.this.childView.startAnimation(anim);								
			}
			catch (Throwable e)
			{
			}
		}            
	};	
	//------------------------------------------------------------------------------------------------------------------------------------------	
}
