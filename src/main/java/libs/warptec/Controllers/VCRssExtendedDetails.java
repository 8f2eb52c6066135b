/*
 * Builds a scrollable detail screen from a linked chain of named strings, turning title, date,
 * description, image and rule entries into views stacked inside a RelativeLayout below a title
 * bar. LoadView creates the fixed view tree, and UpdateUI rebuilds the stacked content each time
 * details are set or the view appears, but only once both exist. Stacking relies on sequential
 * ids: ApplyMarginsAndHeight places each new item BELOW the last id, with a one-shot top space and
 * a side inset that "space" and "inset" entries change. Image entries queue thumbnail requests
 * that are handed to a ThreadController after the rebuild and aborted on unload.
 */
package libs.warptec.Controllers;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import libs.warptec.ChainRunnables.CRDataBundleThumbnailImageRequest;
import libs.warptec.ChainRunnables.CRGarbageCollect;
import libs.warptec.ChainRunnables.CRSetImageViewDrawable;
import libs.warptec.Data.DataBundle;
import libs.warptec.Data.NamedString;
import libs.warptec.Interop.WDisplayMetrics;

public class VCRssExtendedDetails extends XmlInitViewController {
   
   /**
    * Image requests collected during one rebuild; cleared when UpdateUI starts and handed to _tc
    * when it ends.
    */
   protected ArrayList<Runnable> _imageLoaders = new ArrayList<Runnable>();
   protected ThreadController _tc = new ThreadController();
   /**
    * Read once at construction; image requests use it, minus both insets, as their target width.
    */
   protected int _screenWidth = WDisplayMetrics.ScreenWidth;
   protected int _inset = DPValue(7);
   protected int _space = DPValue(7);
   protected RelativeLayout _rssContentView = null;
   /**
    * Id of the last item added; 0 means none yet, so the next item is aligned to the parent top
    * instead.
    */
   private int _idCount = 0;
   private NamedString _rssDetails = null;
   /**
    * Set at the end of LoadView; until then UpdateUI returns early because _rssContentView does
    * not exist.
    */
   private boolean _loaded = false;
   /**
    * Set only while null, so the first title seen stays in the title bar and later titles are
    * added only as content.
    */
   private String _rssTitle = null;
   
   public VCRssExtendedDetails(Activity activity) {
      super(activity);
      _xmlId = 0;
      
   }
   
   /**
    * Rebuilds at once if the view is loaded; otherwise the rebuild happens in ViewDidAppear.
    */
   public void SetRssDetails(NamedString newRssDetails) {
      _rssDetails = newRssDetails;
      UpdateUI();
   }
   
   public NamedString RssDetails() {
      return _rssDetails;
   }
   
   private void SetSpace(int newSpace) {
      _space = newSpace;
   }
   
   // Returns the pending top space and resets it, so it only applies to the next item
   private int Space() {
      int space = _space;
      _space = 0;
      return space;
   }
   
   public ViewControllerView View() {
      _xmlId = 0;
      return super.View();
   }
   
   public void LoadView(ViewControllerView _contentView) {
      super.LoadView(_contentView);
      
      RelativeLayout.LayoutParams imageLP = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
      _backgroundImageView = new ImageView(_activity);
      _backgroundImageView.setLayoutParams(imageLP);
      // Children draw in add order, so the color view added next lies over this image, and the
      // title and scroll view lie over both.
      _view.addView(_backgroundImageView);
      
      RelativeLayout.LayoutParams colorLP = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
      _backgroundColorView = new View(_activity);
      _backgroundColorView.setLayoutParams(colorLP);
      _view.addView(_backgroundColorView);
      
      // A fixed id so the scroll view can be ruled BELOW the title; content ids from 1 live in a
      // different parent, where these rules do not look.
      int idTitle = 999;
      RelativeLayout.LayoutParams titleLP = new LayoutParams(LayoutParams.MATCH_PARENT, DPValue(48));
      _titleTextView = new TextView(_activity);
      _titleTextView.setLayoutParams(titleLP);
      _titleTextView.setId(idTitle);
      _view.addView(_titleTextView);
      
      RelativeLayout.LayoutParams indLP = new LayoutParams(LayoutParams.WRAP_CONTENT, DPValue(48));
      _backIndicatorView = new TextView(_activity);
      _backIndicatorView.setLayoutParams(indLP);
      _view.addView(_backIndicatorView);
      
      RelativeLayout.LayoutParams scrollLP = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
      scrollLP.addRule(RelativeLayout.BELOW, idTitle);
      ScrollView sv = new ScrollView(_activity);
      sv.setLayoutParams(scrollLP);
      _view.addView(sv);
      
      RelativeLayout.LayoutParams contentLP = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      _rssContentView = new RelativeLayout(_activity);
      _rssContentView.setLayoutParams(contentLP);

      // A WRAP_CONTENT layout inside the ScrollView lets the content grow taller than the screen
      // and scroll.
      sv.addView(_rssContentView);
      
      _loaded = true;
   }
   
