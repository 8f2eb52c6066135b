/*
 * Builds a tab bar screen from a list of init-info items. The first item becomes the main content
 * view, and the items after it become equally wide buttons in the bar. With more than five items,
 * the fourth button is a "Mehr" button that opens a VCMenu holding every item from index 4 on.
 * ViewDidLoad does all of this and needs TabBarItems set first. An optional, weakly held listener
 * hears about each button created. Modal controllers can be stacked over the whole view; they are
 * kept in a list, so ones added before the view exists are attached when it appears.
 */
package libs.warptec.Controllers;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import libs.warptec.Interop.WDisplayMetrics;
import libs.warptec.Parsers.WColor;
import libs.warptec.Parsers.WXmlAppInitInfo;
import libs.warptec.R;

public class VCTabBar extends ViewController {

    /**
     * Modal controllers in the order they were added; ViewDidAppear adds each of them to the view
     * again, and removeModalViewController only acts on entries found in this list.
     */
    protected ArrayList<ViewController> modalViewControllers = new ArrayList<ViewController>();

    public interface VCTabBarListener {
        void VCTabBarCreatedTabBarButton(CellTabBarButton tabBarButton);
    }

    /**
     * Held weakly, so the tab bar does not keep the listener alive; once the listener is
     * collected, get() returns null and no callback is made. It stays null until SetTabBarListener
     * is called.
     */
    private WeakReference<VCTabBarListener> TabBarListener = null;

    /**
     * Must be filled before ViewDidLoad runs, because that method reads its size; entry 0 becomes
     * the content controller and the later entries become buttons.
     */
    public ArrayList<WXmlAppInitInfo> TabBarItems = null;
    /**
     * Looked up from the layout in ViewDidLoad and null before that.
     */
    public LinearLayout _TabBar = null;

    public VCTabBar(Activity activity) {
        super(activity);
        // This layout must contain the VCTabBar_TabBar view that ViewDidLoad fills with buttons.
        InitWithXmlId(R.layout.libs_vc_tabbar);
    }

    @Override
    public void LoadView(ViewControllerView _contentView) {
        // code taken care of in layout xml


    }

    @Override
    public void ViewDidAppear() {

        try {
            // Runs on every appearance; if adding a view throws (for example, a view that already
            // has a parent), the loop ends and the exception is logged instead of being passed on.
            if (modalViewControllers.size() > 0) {
                for (ViewController vc : modalViewControllers) {
                    _view.addView(vc.View());
                }
            }
        } catch (Exception e) {
            Log.e("VCTabBar", "EXC while showing modal ViewController");
            e.printStackTrace();
        }
    }

    @Override
    public void ViewDidDisappear() {
        // nothing to do

    }

