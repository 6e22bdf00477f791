/*
 * Shows a dialog-style picker with one button per role code of the logged-in user, plus a cancel
 * button. The role codes come from splitting LoginActivity.mUser's user type on ";", and each code
 * is labelled through SplashActivity.userRoleInfo. The user's current role gets a " √" suffix and
 * the selected background. Tapping a role finishes with RESULT_OK and the code in the "user_type"
 * extra. Cancel, or a touch that no button consumes, finishes without a result, so a user must be
 * logged in before this screen starts.
 */
package com.dratavio.lyapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

public class SelectTypeActivity extends Activity implements View.OnClickListener {
	private LinearLayout dialogLayout; // 对话框ll
	private Button cancelBtn; 
	/**
	 * Kept negative so onClick can tell cancel apart from role buttons, whose ids are the role
	 * codes themselves.
	 */
	private static final int CANCEL_BTN = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);								// 设置无标题栏
			
		setContentView(R.layout.select_type_layout);
		
		ExitApplication.getInstance().addActivity(this);                            // 关闭窗体使用
		
		// 对话框布局
		dialogLayout = (LinearLayout) findViewById(R.id.dialog_layout);

		// 顶部选项布局参数
		LinearLayout.LayoutParams topBtnParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The first role button gets a 20dp top margin to clear the dialog's top edge; later
		// buttons use the 5dp spacing of middleBtnParams.
		topBtnParams.topMargin = dip2px(this, 20);
		topBtnParams.leftMargin = dip2px(this, 20);
		topBtnParams.rightMargin = dip2px(this, 20);
		topBtnParams.bottomMargin = dip2px(this, 0);

		// 普通选项button按钮布局参数
		LinearLayout.LayoutParams middleBtnParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		middleBtnParams.topMargin = dip2px(this, 5);
		middleBtnParams.leftMargin = dip2px(this, 20);
		middleBtnParams.rightMargin = dip2px(this, 20);
		middleBtnParams.bottomMargin = dip2px(this, 0);
		
		// 依次添加menu选项
		String[] userTypeArr = LoginActivity.mUser.getUser_type().split(";");
		for (int i = 0; i < userTypeArr.length; i++) {
			Button userTypeBtn = new Button(this);
			// The id carries the role code so onClick can send it back without a lookup table; a
			// code that is not an integer makes Integer.valueOf throw here.
			userTypeBtn.setId(Integer.valueOf(userTypeArr[i]));
			// The current role is matched by string equality, so the stored current type must use
			// exactly the same text as the code in the user type list.
			if (LoginActivity.mUser.getCurrent_type().equals(userTypeArr[i])) {
				userTypeBtn.setText(SplashActivity.userRoleInfo.get(userTypeArr[i])
						+ " √");
				userTypeBtn.setBackgroundResource(R.drawable.btn_style_alert_dialog_selected);
			} else {
				userTypeBtn.setText(SplashActivity.userRoleInfo.get(userTypeArr[i]));
				userTypeBtn.setBackgroundResource(R.drawable.btn_style_alert_dialog_button);
			}
			userTypeBtn.getPaint().setFakeBoldText(true); 							//设置为粗体
			userTypeBtn.setOnClickListener(this);
			// Only the first button uses topBtnParams, which gives 20dp above the list instead of
			// 5dp.
			if (i == 0){
				dialogLayout.addView(userTypeBtn, topBtnParams);
			} else {
				dialogLayout.addView(userTypeBtn, middleBtnParams);
			}
		}		
		
		/**------------------------ 定义底部取消按钮 -------------------------**/

		// 自定义按钮布局参数
		LinearLayout.LayoutParams cancelBtnParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		cancelBtnParams.topMargin = dip2px(this, 15);
		cancelBtnParams.leftMargin = dip2px(this, 20);
		cancelBtnParams.rightMargin = dip2px(this, 20);
		// The 15dp bottom margin keeps cancel off the dialog's bottom edge.
		cancelBtnParams.bottomMargin = dip2px(this, 15);

		// 取消按钮
		cancelBtn = new Button(this);
		cancelBtn.setText("取消");
		cancelBtn.setId(CANCEL_BTN);
		cancelBtn.setBackgroundResource(R.drawable.btn_style_alert_dialog_cancel);
		cancelBtn.setTextColor(Color.WHITE);
		cancelBtn.getPaint().setFakeBoldText(true); 							//设置为粗体
		cancelBtn.setOnClickListener(this);
		dialogLayout.addView(cancelBtn, cancelBtnParams);
	}

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel for positive values. For
		// example, 20dp at density 1.5 gives 30.5, which becomes 30, and 5dp at density 2.625
		// gives 13.625, which becomes 13.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 监听所有选项
	 */
	@Override
	public void onClick(View v) {
		// Finishing here sets no result, so the caller receives RESULT_CANCELED and leaves the
		// role unchanged.
		if (v.getId() == R.id.dialog_layout || v.getId() == CANCEL_BTN) {
			finish();
		} else {
			Intent data = new Intent();
			// The id is turned back into a string so it matches userRoleInfo keys and the stored
			// current type.
			data.putExtra("user_type", String.valueOf(v.getId()));
			// Setups.onActivityResult checks for RESULT_OK.
			setResult(RESULT_OK, data);
			finish();
		}
	}
	
	
	/**
	 * 点击屏幕空白区域退出Dialog
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Runs only for touches that no child view consumed, such as taps outside the buttons, and
		// closes the picker without a result.
		finish();
		return super.onTouchEvent(event);
	}
}
