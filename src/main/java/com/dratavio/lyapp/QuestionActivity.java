/*
 * Builds a questionnaire form at run time from the local database and stores the answers locally
 * with a location and a timestamp. onCreate reads the questions for the id passed in the intent
 * and starts Baidu location updates; initView then adds a title plus a radio group, check boxes or
 * a text field for each question. Listeners record answers into radioData, checkBoxData and
 * textAreaData as the user edits. On submit, those three maps are joined into one "&"-separated
 * string and saved with the latest address before returning to QuestionnaireActivity.
 */
package com.dratavio.lyapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.dratavio.user.Option;
import com.dratavio.user.Question;
import com.dratavio.user.QuestionnaireDataManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 问卷填写主体Activity
 * 
 * 
 */
public class QuestionActivity extends Activity {

	/** 问卷id */
	private int questionnaire_id;
	/** 存放调查问卷相关内容 */
	private Map<Integer, Question> map;
	/** 用于存放生成的问题及选项的布局 */
	private LinearLayout survey_layout;

	/** 用于存放单选按钮选中值 */
	private Map<Integer, Integer> radioData = new HashMap<Integer, Integer>();
	/** 用于存放复选框选中值 */
	private Map<Integer, Integer> checkBoxData = new HashMap<Integer, Integer>();
	/** 用于存放文本域内渲染值 */
	private Map<String, String> textAreaData = new HashMap<String, String>();
	/** 存放上一次定位的时间 */
	private String lastLocatedTime = "";
	/**
	 * Counts consecutive location fixes that carried the same time as lastLocatedTime; the
	 * listener stops location once this reaches 5.
	 */
	private int locatedTimes = 1;
	/** 经纬度存放 */
	private String address;
	/** 提交按钮 * */
	private Button btnSub;
	/** 定位实例 **/
	public LocationClient mLocationClient = null;
	/** 定位监听器 **/
	public BDLocationListener myListener = new MyLocationListener();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.question_layout);

		ExitApplication.getInstance().addActivity(this);//将当前Activity添加到Activity容器里便于关闭所有Activity

		Intent intent = getIntent();

		// The extra arrives as a string and must hold a decimal integer, otherwise parseInt throws
		// and the activity fails to start.
		questionnaire_id = Integer.parseInt(intent
				.getStringExtra("questionnaire_id"));

		ImageButton button_back = (ImageButton) findViewById(R.id.button_back);
		button_back.setOnClickListener(button_back_click);

		// 根据问卷info的id获取该问卷所有相关信息
		QuestionnaireDataManager questionnaireDataManager = QuestionnaireDataManager
				.getInstance(this);
		map = questionnaireDataManager.getQuestionInfoList(questionnaire_id);
		// The database is closed right after the read, since the whole questionnaire is now held
		// in map.
		QuestionnaireDataManager.closeDataBase();

		survey_layout = (LinearLayout) findViewById(R.id.questions_list);

		// The listener is registered and the options are set before start, so the first fix
		// already reaches MyLocationListener under these settings.
		mLocationClient = new LocationClient(this);
		// 注册定位监听器
		mLocationClient.registerLocationListener(myListener);
		// 配置定位参数
		initLocationOption();
		// 开始定位
		mLocationClient.start();

		initView();
	}

	/**
	 * 配置定位SDK参数
	 */
	private void initLocationOption() {
		LocationClientOption option = new LocationClientOption();
		// 设置定位模式
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		// 返回的定位结果是百度经纬度
		option.setCoorType("bd09ll");
		// 设置发起定位请求的间隔时间为3000ms
		option.setScanSpan(3000);
		// 返回的定位结果包含地址信息
		option.setIsNeedAddress(true);
		// 返回的定位结果包含手机机头的方向
		option.setNeedDeviceDirect(true);
		// With a 3000 ms scan span the client keeps reporting fixes until stop is called: by
		// MyLocationListener after five fixes with the same time, or on submit, on the back key,
		// or in onDestroy.
		mLocationClient.setLocOption(option);
	}

	/**
	 * 生成调查问卷的问题及对应的答案选项
	 */
	private void initView() {
		// Questions appear in the iteration order of the map returned by getQuestionInfoList.
		Iterator<Map.Entry<Integer, Question>> it = map.entrySet().iterator();
		// 创建布局文件
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		while (it.hasNext()) {
			Map.Entry<Integer, Question> entry = it.next();
			Question q = entry.getValue();
			// 创建问题显示文本域
			TextView questionTitle = new TextView(this);
			questionTitle.getPaint().setFakeBoldText(true);// 字体加粗
			questionTitle.setBackgroundColor(Color.argb(255, 133, 206, 235));// 设置背景颜色 蓝
			questionTitle.setLayoutParams(lp);
			questionTitle.setText(q.getContent());// 显示问题文本
			questionTitle.setTextColor(Color.BLACK);// 设置文本颜色
			questionTitle.setTextSize(16);// 文本大小
			// 把问题文本框添加到布局文件
			survey_layout.addView(questionTitle);

			// 获取每道题目对应的选项
			if (q.getType() == 0) { // 单选按钮类型
				// Type 0 is single choice and type 1 is multiple choice; any other type falls
				// through to a free-text field.
				survey_layout.addView(getRadioGroup(q.getOptions(), q.getId()));
			} else if (q.getType() == 1) { // 复选框类型
				survey_layout.addView(getCheckBoxGroup(q.getOptions()));
			} else { // 文本域类型
				survey_layout.addView(getTextArea(q.getOptions()));
			}
		}
		// 提交按钮布局
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams submit_ll = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The submit row is a fixed 100 px tall and centred, with a 200 px wide button, and it is
		// added after all questions so it sits last in survey_layout.
		submit_ll.height = 100;
		layout.setLayoutParams(submit_ll);
		layout.setGravity(Gravity.CENTER);

		btnSub = new Button(this);
		btnSub.setText("提交");
		LinearLayout.LayoutParams bottom_ll = new LinearLayout.LayoutParams(200, // 定义按钮的宽度
				LinearLayout.LayoutParams.WRAP_CONTENT);
		btnSub.setLayoutParams(bottom_ll);
		layout.addView(btnSub);
		survey_layout.addView(layout);

		// 为提交按钮添加点击监听
		btnSub.setOnClickListener(form_submit);

	}

	/**
	 * 生成单选按钮
	 * 
	 * @param map
	 *            选项值
	 * @param question_id
	 *            单选按钮对应的问题id
	 * @return
	 */
	private RadioGroup getRadioGroup(Map<Integer, Option> map, int question_id) {
		RadioGroup radioGroup = new RadioGroup(this);
		radioGroup.setOnCheckedChangeListener(radioGroupLis);
		// The group's tag is the question id and each button's id is its option id, so
		// radioGroupLis makes radioData map question id to chosen option id; choosing another
		// option overwrites the entry.
		radioGroup.setTag(question_id);
		radioGroup.setOrientation(RadioGroup.VERTICAL);
		Iterator<Map.Entry<Integer, Option>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Option o = it.next().getValue();
			RadioButton radio = new RadioButton(this);
			radio.setButtonDrawable(R.drawable.radio);
			radio.setTextColor(Color.BLACK);
			radio.setText(o.getContent());
			radio.setId(o.getId());
			radio.setTag(o.getQuestion_id());
			radioGroup.addView(radio);
		}
		return radioGroup;
	}

	/**
	 * 生成复选框
	 * 
	 * @param map
	 *            选项值
	 * @return
	 */
	private LinearLayout getCheckBoxGroup(Map<Integer, Option> map) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		Iterator<Map.Entry<Integer, Option>> it = map.entrySet().iterator();

		while (it.hasNext()) {
			Option o = it.next().getValue();
			CheckBox cb = new CheckBox(this);
			cb.setOnCheckedChangeListener(checkBoxLis);
			cb.setButtonDrawable(R.drawable.check_box);
			cb.setText(o.getContent());
			cb.setTextColor(Color.BLACK);
			// Each box's id is its option id and its tag is its question id; checkBoxLis keys
			// checkBoxData by option id, so several boxes of one question can be checked together.
			cb.setId(o.getId());
			cb.setTag(o.getQuestion_id());
			layout.addView(cb);
		}

		return layout;
	}

	/**
	 * 生成文本域
	 * 
	 * @param map
	 *            选项值
	 * @return
	 */
	private LinearLayout getTextArea(Map<Integer, Option> map) {
		// 获取文本域对应的option
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setFocusable(true);
		layout.setFocusableInTouchMode(true);
		// Only the first option of the map is used, so a text question needs at least one option;
		// an empty map makes next() throw NoSuchElementException.
		Option o = map.entrySet().iterator().next().getValue();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = 0;
		lp.rightMargin = 0;
		lp.topMargin = 8;
		lp.bottomMargin = 8;
		EditText et = new EditText(this);

		TextAreaWatcher textAreaDataWatcher = new TextAreaWatcher(et) {
			@Override
			public void textChanged(Editable s, EditText editText) {
				// The key is "textarea_<question id>_<option id>", so question 7 with option 31
				// gives "textarea_7_31". Every edit stores the whole current text, and a field
				// that is emptied keeps its key with an empty value.
				textAreaData.put(
						"textarea_" + editText.getTag() + "_" + editText.getId(),
						editText.getText().toString());
			}
		};
		et.addTextChangedListener(textAreaDataWatcher);
		et.setTop(8);
		et.setPadding(0, 8, 0, 8);
		et.setBackgroundResource(R.drawable.edit_text);
		et.setTextColor(Color.BLACK);		
		et.setId(o.getId());
		et.setTag(o.getQuestion_id());
		layout.addView(et, lp);

		return layout;
	}

	// 单选按钮监听器
	RadioGroup.OnCheckedChangeListener radioGroupLis = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// The tag must be an Integer, as set by getRadioGroup, and checkedId is the option id
			// given to the button there.
			radioData.put((Integer) group.getTag(), checkedId);
		}
	};

	// 复选框监听器
	CompoundButton.OnCheckedChangeListener checkBoxLis = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Unchecking removes only that option's entry, so the map holds just the boxes
			// currently checked.
			if (isChecked) // 如果选中将复选框值添加到列表
				checkBoxData.put(buttonView.getId(),
						(Integer) buttonView.getTag());
			else
				// 如果没有选中将复选框从列表中移除
				checkBoxData.remove(buttonView.getId());
		}
	};

	// 提交按钮点击监听
	private View.OnClickListener form_submit = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			StringBuffer sb = new StringBuffer();
			// 在表单封装单选按钮值
			Iterator<Map.Entry<Integer, Integer>> radio_it = radioData.entrySet()
					.iterator();
			while (radio_it.hasNext()) {
				Map.Entry<Integer, Integer> entry = radio_it.next();
				// Fields are joined as "&name=value"; free text is URL-encoded below, so & or = in
				// an answer stays inside its value.
				sb.append("&radio_" + entry.getKey() + "=" + entry.getValue());
			}
			// 在表单封装复选框值
			Iterator<Map.Entry<Integer, Integer>> checkBox_it = checkBoxData
					.entrySet().iterator();
			while (checkBox_it.hasNext()) {
				Map.Entry<Integer, Integer> entry = checkBox_it.next();
				// Key and value swap here: the field name carries the question id and the value
				// the option id, so two checked options 20 and 21 of question 4 give
				// "checkbox_4=20&checkbox_4=21".
				sb.append("&checkbox_" + entry.getValue() + "=" + entry.getKey());
			}
			// 在表单封装文本域值
			Iterator<Map.Entry<String, String>> textArea_it = textAreaData
					.entrySet().iterator();
			while (textArea_it.hasNext()) {
				Map.Entry<String, String> entry = textArea_it.next();
				// Trace: radioData {3→12}, checkBoxData {20→4} and textAreaData
				// {"textarea_7_31"→"a b"} build "&radio_3=12&checkbox_4=20&textarea_7_31=a%20b".
				// Field order within each group follows HashMap iteration.
				sb.append("&" + entry.getKey() + "=" + Uri.encode(entry.getValue()));
			}
			// 防止提交数据全为空
			String formData = sb.toString();
			// The string is empty only when all three maps are empty, so a text field that was
			// typed in and then cleared still adds a field and passes this check.
			if (formData.length() == 0) {
				Toast.makeText(QuestionActivity.this, "不能提交空问卷",
						Toast.LENGTH_SHORT).show();
			} else {
				// 去除开头多余的&
				formData = formData.substring(1);
				QuestionnaireDataManager questionnaireDataManager = QuestionnaireDataManager
						.getInstance(QuestionActivity.this);
				// 获取提交时间
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");

				// 停止定位
				mLocationClient.stop();

				// address holds the "latitude,longitude" of the last new fix, or null if no fix
				// with an address has arrived; the time comes from the device's local clock.
				questionnaireDataManager.saveFormData(formData,
						questionnaire_id, address, sdf.format(new Date()));
				QuestionnaireDataManager.closeDataBase();
				Toast.makeText(QuestionActivity.this, "提交成功", Toast.LENGTH_SHORT)
						.show();

				// 提交后返回到问卷界面
				Intent intent = new Intent();
				intent.setClass(QuestionActivity.this, QuestionnaireActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.fade, R.anim.hold);
				finish();
			}
		}
	};
	
	// 点击返回按钮 当返回问卷主界面
	private View.OnClickListener button_back_click = new View.OnClickListener() {
				
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(QuestionActivity.this, QuestionnaireActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.fade, R.anim.hold);
			
			finish();
			
		}
	};

	// 新建一个抽象类，方便重写EditText的TextWatcher
	private abstract class TextAreaWatcher implements TextWatcher {
		private EditText editText;

		/**
		 * 构造函数
		 * 
		 * @param editText
		 */
		public TextAreaWatcher(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Only afterTextChanged forwards, passing the EditText given to the constructor so the
			// subclass can read that field's id and tag; the other two callbacks do nothing.
			textChanged(s, editText);
		}

		/**
		 * 重写该方法
		 * 
		 * @param editText
		 */
		public abstract void textChanged(Editable s, EditText editText);
	}

	/**
	 * 捕获返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Location is stopped before leaving; this event still goes to super.onKeyDown after
			// finish, and other keys go there unchanged.
			mLocationClient.stop();
			Intent intent = new Intent();
			intent.setClass(this, QuestionnaireActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.fade, R.anim.hold);
			
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// 退出时销毁定位
		mLocationClient.stop();
		finish();
		super.onDestroy();
	}

	/**
	 * 定位监听器类
	 * 
	 * 
	 */
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			Log.i("BaiduLocationApiDem", "定位到了");
			// Fixes without an address string are ignored entirely: they neither change address
			// nor count toward the stop rule.
			if (location.getAddrStr() != null
					&& !location.getAddrStr().equals("")) {
				// 如果两次获取的定位时间相同则进行计数
				if (location.getTime().equals(lastLocatedTime)) {
					// 记录相同结果的个数
					locatedTimes++;
					Log.i("BaiduLocationApiDem", locatedTimes + "次");
				} else { // 如果两次结果不同则更新定位结果
					// A fix with a new time resets the counter to 1 and records its coordinates,
					// which are bd09ll as set in initLocationOption.
					lastLocatedTime = location.getTime();
					locatedTimes = 1;
					address = location.getLatitude() + ","
							+ location.getLongitude();
					Log.i("BaiduLocationApiDem", "新定位");
				}
				// 如果连续多次（5次）定位结果相同则停止定位
				if (locatedTimes >= 5) {
					// For example, fix times A, A, B, B, B, B, B give counts 1, 2, 1, 2, 3, 4, 5,
					// so location stops on the seventh fix with address taken from the first B.
					Log.i("BaiduLocationApiDem", "5次定位结果不变，停止定位");
					mLocationClient.stop();
				}

			}
		}

	}
}
