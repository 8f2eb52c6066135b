/*
 * Shows an RSS feed as a list and, when an item is tapped, opens either a details screen or an
 * audio player. When the feed XML changes, a handler post queues a high-priority parse on the
 * worker queue. The parse turns each item into a chain of NamedString entries linked by NextItem,
 * starts a cover-image request from the channel's enclosure, and posts the finished list back
 * through the handler, where it replaces Items and the rows are redrawn. The class is its own
 * ListAdapter and click listener, so getCount and getView read Items directly. A child name
 * starting with "itunes:" marks the feed as a podcast, which sends clicks to a slide-in player
 * instead of the details screen.
 */
package libs.warptec.Controllers;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import libs.warptec.Animation.XYAnimator;
import libs.warptec.ChainRunnables.CRDataBundleThumbnailImageRequest;
import libs.warptec.ChainRunnables.CRPostFinish;
import libs.warptec.ChainRunnables.ChainRunnable;
import libs.warptec.Data.DataBundle;
import libs.warptec.Data.NamedString;
import libs.warptec.Interop.WDisplayMetrics;
import libs.warptec.Parsers.ParserElement;
import libs.warptec.Parsers.WXmlAppInitInfo;
import libs.warptec.R;
import libs.warptec.Views.PodcastPlayerView;
import libs.warptec.Views.UserInteractionModalView;

public class VCRssOverview extends XmlInitViewController implements AdapterView.OnItemClickListener, ListAdapter, UserInteractionModalView.Listener
{
	/**
	 * Set from a worker callback when the channel cover arrives; it stays null until then, so a
	 * player opened earlier gets no image.
	 */
	protected Drawable																	coverImage		= null;
	/**
	 * Read by every adapter method and replaced as a whole after each parse, never edited in
	 * place.
	 */
	protected ArrayList<NamedString>										Items					= new ArrayList<NamedString>();
	/**
	 * Points at the list a running parse is building and is reset to null once that list has been
	 * handed over.
	 */
	protected ArrayList<NamedString>										newItems			= null;
	protected ListView																	_listView			= null;
	protected boolean																		IsPodcast			= false;
	
