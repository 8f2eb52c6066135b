package com.huawei.onlineradio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Button 30 dp high that shows either a text label or an image, never both. Setting one removes
 * the other.
 */
public class UINavigationBarButton extends RelativeLayout 
{		
	private static float scale = 1.0f;
	/**
	 * Computed once from the first density. At 1.5, H = 45 px and H2 = 17 * 1.5 = 25.5, truncated
	 * to 25 px.
	 */
	private static int H = 0;
	private static int H2 = 0;
	/**
	 * Must be set before the button is constructed. Values of 0 or below are ignored, and the
	 * button uses 10.
	 */
	public static int FontSize = -1;
	private Context _Context = null;
	private ImageView Image = null;
	private TextView Text = null;
	private int _FontSize = 10;
	
	public UINavigationBarButton(Context context, AttributeSet attrs, int defStyle)
	{
        super(context, attrs, defStyle);
        _Context = context;
        Init_UINavigationBarButton();
	}
	
	public UINavigationBarButton(Context context, AttributeSet attrs) 
	{
        super(context, attrs);
        _Context = context;
        Init_UINavigationBarButton();
	}

	public UINavigationBarButton(Context context) 
	{
        super(context);
        _Context = context;
        Init_UINavigationBarButton();
	}
	
	private void Init_UINavigationBarButton()
	{				
		// Extra settings: a set FontSize applies to the next created button only
		if (UINavigationBarButton.FontSize > 0)
		{
			this._FontSize = UINavigationBarButton.FontSize;
			UINavigationBarButton.FontSize = -1;
		}
		
		// Get display measurements
		if (UINavigationBarButton.H == 0)
		{
			WindowManager WM = (WindowManager)this._Context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics DM = new DisplayMetrics();
			WM.getDefaultDisplay().getMetrics(DM);
			UINavigationBarButton.scale = DM.density;	
			UINavigationBarButton.H = (int)(30.0f * UINavigationBarButton.scale);
			UINavigationBarButton.H2 = (int)(17.0f * UINavigationBarButton.scale);
		}		
		
		// Set self height	
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, UINavigationBarButton.H);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		this.setLayoutParams(lp);	
		
		// Assign button background
		this.setBackgroundResource(R.drawable.navigation_button);	
	}

	/**
	 * The label view is created once and then reused, so its font size and padding are fixed by
	 * the first call.
	 */
	public void setText(String Str)
	{
		// Remove image (if exists) - only either or can exists
		try
		{
			if (this.Image != null)
			{
				this.removeView(this.Image);
				this.Image = null;
			}
		}
		catch (Exception e)
		{
		}	
		
		// Configure layout
		if (this.Text == null)
		{			
			// Have a padding
			final int padding = (int)(5.0f * UINavigationBarButton.scale);
			
			// Create title string obj
			TextView title = new TextView(this._Context);
			title.setTextColor(Color.WHITE);
			title.setGravity(Gravity.CENTER); 
			title.setShadowLayer(0.5f, 0.0f, -1.0f, Color.BLACK);			
			// No unit is given, so the size is taken as scaled pixels.
			title.setTextSize(this._FontSize);
			title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			title.setPadding(padding, 0, padding, 0);
		
			// Set self size
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.addRule(RelativeLayout.CENTER_VERTICAL); 
			title.setLayoutParams(lp);
		
			// In View
			this.addView(title);
		
			// Assign it to self
			this.Text = title;
			this.invalidate();
		}
			
		if (this.Text != null)
		{
			this.Text.setText(Str);
		}
	}
	
	/**
	 * Returns null when the button shows an image or has no label yet; the exception from the null
	 * label is caught.
	 */
	public String Text()
	{
		String str = null;
		try
		{
			str = this.Text.getText().toString();
		}
		catch (Exception e)
		{
		}	
		return str;
	}
	
	/**
	 * The image is H2 (17 dp) high and wraps its width. A second call only swaps the drawable.
	 */
	public void setImage(Drawable _Image)
	{
		// Remove text section (if exists) - only either or can exists
		try
		{
			if (this.Text != null)
			{
				this.removeView(this.Text);
				this.Text = null;
			}
		}
		catch (Exception e)
		{
		}
		
		// Configure layout
		if (this.Image == null)
		{			
			// Create title image obj
			ImageView title = new ImageView(this._Context);
			
			// Set self size
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, UINavigationBarButton.H2);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.addRule(RelativeLayout.CENTER_VERTICAL); 
			title.setLayoutParams(lp);
		
			// In View
			this.addView(title);
		
			// Assign it to self
			this.Image = title;
		}
			
		if (this.Image != null)
		{
			this.Image.setImageDrawable(_Image);
		}				
	}
	
	public void setImage(Bitmap _ImageBitmap)
	{
		// Create bitmap drawable from given bitmap
		Drawable _Image = null;
		try
		{
			// If this throws, _Image stays null and the image view is left empty.
			_Image = new BitmapDrawable(_ImageBitmap);
		}
		catch (Throwable e)
		{			
		}
		
		// Remove text section (if exists) - only either or can exists
		try
		{
			if (this.Text != null)
			{
				this.removeView(this.Text);
				this.Text = null;
			}
		}
		catch (Exception e)
		{
		}
		
		// Configure layout
		if (this.Image == null)
		{			
			// Create title image obj
			ImageView title = new ImageView(this._Context);
			
			// Set self size
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, UINavigationBarButton.H2);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.addRule(RelativeLayout.CENTER_VERTICAL); 
			title.setLayoutParams(lp);
		
			// In View
			this.addView(title);
		
			// Assign it to self
			this.Image = title;
		}
			
		if (this.Image != null)
		{
			this.Image.setImageDrawable(_Image);
		}				
	}
	
	/**
	 * True whenever the last content set was an image, through any setImage overload.
	 */
	public boolean Image()
	{
		return (this.Image != null);
	}	
	
	public void setImage(int resourceID)
	{
		setImage(this._Context.getResources().getDrawable(resourceID));
	}
}
