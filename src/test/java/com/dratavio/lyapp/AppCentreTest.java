/*
 * Robolectric tests for the application centre. They check which screen each tile and bottom-bar
 * button opens, what each web app posts to the test school server, and how web apps send the user
 * to login or to network settings first. They also check how App3 and App4 answer their pages'
 * JavaScript. Helpers at the end open a screen the way the home list does and read what its
 * WebView posted or loaded.
 */
package com.dratavio.lyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import com.dratavio.user.UserData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class AppCentreTest extends AppTestBase {

	@Test
	public void tilesAndBottomBarOpenTheirScreens() {
		// Before a WiFi network is set, the app1 tile first asks whether to start the offline
		// questionnaire: yes opens QuestionnaireActivity, no opens App1.
		Applications apps = open(Applications.class);
		apps.findViewById(R.id.app1).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("开启离线问卷", shadowOf(ask).getTitle().toString());
		tap(ask, DialogInterface.BUTTON_POSITIVE);
		assertEquals(QuestionnaireActivity.class.getName(), target(started(apps)));

		apps = open(Applications.class);
		apps.findViewById(R.id.app1).performClick();
		tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(App1.class.getName(), target(started(apps)));

		// With WiFi connected, the app1 tile skips that question and opens App1 at once, which
		// lets the loop treat every tile alike.
		shadowOf(HomeAndLoginTest.connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		// tiles and screens pair by index: the tile at i must start screens[i] and finish the
		// Applications screen.
		int[] tiles = { R.id.app1, R.id.app2, R.id.app3, R.id.app4, R.id.bottom_home_layout_ly,
				R.id.bottom_show_layout_ly };
		Class<?>[] screens = { App1.class, App2.class, App3.class, App4.class, MainActivity.class, Setups.class };
		for (int i = 0; i < tiles.length; i++) {
			apps = open(Applications.class);
			apps.findViewById(tiles[i]).performClick();
			assertEquals(screens[i].getName(), target(started(apps)));
			assertTrue(apps.isFinishing());
		}
	}

	@Test
	@Config(shadows = PostingWebView.class)
	public void webAppsPostTheUserToTheServersPage() {
		// A password containing & and # shows that the form data is URL-encoded, as %26 and %23 in
		// login.
		UserData user = zhangsan();
		user.setUserPwd("zs&123#4");
		saveUser(user);
		String login = "username=zhangsan&password=zs%26123%234&PURVIEWID=2";
		// version comes from SplashActivity.version, set in resetSession. The screen width that
		// follows is not pinned, so each check stops after its name.
		String tail = "&version=1.0&screen_width=";
		assertTrue(posted(App1.class, null, "WebForApp/login.jsp").startsWith(login + "&pageIndex=1" + tail));
		assertTrue(posted(App2.class, null, "WebForApp/login.jsp").startsWith(login + "&pageIndex=2" + tail));
		assertTrue(posted(App3.class, null, "loginForMobile.jsp").startsWith(login + tail));
		assertTrue(posted(App4.class, null, "WebForApp/login.jsp").startsWith(login + "&pageIndex=4" + tail));
		// With a notice id extra, the form gains notRedirect=1 and the id after pageIndex, hence
		// contains instead of startsWith.
		assertTrue(posted(App1.class, "7", "WebForApp/login.jsp").contains(login + "&pageIndex=1&notRedirect=1&id=7" + tail));
		assertTrue(posted(App2.class, "8", "WebForApp/login.jsp").contains(login + "&pageIndex=2&notRedirect=1&id=8" + tail));
		// App4 is checked only up to the & after the id.
		assertTrue(posted(App4.class, "9", "WebForApp/login.jsp").contains(login + "&pageIndex=4&notRedirect=1&id=9&"));
		// Feedback loads a URL with the parameters in its query string instead of posting them.
		String feedback = url(Feedback.class, null);
		assertTrue(feedback, feedback.startsWith(LYApplication.serverUrl
				+ "feedback/feedbackIndex.jsp?username=zhangsan&PURVIEWID=2&uuid=" + LYApplication.STATE_UUID));
		assertTrue(feedback.endsWith("&type=android"));
	}

	@Test
	public void webAppsAskForLoginAndReturnThere() {
		// With no saved user, each web screen shows a toast and finishes. It starts LoginActivity
		// with its own class name in the class extra, so login can come back to it.
		Class<?>[] screens = { App1.class, App2.class, App3.class, App4.class, Feedback.class };
		for (Class<?> type : screens) {
			Activity screen = open(type.asSubclass(Activity.class));
			assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());
			Intent intent = started(screen);
			assertEquals(LoginActivity.class.getName(), target(intent));
			assertEquals(type.getName(), intent.getStringExtra("class"));
			assertTrue(screen.isFinishing());
		}
		// Still without a user, taking the network away changes the toast, so the network check
		// comes first; Feedback then opens Setups and the others Applications.
		shadowOf(HomeAndLoginTest.connectivity()).setActiveNetworkInfo(null);
		for (Class<?> type : screens) {
			Activity screen = open(type.asSubclass(Activity.class));
			assertEquals("请打开网络", ShadowToast.getTextOfLatestToast());
			assertEquals((type == Feedback.class ? Setups.class : Applications.class).getName(),
					target(started(screen)));
		}
	}

	@Test
	public void app3AndApp4AnswerTheirPages() {
		saveUser(zhangsan());
		App3 app3 = open(App3.class);
		// The activity itself is the JavaScript interface named android, so alert is what the page
		// calls.
		Object bridge = shadowOf(webView(app3)).getJavascriptInterface("android");
		assertSame(app3, bridge);
		app3.alert("已保存");
		assertEquals("已保存", ShadowToast.getTextOfLatestToast());
		// The on-screen back button hands going back to the page.
		app3.findViewById(R.id.button_back).performClick();
		assertEquals("javascript:goBack()", shadowOf(webView(app3)).getLastLoadedUrl());
		// While editing, leaving for home asks for confirmation first.
		app3.setWritting();
		app3.findViewById(R.id.bottom_home_layout_ly).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定退出编辑吗？", shadowOf(ask).getTitle().toString());
		tap(ask, DialogInterface.BUTTON_POSITIVE);
		assertEquals(MainActivity.class.getName(), target(started(app3)));
		app3 = open(App3.class);
		app3.backToApp();
		assertEquals(Applications.class.getName(), target(started(app3)));

		App4 app4 = open(App4.class);
		// In App4 the hardware back key also goes to the page's goBack.
		pressBack(app4);
		assertEquals("javascript:goBack()", shadowOf(webView(app4)).getLastLoadedUrl());
		// upload_img waits for UploadMain's result and passes return_filename to the page's
		// upload_img_success.
		app4.upload_img();
		Intent upload = shadowOf(app4).getNextStartedActivityForResult().intent;
		assertEquals(UploadMain.class.getName(), target(upload));
		shadowOf(app4).receiveResult(upload, Activity.RESULT_OK,
				new Intent().putExtra("return_filename", "0cc175b9.jpg"));
		assertEquals("javascript:upload_img_success('0cc175b9.jpg')", shadowOf(webView(app4)).getLastLoadedUrl());
	}

	@Test
	public void app4DatePickerSendsPaddedDate() {
		saveUser(zhangsan());
		App4 app4 = open(App4.class);
		// The picker opens at the given date; DatePicker months count from 0, so month 03 shows as
		// 2.
		app4.changeDate_click("2026-03-09");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(2, picker.getDatePicker().getMonth());
		assertEquals(9, picker.getDatePicker().getDayOfMonth());
		// Month index 0 and day 5 come back padded to two digits, as 01 and 05.
		picker.updateDate(2026, 0, 5);
		tap(picker, DialogInterface.BUTTON_POSITIVE);
		assertEquals("javascript:changeDate('2026-01-05')", shadowOf(webView(app4)).getLastLoadedUrl());

		// Without an argument the picker still opens; month index 11 comes back as 12.
		app4.changeDate_click();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2025, 11, 10);
		tap(picker, DialogInterface.BUTTON_POSITIVE);
		assertEquals("javascript:changeDate('2025-12-10')", shadowOf(webView(app4)).getLastLoadedUrl());

		// the device turns while the picker shows: the new screen shows it again and gets the date
		ActivityController<App4> turned = Robolectric.buildActivity(App4.class).setup();
		turned.get().changeDate_click("2026-05-20");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// recreate rebuilds the activity while the picker shows, and the answer must reach the new
		// activity's WebView.
		turned.recreate();
		picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		picker.updateDate(2026, 4, 21);
		tap(picker, DialogInterface.BUTTON_POSITIVE);
		assertEquals("javascript:changeDate('2026-05-21')", shadowOf(webView(turned.get())).getLastLoadedUrl());
	}

	/** The page that the screen posts to, checked, and what it posts. */
	private static String posted(Class<?> type, String id, String page) {
		// Checks posting rather than loading: the URL must be serverUrl plus the page, and no URL
		// may have been loaded.
		PostingWebView web = Shadow.extract(opened(type, id));
		assertEquals(LYApplication.serverUrl + page, web.postedUrl);
		assertNull(web.getLastLoadedUrl());
		return web.postedData;
	}

	private static String url(Class<?> type, String id) {
		return shadowOf(opened(type, id)).getLastLoadedUrl();
	}

	/** The web view of the screen opened as the home list opens it, with the notice's id if any. */
	private static WebView opened(Class<?> type, String id) {
		// The id goes in as a String extra, the same form the home list uses for a notice.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		if (id != null) {
			intent.putExtra("id", id);
		}
		return webView(open(type.asSubclass(Activity.class), intent));
	}

	private static WebView webView(Activity activity) {
		return (WebView) activity.findViewById(R.id.webview);
	}
}