	/**
	 * Runs from the handler and passes the parse to the worker queue, so the XML walk does not run
	 * in the posting thread.
	 */
	private final Runnable															StartParsing	= new Runnable()
	{
		
		
		@Override public void run()
		{
			WorkerDeamon.addRunnable(ParseMyRss,WorkerDeamon.kPriorityHigh);
			WorkerDeamon.finishedAddingJobs();
		}
	};
	private final Runnable															ParseMyRss		= new Runnable()
	{
		
		
		@Override public void run()
		{
			// Each parse fills a list of its own. Items is replaced by it only in the posted
			// runnable below, so the adapter never reads a half-built list.
			final ArrayList<NamedString> parsed = newItems = new ArrayList<NamedString>();
			boolean foundItunesEntity = false;
			try
			{
				// Only a root named "rss" is walked; any other root leaves the new list empty, and
				// Items becomes empty when it is posted.
				String name = _RSSXml.name();
				if ("rss".equals(name))
				{
					ParserElement rssitem = _RSSXml.childNamed("channel");
					try
					{
						// A channel without an enclosure or url makes this block throw; the catch
						// below skips the cover, and the items are still parsed.
						ParserElement enclosure = rssitem.childNamed("enclosure");
						String coverurl = enclosure.valueForAttribute("url");
						if (coverurl.length()>0)
						{
							coverurl = WXmlAppInitInfo.ResolveAddress(coverurl);
							CRDataBundleThumbnailImageRequest cr = new CRDataBundleThumbnailImageRequest(coverurl, DataBundle.SharedDataBundle(),false,WDisplayMetrics.ScreenWidth-DPValue(20)*2);
							cr.AddSuccessReceiver(new CRPostFinish.FinishReceiver()
							{
								
								@Override public void chainRunnableFinished(ChainRunnable rn)
								{
									try
									{
										// A result that is not a Drawable fails the cast and
										// leaves coverImage unchanged.
										coverImage= (Drawable)rn.Result;
									}
									catch (Exception ex){}
								}
							});
							WorkerDeamon.addRunnable(cr,WorkerDeamon.kPriorityNormal);
							WorkerDeamon.finishedAddingJobs();
						}
					}
					catch(Exception ex){}
					// Moves from the channel to its first item; later items are reached through
					// sibling links until none is left.
					rssitem = rssitem.childNamed("item");
					while (rssitem!=null)
					{
						try
						{
							// the valid children of an item are chained into a list starting at anchor
							NamedString anchor = null;
							NamedString prevAnchor = null;
							ParserElement rssitemChild = rssitem.child();
							while (rssitemChild != null)
							{
								String entityName=null,entityUrl=null,entityCategory=null,entityText=null;
								try
								{
									entityName="";
									entityUrl="";
									entityCategory=null;
									entityText="";
									// If reading the url attribute throws, entityUrl keeps the
									// empty string set just above.
									entityUrl = rssitemChild.valueForAttribute("url");
								} catch (Throwable ex)
								{}
								try
								{
									entityName = rssitemChild.name();
									// Once any child name starts with "itunes:", the whole feed
									// counts as a podcast; later items cannot clear the flag.
									if(foundItunesEntity==false)
									{
										if(entityName.startsWith("itunes:"))
										{
											foundItunesEntity=true;
										}
									}
								}
								catch (Throwable ex)
								{}
								try
								{
									// Keeps the part of a MIME type before the slash, e.g.
									// "audio/mpeg" gives "audio"; without a type attribute
									// entityCategory stays null.
									String typeValue = rssitemChild.valueForAttribute("type");
									String[] arr = typeValue.split("/");
									entityCategory = arr[0];
								}
								catch(Throwable ex)
								{}
								try
								{
									entityText = rssitemChild.text();
									try
									{
										// "Mon, 01 Jan 2020 10:00:00 +0000" becomes "01.01.2020 10:00"
										if ("pubDate".equals(entityName))
										{
											// A date without ", " or with a negative offset such
											// as "-0500" does not split, so that text is kept
											// unchanged.
											String[] arr = entityText.split(",\\ ");
											if (arr.length>1)
											{
												entityText = arr[1];
												arr = entityText.split("\\ \\+");
												if (arr.length>1)
												{
													entityText = arr[0];
													entityText = entityText.replace(" Jan ", ".01.");
													entityText = entityText.replace(" Feb ", ".02.");
													entityText = entityText.replace(" Mar ", ".03.");
													entityText = entityText.replace(" Apr ", ".04.");
													entityText = entityText.replace(" May ", ".05.");
													entityText = entityText.replace(" Jun ", ".06.");
													entityText = entityText.replace(" Jul ", ".07.");
													entityText = entityText.replace(" Aug ", ".08.");
													entityText = entityText.replace(" Sep ", ".09.");
													entityText = entityText.replace(" Oct ", ".10.");
													entityText = entityText.replace(" Nov ", ".11.");
													entityText = entityText.replace(" Dec ", ".12.");
													// Drops the last three characters, which removes the
													// ":ss" seconds.
													entityText = entityText.substring(0, entityText.length()-3);
												}
											}
										}
									}
									catch(Throwable ex)
									{}
									try
									{
										// An element with a url is treated as a media link: its
										// text is dropped, and a missing type defaults to "image".
										if (entityUrl!=null && entityUrl.length()>0)
										{
											entityText="";
											if (entityCategory == null || entityCategory.length()==0)
												entityCategory = "image";
										}
										if (entityText==null || entityText.length()==0)
										{
											if (entityCategory != null && entityCategory.length()>0)
											{
												// E.g. an enclosure of type "audio/mpeg" is stored
												// as "enclosure-audio" with its url as text, which
												// is the name onItemClick searches for.
												entityName = entityName + "-" + entityCategory;
												entityText = rssitemChild.valueForAttribute("url");
											}
											else
											{
												// An element with no url, no type and no text falls
												// back to its size attribute.
												entityText = rssitemChild.valueForAttribute("size");
											}
										}
									} catch (Throwable ex){}
								}
								catch(Throwable ex)
								{}
								
								try
								{
									NamedString ns = new NamedString(entityName, entityText);
									// Entries that fail IsValid are left out of the chain.
									if (ns.IsValid())
									{
										// For the first valid entry prevAnchor is still null, so
										// the assignment throws and the catch makes that entry the
										// anchor; each later entry is linked after the previous
										// one.
										try { prevAnchor.NextItem = ns; }catch (Throwable ex){
											anchor = ns;
										}
										prevAnchor = ns;
									}
								} catch (Throwable ex)
								{}
								rssitemChild = rssitemChild.sibling();
							}
							// An item without valid children adds nothing, so list positions count
							// only non-empty items.
							if (anchor != null)
								parsed.add(anchor);
							rssitem = rssitem.sibling();
						}
						catch (Throwable ex)
						{
							// Any failure while moving between items ends the loop and keeps the
							// items parsed so far.
							break;
						}
					}
				}
			}
			catch (Throwable ex)
			{}
			// Set before the result is posted; a feed that fails to parse counts as not a podcast.
			IsPodcast=foundItunesEntity;
			Handler().post(new Runnable()
			{
				
				@Override public void run()
				{
					// The swap and the redraw happen in the same posted runnable, so the adapter
					// reads either the old list or the new one, never a mix.
					Items = parsed;
					newItems = null;
					FinishedActivity();
					try
					{
						// _listView is null until LoadView has run; the catch covers a parse that
						// finishes first.
						_listView.invalidateViews();
					}catch (Throwable ex){}
				}
			});
		}
		
	};
	
