/*
 * Robolectric tests for the splash screen, the home notice list, login and exiting, run against
 * the test school server that AppTestBase starts. Logins go through the real login button, and the
 * tests wait with idleUntil for the server's answer. The helpers at the end read the home list's
 * rows and click them.
 */
package com.dratavio.lyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dratavio.user.UserData;
import com.dratavio.user.UserDataManager;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class HomeAndLoginTest extends AppTestBase {

	@Test
	public void startShowsSplashThenHome() {
		// serverUrl must point at the port where AppTestBase's server listens.
		assertEquals("http://localhost:18765/", LYApplication.serverUrl);
		// Emptied so the test can see SplashActivity fill it in from the manifest.
		SplashActivity.version = "";
		SplashActivity splash = open(SplashActivity.class);
		assertEquals("1.0", SplashActivity.version);
		// Nothing has started after 2400 ms but MainActivity has by 2600 ms, so the splash delay
		// lies between the two.
		ShadowLooper.idleMainLooper(2400, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertNull(shadowOf(splash).getNextStartedActivity());
		ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(MainActivity.class.getName(), target(started(splash)));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void homeWithoutNetworkWaits() throws Exception {
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		MainActivity home = open(MainActivity.class);
		// Without a network the list shows only its waiting row.
		idleFor(200);
		assertEquals("请稍等...", title(home, 0));
	}

	@Test
	public void homeWithoutUserOffersLoginThatReturnsHome() throws Exception {
		MainActivity home = open(MainActivity.class);
		// Without a saved user the list holds one row offering login; clicking it opens
		// LoginActivity and closes home.
		idleUntil(() -> rows(home) == 1 && "未登录".equals(title(home, 0)));
		click(home, 0);
		Intent intent = started(home);
		assertEquals(LoginActivity.class.getName(), target(intent));
		assertTrue(home.isFinishing());

		// Reuses the started intent, so after logging in LoginActivity goes back to MainActivity
		// and shows the welcome toast.
		LoginActivity login = open(LoginActivity.class, intent);
		login(login, "zhangsan", "zs123456");
		idleUntil(() -> login.isFinishing());
		assertEquals(MainActivity.class.getName(), target(started(login)));
		assertEquals("张三,登录成功", ShadowToast.getTextOfLatestToast());
		// mUser is filled from the server's answer, student id and role included.
		assertEquals("2014010101", LoginActivity.mUser.getStu_id());
		assertEquals("2", LoginActivity.mUser.getCurrent_type());
	}

	@Test
	public void loginChecksItsInputAndTheServersAnswer() throws Exception {
		LoginActivity login = open(LoginActivity.class);
		login(login, "", "x");
		assertEquals("帐号不能为空", ShadowToast.getTextOfLatestToast());
		// A password made only of blanks counts as empty.
		login(login, "zhangsan", "  ");
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());

		// A rejected login keeps the screen open and leaves mUser null.
		login(login, "zhangsan", "wrong");
		idleUntil(() -> ShadowToast.showedToast("登录失败，帐号或密码错误"));
		assertFalse(login.isFinishing());
		assertNull(LoginActivity.mUser);

		ShadowToast.reset();
		// A stopped server gives the same failure toast as a wrong password.
		server.stop();
		try {
			login(login, "zhangsan", "zs123456");
			idleUntil(() -> ShadowToast.showedToast("登录失败，帐号或密码错误"));
		} finally {
			// Set to null so the next resetSession starts a new server.
			server = null;
		}
		assertNull(LoginActivity.mUser);

		// the user leaves before the server answers
		LoginActivity leaving = open(LoginActivity.class);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		login(leaving, "zhangsan", "zs123456");
		// Reads LoginActivity's private handler field to reach its MyHandler's weak reference, and
		// clears that reference before the answer comes, as when the user leaves. The test goes on
		// only if that answer is handled without the activity.
		java.lang.reflect.Field handler = LoginActivity.class.getDeclaredField("handler");
		handler.setAccessible(true);
		activityGoneBeforeTheAnswer(((LoginActivity.MyHandler) handler.get(leaving)).mActivity);

		ShadowToast.reset();
		// An HTML page in place of a SOAP answer also ends in the failure toast.
		replaceServer(exchange -> answer(exchange, "<html>Service Unavailable</html>"));
		login(login, "zhangsan", "zs123456");
		idleUntil(() -> ShadowToast.showedToast("登录失败，帐号或密码错误"));
		assertNull(LoginActivity.mUser);

		// Without a network the toast comes at once, with no looper idling.
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		login(login, "zhangsan", "zs123456");
		assertEquals("请打开网络", ShadowToast.getTextOfLatestToast());

		((TextView) login.findViewById(R.id.login_btn_cancle)).performClick();
		assertEquals("", text(login, R.id.login_edit_account));
		assertEquals("", text(login, R.id.login_edit_pwd));
	}

	@Test
	public void loginSavesUserOneAndPrefersRoleOneOrSeven() throws Exception {
		// lisi holds roles 2;7;9 and gets 7 as the current role.
		UserData lisi = loginAs("lisi", "ls123456", null);
		assertEquals("7", lisi.getCurrent_type());
		assertEquals("2;7;9", saved().getUser_type());

		// a second login updates row 1 instead of inserting it again
		UserData wangwu = loginAs("wangwu", "ww123456", "com.dratavio.lyapp.Setups");
		assertEquals("2", wangwu.getCurrent_type());
		UserData row = saved();
		assertEquals("wangwu", row.getUserName());
		assertEquals("王五", row.getStu_name());
		assertEquals("2", row.getCurrent_type());
		UserDataManager users = UserDataManager.getInstance(RuntimeEnvironment.getApplication());
		// getStringByColumnName gives null both for a row that does not exist and for an unknown
		// column.
		assertEquals("王五", users.getStringByColumnName(UserDataManager.STU_NAME, 1));
		assertNull(users.getStringByColumnName(UserDataManager.STU_NAME, 2));
		assertNull(users.getStringByColumnName("no_such_column", 1));
		UserDataManager.closeDataBase();
	}

	@Test
	@org.robolectric.annotation.Config(shadows = PostingWebView.class)
	public void homeListsTheSavedUsersNoticesAndOpensThem() throws Exception {
		saveUser(zhangsan());
		// Clearing mUser after saving makes home load the user back from row 1.
		LoginActivity.mUser = null;
		MainActivity home = open(MainActivity.class);
		idleUntil(() -> rows(home) == 3);
		assertEquals("zhangsan", LoginActivity.mUser.getUserName());
		assertEquals("开学通知", title(home, 0));
		assertEquals("实习安排", title(home, 1));
		// Each row's icon follows its notice's type.
		assertEquals(R.drawable.icon_gonggao, icon(home, 0));
		assertEquals(R.drawable.icon_shixi, icon(home, 1));
		assertEquals(R.drawable.icon_kaoqin, icon(home, 2));

		click(home, 1);
		Intent intent = started(home);
		assertEquals(App3.class.getName(), target(intent));
		// The row's notice id travels as a String extra, and App3 adds it to its form after
		// notRedirect=1.
		assertEquals("102", intent.getStringExtra("id"));
		App3 app3 = open(App3.class, intent);
		PostingWebView web = org.robolectric.shadow.api.Shadow.extract(app3.findViewById(R.id.webview));
		assertTrue(web.postedData, web.postedData.contains("notRedirect=1&id=102&"));
	}

	@Test
	public void homeForUserWithoutNoticesSaysSo() throws Exception {
		// Only the name changes, to one the server has no notices for.
		UserData wangwu = zhangsan();
		wangwu.setUserName("wangwu");
		saveUser(wangwu);
		MainActivity home = open(MainActivity.class);
		idleUntil(() -> "无公告".equals(title(home, 0)));
		click(home, 0);
		// The no-notices row opens nothing.
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void backTwiceClosesEveryActivity() throws Exception {
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		for (Class<? extends android.app.Activity> type : new Class[] { MainActivity.class,
				LoginActivity.class, Applications.class, Setups.class }) {
			// Another activity is opened first and must finish too, so the second back press
			// closes more than the screen it was pressed on.
			android.app.Activity other = open(LoginActivity.class);
			android.app.Activity screen = open(type);
			ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
			pressBack(screen);
			assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
			assertFalse(screen.isFinishing());
			pressBack(screen);
			assertTrue(type.getName(), screen.isFinishing());
			assertTrue(other.isFinishing());
		}
	}

	private UserData loginAs(String name, String password, String returnTo) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
		intent.putExtra("class", returnTo);
		LoginActivity login = open(LoginActivity.class, intent);
		login(login, name, password);
		idleUntil(() -> login.isFinishing());
		// LoginActivity returns to the class extra, or to MainActivity when that extra is null.
		assertEquals(returnTo == null ? MainActivity.class.getName() : returnTo, target(started(login)));
		return LoginActivity.mUser;
	}

	static void login(LoginActivity login, String name, String password) {
		((EditText) login.findViewById(R.id.login_edit_account)).setText(name);
		((EditText) login.findViewById(R.id.login_edit_pwd)).setText(password);
		login.findViewById(R.id.login_btn_login).performClick();
	}

	private static UserData saved() {
		UserData user = UserDataManager.getInstance(RuntimeEnvironment.getApplication()).getUserByID(1);
		UserDataManager.closeDataBase();
		return user;
	}

	static ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
	}

	private static String text(LoginActivity login, int id) {
		return ((TextView) login.findViewById(id)).getText().toString();
	}

	static int rows(MainActivity home) {
		// Returns 0 until the list has an adapter, so idleUntil can poll before loading ends.
		return home.getListAdapter() == null ? 0 : home.getListAdapter().getCount();
	}

	@SuppressWarnings("unchecked")
	static String title(MainActivity home, int row) {
		// Returns null for a row past the end; otherwise returns the row map's TextTitle entry.
		return rows(home) <= row ? null
				: (String) ((Map<String, Object>) home.getListAdapter().getItem(row)).get("TextTitle");
	}

	private static int icon(MainActivity home, int row) {
		ListView list = home.getListView();
		// Builds the row's view from the adapter and reads the resource id its icon was made from.
		ImageView image = (ImageView) list.getAdapter().getView(row, null, list).findViewById(R.id.icon);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	static void click(MainActivity home, int row) {
		ListView list = home.getListView();
		// Passes the row as both position and id, with no view.
		list.performItemClick(null, row, row);
	}
}
