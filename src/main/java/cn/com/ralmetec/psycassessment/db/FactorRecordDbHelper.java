/*
 * Stores, for each logged-in user, the JSON of each assessment scale in tb_factor and the answer
 * to each question in tb_record, in a local SQLite database. Every public method first gets the
 * user from SettingsManager.getLoginUser and returns early when there is none or when an id is
 * negative. It then limits every query and change to that user's user_id. addFactor and addRecord
 * look for an existing row first and then update it or insert a new one, and each method closes
 * the database before it returns.
 */
package cn.com.ralmetec.psycassessment.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import cn.com.ralmetec.psycassessment.manager.SettingsManager;
import cn.com.ralmetec.psycassessment.model.Record;
import cn.com.ralmetec.psycassessment.model.User;

/**
 * 量表答案本地数据库
 */
public class FactorRecordDbHelper extends SQLiteOpenHelper {
	/**
	 * Raising this number makes onUpgrade drop and recreate both tables, so all stored scales and
	 * answers are lost on that upgrade.
	 */
	private static final int DB_VERSION = 3;
	private static final String DB_NAME = "FactorRecord.db";
	private static final String TABLE_NAME_FACTOR = "tb_factor"; // 量表json表
	private static final String TABLE_NAME_RECORD = "tb_record"; // 量表答案表
	private Context context;

	public FactorRecordDbHelper(Context context) {
		// The application context is passed, so the helper holds no reference to an activity.
		super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
		this.context = context.getApplicationContext();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		doCreateTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Any version change is handled the same way: both tables are dropped and recreated, with
		// no data carried over.
		doDropTables(db);
		doCreateTables(db);
	}

