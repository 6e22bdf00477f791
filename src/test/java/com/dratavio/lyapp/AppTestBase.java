package com.dratavio.lyapp;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.dratavio.user.UserData;
import com.dratavio.user.UserDataManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import schoolserver.SchoolServer;

/** Starts the school server stand-in once, on the port of setting.properties, and resets the session. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final int PORT = 18765;
	/**
	 * Shared by all tests; a test that stops it sets it to null, so the next setup starts a new
	 * one.
	 */
	static SchoolServer server;
	static Path work;
	static HttpServer faulty;

	@Before
	public void resetSession() throws Exception {
		// A faulty server left by the previous test holds the port, so it is stopped before the
		// school server starts.
		if (faulty != null) {
			faulty.stop(0);
			faulty = null;
		}
		if (server == null) {
			// Each new start gets a fresh temporary work directory.
			work = Files.createTempDirectory("schoolserver");
			server = SchoolServer.start(PORT, Paths.get("stubs/schoolserver/data"), work);
		}
		LoginActivity.mUser = null;
		SplashActivity.version = "1.0"; // what SplashActivity reads from the manifest
		// Row 1 is the only saved user; deleting it and closing the database makes every test
		// start logged out.
		UserDataManager.getInstance(RuntimeEnvironment.getApplication()).deleteUserData(1);
		UserDataManager.closeDataBase();
	}

	/** Runs the main looper until the condition holds; background threads get their time. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 500 rounds of 20 ms, about 10 s.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	static void idleFor(int millis) throws InterruptedException {
		// One round per 20 ms: 200 gives 10 rounds, and anything under 20 gives none.
		for (int i = 0; i < millis / 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The next activity that the given one started, or fails. */
	static Intent started(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		return intent;
	}

	static String target(Intent intent) {
		return intent.getComponent().getClassName();
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static <T extends Activity> T open(Class<T> type) {
		return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/** The user LoginActivity keeps after a login of zhangsan (users.txt). */
	static UserData zhangsan() {
		UserData user = new UserData("zhangsan", "zs123456", 1);
		user.setStu_name("张三");
		user.setStu_id("2014010101");
		user.setStu_class("旅游管理1401");
		user.setStu_department("旅游系");
		user.setUser_type("2");
		user.setCurrent_type("2");
		return user;
	}

	/** Saves the user as row 1, as LoginActivity.register does, and logs it in. */
	static void saveUser(UserData user) {
		UserDataManager.getInstance(RuntimeEnvironment.getApplication()).insertUserDataWithID(user);
		UserDataManager.closeDataBase();
		LoginActivity.mUser = user;
	}

	/** Taps a dialog's button; the dialog hands the tap on through the main looper. */
	static void tap(android.app.AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void pressBack(Activity activity) {
		// Calls onKeyDown directly, with no matching key up.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Puts a faulty server on the school server's port in its place. */
	static void replaceServer(HttpHandler handler) throws IOException {
		if (server != null) {
			server.stop();
			server = null;
		}
		// Binding fails while the school server still holds the port, which is why it is stopped
		// first.
		faulty = HttpServer.create(new InetSocketAddress(PORT), 0);
		faulty.createContext("/", handler);
		faulty.start();
	}

	static void answer(HttpExchange exchange, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		// The length is the UTF-8 byte count, not the character count.
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** Clears a handler's weak reference once its message waits, as when the activity is gone. */
	static void activityGoneBeforeTheAnswer(java.lang.ref.WeakReference<?> activity) throws InterruptedException {
		// Waits up to about 10 s for a message to be queued, then clears the reference before the
		// message runs.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(20);
		}
		activity.clear();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A WebView that keeps what the page posts: the URL and the form data. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		String postedUrl;
		String postedData;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			postedUrl = url;
			// Decoded as UTF-8 so tests can compare the form data as text.
			postedData = new String(postData, StandardCharsets.UTF_8);
		}
	}
}
