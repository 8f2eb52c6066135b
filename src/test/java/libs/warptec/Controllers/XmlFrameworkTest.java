/*
 * Drives the XML-configured framework end to end against a fresh loopback TestServer for each
 * test. Pages and documents are served by path, controllers are made from controller XML through
 * Info and shown through Present, and outcomes are read from view texts, started intents, toasts
 * and the server's recorded requests and bodies. Static state such as StartController, the
 * hand-off fields of the host activities and the URL lists of WXmlAppInitInfo is shared by every
 * test in the process, so setup clears the parts that tests read. Settle, Texts, Find and
 * Requested keep the tests free of polling and tree walks.
 */
package libs.warptec.Controllers;

import static libs.warptec.TestServer.Info;
import static libs.warptec.TestServer.Present;
import static libs.warptec.TestServer.WaitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import libs.warptec.Activities.ViewControllerActivity;
import libs.warptec.Activities.ViewControllerRotatingActivity;
import libs.warptec.Activities.XmlInitViewController_Activity;
import libs.warptec.Data.DataBundle;
import libs.warptec.Data.DataBundlePreloader;
import libs.warptec.Data.UserDefaults;
import libs.warptec.Parsers.WXmlAppInitInfo;
import libs.warptec.Parsers.WXmlToc;
import libs.warptec.R;
import libs.warptec.TestServer;
import libs.warptec.Views.AudioRecorderView;
import libs.warptec.Views.ImageAndVideoChooseView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The XML-configured app framework on documents served by the loopback server, whose "/b/" is the
 * bundle root.
 */
@RunWith(RobolectricTestRunner.class)
public class XmlFrameworkTest
{
	private TestServer _server;
	private Activity _start;

	@Before
	public void Start() throws Exception
	{
		_server = new TestServer();
		// StartXmlApp returns the activity that every test uses as the context for making
		// controllers.
		_start = _server.StartXmlApp();
		// These collections and StartController are static, so clearing them stops URLs or a
		// launched controller of one test from showing up in the next.
		WXmlAppInitInfo.NeededUrls().clear();
		WXmlAppInitInfo.OverwriteUrls().clear();
		XmlInitViewController_Activity.StartController = null;
	}

	@After
	public void Stop() throws Exception
	{
		_server.close();
	}

	/** The controller of the page at "/b/name", presented; more holds further settings. */
	private XmlInitViewController Page(String name, String ui, String more) throws Exception
	{
		_server.Serve("/b/" + name, ui);
		// more is spliced in before the closing tag, so a caller can add settings such as
		// pullToRefresh to the same controller.
		XmlInitViewController c = Info("<controller><classname>XmlInitViewController</classname><title>Seite</title><source>bundle:" + name + "</source>" + more + "</controller>").MakeViewController(_start);
		Present(c);
		// Settling before returning means the served ui document has been downloaded and its
		// screen built.
		Settle();
		return c;
	}

	/** Waits until the downloads asked for so far have come and their screens are built. */
	private static void Settle() throws Exception
	{
		boolean[] done = { false };
		// The callback for this extra request is taken as the sign that earlier downloads are
		// through, which holds while the bundle answers requests in the order they are made.
		DataBundle.SharedDataBundle().DownloadBundleFileFromUrl("settle:", (url, data) -> done[0] = true);
		assertTrue(WaitFor(() -> done[0]));
		// Screen building is posted to the main thread and needs this idle time.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
	}

	/** The texts shown in v and below it. */
	private static List<String> Texts(View v)
	{
		List<String> texts = new ArrayList<String>();
		// Visibility is checked on each TextView alone, so a visible text inside a hidden group
		// still counts; the depth-first walk keeps layout order.
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts.addAll(Texts(((ViewGroup) v).getChildAt(i)));
		return texts;
	}

