/*
 * Lets pages open, query, change and close SQLite databases, which stay open between calls in the
 * shared EngineConstants.databaseCache. Every method turns name and path into a file key through
 * databaseFile, so later calls must pass the same name and path used to open. openDatabase has to
 * come first: executeSql and selectSql throw IllegalStateException through find when nothing is
 * cached under the key.
 */
package db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.pelronor.hybird.md.engine.util.EngineConstants;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import log.AppLogger;

/**
 * 页面的本地数据库：按 name/path 打开的数据库缓存在 EngineConstants.databaseCache 中（键为数据库文件路径）
 */
public class DatabaseHelper {

	/**
	 * @param params name:数据库名字，path:数据库文件路径[可选，默认为应用的数据库目录]
	 */
	public boolean openDatabase(Context context, String params) throws JSONException {
		JSONObject json = new JSONObject(params);
		String name = json.optString("name");
		// A missing or empty name fails before any file is touched.
		if (TextUtils.isEmpty(name)) {
			return false;
		}
		String file = databaseFile(name, json.optString("path"), context);
		// Opening twice is harmless: the cached handle is reused and no second connection is made.
		if (EngineConstants.databaseCache.containsKey(file)) {
			return true;
		}
		try {
			// Creates missing parent folders, so a custom path may point into a new directory.
			new File(file).getParentFile().mkdirs();
			EngineConstants.databaseCache.put(file, SQLiteDatabase.openOrCreateDatabase(file, null));
			return true;
		} catch (SQLiteException e) {
			AppLogger.error("openDatabase " + file + ": " + e.getMessage());
			return false;
		}
	}

	public boolean closeDatabase(String name, String path, Context context) {
		SQLiteDatabase db = EngineConstants.databaseCache.remove(databaseFile(name, path, context));
		if (db == null) {
			return false;
		}
		db.close();
		return true;
	}

	/**
	 * @param operation begin / commit / rollback
	 */
	public boolean transaction(String name, String path, String operation, Context context) {
		SQLiteDatabase db = EngineConstants.databaseCache.get(databaseFile(name, path, context));
		if (db == null) {
			return false;
		} else if ("begin".equals(operation)) {
			db.beginTransaction();
		} else if (("commit".equals(operation) || "rollback".equals(operation)) && db.inTransaction()) {
			if ("commit".equals(operation)) {
				db.setTransactionSuccessful();
			}
			db.endTransaction();
		} else {
			// Also reached for an unknown operation, or for commit/rollback with no transaction
			// open.
			return false;
		}
		return true;
	}

	public Object executeSql(String name, String path, String sql, Context context) {
		find(name, path, context).execSQL(sql);
		// The result is always true; a failing statement throws from execSQL instead.
		return true;
	}

	/**
	 * @return 每行一个 Map（列名 → 值）
	 */
	public Object selectSql(String name, String path, String sql, Context context) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		Cursor cursor = find(name, path, context).rawQuery(sql, null);
		try {
			while (cursor.moveToNext()) {
				// LinkedHashMap keeps the columns in the query's order.
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					// Each cell is typed on its own: INTEGER becomes Long, FLOAT becomes Double,
					// NULL becomes null, and anything else goes through getString.
					switch (cursor.getType(i)) {
					case Cursor.FIELD_TYPE_NULL:
						row.put(cursor.getColumnName(i), null);
						break;
					case Cursor.FIELD_TYPE_INTEGER:
						row.put(cursor.getColumnName(i), cursor.getLong(i));
						break;
					case Cursor.FIELD_TYPE_FLOAT:
						row.put(cursor.getColumnName(i), cursor.getDouble(i));
						break;
					default:
						row.put(cursor.getColumnName(i), cursor.getString(i));
					}
				}
				rows.add(row);
			}
		} finally {
			// Closed in finally, so a failure while reading rows still releases the cursor.
			cursor.close();
		}
		return rows;
	}

	private SQLiteDatabase find(String name, String path, Context context) {
		SQLiteDatabase db = EngineConstants.databaseCache.get(databaseFile(name, path, context));
		if (db == null) {
			throw new IllegalStateException("数据库未打开: " + name);
		}
		return db;
	}

	private static String databaseFile(String name, String path, Context context) {
		// With no path, the name is looked up in the app's database folder. With a path, the name
		// plays no part in the key.
		if (TextUtils.isEmpty(path)) {
			return context.getDatabasePath(name).getPath();
		}
		return MDModlueUtil.getRealFilePath(path, context);
	}
}