    @Override
    public void ViewDidLoad() {

        int itemsInTabBar = TabBarItems.size();
        int moreControllerIndex = itemsInTabBar;
        // Beyond five items, only five slots are used: the content slot plus four buttons, the
        // last being the overflow button at index 4. With five or fewer items, moreControllerIndex
        // equals the item count, which the loop index never reaches, so no overflow button is
        // made.
        if (itemsInTabBar > 5) {
            moreControllerIndex = 4;
            itemsInTabBar = 5;
        }

        // calculate width of a single tabBarButton
        int TabBarItemWidth = WDisplayMetrics.ScreenWidth;
        // The first item is content, not a button, so the width is split among itemsInTabBar - 1
        // buttons; for example, 1080 px with 7 items gives 1080 / 4 = 270. With one item the
        // divisor is 0; the ArithmeticException is caught and the width stays the full screen
        // width.
        int tabDivisor = itemsInTabBar - 1;
        try {
            TabBarItemWidth = TabBarItemWidth / tabDivisor;
        } catch (Throwable e) {
        }

        // setup TabBar:
        _TabBar = (LinearLayout) _view.findViewById(R.id.VCTabBar_TabBar);
        // The copy is trimmed instead of TabBarItems itself, because the loop below still indexes
        // the full list.
        ArrayList<WXmlAppInitInfo> TabBarItemsCopy = (ArrayList<WXmlAppInitInfo>) TabBarItems.clone();
        if (TabBarItemsCopy.size() > 5) {
            // Removing from the highest index down keeps the lower indices valid, so items 4
            // onward remain; for example, 7 items leave items 4, 5 and 6 for the menu.
            TabBarItemsCopy.remove(3);
            TabBarItemsCopy.remove(2);
            TabBarItemsCopy.remove(1);
            TabBarItemsCopy.remove(0);
        }

        for (int index = 0; index < TabBarItems.size(); index++) {
            WXmlAppInitInfo aii = TabBarItems.get(index);

            // handling for first subController
            if (index == 0) {
                // Only this first item is turned into a controller here; the other items only get
                // a button.
                ViewController vc = aii.MakeViewController(_activity);
                try {
                    // not every controller is an XmlInitViewController
                    ((XmlInitViewController) vc).SetHasBackIndicator(false);
                } catch (Exception e) {
                    // thats ok here
                }

                vc.View();
                // The cast needs View() to return a view whose layout params are
                // RelativeLayout.LayoutParams; the ABOVE rule then makes the content end at the
                // top edge of the tab bar.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vc.View().getLayoutParams();
                lp.addRule(RelativeLayout.ABOVE, R.id.VCTabBar_TabBar);
                lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                vc.View().setLayoutParams(lp);
                _view.addView(vc.View());
            }

            // handling for the following subControllers up to the "more" button
            else if ((index > 0) && (index < moreControllerIndex)) {
                CellTabBarButton tbb = new CellTabBarButton(_activity, aii);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(TabBarItemWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                tbb.View();
                tbb.View().setLayoutParams(lp);
                try {
                    // If SetTabBarListener was never called, the field is null; the exception this
                    // raises is caught and logged, and the button is still added.
                    if (TabBarListener.get() != null)
                        TabBarListener.get().VCTabBarCreatedTabBarButton(tbb);
                } catch (Exception e) {
                    Log.e("EXC", "wile accessing TabBarListener");
                }
                _TabBar.addView(tbb.View());
            } else if (index == moreControllerIndex) {
                String btnTitle = "Mehr";

                // remaining items are shown in a VCMenu
                WXmlAppInitInfo[] subControllers = new WXmlAppInitInfo[TabBarItemsCopy.size()];
                TabBarItemsCopy.toArray(subControllers);

                WXmlAppInitInfo aiiMenu = new WXmlAppInitInfo();
                aiiMenu._controllerChildren = subControllers;
                aiiMenu._Android_suppressTitleView = true;
                aiiMenu._controllerClass = VCMenu.class.getName();
                aiiMenu._controllerColorBg = WColor.WhiteColor;
                aiiMenu._controllerColorText = WColor.BlackColor;
                aiiMenu._controllerUrlIcon = WXmlAppInitInfo.ResolveAddress("image:nav_more.png");
                aiiMenu._strTitle = btnTitle;
                aiiMenu._Type = "controller";
                aiiMenu._hasBackIndicator = false;

                // The overflow button is built from this synthetic info, so it opens a VCMenu over
                // the trimmed copy instead of a controller from TabBarItems.
                CellTabBarButton tbb = new CellTabBarButton(_activity, aiiMenu);
                try {
                    if (TabBarListener.get() != null)
                        TabBarListener.get().VCTabBarCreatedTabBarButton(tbb);
                } catch (Exception e) {
                    Log.e("EXC", "wile accessing TabBarListener");
                }

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(TabBarItemWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                tbb.View();
                tbb.View().setLayoutParams(lp);
                _TabBar.addView(tbb.View());

                // Items after the overflow index are reached only through the menu, so the loop
                // stops here.
                break;
            }
        }

        // Hide TabBar if only one ViewController is available
        if (TabBarItems.size() == 1) {
            _TabBar.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean ViewWillUnload() {
        // Always allows the view to be unloaded.
        return true;
    }

    public void SetTabBarListener(VCTabBarListener newTabBarListener) {
        // Replaces any earlier listener; passing null gives a reference whose get() is null, which
        // turns callbacks off.
        TabBarListener = new WeakReference<VCTabBarListener>(newTabBarListener);
    }

    public VCTabBarListener TabBarListener() {
        return TabBarListener.get();
    }

    public void addModalViewController(ViewController vc) {

        if (vc == null) {
            return;
        } else {
            vc.SetActivity(_activity);
            // MATCH_PARENT for both dimensions makes the modal cover the whole tab
            // bar view.
            vc.View().setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            // Stored even when the view is not loaded yet, so ViewDidAppear can attach it later; a
            // controller added twice is stored twice.
            modalViewControllers.add(vc);
            if (_view != null) {
                try {
                    _view.addView(vc.View());
                } catch (Exception e) {
                    Log.e("VCTabBar", "EXC while showing modal ViewController");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Controllers not in the list are ignored; remove(vc) drops only the first matching entry.
     */
    public void removeModalViewController(ViewController vc) {

        if (vc == null)
            return;
        if (modalViewControllers.contains(vc) == false)
            return;
        else {
            modalViewControllers.remove(vc);
            if (_view != null) {
                try {
                    _view.removeView(vc.View());
                } catch (Exception e) {
                    Log.e("VCTabBar", "EXC while removing modal ViewController");
                    e.printStackTrace();
                }
            }
        }
    }
}
