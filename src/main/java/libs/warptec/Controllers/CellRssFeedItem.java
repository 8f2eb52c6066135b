/*
 * Fills a list cell from one parsed RSS item: the title text with HTML removed and, when the
 * item's enclosure looks like an image, a thumbnail loaded off the UI thread. UpdateUI queues a
 * scaled-image loader on the shared ThreadController. chainRunnableFinished then moves back onto
 * the UI thread and either shows the bitmap or hands the loader to the ImageLoadRequestListener
 * when it still needs its image. The item may be set before or after the view loads, because
 * ViewDidLoad calls UpdateUI if one is already there.
 */
package libs.warptec.Controllers;

import android.app.Activity;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import libs.warptec.ChainRunnables.CRLoadCachedImage;
import libs.warptec.ChainRunnables.CRLoadScaledCachedImage;
import libs.warptec.ChainRunnables.CRPostFinish;
import libs.warptec.ChainRunnables.ChainRunnable;
import libs.warptec.Parsers.ParserElement;
import libs.warptec.R;

public class CellRssFeedItem extends ViewController implements CRPostFinish.FinishReceiver{
	
	protected ImageView _image = null;
	protected TextView _text = null;
	protected ParserElement _item = null;
	protected CRLoadCachedImage _imgLoaderB = null;
	protected CRLoadScaledCachedImage _imgLoader = null;
	
	private Thread _imgThread = null;
	
	public interface ImageLoadRequestListener{
		public void CellRssFeedItemWantsChainRunnableExecuted(ChainRunnable cr);
	}
	protected ImageLoadRequestListener _listener = null;
	public CellRssFeedItem SetImageLoadRequestListener(ImageLoadRequestListener listener){
		_listener = listener;
		return this;
	}
	public ImageLoadRequestListener ImageLoadRequestListener(){return _listener;}
	
	
	protected int _bgColor = 0;

	
	public CellRssFeedItem(Activity activity){super(activity);}
	
	@Override public void LoadView(ViewControllerView _contentView){
		
	}
	
	@Override public void ViewDidLoad(){
		// A lookup that throws only prints the error and leaves the field unset; UpdateUI guards
		// its image and title steps.
		try{_image = (ImageView)_view.findViewById(R.id.CellRssFeedItem_Image);
			}catch(Exception e){e.printStackTrace();}
		
		try{_text = (TextView)_view.findViewById(R.id.CellRssFeedItem_Title);
			}catch(Exception e){e.printStackTrace();}
		
		if(_item != null){
			UpdateUI();
		}
		
		// Rewraps the existing params as AbsListView.LayoutParams, the type a list parent expects
		// of its rows.
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(_view.getLayoutParams());
		_view.setLayoutParams(lp);
	}
	
	@Override public void ViewDidAppear(){
		
	}
	@Override public void ViewDidDisappear(){
		
	}
	@Override public boolean ViewWillUnload(){
		return false;
	}
	
	
	public void SetItemElement(ParserElement item){
		// Identity check, so passing the same element again starts no second image load.
		if(item != _item){
			_item = item;
			UpdateUI();
		}
	}
	public ParserElement ItemElement(){
		return _item;
	}
	
	
	protected void UpdateUI(){
		
		// Image
		
		try{_image.setImageDrawable(null);}catch(Exception e){}
		
		if(_item != null){
			try{
				String url = null;
				
				try{
					ParserElement enclosure = _item.childNamed("enclosure");
					
					String type = "";
					try{
						type = enclosure.valueForAttribute("type").toLowerCase();
					}catch(Exception e){type="";}
					try{
						String lcUrl = enclosure.valueForAttribute("url").toLowerCase();
						// Accepts the enclosure when its MIME type starts with image/ or its URL
						// ends in a common image extension, both compared in lowercase. For
						// example, an empty type with the URL a/B.PNG matches, and the URL is then
						// taken in its original case.
						if(type.startsWith("image/") || lcUrl.endsWith(".jpg") || lcUrl.endsWith(".jpeg") || lcUrl.endsWith(".png") || lcUrl.endsWith(".gif") || lcUrl.endsWith(".bmp")){
							url = enclosure.valueForAttribute("url");
						}
					}catch(Exception e){}
				}catch(Exception e){}
				
				if(url != null){
					_image.setVisibility(View.VISIBLE);
					
					int newSize = DPValue(48);
					
					_imgLoader = new CRLoadScaledCachedImage(url, newSize, _activity);
					// One finisher serves as both success and fail follower, so
					// chainRunnableFinished is reached whichever way the loader ends.
					CRPostFinish succ = new CRPostFinish(this);
					_imgLoader.addNextRunnable(succ);
					_imgLoader.setFailRunnable(succ);
					
					ThreadController.SharedThreadController().AddRunnableHighPriority(_imgLoader);
					
					
				}else{
					_image.setImageDrawable(null);
					_image.setVisibility(View.GONE);
				}
			}catch(Throwable t){}
			
			
		
			// Title
		
			try{
				if(_text != null){
					String text = "";
					try{
						ParserElement title = _item.childNamed("title");
						text = title.text();
						
						// Strips markup from the title and decodes entities such as &amp;.
						text = Html.fromHtml(text).toString();
					}catch(Exception e){}
					
					_text.setText(text);
				}
			}catch(Exception e){}
		}
	}
	
	
	/**
	 * Acts only for the current loader, so a loader replaced by a later UpdateUI no longer matches
	 * and its result is dropped. The work is moved to the UI thread because it touches views.
	 */
	@Override public void chainRunnableFinished(ChainRunnable runnable){
		if(runnable == _imgLoader){
			_activity.runOnUiThread(new Runnable(){
				@Override public void run(){try{
					
					if(_imgLoader.NeedsLoadImage()){
						
						// The loader still needs its image, so it goes to the listener to run; it
						// stays in _imgLoader so a later finish still matches.
						_listener.CellRssFeedItemWantsChainRunnableExecuted(_imgLoader);
					}else{
						_image.setImageBitmap(_imgLoader.scaledImage);
					
						_imgThread = null;
						_imgLoader = null;
					}
				}catch(Exception e){}}
			});
			
		}else if(runnable == _imgLoaderB){
			_activity.runOnUiThread(new Runnable(){
				@Override public void run(){try{
					_image.setImageBitmap(_imgLoaderB.ResultingBitmap);
				}catch(Exception e){}
					
				_imgThread = null;
				_imgLoaderB = null;
			}});
		}
	}
	
	
	
	
	/**
	 * Turns the cell black for 500 ms, then sets it transparent rather than back to any earlier
	 * background.
	 */
	public void ShowFeedback(){
		_view.setBackgroundColor(Color.BLACK);
		_view.postDelayed(new Runnable(){
			@Override public void run(){
				_view.setBackgroundColor(Color.TRANSPARENT);
			}
		}, 500);
	}
	
	
	
}