	public VCRssOverview(Activity activity)
	{
		super(activity);
		_xmlId=0;
	}

	@Override public boolean areAllItemsEnabled()
	{
		return true;
	}

	@Override public int getCount()
	{
		return Items.size();
	}

	@Override public Object getItem(int position)
	{
		// Returns only the head of the item's chain; the other fields are reached through
		// NextItem.
		return Items.get(position);
	}

	@Override public long getItemId(int position)
	{
		return position;
	}

	@Override public int getItemViewType(int position)
	{
		return 0;
	}

	@Override public View getView(int position, View convertView, ViewGroup parent)
	{
		Cell_VCRssOverview content = null;
		try
		{
			// A convertView that is null or not a ViewControllerView makes this cast or call
			// throw, and a new cell is built; otherwise its existing cell is refilled.
			ViewControllerView vcv = (ViewControllerView)convertView;
			content = (Cell_VCRssOverview)vcv.ViewController();
		} catch (Throwable ex)
		{
			content = new Cell_VCRssOverview(_activity, _xmlAppInitInfo);
			content.View();
		}
		try
		{
			content.SetNamedString(Items.get(position));
		} catch (Throwable ex)
		{}
		return content.View();
	}

	@Override public int getViewTypeCount()
	{
		return 1;
	}

	@Override public boolean hasStableIds()
	{
		// Ids are positions, so after a reparse the same id can name a different item.
		return true;
	}

	@Override public boolean isEmpty()
	{
		return Items.size()==0;
	}

	@Override public boolean isEnabled(int position)
	{
		return true;
	}

	@SuppressWarnings("deprecation") @Override public void LoadView(ViewControllerView _contentView)
	{
		super.LoadView(_contentView);
		// Layers are stacked in order: background image, colour layer, title, back indicator,
		// list, refresh view, and the progress overlay on top.
		_contentView.setBackgroundColor(Color.TRANSPARENT);
		_backgroundImageView=new ImageView(_activity);
		_backgroundImageView.setBackgroundColor(_xmlAppInitInfo._controllerColorBg.ToIntColor());
		_backgroundImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		_backgroundImageView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		_contentView.addView(_backgroundImageView);
		_backgroundColorView=new View(_activity);
		_backgroundColorView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		_backgroundColorView.setBackgroundColor(_xmlAppInitInfo._controllerColorBg.ToIntColor());
		_contentView.addView(_backgroundColorView);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,DPValue(48));
		