   public void ViewDidLoad() {
      super.ViewDidLoad();
   }
   
   public void ViewDidAppear() {
      super.ViewDidAppear();
      UpdateUI();
   }
   
   protected void UpdateUI() {
      if (_rssDetails == null) return;
      if (!_loaded) return;
      
      // Ids restart at 1 on every rebuild. This is why all old children are removed first, so
      // BELOW rules never point at a stale view. Spacing and image loads start anew as well.
      _idCount = 0;
      _space = _inset = DPValue(7);
      _imageLoaders.clear();
      NamedString entity = _rssDetails;
      try {
         _rssContentView.removeAllViews();
         
         while ( entity != null ) {
            try {
               
               if ("title".equals(entity.Name)) {
                  if (_rssTitle == null) {
                     _rssTitle = entity.String;
                  }
                  _Title(entity.String);
               }
               else 
               if ("pubDate".equals(entity.Name)) _Date(entity.String);
               else 
               if ("description".equals(entity.Name)) _Description(entity.String);
               else 
               if ("enclosure-image".equals(entity.Name)) _EnclosureImage(entity.String);
               else 
               if ("hr".equals(entity.Name)) _Hr();
               else
               if ("space".equals(entity.Name)) {
                  int size = 0;
                  // A missing or non-numeric value leaves size 0, which _Space turns into 20dp;
                  // for example "space" with "abc" gives 20dp.
                  try {size = Integer.parseInt(entity.String);} catch (Exception e) {}
                  _Space(size);
               }
               else
               if ("inset".equals(entity.Name)) {
                  int size = 0;
                  // Here a bad value leaves 0, so later items get no side margin at all.
                  try {size = Integer.parseInt(entity.String);} catch (Exception e) {}
                  _Inset(size);
               }
               

               
            } catch (Exception e) {
               // A failure on one entry is logged and the loop moves on to the next entry.
               Log.e("" + getClass(), "EXC");
               e.printStackTrace();
            }
            
            entity = entity.NextItem;
         }
         
         // Adds a transparent view as tall as the current inset, leaving bottom padding under the
         // last item.
         _Dummy();
         if (_rssTitle != null) _titleTextView.setText(_rssTitle);
         

         
      } catch (Exception e) {}
      
      
      
      // Also runs if the build threw, so images for items already added still load.
      _tc.AddRunnables(_imageLoaders);
      
   }
   
   private void _Title(String s) {
      TextView t = new TextView(_activity);
      t.setTextColor(_xmlAppInitInfo._controllerColorText.ToIntColor());
      t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
      t.setGravity(Gravity.LEFT | Gravity.TOP);
      t.setTypeface(Typeface.DEFAULT_BOLD);
      t.setText(s);

      // A height of 0 means WRAP_CONTENT, so the text sizes itself.
      ApplyMarginsAndHeight(t, 0);
      
      // The id is assigned only after ApplyMarginsAndHeight has ruled the view BELOW the previous
      // id; assigning it first would rule the view below itself.
      t.setId(++_idCount);
      _rssContentView.addView(t);
      
   }
   
   private void _Date(String s) {
      TextView t = new TextView(_activity);
      t.setTextColor(_xmlAppInitInfo._controllerColorText.ToIntColor());
      t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
      t.setGravity(Gravity.RIGHT | Gravity.TOP);
      t.setText(s);
      
      ApplyMarginsAndHeight(t, 0);
      
      t.setId(++_idCount);
      _rssContentView.addView(t);
      
   }
   
