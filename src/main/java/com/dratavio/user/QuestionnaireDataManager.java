/*
 * Local SQLite store for questionnaires, their questions and options, and the answers a student
 * saves. It is reached through a lazily created singleton holding one writable database from the
 * nested SQLiteOpenHelper. Read methods turn cursors into maps or lists keyed by row _id, while
 * insert methods write server-supplied ids straight into the autoincrement _id columns so local
 * and server keys match. Answers are tagged with the logged-in student's id from
 * LoginActivity.mUser and are read back as query strings. closeDataBase closes and clears the
 * singleton, so the next getInstance opens the database again.
 */
package com.dratavio.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dratavio.lyapp.LoginActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QuestionnaireDataManager {
	private static final String TAG = "QuestionnaireDataManager";
	private Context mContext = null;
	private SQLiteDatabase mSQLiteDatabase = null;
	private DataBaseManagementHelper mDatabaseHelper = null;

	/**
	 * One per process; created by getInstance and cleared by closeDataBase.
	 */
	private static QuestionnaireDataManager sInstance = null;

	private static final String DB_NAME = "questionnaire_data";
	private static final String TABLE_QUESTIONNAIRE = "t_questionnaire";
	private static final String TABLE_QUESTION = "t_question";
	private static final String TABLE_OPTION = "t_option";
	private static final String TABLE_ANSWER = "t_answer";
	public static final String ID = "_id";

	/**
	 * onUpgrade only logs, so raising this number leaves existing tables unchanged.
	 */
	private static final int DB_VERSION = 3;

	/**
	 * Stores the application context so the singleton does not hold on to an Activity.
	 */
	public static QuestionnaireDataManager getInstance(Context context) {

		if (null == sInstance) {
			sInstance = new QuestionnaireDataManager(
					context.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * Needs a prior getInstance; with sInstance null the first line throws NullPointerException.
	 */
	public static void closeDataBase() throws SQLException {
		sInstance.mDatabaseHelper.close();
		sInstance.mSQLiteDatabase = null;
		sInstance = null;
	}

	private QuestionnaireDataManager(Context context) {

		mContext = context;
		mDatabaseHelper = new DataBaseManagementHelper(mContext);
		// Opening writable runs the helper's onCreate the first time, when the database file does
		// not yet exist.
		mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
	}

	/**
	 * Updates rows with fixed ids 56, 6 and 12 in three tables and returns only the row count of
	 * the last update.
	 */
	public int test() {
		ContentValues initialValues3 = new ContentValues();
		initialValues3.put("content", "2323131");
		mSQLiteDatabase.update(TABLE_OPTION, initialValues3, "_id=56", null);
		ContentValues initialValues2 = new ContentValues();
		initialValues2.put("md5", "111111");
		mSQLiteDatabase.update(TABLE_QUESTIONNAIRE, initialValues2, "_id=6",
				null);
		ContentValues initialValues = new ContentValues();
		initialValues.put("version_timestamp", "111111");
		return mSQLiteDatabase.update(TABLE_QUESTION, initialValues,
				"_id=12", null);
	}

	/**
	 * 
	 * @return List<Map<String,Object>> 返回满足条件的问卷列表
	 */
	public List<Map<String, Object>> getQuestionnaireInfoList() {
		List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
		String returnColums[] = new String[] { "_id", "title", "createtime" };
		// Only questionnaires with state 1, newest _id first.
		Cursor mCursor = mSQLiteDatabase.query(TABLE_QUESTIONNAIRE,
				returnColums, "state = 1", null, null, null, "_id desc");
		while (mCursor != null && mCursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", mCursor.getString(0));
			map.put("title", mCursor.getString(1));
			// Keeps the first 10 characters, the length of "2012-03-08"; for example "2012-03-08
			// 14:30:00" becomes "2012-03-08". A createtime shorter than 10 characters makes
			// substring throw.
			map.put("createtime", mCursor.getString(2).substring(0,
					"2012-03-08".length()));
			lists.add(map);

		}
		if (mCursor != null) {
			mCursor.close();
		}
		return lists;
	}

	/**
	 * 
	 * @param questionnaire_id
	 *            问卷ID
	 * @return
	 */
	public Map<Integer, Question> getQuestionInfoList(int questionnaire_id) {

		// LinkedHashMap keeps the seq order the query returns.
		Map<Integer, Question> map = new LinkedHashMap<Integer, Question>();
		// 获取问题的列表
		Cursor questionCursor = mSQLiteDatabase
				.rawQuery(
						"select _id,content,type,limit_type,seq from t_question where vote_id=? order by seq",
						new String[] { String.valueOf(questionnaire_id) });
		while (questionCursor != null && questionCursor.moveToNext()) {

			Question q = new Question();
			q.setId(questionCursor.getInt(0));
			q.setContent(questionCursor.getString(1));
			q.setType(questionCursor.getInt(2));
			q.setLimit_type(questionCursor.getInt(3));
			q.setSeq(questionCursor.getInt(4));
			// Each question starts with an empty LinkedHashMap, so options keep the option_seq
			// order of the second query.
			q.setOptions(new LinkedHashMap<Integer, Option>());
			map.put(questionCursor.getInt(0), q);
		}
		if (questionCursor != null) {
			questionCursor.close();
		}

		// 将选项列表添加到每一个问题下面
		Cursor optionCursor = mSQLiteDatabase
				.rawQuery(
						"select _id,question_id,content,option_seq from t_option where vote_id=? order by question_id,option_seq",
						new String[] { String.valueOf(questionnaire_id) });
		while (optionCursor != null && optionCursor.moveToNext()) {

			Option o = new Option();
			o.setId(optionCursor.getInt(0));
			o.setQuestion_id(optionCursor.getInt(1));
			o.setVote_id(questionnaire_id);
			o.setContent(optionCursor.getString(2));
			o.setOption_seq(optionCursor.getInt(3));
			// Options are attached by question_id; an option whose question is not in this
			// questionnaire makes map.get return null and this call throw.
			map.get(optionCursor.getInt(1)).getOptions()
					.put(optionCursor.getInt(0), o);
		}
		if (optionCursor != null) {
			optionCursor.close();
		}
		return map;
	}

	/**
	 * 用以提交表单
	 * 
	 * @param formData
	 *            请求字符串
	 * @param questionnaire_id
	 *            问卷ID
	 * @return 插入之后的表单ID
	 */
	public int saveFormData(String formData, int questionnaire_id,
			String address, String time) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("form_data", formData);
		initialValues.put("vote_id", questionnaire_id);
		// Requires a logged-in user in LoginActivity.mUser.
		initialValues.put("student_id", LoginActivity.mUser.getStu_id());
		initialValues.put("reply_address", address);
		initialValues.put("insert_time", time);
		// insert returns the new row id, or -1 if the insert fails.
		return (int) mSQLiteDatabase.insert(TABLE_ANSWER, null, initialValues);
	}

	public Map<Integer, String> getAnswersData() {
		Map<Integer, String> map = new HashMap<Integer, String>();
		String returnColums[] = new String[] { "_id", "form_data", "vote_id",
				"student_id", "reply_address", "insert_time" };
		// Only answers saved by the current student are returned.
		Cursor mCursor = mSQLiteDatabase.query(TABLE_ANSWER, returnColums,
				"student_id=?",
				new String[] { String.valueOf(LoginActivity.mUser.getStu_id()) },
				null, null, null);
		while (mCursor != null && mCursor.moveToNext()) {

			// Builds a query string, e.g. vote_id 5, address "A", time "T" and form_data "q1=2"
			// give "type=android&id=5&mac=&address=A&insert_time=T&q1=2"; the map key is the
			// answer _id that deleteAnswerData takes.
			StringBuffer sb = new StringBuffer();
			sb.append("type=android");
			sb.append("&id=" + mCursor.getString(2));
			sb.append("&mac=");
			sb.append("&address=" + mCursor.getString(4));
			sb.append("&insert_time=" + mCursor.getString(5));
			sb.append("&" + mCursor.getString(1));
			map.put(mCursor.getInt(0), sb.toString());

		}
		if (mCursor != null) {
			mCursor.close();
		}
		return map;
	}

	public boolean deleteAnswerData(int answerID) {
		// True when at least one row was removed.
		return mSQLiteDatabase.delete(TABLE_ANSWER, "_id=" + answerID, null) > 0;
	}

	/**
	 * Maps each active (state 1) questionnaire _id to its stored md5.
	 */
	public Map<Integer, String> getQuestionnaireMD5List() {
		Map<Integer, String> map = new HashMap<Integer, String>();
		String returnColums[] = new String[] { "_id", "md5" };
		Cursor mCursor = mSQLiteDatabase.query(TABLE_QUESTIONNAIRE,
				returnColums, "state = 1", null, null, null, null);
		while (mCursor != null && mCursor.moveToNext()) {

			map.put(mCursor.getInt(0), mCursor.getString(1));

		}
		if (mCursor != null) {
			mCursor.close();
		}
		return map;
	}

	/**
	 * Maps each question _id of one questionnaire to its version_timestamp.
	 */
	public Map<Integer, String> getQuestionSYNTimeList(int questionnaire_id) {
		Map<Integer, String> map = new HashMap<Integer, String>();
		String returnColums[] = new String[] { "_id", "version_timestamp" };
		Cursor mCursor = mSQLiteDatabase.query(TABLE_QUESTION, returnColums,
				"vote_id=" + questionnaire_id, null, null, null, null);
		while (mCursor != null && mCursor.moveToNext()) {

			map.put(mCursor.getInt(0), mCursor.getString(1));

		}
		if (mCursor != null) {
			mCursor.close();
		}
		return map;
	}

	/**
	 * 利用问卷对象，更新问卷内容
	 * 
	 * @param q
	 *            问卷实例对象
	 * @return true代表修改成功，false代表修改失败
	 */
	public boolean updateQuestionnaire(Questionnaire q) {
		// Only title, discribe, remark, anonymousFlag and md5 change; state, createtime and
		// create_teacher keep their stored values. Returns true when a row with that id was
		// updated.
		ContentValues initialValues = new ContentValues();
		initialValues.put("title", q.getTitle());
		initialValues.put("discribe", q.getDiscribe());
		initialValues.put("remark", q.getRemark());
		initialValues.put("anonymousFlag", q.getAnonymousFlag());
		initialValues.put("md5", q.getMd5());
		return mSQLiteDatabase.update(TABLE_QUESTIONNAIRE, initialValues, "_id="
				+ q.getId(), null) > 0;
	}

	/**
	 * 此函数用以将服务器返回的问卷插入本地数据库
	 * 
	 * @param q
	 *            问卷实例
	 * @return 返回插入成功后的问卷ID,若返回-1函数执行失败
	 */
	public int insertQuestionnaire(Questionnaire q) {
		ContentValues initialValues = new ContentValues();
		// The server id is written as _id; inserting an id that already exists fails and returns
		// -1.
		initialValues.put("_id", q.getId());
		initialValues.put("title", q.getTitle());
		initialValues.put("discribe", q.getDiscribe());
		initialValues.put("createtime", q.getCreatetime());
		initialValues.put("state", q.getState());
		initialValues.put("remark", q.getRemark());
		initialValues.put("create_teacher", q.getCreate_teacher());
		initialValues.put("anonymousFlag", q.getAnonymousFlag());
		initialValues.put("md5", q.getMd5());
		return (int) mSQLiteDatabase.insert(TABLE_QUESTIONNAIRE, null,
				initialValues);
	}

	/**
	 * 此函数用以将服务器返回的问题插入本地数据库
	 * 
	 * @param q
	 *            问题实例
	 * @return 返回插入成功后的问题ID,若返回-1函数执行失败
	 */
	public int insertQuestion(Question q) {
		ContentValues initialValues = new ContentValues();
		// As with questionnaires, the server's question id becomes the local _id.
		initialValues.put("_id", q.getId());
		initialValues.put("vote_id", q.getVote_id());
		initialValues.put("content", q.getContent());
		initialValues.put("type", q.getType());
		initialValues.put("limit_type", q.getLimit_type());
		initialValues.put("seq", q.getSeq());
		initialValues.put("remark", q.getRemark());
		initialValues.put("version_timestamp", q.getVersion_timestamp());
		return (int) mSQLiteDatabase
				.insert(TABLE_QUESTION, null, initialValues);
	}

	/**
	 * 此函数用以将服务器返回的选项插入本地数据库
	 * 
	 * @param o
	 *            选项实例
	 * @return 返回插入成功后的选项ID,若返回-1函数执行失败
	 */
	public int insertOption(Option o) {
		ContentValues initialValues = new ContentValues();
		// The option keeps the server's id as _id.
		initialValues.put("_id", o.getId());
		initialValues.put("question_id", o.getQuestion_id());
		initialValues.put("vote_id", o.getVote_id());
		initialValues.put("content", o.getContent());
		initialValues.put("option_seq", o.getOption_seq());
		return (int) mSQLiteDatabase.insert(TABLE_OPTION, null, initialValues);
	}

	/**
	 * 删除问卷下面的问题和选项
	 * */
	public boolean deleteQuestonsAndTheirOptions(Set<Integer> questionKeySet) {
		StringBuffer bf = new StringBuffer();
		// Builds a comma list; for {3,7} the loop gives "3,7," and the trailing comma is cut
		// below.
		for (Integer i : questionKeySet) {
			bf.append(i + ",");
		}
		String ids = bf.toString();
		// An empty set produces no comma, so the trim is skipped.
		if (questionKeySet.size() != 0)
			ids = ids.substring(0, ids.length() - 1);
		System.out.println("ids:" + ids);
		int ret1 = mSQLiteDatabase.delete(TABLE_QUESTION, "_id in (" + ids
				+ ")", null);
		// Options are removed by question_id; their count does not affect the result.
		mSQLiteDatabase.delete(TABLE_OPTION, "question_id in ("
				+ ids + ")", null);
		// True when questions were deleted, whether or not they had options.
		return ret1 > 0;
	}

	/**
	 * Removes only the questionnaire row; its questions and options must be deleted through
	 * deleteQuestonsAndTheirOptions.
	 */
	public boolean deleteQuestionnaire(int id) {
		return mSQLiteDatabase.delete(TABLE_QUESTIONNAIRE, "_id=" + id, null) > 0;
	}

	/**
	 * 建立一个用以初始化数据库的DBHelper,继承自SQLiteOpenHelper,实现onCreate和onUpgrade两个函数
	 * 
	 * 
	 */
	private static class DataBaseManagementHelper extends SQLiteOpenHelper {

		DataBaseManagementHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs once, when the database file is first created; the four tables are made here.
			db.execSQL("create table "
					+ TABLE_QUESTIONNAIRE
					+ "(_id integer primary key autoincrement, title varchar, discribe varchar, createtime varchar, state integer, remark varchar, create_teacher integer, anonymousFlag integer, md5 varchar)");
			db.execSQL("create table "
					+ TABLE_QUESTION
					+ " (_id integer primary key autoincrement, vote_id integer, content varchar, type integer, limit_type integer, seq integer, remark varchar, version_timestamp varchar)");
			db.execSQL("create table "
					+ TABLE_OPTION
					+ " (_id integer primary key autoincrement, vote_id integer, question_id integer, content varchar, option_seq integer, remark varchar)");
			db.execSQL("create table "
					+ TABLE_ANSWER
					+ " (_id integer primary key autoincrement, form_data varchar, vote_id integer, student_id varchar, reply_address varchar, insert_time varchar)");
			Log.i(TAG, "DB_CREATE questionnaire");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Logs the versions and changes no tables.
			Log.i(TAG, "DataBaseManagementHelper onUpgrade");
			Log.i(TAG, "old:" + oldVersion);
			Log.i(TAG, "new:" + newVersion);

		}
	}

}
