package com.dratavio.lyapp;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.dratavio.user.UserData;
import com.dratavio.user.UserDataManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import schoolserver.SchoolServer;

/** Starts the school server stand-in once, on the port of setting.properties, and resets the session. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final int PORT = 18765;
	static SchoolServer server;
	static Path work;

	@Before
	public void resetSession() throws Exception {
		if (server == null) {
			work = Files.createTempDirectory("schoolserver");
			server = SchoolServer.start(PORT, Paths.get("stubs/schoolserver/data"), work);
		}
		LoginActivity.mUser = null;
		SplashActivity.version = "1.0"; // what SplashActivity reads from the manifest
		UserDataManager.getInstance(RuntimeEnvironment.getApplication()).deleteUserData(1);
		UserDataManager.closeDataBase();
	}

	/** Runs the main looper until the condition holds; background threads get their time. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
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
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}
}