	private void doCreateTables(SQLiteDatabase db) {
		// A failed CREATE is printed and swallowed, so onCreate returns normally even if a table
		// was not created.
		try {
			String sql = "CREATE TABLE " + TABLE_NAME_FACTOR + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "factor_id INTEGER, " + "user_id INTEGER, " + "json_factor VARCHAR)";
			db.execSQL(sql);
			sql = "CREATE TABLE " + TABLE_NAME_RECORD + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "lib_id INTEGER, " + "factor_id INTEGER, " + "question_id INTEGER, " + "user_id INTEGER, "
					+ "answer_index INTEGER, " + "score INTEGER, " + "cost_time INTEGER)";
			db.execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void doDropTables(SQLiteDatabase db) {
		// If the first DROP throws, the catch skips the second DROP as well.
		try {
			db.execSQL("DROP TABLE " + TABLE_NAME_RECORD);
			db.execSQL("DROP TABLE " + TABLE_NAME_FACTOR);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 添加新量表
	 */
	public void addFactor(long factorId, String jsonFactor) {
		if (factorId < 0 || TextUtils.isEmpty(jsonFactor)) {
			return;
		}
		User user = SettingsManager.getLoginUser();
		if (user == null) {
			return;
		}
		// The lookup closes the database it used, so the writable handle is fetched only after it
		// returns.
		String jsonFactorInDb = getFactorJsonByFactorId(factorId);
		SQLiteDatabase db = getWritableDatabase();

		ContentValues contentValues = new ContentValues();
		contentValues.put("factor_id", factorId);
		contentValues.put("json_factor", jsonFactor);
		// Empty JSON is rejected above, so a non-empty lookup result means this user already has a
		// row for the scale. The update changes factor_id and json_factor and leaves user_id as it
		// is.
		if (!TextUtils.isEmpty(jsonFactorInDb)) {
			db.update(TABLE_NAME_FACTOR, contentValues, "factor_id = ? AND user_id = ?",
					new String[] { factorId + "", user.id + "" });
		} else {
			contentValues.put("user_id", user.id);
			db.insert(TABLE_NAME_FACTOR, null, contentValues);
		}
		db.close();
	}

	/**
	 * 添加 / 替换答案
	 * 
	 * @return 1 添加新的答案 2 替换之前存在的答案 0 error
	 */
	public int addRecord(long factorId, long libId, long questionId, int answerIndex, int score, int costTime) {
		// Returns 0 for a negative id or when no user is logged in, 2 when an existing answer is
		// replaced and 1 when a new row is inserted.
		if (factorId < 0 || libId < 0 || questionId < 0) {
			return 0;
		}
		User user = SettingsManager.getLoginUser();
		if (user == null) {
			return 0;
		}
		SQLiteDatabase db = getWritableDatabase();

		ContentValues contentValues = new ContentValues();
		contentValues.put("answer_index", answerIndex);
		contentValues.put("score", score);
		contentValues.put("cost_time", costTime);
		// The match uses question_id and user_id only, so an answer saved with the same question
		// id under another scale is replaced, and its lib_id and factor_id are kept.
		boolean exists = isQuestionExist(questionId, user);
		if (exists) {
			db.update(TABLE_NAME_RECORD, contentValues, "question_id = ? AND user_id = ?",
					new String[] { questionId + "", user.id + "" });

			db.close();
			return 2;
		} else {
			contentValues.put("lib_id", libId);
			contentValues.put("factor_id", factorId);
			contentValues.put("question_id", questionId);
			contentValues.put("user_id", user.id);

			db.insert(TABLE_NAME_RECORD, null, contentValues);

			db.close();
			return 1;
		}

	}

	private boolean isQuestionExist(long questionId, User user) {
		if (questionId < 0) {
			return false;
		}
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME_RECORD, null, "question_id = ? AND user_id = ?",
				new String[] { questionId + "", user.id + "" }, null, null, null);
		if (cursor == null) {
			return false;
		}
		// Only exactly one matching row counts as existing. With zero rows, or with two or more,
		// the result is false and addRecord inserts another row.
		if (cursor.getCount() == 1) {
			cursor.close();
			return true;
		}
		cursor.close();
		return false;
	}

	/**
	 * 获取答案
	 */
	public Record.RecordAdd getRecordAddByFactorId(long factorId) {
		if (factorId < 0) {
			return null;
		}
		User user = SettingsManager.getLoginUser();
		if (user == null) {
			return null;
		}
		Record.RecordAdd recordAdd = null;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME_RECORD, null, "factor_id = ? AND user_id = ?", new String[] {
				factorId + "", user.id + "" }, null, null, null);
		// A query with no rows still returns a non-null RecordAdd with an empty recordList. null
		// comes only from a bad id, no user or a null cursor.
		if (cursor != null) {
			recordAdd = new Record.RecordAdd();
			recordAdd.factorId = factorId;
			while (cursor.moveToNext()) {
				Record record = new Record();
				record.questionId = cursor.getLong(cursor.getColumnIndex("question_id"));
				record.costTime = cursor.getInt(cursor.getColumnIndex("cost_time"));
				record.score = cursor.getInt(cursor.getColumnIndex("score"));
				// Each row gives one Record with a single answer index.
				record.answerIndex.add(cursor.getInt(cursor.getColumnIndex("answer_index")));
				// Each row overwrites libraryId, so the lib_id of the last row read is the one
				// returned.
				recordAdd.libraryId = cursor.getLong(cursor.getColumnIndex("lib_id"));
				recordAdd.recordList.add(record);
			}
			cursor.close();
		}
		db.close();
		return recordAdd;
	}

	/**
	 * 获取量表json
	 */
	public String getFactorJsonByFactorId(long factorId) {
		if (factorId < 0) {
			return null;
		}
		User user = SettingsManager.getLoginUser();
		if (user == null) {
			return null;
		}
		String json = null;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME_FACTOR, null, "factor_id = ? AND user_id = ?", new String[] {
				factorId + "", user.id + "" }, null, null, null);
		if (cursor != null) {
			// Only the first matching row is read.
			if (cursor.moveToNext()) {
				json = cursor.getString(cursor.getColumnIndex("json_factor"));
			}
			cursor.close();
		}
		db.close();
		return json;
	}

	/**
	 * 删除量表
	 */
	public boolean deleteFactorByFactorId(long factorId) {
		if (factorId < 0) {
			return false;
		}
		User user = SettingsManager.getLoginUser();
		if (user == null) {
			return false;
		}
		SQLiteDatabase db = getWritableDatabase();
		// Deletes every tb_factor row for this scale and user, and returns true whenever the
		// statement runs, however many rows were removed.
		db.execSQL("DELETE FROM " + TABLE_NAME_FACTOR + " WHERE factor_id = '" + factorId + "' AND user_id = '"
				+ user.id + "'");
		db.close();
		return true;
	}

	/**
	 * 删除答案
	 */
	public boolean deleteRecordByFactorId(long factorId) {
		if (factorId < 0) {
			return false;
		}
		User user = SettingsManager.getLoginUser();
		if (user == null) {
			return false;
		}
		SQLiteDatabase db = getWritableDatabase();
		// Only answers are removed here; the scale JSON in tb_factor stays until
		// deleteFactorByFactorId is called.
		db.execSQL("DELETE FROM " + TABLE_NAME_RECORD + " WHERE factor_id = '" + factorId + "' AND user_id = '"
				+ user.id + "'");
		db.close();
		return true;
	}
}
