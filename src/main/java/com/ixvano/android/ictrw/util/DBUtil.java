/*
 * Keeps two capped history tables in a local SQLite database, one for scanned tags and one for
 * made items, and reads them back newest first. Each public call builds a fresh DatabaseHelper,
 * opens the database, does its work and then closes cursor, database and helper in finally,
 * ignoring errors raised while closing. Writes take a static lock for their table and return early
 * when the newest stored row already equals the new item. Otherwise they trim the oldest rows and
 * insert inside one transaction. Tag rows are mapped column by column into TagItem, while make
 * rows go through the string-array reader getList into MakeItem.
 */
package com.ixvano.android.ictrw.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ixvano.android.ictrw.R;
import com.ixvano.android.ictrw.item.MakeItem;
import com.ixvano.android.ictrw.item.TagItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DBUtil {

	private static final String TAG = DatabaseHelper.class.getSimpleName();

	public static final int CODE = 0;
	public static final int NAME = 1;

	/**
	 * The single instance exists because DatabaseHelper is an inner class, and every `util.new
	 * DatabaseHelper(...)` call needs an enclosing DBUtil object.
	 */
	private static final DBUtil util = new DBUtil();
	/**
	 * Dates are stored as text in this pattern, zero-padded from year down to second, so text
	 * order equals time order and min(create_date) finds the oldest row.
	 */
	public static final SimpleDateFormat SQL_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Serializes tag history writes and removals within this process; the read methods do not take
	 * it.
	 */
	private static Lock lockTagHistory = new ReentrantLock();
	/**
	 * Default cap, replaced by the db_tag_history_limit string resource whenever a DatabaseHelper
	 * is built and that string parses as an int.
	 */
	public static int TAG_HISTORY_LIMIT = 30;
	private static final String TAG_HISTORY_SQL = "select id, tag_id, tag_type, type_str, length, data, title, create_date from t_tag_history where id=?";
	/**
	 * Sorting by id descending puts the most recently inserted row at index 0, which setTagHistory
	 * compares against.
	 */
	private static final String TAG_HISTORY_LIST_SQL = "select id, tag_id, tag_type, type_str, length, data, title, create_date from t_tag_history order by id desc";
	/**
	 * id is left out so SQLite assigns it as the integer primary key.
	 */
	private static final String TAG_HISTORY_INSERT_SQL = "insert into t_tag_history (tag_id, tag_type, type_str, length, data, title, create_date) values (?, ?, ?, ?, ?, ?, ?)";
	private static final String TAG_HISTORY_DELETE_SQL = "delete from t_tag_history";
	/**
	 * Appended to TAG_HISTORY_DELETE_SQL to remove a single row by id.
	 */
	private static final String TAG_HISTORY_DELETE_PARTS = " where id=?";
	/**
	 * The limit is bound when the statement runs. With a limit of 30 and 30 stored rows, the oldest
	 * row goes, leaving 29 before an insert. Every row sharing that oldest second is deleted.
	 */
	private static final String TAG_HISTORY_DELETE_MAX_SQL = "delete from t_tag_history where create_date=(select min(create_date) from t_tag_history where ? <= (select count(id) from t_tag_history))";
	private static final String TAG_HISTORY_DELETE_UNIQUE_SQL = "delete from t_tag_history where type_str=? and data%s and title%s";
	private static final String TAG_HISTORY_UPDATE_TIME_SQL = "update t_tag_history set create_date=? where id=?";

	private static Lock lockMakeHistory = new ReentrantLock();
	/**
	 * Default cap, replaced by the db_make_history_limit string resource when it parses as an int.
	 */
	public static int MAKE_HISTORY_LIMIT = 10;
	private static final String MAKE_HISTORY_SQL = "select id, make_type, icon, text1, text2, text3, url, color_id, dist, last_modified, expire, mode, create_date from t_make_history where id=?";
	private static final String MAKE_HISTORY_LIST_SQL = "select id, make_type, icon, text1, text2, text3, url, color_id, dist, last_modified, expire, mode, create_date from t_make_history order by id desc";
	private static final String MAKE_HISTORY_INSERT_SQL = "insert into t_make_history (make_type, icon, text1, text2, text3, url, color_id, dist, last_modified, expire, mode, create_date) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	private static final String MAKE_HISTORY_DELETE_SQL = "delete from t_make_history";
	private static final String MAKE_HISTORY_DELETE_PARTS = " where id=?";
	/**
	 * Below the cap nothing is removed: with a limit of 10 and 9 rows, 10 <= 9 is false, min()
	 * over no rows is null, and create_date=null matches nothing.
	 */
	private static final String MAKE_HISTORY_DELETE_MAX_SQL = "delete from t_make_history where create_date=(select min(create_date) from t_make_history where ? <= (select count(id) from t_make_history))";
	private static final String MAKE_HISTORY_DELETE_UNIQUE_SQL1 = "delete from t_make_history where make_type=? and icon=? and text1=? and text2=? and text3=? and url=? and color_id=? and dist=? and mode=? and expire=?";
	private static final String MAKE_HISTORY_DELETE_UNIQUE_SQL2 = "delete from t_make_history where make_type=? and text1=? and text2=? and text3=? and url=? and mode=? and expire=?";
	private static final String MAKE_HISTORY_UPDATE_TIME_SQL = "update t_make_history set create_date=? where id=?";

	/**
	 * Only static methods are offered, so outside code cannot create instances.
	 */
	private DBUtil() {}

	/**
	 * Returns a list that is never null; on any error it logs and returns the rows read so far,
	 * which may be none.
	 */
	public static List<TagItem> getTagHistoryList(Context context) {
		List<TagItem> items = new ArrayList<TagItem>();

		// A new helper per call also reloads both limits from resources.
		SQLiteOpenHelper helper = util.new DatabaseHelper(context);
		// On first use this creates the database, running onCreate.
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = null;
		try {

			cursor = db.rawQuery(TAG_HISTORY_LIST_SQL, null);
			cursor.moveToFirst();
			// The cursor is moved once per row, so the loop must advance it at the end of each
			// pass.
			for (int i = 0; i < cursor.getCount(); i++) {
				// j walks the columns in the order of TAG_HISTORY_LIST_SQL's select list, so the
				// setters must stay in that order.
				int j = 0;
				TagItem item = new TagItem();
				item.setId(cursor.getInt(j++));
				item.setTagId(cursor.getString(j++));
				// tag_type is stored as an integer and narrowed back to byte here; a stored 200
				// would come back as -56.
				item.setType((byte)cursor.getInt(j++));
				item.setTypeStr(cursor.getString(j++));
				item.setLength(cursor.getInt(j++));
				item.setData(cursor.getBlob(j++));
				item.setTitle(cursor.getString(j++));
				// A create_date that does not match SQL_DATE_FORMAT throws, ending the loop with
				// only the earlier rows kept.
				item.setCreateDate(SQL_DATE_FORMAT.parse(cursor.getString(j++)));
				items.add(item);
				cursor.moveToNext();
			}
		} catch(Exception e) {
			Log.e(TAG, "## " + e.getMessage(), e);
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} catch(Exception e) {}
			try {
				if (db != null) {
					// Ends any open transaction before closing; this read path never begins one.
					if (db.inTransaction()) {
						try { db.endTransaction(); } catch(Exception e) {}
					}
					db.close();
				}
			} catch(Exception e) {}
			try {
				if (helper != null) {
					helper.close();
				}
			} catch(Exception e) {}
		}
		return items;
	}

	/**
	 * Returns null when no row has this id or the row cannot be read.
	 */
	public static TagItem getTagHistory(Context context, int id) {
		TagItem item = null;

		SQLiteOpenHelper helper = util.new DatabaseHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(TAG_HISTORY_SQL, new String[]{String.valueOf(id)});
			// With no matching row this returns false and the next getInt throws, which lands in
			// the catch.
			cursor.moveToFirst();
			int j = 0;
			item = new TagItem();
			item.setId(cursor.getInt(j++));
			item.setTagId(cursor.getString(j++));
			item.setType((byte)cursor.getInt(j++));
			item.setTypeStr(cursor.getString(j++));
			item.setLength(cursor.getInt(j++));
			item.setData(cursor.getBlob(j++));
			item.setTitle(cursor.getString(j++));
			item.setCreateDate(SQL_DATE_FORMAT.parse(cursor.getString(j++)));
		} catch(Exception e) {
			Log.e(TAG, "## " + e.getMessage(), e);
			// A partially read item is not returned
			item = null;
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} catch(Exception e) {}
			try {
				if (db != null) {
					if (db.inTransaction()) {
						try { db.endTransaction(); } catch(Exception e) {}
					}
					db.close();
				}
			} catch(Exception e) {}
			try {
				if (helper != null) {
					helper.close();
				}
			} catch(Exception e) {}
		}
		return item;
	}

	/**
	 * Returns false for a null item or a failed write. Returns true when the item matches the
	 * newest stored row by TagItem.equals, in which case nothing is written, or when the insert
	 * commits.
	 */
	public static boolean setTagHistory(Context context, TagItem item) {
		boolean ret = false;
		if (item == null) {
			return ret;
		}
		int id = -1;

		List<TagItem> items = getTagHistoryList(context);
		if (items != null && 0 < items.size()) {
			TagItem storedItem = items.get(0);
			if (storedItem.equals(item)) {
				return true;
			}
		}

		SQLiteOpenHelper helper = null;
		SQLiteDatabase db = null;
		// The lock is taken before try, so the unlock in finally runs only once the lock is held.
		lockTagHistory.lock();
		try {
			helper = util.new DatabaseHelper(context);
			db = helper.getReadableDatabase();
			// The trim and the insert commit together; if the insert throws, endTransaction in
			// finally rolls back the trim too.
			db.beginTransaction();
			if (-1 < id) {
				db.execSQL(TAG_HISTORY_UPDATE_TIME_SQL, new Object[]{SQL_DATE_FORMAT.format(new Date()), id});
			} else {
				db.execSQL(TAG_HISTORY_DELETE_MAX_SQL, new Object[]{TAG_HISTORY_LIMIT});
				// The byte type is widened to int for the integer column, and create_date is the
				// current time to the second.
				Object[] data = {item.getTagId(), (int) item.getType(), item.getTypeStr(), item.getLength(), item.getData(), item.getTitle(), SQL_DATE_FORMAT.format(new Date())};
				db.execSQL(TAG_HISTORY_INSERT_SQL, data);
			}
			// Must come before the endTransaction in finally, which otherwise rolls the work back.
			db.setTransactionSuccessful();
			if (Util.isDebug()) Log.d(TAG, "## update tag history. item=" + item);
			ret = true;
		} catch(Exception e) {
			Log.d(TAG, "## " + e.getMessage(), e);
		} finally {
			try {
				if (db != null) {
					if (db.inTransaction()) {
						try { db.endTransaction(); } catch(Exception e) {}
					}
					db.close();
				}
			} catch(Exception e) {}
			try {
				if (helper != null) {
					helper.close();
				}
			} catch(Exception e) {}
			// Unlocking in finally keeps an exception from leaving the lock held.
			lockTagHistory.unlock();
		}
		return ret;
	}

	/**
	 * A non-negative id deletes that row and still returns true when no row matches; a negative id
	 * empties the whole table.
	 */
	public static boolean removeTagHistory(Context context, int id) {
		boolean ret = false;
		SQLiteOpenHelper helper = null;
		SQLiteDatabase db = null;
		lockTagHistory.lock();
		try {
			helper = util.new DatabaseHelper(context);
			db = helper.getReadableDatabase();
			db.beginTransaction();
			if (0 <= id) {
				db.execSQL(TAG_HISTORY_DELETE_SQL + TAG_HISTORY_DELETE_PARTS, new String[]{String.valueOf(id)});
			} else {
				db.execSQL(TAG_HISTORY_DELETE_SQL);
			}
			db.setTransactionSuccessful();
			if (Util.isDebug()) Log.d(TAG, "## remove tag history. id=" + id);
			ret = true;
		} catch(Exception e) {
			Log.d(TAG, "## " + e.getMessage(), e);
		} finally {
			try {
				if (db != null) {
					if (db.inTransaction()) {
						try { db.endTransaction(); } catch(Exception e) {}
					}
					db.close();
				}
			} catch(Exception e) {}
			try {
				if (helper != null) {
					helper.close();
				}
			} catch(Exception e) {}
			lockTagHistory.unlock();
		}
		return ret;
	}

	/**
	 * getList gives null or a zero-length array when nothing was read; both leave the list empty.
	 */
	public static List<MakeItem> getMakeHistoryList(Context context) {
		List<MakeItem> items = new ArrayList<MakeItem>();
		String[][] list = getList(context, MAKE_HISTORY_LIST_SQL, null);
		// With zero rows, list.length is 0 and the check stops before list[0] is touched.
		if (list != null && 0 < list.length && 0 < list[0].length) {
			for (String[] item : list) {
				Util.log(item);
				// Each row array holds every column of MAKE_HISTORY_LIST_SQL as a string, in
				// select order.
				items.add(new MakeItem(item));
			}
		}
		return items;
	}

	/**
	 * Returns null when no row has this id or the query fails.
	 */
	public static MakeItem getMakeHistory(Context context, int id) {
		MakeItem item = null;
		String[][] list = getList(context, MAKE_HISTORY_SQL, new String[]{String.valueOf(id)});
		if (list != null && 0 < list.length && 0 < list[0].length && list.length != 0) {
			String[] data = list[0];
			item = new MakeItem(data);
		}
		return item;
	}

	/**
	 * Same flow as setTagHistory, using MakeItem.equals against the newest row, the make lock and
	 * the make limit.
	 */
	public static boolean setMakeHistory(Context context, MakeItem item) {
		boolean ret = false;
		if (item == null) {
			return ret;
		}
		int id = -1;

		List<MakeItem> items = getMakeHistoryList(context);
		if (items != null && 0 < items.size()) {
			MakeItem storedItem = items.get(0);
			if (storedItem.equals(item)) {
				return true;
			}
		}

		SQLiteOpenHelper helper = null;
		SQLiteDatabase db = null;
		lockMakeHistory.lock();
		try {
			helper = util.new DatabaseHelper(context);
			db = helper.getReadableDatabase();
			db.beginTransaction();
			if (-1 < id) {
				db.execSQL(MAKE_HISTORY_UPDATE_TIME_SQL, new Object[]{SQL_DATE_FORMAT.format(new Date()), id});
			} else {
				db.execSQL(MAKE_HISTORY_DELETE_MAX_SQL, new Object[]{MAKE_HISTORY_LIMIT});
				// Every value is bound as a string; SQLite's integer affinity stores numeric text
				// such as "3" in make_type, color_id, dist and mode as integers.
				String[] data = {String.valueOf(item.getType()), item.getIcon(), item.getText1(), item.getText2(), item.getText3(), item.getUrl(), String.valueOf(item.getColorId()), String.valueOf(item.getDist()), item.getLastModified(), item.getExpire(), String.valueOf(item.getMode()), SQL_DATE_FORMAT.format(new Date())};
				db.execSQL(MAKE_HISTORY_INSERT_SQL, data);
			}
			db.setTransactionSuccessful();
			if (Util.isDebug()) Log.d(TAG, "## update make history. item=" + item);
			ret = true;
		} catch(Exception e) {
			Log.d(TAG, "## " + e.getMessage(), e);
		} finally {
			try {
				if (db != null) {
					if (db.inTransaction()) {
						try { db.endTransaction(); } catch(Exception e) {}
					}
					db.close();
				}
			} catch(Exception e) {}
			try {
				if (helper != null) {
					helper.close();
				}
			} catch(Exception e) {}
			lockMakeHistory.unlock();
		}
		return ret;
	}

	/**
	 * A non-negative id deletes that row; a negative id empties the table.
	 */
	public static boolean removeMakeHistory(Context context, int id) {
		boolean ret = false;
		SQLiteOpenHelper helper = null;
		SQLiteDatabase db = null;
		lockMakeHistory.lock();
		try {
			helper = util.new DatabaseHelper(context);
			db = helper.getReadableDatabase();
			db.beginTransaction();
			if (0 <= id) {
				db.execSQL(MAKE_HISTORY_DELETE_SQL + MAKE_HISTORY_DELETE_PARTS, new String[]{String.valueOf(id)});
			} else {
				db.execSQL(MAKE_HISTORY_DELETE_SQL);
			}
			db.setTransactionSuccessful();
			if (Util.isDebug()) Log.d(TAG, "## remove make history. id=" + id);
			ret = true;
		} catch(Exception e) {
			Log.d(TAG, "## " + e.getMessage(), e);
		} finally {
			try {
				if (db != null) {
					if (db.inTransaction()) {
						try { db.endTransaction(); } catch(Exception e) {}
					}
					db.close();
				}
			} catch(Exception e) {}
			try {
				if (helper != null) {
					helper.close();
				}
			} catch(Exception e) {}
			lockMakeHistory.unlock();
		}
		return ret;
	}

	/**
	 * Returns rows indexed first by row, then by column, with every value read through getString.
	 * A query with no rows gives a zero-length array. An error before allocation gives null, and
	 * an error mid-read leaves the remaining entries null.
	 */
	private static String[][] getList(Context context, String sql, String[] args) {
		String[][] items = null;
		SQLiteOpenHelper helper = util.new DatabaseHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, args);
			cursor.moveToFirst();
			// All row arrays are allocated before any value is copied, so each row has
			// getColumnCount() slots.
			items = new String[cursor.getCount()][];
			for (int i = 0; i < cursor.getCount(); i++) {
				items[i] = new String[cursor.getColumnCount()];
			}
			for (int i = 0; i < cursor.getCount(); i++) {
				for (int j = 0; j < cursor.getColumnCount(); j++) {
					items[i][j] = cursor.getString(j);
				}
				cursor.moveToNext();
			}
		} catch(Exception e) {
			Log.e(TAG, "## " + e.getMessage(), e);
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} catch(Exception e) {}
			try {
				if (db != null) {
					if (db.inTransaction()) {
						try { db.endTransaction(); } catch(Exception e) {}
					}
					db.close();
				}
			} catch(Exception e) {}
			try {
				if (helper != null) {
					helper.close();
				}
			} catch(Exception e) {}
		}
		return items;
	}

	// Same as getList, but the result is indexed by column first, then by row
	private static String[][] getListRev(Context context, String sql, String[] args) {
		String[][] items = null;
		SQLiteOpenHelper helper = util.new DatabaseHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, args);
			cursor.moveToFirst();
			// For 3 rows of 2 columns this builds items[2][3], and items[1][0] is the second
			// column of the first row.
			items = new String[cursor.getColumnCount()][];
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				items[i] = new String[cursor.getCount()];
			}
			for (int i = 0; i < cursor.getCount(); i++) {
				for (int j = 0; j < cursor.getColumnCount(); j++) {
					items[j][i] = cursor.getString(j);
				}
				cursor.moveToNext();
			}
		} catch(Exception e) {
			Log.e(TAG, "## "+ e.getMessage(), e);
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} catch(Exception e) {}
			try {
				if (db != null) {
					if (db.inTransaction()) {
						try { db.endTransaction(); } catch(Exception e) {}
					}
					db.close();
				}
			} catch(Exception e) {}
			try {
				if (helper != null) {
					helper.close();
				}
			} catch(Exception e) {}
		}
		return items;
	}

	/**
	 * Opens the database named ictrw_db at version 1 and builds both tables when the file is first
	 * created.
	 */
	class DatabaseHelper extends SQLiteOpenHelper {

		private final String TAG = DatabaseHelper.class.getSimpleName();
		private final static int dbVer = 1;
		private final static String dbName = "ictrw_db";
		/**
		 * This field starts null in each new helper, so the block below runs on every
		 * construction.
		 */
		private Context mContext = null;

		/**
		 * Paired by index with CREATE_SQL, so both arrays must keep the same length and order.
		 */
		private final String[] DROP_SQL = {
					""
					+ "drop table if exists t_tag_history"
					,""
					+ "drop table if exists t_make_history"
				};
		private final String[] CREATE_SQL = {
					""
					+ "create table t_tag_history  (id integer primary key, tag_id text not null, tag_type integer, type_str text, length integer, data blob, title text, create_date text not null)"
					,""
					+ "create table t_make_history (id integer primary key, make_type integer not null, icon text, text1 text, text2 text, text3 text, url text, color_id integer, dist integer, last_modified text, expire text, mode integer default 0, create_date text not null)"
				};

		public DatabaseHelper(Context context) {
			super(context, dbName, null, dbVer);
			if (mContext == null) {
				try {
					// A missing or non-numeric resource is ignored and the previous limit stays.
					TAG_HISTORY_LIMIT = Integer.parseInt(context.getString(R.string.db_tag_history_limit));
				} catch(Exception e) {}
				try {
					MAKE_HISTORY_LIMIT = Integer.parseInt(context.getString(R.string.db_make_history_limit));
				} catch(Exception e) {}
				// An Activity is swapped for its application context so the helper does not hold
				// the Activity.
				if (context instanceof Activity) {
					mContext = ((Activity) context).getApplicationContext();
				} else {
					mContext = context;
				}
			}
		}

		/**
		 * Drops and recreates each table pair in one transaction. If any statement fails, the
		 * error is logged and the transaction rolls back, leaving no tables, and later queries
		 * land in the callers' catch blocks.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {

			try {
				db.beginTransaction();
				for (int i = 0; i < CREATE_SQL.length; i++) {
					db.execSQL(DROP_SQL[i]);
					db.execSQL(CREATE_SQL[i]);
				}
				db.setTransactionSuccessful();
			} catch(Exception e) {
				Log.e(TAG, "## " + e.getMessage(), e);
			} finally {
				db.endTransaction();
			}
		}

		/**
		 * Commits an empty transaction, so a version change leaves both tables and their rows as
		 * they were.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			try {
				db.beginTransaction();
				db.setTransactionSuccessful();
			} catch(Exception e) {
				Log.e(TAG, "## " + e.getMessage(), e);
			} finally {
				db.endTransaction();
			}
		}
	}
}
