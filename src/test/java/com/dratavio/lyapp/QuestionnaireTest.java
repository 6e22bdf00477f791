/*
 * Robolectric tests for the questionnaire feature, working against a fresh on-device store seeded
 * before each test with three questionnaires, three questions and five options. The store tests
 * check the maps used to compare local and server copies, the seq order of questions and options,
 * and updates and deletes. The UI tests open QuestionnaireActivity and QuestionActivity, fill the
 * generated form and read back the saved answer request. A last test feeds location fixes to the
 * form's listener to see when the location client stops.
 */
package com.dratavio.lyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.dratavio.user.Option;
import com.dratavio.user.Question;
import com.dratavio.user.Questionnaire;
import com.dratavio.user.QuestionnaireDataManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class QuestionnaireTest extends AppTestBase {
	@Before
	public void freshStore() {
		// Deleting the database file first means no row from an earlier test survives, so every
		// count asserted below starts from this seed.
		RuntimeEnvironment.getApplication().deleteDatabase("questionnaire_data");
		QuestionnaireDataManager store = store();
		// questionnaire 1: a radio question (seq 2), a check box question (seq 1) and a text question (seq 3)
		store.insertQuestionnaire(questionnaire(1, "实习满意度调查", 1, "2026-03-08 10:00:00"));
		store.insertQuestionnaire(questionnaire(2, "食堂调查", 1, "2026-04-01 09:30:00"));
		// Questionnaire 3 has state 0, and the list tests expect only two rows from the three
		// inserted, so this one must stay out of getQuestionnaireInfoList.
		store.insertQuestionnaire(questionnaire(3, "已结束的调查", 0, "2026-01-01 00:00:00"));
		store.insertQuestion(question(11, 1, "你满意吗？", 0, 2));
		store.insertQuestion(question(12, 1, "你做过哪些工作？", 1, 1));
		store.insertQuestion(question(13, 1, "建议", 2, 3));
		// Option 103 (seq 2) is inserted before 101 (seq 1), so an ordering test can only pass if
		// options are sorted by option_seq and not by insertion.
		store.insertOption(option(103, 11, "不满意", 2));
		store.insertOption(option(101, 11, "满意", 1));
		store.insertOption(option(104, 12, "接待", 1));
		store.insertOption(option(105, 12, "导游", 2));
		// The text question still gets one option, with empty content, and its id ends up in the
		// answer key textarea_13_106.
		store.insertOption(option(106, 13, "", 1));
		// The shared connection is closed so that the next getInstance call in the test opens it
		// again over the seeded file.
		QuestionnaireDataManager.closeDataBase();
	}

	@Test
	public void storeKeepsChangesAndListsWhatASyncCompares() {
		QuestionnaireDataManager store = store();
		List<Map<String, Object>> list = store.getQuestionnaireInfoList();
		assertEquals(2, list.size());
		// Ids come back as strings, and the later-created questionnaire 2 is row 0 while
		// questionnaire 1 is row 1; createtime is cut to its date part.
		assertEquals("2", list.get(0).get("id"));
		assertEquals("实习满意度调查", list.get(1).get("title"));
		assertEquals("2026-03-08", list.get(1).get("createtime"));

		// The update carries a null createtime, and only the new title and md5 are checked
		// afterwards.
		Questionnaire changed = questionnaire(1, "实习调查（修订）", 1, null);
		changed.setMd5("md5-new");
		assertTrue(store.updateQuestionnaire(changed));
		// getQuestionnaireMD5List is keyed by questionnaire id, so 1 shows the new md5 while 2
		// keeps the seeded md5-2.
		assertEquals("md5-new", store.getQuestionnaireMD5List().get(1));
		assertEquals("md5-2", store.getQuestionnaireMD5List().get(2));
		assertEquals("实习调查（修订）", store.getQuestionnaireInfoList().get(1).get("title"));
		// The sync map pairs each question id with its version_timestamp, which the seed helper
		// sets to "t" plus the id; all three questions of questionnaire 1 are there.
		assertEquals("t11", store.getQuestionSYNTimeList(1).get(11));
		assertEquals(3, store.getQuestionSYNTimeList(1).size());

		assertTrue(store.deleteQuestonsAndTheirOptions(new HashSet<Integer>(Arrays.asList(11, 12))));
		// After 11 and 12 go, only question 13 is left in questionnaire 1.
		assertEquals(new ArrayList<Integer>(Arrays.asList(13)), new ArrayList<Integer>(store.getQuestionInfoList(1).keySet()));
		assertTrue(store.deleteQuestionnaire(2));
		assertEquals(1, store.getQuestionnaireInfoList().size());
		QuestionnaireDataManager.closeDataBase();
	}

	@Test
	public void questionsComeInSeqOrderWithOrderedOptions() {
		Map<Integer, Question> questions = store().getQuestionInfoList(1);
		QuestionnaireDataManager.closeDataBase();
		// Keys follow seq, not id: 12 has seq 1, 11 seq 2, 13 seq 3.
		assertEquals(Arrays.asList(12, 11, 13), new ArrayList<Integer>(questions.keySet()));
		assertEquals(Arrays.asList(101, 103), new ArrayList<Integer>(questions.get(11).getOptions().keySet()));
		assertEquals("满意", questions.get(11).getOptions().get(101).getContent());
	}

	@Test
	public void listOpensAQuestionnaireAndBackGoesToApps() {
		QuestionnaireActivity list = open(QuestionnaireActivity.class);
		ListView rows = list.getListView();
		assertEquals(2, rows.getAdapter().getCount());
		TextView title = (TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.questionnaire_title);
		TextView time = (TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.questionnaire_time);
		assertEquals("实习满意度调查", title.getText().toString());
		assertEquals("2026-03-08", time.getText().toString());
		// Row 1 holds questionnaire 1, and its id is passed on as a string extra.
		rows.performItemClick(null, 1, 1);
		Intent intent = started(list);
		assertEquals(QuestionActivity.class.getName(), target(intent));
		assertEquals("1", intent.getStringExtra("questionnaire_id"));

		list = open(QuestionnaireActivity.class);
		pressBack(list);
		assertEquals(Applications.class.getName(), target(started(list)));
	}

	@Test
	public void questionActivityBuildsTheFormAndSavesTheAnswers() {
		saveUser(zhangsan());
		QuestionActivity form = openForm();
		LinearLayout blocks = (LinearLayout) form.findViewById(R.id.questions_list);
		// Each of the three questions gives two children, a title and its inputs, and the submit
		// row adds one more: 3 × 2 + 1 = 7. Question 12 comes first because its seq is lowest.
		assertEquals(7, blocks.getChildCount());
		assertEquals("你做过哪些工作？", ((TextView) blocks.getChildAt(0)).getText().toString());
		LinearLayout boxes = (LinearLayout) blocks.getChildAt(1);
		RadioGroup radios = (RadioGroup) blocks.getChildAt(3);
		assertEquals("满意", ((RadioButton) radios.getChildAt(0)).getText().toString());
		EditText text = (EditText) ((LinearLayout) blocks.getChildAt(5)).getChildAt(0);

		// A fix delivered before submit is what fills address=30.25,120.16 in the saved request.
		form.myListener.onReceiveLocation(fix("12:00:00", "浙江省杭州市"));
		((RadioButton) radios.getChildAt(1)).setChecked(true);
		((CheckBox) boxes.getChildAt(1)).setChecked(true);
		// The text holds '&' and '=', so it must be encoded in the request; the check two lines
		// down can split at the last '=' only because the encoded value has no raw '='.
		text.setText("多安排实践&参观=1");
		submitButton(blocks).performClick();
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		assertEquals(QuestionnaireActivity.class.getName(), target(started(form)));

		QuestionnaireDataManager answers = QuestionnaireDataManager.getInstance(form);
		Map<Integer, String> saved = answers.getAnswersData();
		assertEquals(1, saved.size());
		int id = saved.keySet().iterator().next();
		String request = saved.get(id);
		// The request starts with fixed fields in this order; mac is empty under Robolectric.
		assertTrue(request, request.startsWith("type=android&id=1&mac=&address=30.25,120.16&insert_time="));
		// Radio index 1 is option 103 and check box index 1 is option 105, since each question's
		// options are in option_seq order.
		assertTrue(request, request.contains("&radio_11=103&checkbox_12=105&textarea_13_106="));
		assertEquals("多安排实践&参观=1", android.net.Uri.decode(request.substring(request.lastIndexOf('=') + 1)));
		assertTrue(answers.deleteAnswerData(id));
		assertTrue(answers.getAnswersData().isEmpty());
		QuestionnaireDataManager.closeDataBase();
	}

	@Test
	public void emptyFormAndUncheckedBoxSaveNothing() {
		saveUser(zhangsan());
		QuestionActivity form = openForm();
		LinearLayout blocks = (LinearLayout) form.findViewById(R.id.questions_list);
		submitButton(blocks).performClick();
		assertEquals("不能提交空问卷", ShadowToast.getTextOfLatestToast());
		CheckBox box = (CheckBox) ((LinearLayout) blocks.getChildAt(1)).getChildAt(0);
		box.setChecked(true);
		box.setChecked(false);
		// The toast is reset so the next assertion can only match a toast raised by the second
		// click.
		ShadowToast.reset();
		submitButton(blocks).performClick();
		assertEquals("不能提交空问卷", ShadowToast.getTextOfLatestToast());
		// A rejected submit keeps the form open and writes no answer row.
		assertFalse(form.isFinishing());
		assertTrue(QuestionnaireDataManager.getInstance(form).getAnswersData().isEmpty());
		QuestionnaireDataManager.closeDataBase();
	}

	@Test
	public void locationStopsAfterFiveEqualFixes() {
		QuestionActivity form = openForm();
		assertTrue(form.mLocationClient.isStarted());
		for (int i = 0; i < 4; i++) {
			form.myListener.onReceiveLocation(fix("12:00:00", "浙江省杭州市"));
			// In each pass an addressed fix is followed by one without an address. After four
			// passes the client is still running, so the fixes without an address neither count
			// nor reset the count.
			form.myListener.onReceiveLocation(fix("12:00:00", null)); // no address: not counted
		}
		assertTrue(form.mLocationClient.isStarted());
		// The fifth addressed fix with the same time and address stops the client.
		form.myListener.onReceiveLocation(fix("12:00:00", "浙江省杭州市"));
		assertFalse(form.mLocationClient.isStarted());
	}

	/**
	 * Uses the application context, so the tests and the activities share the same singleton
	 * store.
	 */
	private static QuestionnaireDataManager store() {
		return QuestionnaireDataManager.getInstance(RuntimeEnvironment.getApplication());
	}

	private static QuestionActivity openForm() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuestionActivity.class);
		intent.putExtra("questionnaire_id", "1");
		return open(QuestionActivity.class, intent);
	}

	/**
	 * The submit button is the first child of the last block, the one after the three question
	 * blocks.
	 */
	private static android.widget.Button submitButton(LinearLayout blocks) {
		return (android.widget.Button) ((LinearLayout) blocks.getChildAt(blocks.getChildCount() - 1)).getChildAt(0);
	}

	/**
	 * Only time and address vary; latitude and longitude are fixed to the values asserted in the
	 * request.
	 */
	private static BDLocation fix(String time, String address) {
		BDLocation location = new BDLocation();
		location.setTime(time);
		location.setAddrStr(address);
		location.setLatitude(30.25);
		location.setLongitude(120.16);
		return location;
	}

	/**
	 * The md5 is "md5-" plus the id, so an untouched questionnaire can be recognised after another
	 * one is updated.
	 */
	private static Questionnaire questionnaire(int id, String title, int state, String createtime) {
		Questionnaire q = new Questionnaire();
		q.setId(id);
		q.setTitle(title);
		q.setState(state);
		q.setCreatetime(createtime);
		q.setMd5("md5-" + id);
		return q;
	}

	private static Question question(int id, int vote, String content, int type, int seq) {
		Question q = new Question();
		q.setId(id);
		q.setVote_id(vote);
		q.setContent(content);
		q.setType(type);
		q.setSeq(seq);
		q.setVersion_timestamp("t" + id);
		return q;
	}

	/**
	 * Every option belongs to questionnaire 1, whatever question id is given.
	 */
	private static Option option(int id, int question, String content, int seq) {
		Option o = new Option();
		o.setId(id);
		o.setQuestion_id(question);
		o.setVote_id(1);
		o.setContent(content);
		o.setOption_seq(seq);
		return o;
	}
}