	private static View Find(View v, String text)
	{
		// Unlike Texts, this ignores visibility and returns the first depth-first match, or null.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				View f = Find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}

	private boolean Requested(String path)
	{
		// Entries are request lines such as "POST /b/post.php HTTP/1.1", so element 1 of the split
		// is the path; the match is exact, so a query string would fail it.
		return _server.Requests.stream().anyMatch(r -> r.split(" ")[1].equals(path));
	}

	@Test
	public void tocClearsTheBundleLoadsTheTabBarAndPreloadsItsFiles() throws Exception
	{
		_server.Serve("/toc.xml", "<toc><bundle value=\"" + _server.Url("/b/") + "\"/><delete value=\"2\"/><tabbar value=\"bundle:tabbar.xml\"/><preload value=\"bundle:preload.xml\"/></toc>");
		_server.Serve("/b/tabbar.xml", "<tabbar><controller><classname>XmlInitViewController</classname><title>Start</title><source>bundle:start.xml</source></controller>"
			+ "<controller><classname>VCWebView</classname><title>Web</title><source>" + _server.Url("/page.html") + "</source></controller></tabbar>");
		_server.Serve("/b/preload.xml", "<preload><file url=\"image:logo.png\"/></preload>");
		_server.Serve("/b/start.xml", "<ui/>");
		_server.Serve("/page.html", "<html/>");
		_server.Serve("/b/img/mdpi/logo.png", "logo");
		// An existing bundle file and a "del" value of "1" let the test check that a toc with
		// delete 2 empties the bundle and stores "2".
		DataBundle.SharedDataBundle().SetContentsOfBundleFile("old", new byte[1]);
		UserDefaults.sharedUserDefaults().SetValueForKey("1", "del");
		List<String> heard = new ArrayList<String>();
		DataBundlePreloader.Listener l = new DataBundlePreloader.Listener() {
			public void DataBundlePreloaderStarted(DataBundlePreloader sender) { heard.add("started"); }
			public void DataBundlePreloaderProgress(DataBundlePreloader sender, int done, int total) { heard.add(done + "/" + total); }
			public void DataBundlePreloaderFinished(DataBundlePreloader sender) { heard.add("finished"); }
		};
		new WXmlToc(_server.Url("/toc.xml"), () -> l).LoadToc();
		assertTrue(WaitFor(() -> heard.contains("finished")));
		// The first report counts three files, matching the logo, start.xml and page.html asserted
		// as requested below.
		assertEquals(List.of("started", "0/3"), heard.subList(0, 2));
		assertEquals("Start", WXmlToc.TabBarItems.get(0)._strTitle);
		assertEquals("Web", WXmlToc.TabBarItems.get(1)._strTitle);
		assertTrue(Requested("/b/img/mdpi/logo.png") && Requested("/b/start.xml") && Requested("/page.html"));
		// Bundle lookups take the full resolved URL, not the "bundle:" form.
		assertTrue(DataBundle.SharedDataBundle().FileExistsInBundle(_server.Url("/b/start.xml")));
		assertFalse(DataBundle.SharedDataBundle().FileExistsInBundle("old"));
		assertEquals("2", UserDefaults.sharedUserDefaults().StringValueForKey("del"));
	}

	@Test
	public void tabBarShowsTheFirstItemButtonsAndAMoreMenuOfTheRest() throws Exception
	{
		_server.Serve("/b/start.xml", "<ui><text>Willkommen</text></ui>");
		StringBuilder xml = new StringBuilder("<controller><items><controller><classname>XmlInitViewController</classname><source>bundle:start.xml</source></controller>");
		for (String t : new String[] { "B", "C", "D", "E", "F" })
			xml.append("<controller><classname>XmlInitViewController</classname><title>" + t + "</title><icon>image:" + t + ".png</icon></controller>");
		VCTabBar tabBar = new VCTabBar(_start);
		// The wrapper's children are copied into an ArrayList, which TabBarItems takes.
		tabBar.TabBarItems = new ArrayList<WXmlAppInitInfo>(List.of(Info(xml + "</items></controller>")._controllerChildren));
		// The host activity takes its controller from this static field when it is built, so the
		// field must be set before buildActivity.
		ViewControllerActivity.DisplayViewController = tabBar;
		ViewControllerActivity host = Robolectric.buildActivity(ViewControllerActivity.class).setup().get();
		assertTrue(WaitFor(() -> Texts(tabBar.View()).contains("Willkommen")));
		// The bar shows B, C and D plus a "Mehr" button, and E and F move behind it.
		assertEquals(List.of("B", "C", "D", "Mehr"), Texts(tabBar._TabBar));
		assertTrue(WaitFor(() -> Requested("/b/img/mdpi/B.png")));

		tabBar._TabBar.getChildAt(3).performClick();
		// The menu is not passed in the intent; the started host finds it in the static
		// StartController.
		assertEquals(XmlInitViewController_Activity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		XmlInitViewController menu = XmlInitViewController_Activity.StartController;
		assertTrue(menu instanceof VCMenu);
		Present(menu);
		assertEquals(List.of("E", "F"), Texts(menu._view.findViewById(R.id.VCMenu_ContentView)));

		// a background set while the button is built stays in it once
		View bg = new View(_start);
		CellTabBarButton button = new CellTabBarButton(_start, tabBar.TabBarItems.get(1)) {
			public void LoadView(ViewControllerView v) { super.LoadView(v); SetBackgroundView(bg); }
		};
		assertEquals(button.View(), bg.getParent());
	}

	@Test
	public void madeControllerIsPresentedByBothHostsAndBackLeaves() throws Exception
	{
		WXmlAppInitInfo info = Info("<controller><classname>XmlInitViewController</classname><title>Formular</title></controller>");
		// Both hosts must show the same title, one through Present and one through the intent
		// built by IntentWithCallingActivity.
		XmlInitViewController_Activity host = Present(info.MakeViewController(_start));
		assertTrue(Texts(host.getWindow().getDecorView()).contains("Formular"));
		host.onBackPressed();
		assertTrue(host.isFinishing());

		ViewControllerActivity other = Robolectric.buildActivity(ViewControllerActivity.class, info.IntentWithCallingActivity(_start)).setup().get();
		assertTrue(Texts(other.getWindow().getDecorView()).contains("Formular"));
		other.onBackPressed();
		assertTrue(other.isFinishing());
	}

	@Test
	public void menuListsItsChildrenAndATapOpensOne() throws Exception
	{
		XmlInitViewController menu = Info("<controller><classname>libs.warptec.Controllers.VCMenu</classname><title>Mehr</title><items>"
			+ "<controller><classname>VCWebView</classname><title>Web</title><description>Die Seite</description><icon>image:web.png</icon></controller>"
			+ "<controller><classname>XmlInitViewController</classname><title>Kontakt</title></controller></items></controller>").MakeViewController(_start);
		XmlInitViewController_Activity host = Present(menu);
		ViewGroup rows = (ViewGroup) menu._view.findViewById(R.id.VCMenu_ContentView);
		assertEquals(3, rows.getChildCount());
		// Rows carry each child's title and then its description, if any, in document order.
		assertEquals(List.of("Web", "Die Seite", "Kontakt"), Texts(rows));
		assertTrue(WaitFor(() -> Requested("/b/img/mdpi/web.png")));
		rows.getChildAt(0).performClick();
		assertEquals(XmlInitViewController_Activity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		// A tap on a row starts the generic host with the child's own controller class.
		assertTrue(XmlInitViewController_Activity.StartController instanceof VCWebView);
	}

	@Test
	public void uiSourceBuildsTheScreenAndItsLinksAct() throws Exception
	{
		_server.Serve("/b/next.xml", "<ui><text>Seite zwei</text></ui>");
		_server.Serve("/b/cities.xml", "<ui><link name=\"_return\" href=\"Berlin\">Berlin</link></ui>");
		XmlInitViewController c = Page("form.xml", "<ui title=\"Kontakt\"><text name=\"intro\">Hallo</text><image src=\"image:logo.png\"/><input name=\"mail\">E-Mail</input>"
			+ "<link name=\"_load\" href=\"bundle:next.xml\">Weiter</link><link name=\"_nav\" href=\"bundle:other.xml\">Andere</link>"
			+ "<link name=\"_open\" href=\"http://example.org/\">Web</link><link name=\"city\" href=\"\" selector=\"bundle:cities.xml\">Stadt</link></ui>", "");
		assertTrue(WaitFor(() -> Texts(c._xmlLayout).contains("Hallo")));
		assertEquals("Kontakt", c.Item().Title);
		// Layout children follow the XML order, text, image, input, so index 2 is the input, whose
		// label becomes its hint.
		assertEquals("E-Mail", ((EditText) c._xmlLayout.getChildAt(2)).getHint().toString());
		assertTrue(WaitFor(() -> Requested("/b/img/mdpi/logo.png")));
		Activity host = c._activity;

		// An "_open" link starts an ACTION_VIEW intent with the raw href.
		Find(c._xmlLayout, "Web").performClick();
		Intent open = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://example.org/", open.getDataString());

		Find(c._xmlLayout, "Andere").performClick();
		// A "_nav" link makes a new controller whose source is the resolved bundle URL.
		assertEquals(_server.Url("/b/other.xml"), XmlInitViewController_Activity.StartController.ControllerXmlMetaInfo()._controllerUrlSource);

		// A link with a selector opens a picker built from cities.xml; its "_return" link finishes
		// the picker and stores its href on the "city" association.
		Find(c._xmlLayout, "Stadt").performClick();
		XmlInitViewController picker = XmlInitViewController_Activity.StartController;
		XmlInitViewController_Activity pickerHost = Present(picker);
		assertTrue(WaitFor(() -> Find(picker._xmlLayout, "Berlin") != null));
		Find(picker._xmlLayout, "Berlin").performClick();
		assertTrue(pickerHost.isFinishing());
		assertEquals("Berlin", c._Associations_Href.stream().filter(a -> a.Name.equals("city")).findFirst().get().Href);

		Find(c._xmlLayout, "Weiter").performClick();
		// A "_load" link replaces the screen's content in place, so only the new text remains.
		assertTrue(WaitFor(() -> Texts(c._xmlLayout).equals(List.of("Seite zwei"))));
	}

	@Test
	public void sendPostsTheFormAndRefusesEmptyFieldsAndAMissingAddress() throws Exception
	{
		_server.Serve("/b/post.php", "ok");
		// name is required, note and photo are optional, and the second "_send" link has an empty
		// href.
		XmlInitViewController c = Page("send.xml", "<ui><input name=\"name\">Name</input><input name=\"note\" optional=\"yes\">Notiz</input>"
			+ "<media name=\"photo\" action=\"image\" optional=\"yes\">Foto</media><link name=\"_send\" href=\"bundle:post.php\">Senden</link><link name=\"_send\" href=\"\">Ohne Adresse</link></ui>", "");
		assertTrue(WaitFor(() -> Find(c._xmlLayout, "Senden") != null));
		// The empty required name is refused with a toast and nothing is posted.
		Find(c._xmlLayout, "Senden").performClick();
		assertEquals("Sie müssen alle Pflichtfelder ausfüllen!", ShadowToast.getTextOfLatestToast());
		((EditText) c._xmlLayout.getChildAt(0)).setText("Anna Müller");
		Find(c._xmlLayout, "Ohne Adresse").performClick();
		assertEquals("Es ist keine Adresse angegeben, an die die Daten gesendet werden sollen.", ShadowToast.getTextOfLatestToast());
		// An empty address is refused as well, and the screen stays open.
		assertFalse(c._activity.isFinishing());

		File photo = File.createTempFile("photo", ".jpg");
		Files.write(photo.toPath(), "JPEGDATA".getBytes());
		c._Associations_Href.stream().filter(a -> a.Name.equals("photo")).findFirst().get().SetMediumData(photo.getPath());
		Find(c._xmlLayout, "Senden").performClick();
		// A valid send closes the screen at once; the upload and its toast follow in the
		// background.
		assertTrue(c._activity.isFinishing());
		assertTrue(WaitFor(() -> "Datenübertragung beendet.".equals(ShadowToast.getTextOfLatestToast())));
		// Bodies is indexed in step with Requests, so the request line finds its body.
		String body = _server.Bodies.get(_server.Requests.indexOf("POST /b/post.php HTTP/1.1"));
		// The empty optional note is left out of the post.
		assertTrue(body.contains("name=\"name\"") && body.contains("Anna Müller") && !body.contains("name=\"note\""));
		// The file part is named photo.jpg, not after the temp file's random name.
		assertTrue(body.contains("filename=\"photo.jpg\"") && body.contains("image/jpeg") && body.contains("JPEGDATA"));
		// The attached file is deleted once it has been sent.
		assertTrue(WaitFor(() -> !photo.exists()));
	}

	@Test
	public void mediaButtonsAttachAPickedPhotoOrARecording() throws Exception
	{
		XmlInitViewController c = Page("media.xml", "<ui><media name=\"photo\" action=\"image\">Foto</media><media name=\"voice\" action=\"audio\">Sprache</media></ui>", "");
		assertTrue(WaitFor(() -> Find(c._xmlLayout, "Foto") != null));
		XmlInitViewController_Activity host = (XmlInitViewController_Activity) c._activity;
		Find(c._xmlLayout, "Foto").performClick();
		ImageAndVideoChooseView chooser = (ImageAndVideoChooseView) c.ModalView;
		// Back closes the open modal view instead of finishing the screen, and ModalView is
		// cleared afterwards.
		host.onBackPressed();
		assertFalse(host.isFinishing());
		assertTrue(WaitFor(() -> c.ModalView == null));

		// the gallery is the device's: it answers with a photo of our own
		Find(c._xmlLayout, "Foto").performClick();
		chooser = (ImageAndVideoChooseView) c.ModalView;
		// Choose starts a rotating host activity, which in turn asks for ACTION_PICK with a
		// result.
		chooser.findViewById(R.id.ImageAndVideoChooseView_Choose).performClick();
		Intent start = shadowOf(host).getNextStartedActivity();
		assertEquals(ViewControllerRotatingActivity.class.getName(), start.getComponent().getClassName());
		ViewControllerRotatingActivity device = Robolectric.buildActivity(ViewControllerRotatingActivity.class, start).setup().get();
		assertTrue(WaitFor(() -> shadowOf(device).peekNextStartedActivityForResult() != null));
		Intent pick = shadowOf(device).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File photo = File.createTempFile("gallery", ".jpg");
		Files.write(photo.toPath(), "PHOTO".getBytes());
		shadowOf(device).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		assertTrue(device.isFinishing());
		// The picked photo's bytes end up in the file at the chooser's MediaPath.
		assertEquals("PHOTO", new String(Files.readAllBytes(new File(chooser.MediaPath()).toPath())));
		chooser.findViewById(R.id.UserInteractionModalView_UseAndDismiss).performClick();
		// Using the medium marks its button with a check mark.
		assertTrue(Texts(c._xmlLayout).contains("Foto \u2713"));

		Find(c._xmlLayout, "Sprache").performClick();
		// Only one attachment is allowed: while the photo is attached, the recorder is refused.
		assertEquals("Bitte entfernen Sie zuerst den anderen Anhang!", ShadowToast.getTextOfLatestToast());
		// A tap on the checked button removes the photo and frees the recorder.
		Find(c._xmlLayout, "Foto \u2713").performClick();
		Find(c._xmlLayout, "Sprache").performClick();
		AudioRecorderView recorder = (AudioRecorderView) c.ModalView;
		// The first tap starts the recording and the second stops it; the file is filled between
		// the two taps.
		recorder.findViewById(R.id.AudioRecorderView_Record).performClick();
		// the microphone is the device's: the recording is a file of our own
		Files.write(new File(recorder.MediaPath()).toPath(), "AMR".getBytes());
		recorder.findViewById(R.id.AudioRecorderView_Record).performClick();
		recorder.findViewById(R.id.UserInteractionModalView_UseAndDismiss).performClick();
		assertEquals(List.of("Foto", "Sprache \u2713"), Texts(c._xmlLayout));
	}

	@Test
	public void refreshAndControllerSourcesReloadAndReconfigure() throws Exception
	{
		XmlInitViewController c = Page("r.xml", "<ui><text>eins</text></ui>", "<pullToRefresh>yes</pullToRefresh>");
		assertTrue(WaitFor(() -> Texts(c._xmlLayout).equals(List.of("eins"))));
		_server.Serve("/b/r.xml", "<ui><text>zwei</text></ui>");
		// Refresh downloads the source again and rebuilds the layout from the new document.
		c.RefreshView().performClick();
		assertTrue(WaitFor(() -> Texts(c._xmlLayout).equals(List.of("zwei"))));

		// an empty source keeps the screen
		_server.Serve("/b/r.xml", "");
		c.RefreshView().performClick();
		Settle();
		assertEquals(List.of("zwei"), Texts(c._xmlLayout));

		// A controller document as the source reconfigures the controller: its title and children
		// are replaced.
		_server.Serve("/b/r.xml", "<controller><title>Neu</title><source>bundle:r.xml</source><source-forceReload>yes</source-forceReload><pullToRefresh>yes</pullToRefresh>"
			+ "<items><controller><title>K</title></controller></items></controller>");
		c.RefreshView().performClick();
		assertTrue(WaitFor(() -> "Neu".equals(c._xmlAppInitInfo._strTitle) && c._xmlAppInitInfo._controllerChildren.length == 1));
		// A document with only items replaces the children alone.
		_server.Serve("/b/r.xml", "<items><controller/><controller/></items>");
		c.RefreshView().performClick();
		assertTrue(WaitFor(() -> c._xmlAppInitInfo._controllerChildren.length == 2));
		int before = _server.Requests.size();
		c.ViewDidAppear();
		// Once the source carries source-forceReload yes, each ViewDidAppear makes exactly one
		// more request.
		assertTrue(WaitFor(() -> _server.Requests.size() == before + 1));
	}

	@Test
	public void webViewsLoadTheirPageAndTheirButtonsActOnIt() throws Exception
	{
		VCWebView web = (VCWebView) Info("<controller><classname>VCWebView</classname><title>Web</title><source>bundle:page.html</source></controller>").MakeViewController(_start);
		Present(web);
		CheckWebButtons(web.WebView(), _server.Url("/b/page.html"), web.ControlButtonBack(), web.ControlButtonForward(), web.ControlButtonStop(), web.ControlButtonReload(), web.ControlButtonHome());

		VCStandardWebView standard = new VCStandardWebView(_start, _server.Url("/home.html"));
		// VCStandardWebView is built straight from a URL and reaches its host through the static
		// field.
		ViewControllerActivity.DisplayViewController = standard;
		Robolectric.buildActivity(ViewControllerActivity.class).setup();
		CheckWebButtons(standard.WebView(), _server.Url("/home.html"), standard.ControlButtonBack(), standard.ControlButtonForward(), standard.ControlButtonStop(), standard.ControlButtonReload(), standard.ControlButtonHome());
	}

	private static void CheckWebButtons(WebView wv, String url, View back, View forward, View stop, View reload, View home)
	{
		assertEquals(url, shadowOf(wv).getLastLoadedUrl());
		// Before any page event only Home acts; Back and Reload have no listeners.
		assertTrue(home.hasOnClickListeners() && !back.hasOnClickListeners() && !reload.hasOnClickListeners());
		shadowOf(wv).getWebViewClient().onPageStarted(wv, url, null);
		assertTrue(stop.hasOnClickListeners());
		stop.performClick();
		// CanGoBack is set before the page finishes, so Back is enabled while Forward stays off.
		shadowOf(wv).setCanGoBack(true);
		shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
		assertFalse(stop.hasOnClickListeners() || forward.hasOnClickListeners());
		back.performClick();
		reload.performClick();
		assertEquals(1, shadowOf(wv).getGoBackInvocations());
		assertEquals(1, shadowOf(wv).getReloadInvocations());
		// After another page is loaded, Home must reload the starting URL.
		wv.loadUrl("about:blank");
		home.performClick();
		assertEquals(url, shadowOf(wv).getLastLoadedUrl());
	}

	@Test
	public void hostsShowAnyControllerAndTheActionBarReportsClose() throws Exception
	{
		ActionBar bar = new ActionBar(_start);
		bar.Item().Title = "Titel";
		bar.SetIconResource(R.drawable.action_back_dark);
		List<ActionBar> closed = new ArrayList<ActionBar>();
		bar.SetCloseListener(closed::add);
		// the bar spans the width, and its title sits right of the icon
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, bar.View().getLayoutParams().width);
		View title = bar.View().findViewById(R.id.ActionBar_Text);
		assertEquals(R.id.ActionBar_Icon, ((RelativeLayout.LayoutParams) title.getLayoutParams()).getRule(RelativeLayout.RIGHT_OF));
		ViewControllerActivity.DisplayViewController = bar;
		ViewControllerActivity host = Robolectric.buildActivity(ViewControllerActivity.class).setup().get();
		assertEquals(List.of("Titel"), Texts(bar.View()));
		assertEquals(R.drawable.action_back_dark, shadowOf(bar.Icon().getDrawable()).getCreatedFromResId());
		// A tap on the bar reports the bar itself to the close listener.
		bar.View().performClick();
		assertEquals(List.of(bar), closed);
		host.onBackPressed();
		// With an ActionBar shown, Back does not finish the host.
		assertFalse(host.isFinishing());

		ViewControllerRotatingActivity.DisplayViewController = new ActionBar(_start);
		ViewControllerRotatingActivity turning = Robolectric.buildActivity(ViewControllerRotatingActivity.class).setup().get();
		// The rotating host leaves the orientation unspecified, so the screen may turn.
		assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, turning.getRequestedOrientation());
		assertTrue(((ViewGroup) turning.findViewById(android.R.id.content)).getChildAt(0) instanceof ViewControllerView);
	}

	@Test
	public void addressesResolveAgainstTheBundleAndAnUnknownClassGivesNoController() throws Exception
	{
		String root = _server.Url("/b/");
		// Each space-separated token resolves on its own: bundle:a.xml gives root + "a.xml",
		// image:i.png gives root + "img/mdpi/i.png", and platform:p.xml gives root +
		// "platform/android/p.xml".
		assertEquals(root + "a.xml " + root + "img/mdpi/i.png " + root + "platform/android/p.xml", WXmlAppInitInfo.ResolveAddress("bundle:a.xml image:i.png platform:p.xml"));
		assertNull(Info("<controller><classname>NoSuchController</classname></controller>").MakeViewController(_start));
		// VCStandardWebView gives no controller from XML, though it can be built directly with a
		// URL.
		assertNull(Info("<controller><classname>VCStandardWebView</classname></controller>").MakeViewController(_start));
	}
}
