/*
 * Robolectric tests for the Setups screen and its preference fragment. They cover role switching
 * through SelectTypeActivity, password change, update check, logout, feedback and exit. Each test
 * saves a user with saveUser or leaves none. It then drives preferences by calling their click
 * listeners and waits with idleUntil for toasts and dialogs that arrive only after looping.
 * Stopping or replacing the server field makes network-backed actions take their failure paths.
 */
package com.dratavio.lyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratavio.user.UserData;
import com.dratavio.user.UserDataManager;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

	@Test
	public void setupsShowsTheUserAndItsBottomBar() {
		saveUser(zhangsan());
		Setups setups = open(Setups.class);
		// The label is built from the saved user's name.
		assertEquals("当前登录用户：张三", ((TextView) setups.findViewById(R.id.user_name)).getText().toString());
		setups.findViewById(R.id.bottom_home_layout_ly).performClick();
		assertEquals(MainActivity.class.getName(), target(started(setups)));
		setups = open(Setups.class);
		setups.findViewById(R.id.bottom_style_layout_ly).performClick();
		assertEquals(Applications.class.getName(), target(started(setups)));

		// the device turns: the screen comes back with its settings
		setups = Robolectric.buildActivity(Setups.class).setup().recreate().get();
		assertEquals("学生", preference(setups, "setType").getSummary().toString());
	}

	@Test
	public void roleChoiceChangesTheCurrentRole() {
		UserData lisi = zhangsan();
		// user_type lists the user's roles separated by ';' and current_type picks one of them, so
		// 7 is shown as the summary two lines down.
		lisi.setUser_type("2;7;9");
		lisi.setCurrent_type("7");
		saveUser(lisi);
		Setups setups = open(Setups.class);
		Preference setType = preference(setups, "setType");
		assertEquals("实习指导教师", setType.getSummary().toString());
		click(setType);
		Intent choose = shadowOf(setups).getNextStartedActivityForResult().intent;
		assertEquals(SelectTypeActivity.class.getName(), target(choose));

		SelectTypeActivity select = open(SelectTypeActivity.class, choose);
		LinearLayout buttons = (LinearLayout) select.findViewById(R.id.dialog_layout);
		// Three roles plus a cancel button make four children, and the current role's label gets "
		// √" appended.
		assertEquals(4, buttons.getChildCount());
		assertEquals("学生", ((Button) buttons.getChildAt(0)).getText().toString());
		assertEquals("实习指导教师 √", ((Button) buttons.getChildAt(1)).getText().toString());
		buttons.getChildAt(3).performClick(); // cancel
		assertTrue(select.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(select).getResultCode());
		select = open(SelectTypeActivity.class, choose);
		// A click on the dialog's own layout counts as cancel, just like the cancel button.
		select.findViewById(R.id.dialog_layout).performClick(); // the dialog's background
		assertTrue(select.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(select).getResultCode());
		// A cancelled result leaves the role at 7.
		shadowOf(setups).receiveResult(choose, Activity.RESULT_CANCELED, null);
		assertEquals("7", LoginActivity.mUser.getCurrent_type());

		select = open(SelectTypeActivity.class, choose);
		((LinearLayout) select.findViewById(R.id.dialog_layout)).getChildAt(2).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		// Passing the dialog's result intent back updates the summary, the static user and the
		// stored user row together.
		shadowOf(setups).receiveResult(choose, Activity.RESULT_OK, shadowOf(select).getResultIntent());
		assertEquals("班主任", setType.getSummary().toString());
		assertEquals("9", LoginActivity.mUser.getCurrent_type());
		assertEquals("9", UserDataManager.getInstance(setups).getUserByID(1).getCurrent_type());
		UserDataManager.closeDataBase();
	}

	@Test
	public void passwordChangeChecksInputThenAsksTheServer() throws Exception {
		Setups setups = open(Setups.class);
		click(preference(setups, "changePass"));
		// No saved user, so the change is refused before any dialog opens.
		assertEquals("未登录。", ShadowToast.getTextOfLatestToast());

		saveUser(zhangsan());
		setups = open(Setups.class);
		// These three cases fail on input checks, and the server is not reached.
		changePassword(setups, "zs'123", "a", "a");
		assertEquals("密码不不能包含特殊字符", ShadowToast.getTextOfLatestToast());
		changePassword(setups, "zs123456", "new1", "new2");
		assertEquals("两次输入的新密码不一致", ShadowToast.getTextOfLatestToast());
		changePassword(setups, "zs123456", "zs123456", "zs123456");
		assertEquals("新密码不能与老密码相同", ShadowToast.getTextOfLatestToast());

		answered(setups, "wrong", "new1", "原密码错误");
		answered(setups, "zs123456", "new1", "密码修改成功");
		// Changing the password back to the original makes the stored password the same again for
		// the failure cases below.
		answered(setups, "new1", "zs123456", "密码修改成功");
		server.stop();
		server = null;
		answered(setups, "zs123456", "new1", "密码修改失败，请重试");
		// A reply that is not one of the expected answers is reported like an unreachable server.
		replaceServer(exchange -> answer(exchange, "<html>Service Unavailable</html>"));
		answered(setups, "zs123456", "new1", "密码修改失败，请重试");
	}

	@Test
	public void checkUpdateComparesVersionsAndRefusesAForeignPackage() throws Exception {
		Setups setups = open(Setups.class);
		click(preference(setups, "checkUpdate"));
		idleUntil(() -> "已是最新版本!".equals(ShadowToast.getTextOfLatestToast()));

		// Lowering the app's version below the server's 1.0 makes the check offer an update
		// instead of the up-to-date toast.
		SplashActivity.version = "0.9";
		click(preference(setups, "checkUpdate"));
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前版本:0.9,新版本:1.0,是否更新?修复已知问题。", shadowOf(dialog).getMessage().toString());
		tap(dialog, DialogInterface.BUTTON_POSITIVE);
		// Waits until no thread whose class is nested in UpdataAPK is alive, so the download has
		// ended before the files are checked.
		idleUntil(() -> !downloading());
		assertFalse(new File(setups.getFilesDir(), "UpdateDemoRelease.apk").exists());
		// the package is kept where no other app can change it before the installer reads it
		assertFalse(new File(Environment.getExternalStorageDirectory(), "updatedemo").exists());
		// No installer or other activity is started for the downloaded package.
		assertNull(shadowOf(setups).getNextStartedActivity());

		server.stop();
		server = null;
		click(preference(setups, "checkUpdate"));
		idleUntil(() -> "检查更新失败！请检查网络！".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void logOutFeedbackAndExit() {
		saveUser(zhangsan());
		Setups setups = open(Setups.class);
		click(preference(setups, "login_out"));
		// Logout clears both the static user and the stored row for id 1.
		assertNull(LoginActivity.mUser);
		assertNull(UserDataManager.getInstance(setups).getUserByID(1));
		UserDataManager.closeDataBase();
		assertEquals(LoginActivity.class.getName(), target(started(setups)));

		setups = open(Setups.class);
		// With no user, the same preference is titled as a login entry and not a logout entry.
		assertEquals("用户登录", preference(setups, "login_out").getTitle().toString());
		click(preference(setups, "feedback"));
		assertEquals(Feedback.class.getName(), target(started(setups)));

		Activity other = open(Applications.class);
		setups = open(Setups.class);
		click(preference(setups, "exit"));
		assertTrue(setups.isFinishing());
		// Exit finishes another open activity as well as Setups.
		assertTrue(other.isFinishing());
	}

	/**
	 * Fills the three fields of the dialog that changePass opens and confirms it.
	 */
	private static void changePassword(Setups setups, String old, String pw, String check) {
		click(preference(setups, "changePass"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.pwOld)).setText(old);
		((EditText) dialog.findViewById(R.id.pwNew)).setText(pw);
		((EditText) dialog.findViewById(R.id.pwCheck)).setText(check);
		tap(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * The toast is reset first so that idleUntil waits for the reply to this request and not an
	 * older toast; the new password is typed twice.
	 */
	private static void answered(Setups setups, String old, String pw, String toast) throws Exception {
		ShadowToast.reset();
		changePassword(setups, old, pw, pw);
		idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * A thread counts as a download when its class is declared inside UpdataAPK.
	 */
	private static boolean downloading() {
		return Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.getClass().getEnclosingClass() == UpdataAPK.class);
	}

	static Preference preference(Setups setups, String key) {
		// The settings fragment is found by the container id android.R.id.list.
		Setups.Settings settings = (Setups.Settings) setups.getFragmentManager().findFragmentById(android.R.id.list);
		return settings.findPreference(key);
	}

	static void click(Preference preference) {
		// Calls the preference's click listener directly; a preference with no listener would
		// throw here.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}
}