   private void _Description(String s) {
      TextView t = new TextView(_activity);
      t.setTextColor(_xmlAppInitInfo._controllerColorText.ToIntColor());
      t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
      t.setGravity(Gravity.LEFT | Gravity.TOP);
      t.setText(s);
      
      ApplyMarginsAndHeight(t, 0);
      
      t.setId(++_idCount);
      _rssContentView.addView(t);
      
   }
   
   private void  _Hr() {
      View t = new View(_activity);
      t.setBackgroundColor(_xmlAppInitInfo._controllerColorText.ToIntColor());

      // A 1dp line in the text color, spanning the width between the insets.
      ApplyMarginsAndHeight(t, DPValue(1));
      
      t.setId(++_idCount);
      _rssContentView.addView(t);
      
   }
   
   private void _Dummy() {
      View t = new View(_activity);
      t.setBackgroundColor(Color.TRANSPARENT);
      
      ApplyMarginsAndHeight(t, _inset);
      
      t.setId(++_idCount);
      _rssContentView.addView(t);
      
   }
   
   /**
    * The value is in dp; zero or less, including unparsable input, gives 20dp. It sets only the
    * top margin of the next item, since Space() then clears it.
    */
   private void  _Space(int size) {
      if (size <= 0) {
         SetSpace(DPValue(20));
      }
      else {
         SetSpace(DPValue(size));
      }
   }
   
   private void _Inset(int size) {
      // Takes effect for items added after this entry, the trailing spacer and the width of later
      // image requests.
      _inset = DPValue(size);
   }
   
   private void _EnclosureImage(String url) {
      ImageView iv = new ImageView(_activity);
      iv.setScaleType(ScaleType.CENTER_INSIDE);
      ApplyMarginsAndHeight(iv, 0);
      
      // ApplyMarginsAndHeight set MATCH_PARENT; width and height are switched to wrap and the view
      // centered, keeping its margins and BELOW rule.
      RelativeLayout.LayoutParams LP = (RelativeLayout.LayoutParams)iv.getLayoutParams();
      LP.width = LayoutParams.WRAP_CONTENT;
      LP.height = LayoutParams.WRAP_CONTENT;
      LP.addRule(RelativeLayout.CENTER_HORIZONTAL);
      iv.setLayoutParams(LP);
      iv.setAdjustViewBounds(true);
      
      iv.setId(++_idCount);
      _rssContentView.addView(iv);
      
      // With a 1080-pixel screen and a 21-pixel inset, the requested width is 1080 - 42 = 1038
      // pixels.
      CRDataBundleThumbnailImageRequest cr = new CRDataBundleThumbnailImageRequest(url, DataBundle.SharedDataBundle(), false, _screenWidth - (_inset * 2));
      CRSetImageViewDrawable imgdr = cr.AddImageView(iv, true);
      cr.addNextRunnable(new CRGarbageCollect());
      imgdr.ResizeImageView = true;
      // Only queued here; loading starts after the whole chain is built in UpdateUI.
      _imageLoaders.add(cr);
      
      
   }

   
   
   private void ApplyMarginsAndHeight(View v, int forceHeight) {
      RelativeLayout.LayoutParams LP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (forceHeight <= 0) ? RelativeLayout.LayoutParams.WRAP_CONTENT : forceHeight);
      // Consumes the pending space, so only the first item after a "space" entry gets it; each
      // rebuild starts it at 7dp for the first item.
      LP.topMargin = Space();
      LP.leftMargin = _inset;
      LP.rightMargin = _inset;
      // Still the previous item's id here, because callers increment _idCount only afterwards.
      if (_idCount > 0) {
         LP.addRule(RelativeLayout.BELOW, _idCount); 
      }
      else LP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      
      v.setLayoutParams(LP);
   }
   
   public boolean ViewWillUnload() {
      // Stops pending image loads before the base class unloads the views they would fill.
      _tc.AbortAll();
      return super.ViewWillUnload();
   }
   
   
   
   

}
