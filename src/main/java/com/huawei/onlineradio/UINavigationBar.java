/*
 * Builds a fixed-height top bar as a RelativeLayout holding a centered title view and optional
 * left and right buttons. Each constructor records the context in a static field and calls
 * Init_UINavigationBar. That method computes the bar height once from display density, installs a
 * default bold white TextView as title, and pins the bar to its parent's top. Each Set method
 * swaps the child it holds: it removes the previous view, stores the new one, and, when the new
 * one is not null, gives it centering layout rules and adds it.
 */
package com.huawei.onlineradio;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class UINavigationBar extends RelativeLayout
{		
	/**
	 * Static, so each new bar overwrites it, and Init_UINavigationBar uses the most recently
	 * passed context.
	 */
	private static Context _Context = null;
	private UINavigationBarButton LeftBarButton = null;
	private UINavigationBarButton RightBarButton = null;
	private View NavigationTitle = null;
	private static float scale = 1.0f;
	/**
	 * 0 means not yet measured. The first bar fills this and scale, and later bars reuse both even
	 * when built with another context.
	 */
	private static int H = 0;	
	
	public UINavigationBar(Context context, AttributeSet attrs, int defStyle)
	{
	    super(context, attrs, defStyle);
	    UINavigationBar._Context = context;
	    Init_UINavigationBar();
	}
	
	public UINavigationBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		UINavigationBar._Context = context;
		Init_UINavigationBar();
	}
	
	public UINavigationBar(Context context)
	{
		super(context);
		UINavigationBar._Context = context;		
		Init_UINavigationBar();
	}
	
	private void Init_UINavigationBar()
	{
		// Get display measurements
		if (UINavigationBar.H == 0)
		{
			WindowManager WM = (WindowManager)UINavigationBar._Context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics DM = new DisplayMetrics();
			WM.getDefaultDisplay().getMetrics(DM);
			UINavigationBar.scale = DM.density;	
			// 44 dp converted to pixels and truncated: density 1.5 gives 66 px, which is both the
			// bar height and the width of each bar button.
			UINavigationBar.H = (int)(44.0f * UINavigationBar.scale);
		}			
				
		// Configure layout
			
			// Create title string obj
			TextView title = new TextView(UINavigationBar._Context);
			title.setTextColor(Color.WHITE);
			title.setGravity(Gravity.CENTER); 
			title.setText("TextView");
			title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			title.setTextSize(17.0f);
			// Placeholder text until SetNavigationTitleString replaces it.
			title.setShadowLayer(0.5f, 0.0f, -1.0f, Color.BLACK);	    
		
			// Assign it to self
			this.SetNavigationTitle(title);
			
			// Set self size
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, UINavigationBar.H);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);		
			// These rules only take effect when the bar sits inside a RelativeLayout.
			this.setLayoutParams(lp);	
									
			// Assign bar background
			this.setBackgroundDrawable(UINavigationBar._Context.getResources().getDrawable(R.drawable.navigation_bar));	
	}
	
	public void SetLeftBarButton(UINavigationBarButton btn)
	{
		// Remove last bar button
		if (this.LeftBarButton != null)
		{
			// Passing null only removes the current button and leaves the slot empty.
			this.removeView(this.LeftBarButton);
		}
		
		// Assign new bar button
		this.LeftBarButton = btn;
		
		// Configure layout
		if (this.LeftBarButton != null)
		{
			// Width H makes the button as wide as the bar is high. The 5 dp margin becomes 7 px at
			// density 1.5, because 7.5 is truncated.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(H, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL); 
			lp.leftMargin = (int)(5.0f * UINavigationBar.scale);			
			this.LeftBarButton.setLayoutParams(lp);
			
			// In View
			this.addView(this.LeftBarButton);
		}
	}
	
	public UINavigationBarButton LeftBarButton()
	{
		return this.LeftBarButton;
	}
	
	public void SetRightBarButton(UINavigationBarButton btn)
	{
		// Remove last bar button
		if (this.RightBarButton != null)
		{
			this.removeView(this.RightBarButton);
		}
		
		// Assign new bar button
		this.RightBarButton = btn;
		
		// Configure layout
		if (this.RightBarButton != null)
		{
			// Same sizing as the left button, mirrored to the right edge with a right margin.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(H, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL); 	
			lp.rightMargin = (int)(5.0f * UINavigationBar.scale);
			this.RightBarButton.setLayoutParams(lp);
			
			// In View
			this.addView(this.RightBarButton);
		}
	}
	
	public UINavigationBarButton RightBarButton()
	{
		return this.RightBarButton;
	}	
	
	public void SetNavigationTitle(View V)
	{
		// Remove last navigation item
		if (this.NavigationTitle != null)
		{
			// Any view can replace the title, but SetNavigationTitleString then works only if the
			// new title is a TextView.
			this.removeView(this.NavigationTitle);
		}
		
		// Assign new navigation item
		this.NavigationTitle = V;
		
		// Configure layout
		if (this.NavigationTitle != null)
		{
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL); 
			lp.addRule(RelativeLayout.CENTER_VERTICAL); 	
			this.NavigationTitle.setLayoutParams(lp);
						
			// In View
			this.addView(this.NavigationTitle);
		}
	}
	
	public View NavigationTitle()
	{
		return this.NavigationTitle;
	}	
	
	/**
	 * Casts the current title, so this throws ClassCastException for a title that is not a
	 * TextView and NullPointerException after SetNavigationTitle(null).
	 */
	public void SetNavigationTitleString(String Str)
	{
		((TextView)this.NavigationTitle()).setText(Str);
	}
}