		_titleTextView = new TextView(_activity);
		// Id 99 is the anchor that the list is placed BELOW.
		_titleTextView.setId(99);
		_titleTextView.setLayoutParams(lp);
		_contentView.addView(_titleTextView);
		
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,DPValue(48));
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		_backIndicatorView = new TextView(_activity);
		_backIndicatorView.setId(98);
		_backIndicatorView.setLayoutParams(lp);
		_contentView.addView(_backIndicatorView);
		
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.BELOW, 99);
		_listView = new ListView(_activity);
		_listView.setDivider(new ColorDrawable(_xmlAppInitInfo._controllerColorSeparator.ToIntColor()));
		_listView.setDividerHeight(DPValue(1));
		_listView.setLayoutParams(lp);
		_listView.setAdapter(this);
		_listView.setOnItemClickListener(this);
		_listView.setBackgroundColor(Color.TRANSPARENT);
		try{_listView.setCacheColorHint(Color.TRANSPARENT);}catch (Throwable ex){}
		_listView.setSelector(R.drawable.libs_transparent);
		_contentView.addView(_listView);
		
		TextView tv2 = new TextView(_activity);
		tv2.setId(R.id.XmlInitViewController_RefreshView);
		_contentView.addView(tv2);
		{
	    RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			
			_updateInProgressView = new RelativeLayout(_activity);
			// Half-transparent black overlay over the whole content; it and its spinner start
			// GONE.
			_updateInProgressView.setBackgroundColor(0x80000000);
			_updateInProgressView.setLayoutParams(params);
			_updateInProgressView.setVisibility(View.GONE);
			
			_contentView.addView(_updateInProgressView);
			
			params=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			_updateInProgressView_ActivityIndicator = new ProgressBar(_activity, null, android.R.attr.progressBarStyleLarge);
			_updateInProgressView_ActivityIndicator.setVisibility(View.GONE);
			_updateInProgressView_ActivityIndicator.setLayoutParams(params);
			
			((RelativeLayout)_updateInProgressView).addView(_updateInProgressView_ActivityIndicator);
		}
	}

	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// While a player is already open, a podcast click skips this block and opens the details
		// screen.
		if (IsPodcast==true && ModalView==null)
		{
			try
			{
				ModalView = PodcastPlayerView.FromXml(_activity,R.layout.libs_podcast_player_view);
				ModalView.SetStyleInfo(_xmlAppInitInfo);
				String url = null;
				String title = null;
				NamedString ns= Items.get(position);
				// Walks the item's chain and stops as soon as both the audio url and the title are
				// found.
				for (;ns!=null;ns=ns.NextItem)
				{
					if ("enclosure-audio".equals(ns.Name))
					{
						url = ns.String;
						if (url!=null && title!=null)
							break;
					}
					else if ("title".equals(ns.Name))
					{
						title = ns.String;
						if (url!=null && title!=null)
							break;
					}
				}
				if (title!=null)
					((PodcastPlayerView)ModalView).SetPodcastTitle(title);
				if (url!=null)
				{
					// The player is added invisible and then animated in from the bottom edge.
					ModalView.setVisibility(View.INVISIBLE);
					ModalView.SetTitleString("Podcast");
					((PodcastPlayerView)ModalView).SetMp3Address(url);
					ModalView.ModalViewListener=this;
					_view.addView(ModalView);
					ModalView.LargeImageView().setImageDrawable(coverImage);
					// With allowUnload false, the back key closes the player instead of this
					// screen.
					allowUnload=false;
					new XYAnimator(_view, ModalView,XYAnimator.kViewAnimationTypeAppear,XYAnimator.kScreenBorderBottom).run();
				}
				else
					ModalView=null;
				// Podcast clicks end here; an item without audio opens no player. The details
				// screen below is reached only for other feeds, or when building the player throws.
				return;
			}
			catch (Exception ex)
			{}
		}
		try
		{
			NamedString ns= Items.get(position);
			// The copy is switched to the details controller, so this controller's own settings
			// stay unchanged.
			WXmlAppInitInfo copy = _xmlAppInitInfo.Copy();
			copy._controllerClass="VCRssExtendedDetails";
			copy._controllerUrlSource="";
			final XmlInitViewController xivc = copy.MakeViewController(_activity);

			((VCRssExtendedDetails)xivc).SetRssDetails(ns);
			Intent i = xivc.IntentForPresentingControllerWithActivity();
			_activity.startActivity(i);
		} catch (Throwable ex)
		{}
	}

	/**
	 * Observers are not stored; changes reach the list only through invalidateViews calls.
	 */
	@Override public void registerDataSetObserver(DataSetObserver observer)
	{}

	@Override public void RSSXmlUpdated()
	{
		super.RSSXmlUpdated();
		// Parsing starts from a post instead of here, so it begins only after the current message
		// has finished.
		Handler().post(StartParsing);
	}

	@Override public void unregisterDataSetObserver(DataSetObserver observer)
	{}
	@Override public void ViewDidAppear()
	{
		super.ViewDidAppear();
		try
		{
			// A list filled before the screen appeared is reported as finished here, since no new
			// parse will report it.
			if (Items.size()>0)
			{
				FinishedActivity();
			}
			// Redraws the rows 100 ms after the screen appears; a missing list view is ignored.
			Handler().postDelayed(new Runnable()
			{
				@Override public void run()
				{
					try
					{
						_listView.invalidateViews();
					}
					catch (Exception ex){}
				}
			},100);
		}
		catch (Throwable t){}
	}
	
	@Override
	public void ViewDidDisappear() {
		// Leaving the screen drops all queued worker jobs, including a pending parse or cover
		// request.
		WorkerDeamon.removeAllJobs();
  }
	
	@Override public void ReadDataFromModalView(UserInteractionModalView _modalView)
	{}
	@Override public void DismissUserInteractionModalView(UserInteractionModalView _modalView)
	{
		// Acts only for the player this controller opened; ModalView is cleared after the
		// disappear animation, so it stays set while the player slides out.
		if (ModalView==_modalView)
		{
			allowUnload=true;
			XYAnimator xy = new XYAnimator(_view, _modalView,XYAnimator.kViewAnimationTypeDisappear,XYAnimator.kScreenBorderBottom);
			xy.AnimationFinishRunnable= new Runnable()
			{
				@Override public void run()
				{
					_view.removeView(ModalView);
					ModalView=null;
				}
			};
			xy.run();
		}
	}
	
	@Override public boolean ViewWillUnload()
	{
		return AllowActivityFinishByPressingBackKey();
	}
	
	public boolean AllowActivityFinishByPressingBackKey()
	{
		// With a player open, the back key asks it to dismiss and returns false so the screen
		// stays; with no player it returns true.
		boolean allow=allowUnload;
		if (allowUnload==false)
		{
			try{	ModalView.DismissModalView();}catch (Exception ex){	}
		}
		else
			allow=allowUnload;
		return allow;
	}
}
