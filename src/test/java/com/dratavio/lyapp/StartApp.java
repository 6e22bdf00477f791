package com.dratavio.lyapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host, not a test: Robolectric launches the launcher activity of the
 * manifest, follows SplashActivity to MainActivity and prints what the home screen lists. With
 * -Duser=NAME -Dpassword=PWD it then taps the "未登录" row and logs in as a user would, and prints
 * the home screen it returns to. The school server (stand-in: stubs/schoolserver) must be running.
 * Run: mvn test -Dtest=StartApp [-Duser=zhangsan -Dpassword=zs123456]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.dratavio.lyapp");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		System.out.println("SplashActivity shown, version " + SplashActivity.version);
		MainActivity home = follow(MainActivity.class, splash);
		String user = System.getProperty("user");
		// Logs in only when -Duser is given and the first home row is still 未登录.
		if (user != null && "未登录".equals(title(home, 0))) {
			home.getListView().performItemClick(null, 0, 0);
			LoginActivity login = follow(LoginActivity.class, home);
			((EditText) login.findViewById(R.id.login_edit_account)).setText(user);
			((EditText) login.findViewById(R.id.login_edit_pwd)).setText(System.getProperty("password", ""));
			login.findViewById(R.id.login_btn_login).performClick();
			// Up to 500 rounds of at least 20 ms each, about 10 s. The login screen finishes only
			// on success.
			for (int i = 0; i < 500 && !login.isFinishing(); i++) {
				idle();
			}
			if (!login.isFinishing()) {
				System.out.println("login failed");
				return;
			}
			System.out.println("logged in as " + LoginActivity.mUser.getStu_name());
			follow(MainActivity.class, login);
		}
	}

	private static <T extends android.app.Activity> T follow(Class<T> type, android.app.Activity from)
			throws InterruptedException {
		// Waits up to 200 rounds (about 4 s) for the next activity to be started.
		for (int i = 0; i < 200 && shadowOf(from).peekNextStartedActivity() == null; i++) {
			idle();
		}
		T next = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
		System.out.println(type.getSimpleName() + " opened");
		if (next instanceof MainActivity) {
			MainActivity home = (MainActivity) next;
			// The first row reads 请稍等... until the home data arrives.
			for (int i = 0; i < 500 && (title(home, 0) == null || "请稍等...".equals(title(home, 0))); i++) {
				idle();
			}
			for (int row = 0; row < home.getListAdapter().getCount(); row++) {
				Map<?, ?> item = (Map<?, ?>) home.getListAdapter().getItem(row);
				System.out.println("  " + item.get("TextTitle") + " - " + item.get("TextContent"));
			}
		}
		return next;
	}

	private static String title(MainActivity home, int row) {
		return home.getListAdapter() == null || home.getListAdapter().getCount() <= row ? null
				: (String) ((Map<?, ?>) home.getListAdapter().getItem(row)).get("TextTitle");
	}

	private static void idle() throws InterruptedException {
		// Advances the main looper by 20 ms, then sleeps so background threads can post their
		// results.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		Thread.sleep(20);
	}
}
