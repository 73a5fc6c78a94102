/*
 * Keeps a SQLite database with a camera table and a video/picture table behind one shared
 * instance. Camera rows are added, then updated and deleted by address and port. ipfetchAllCameras
 * returns them in _id order with name, addr, port, user and pwd at indexes 1 to 5, and callers
 * read them by position. Video and picture rows are inserted with a device id, path, type and date
 * text, and queried by those fields.
 */
package object.p2pipcam.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "ipcamera.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_IPCAMERA = "ipcamera";
	private static final String TABLE_VIDEOPICTURE = "videopicture";

	private static DataBaseHelper instance = null;

	public static synchronized DataBaseHelper getInstance(Context context) {
		if (instance == null) {
			// Holding the application context keeps the singleton from holding on to whichever
			// activity asked for it first.
			instance = new DataBaseHelper(context.getApplicationContext());
		}
		return instance;
	}

	private DataBaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table " + TABLE_IPCAMERA
				+ " (_id integer primary key autoincrement, name text, addr text, port text, user text, pwd text)");
		db.execSQL("create table " + TABLE_VIDEOPICTURE
				+ " (_id integer primary key autoincrement, did text, filepath text, type text, date text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Cursor ipfetchAllCameras() {
		return getReadableDatabase().query(TABLE_IPCAMERA,
				new String[] { "_id", "name", "addr", "port", "user", "pwd" },
				null, null, null, null, "_id");
	}

	public long ipaddCamera(String name, String addr, String port,
			String user, String pwd) {
		// Returns the new row id, or -1 if the insert fails, as SQLiteDatabase.insert does. No
		// uniqueness is enforced here, so callers check for duplicates themselves.
		return getWritableDatabase().insert(TABLE_IPCAMERA, null,
				cameraValues(name, addr, port, user, pwd));
	}

	public int ipupdateCamera(String oldaddr, String oldport, String name,
			String addr, String port, String user, String pwd) {
		// Every row whose addr and port equal the old pair is rewritten; the return value is the
		// number of rows changed, 0 if none matched.
		return getWritableDatabase().update(TABLE_IPCAMERA,
				cameraValues(name, addr, port, user, pwd),
				"addr=? and port=?", new String[] { oldaddr, oldport });
	}

	public int ipdeleteCamera(String addr, String port) {
		// Removes every row with that address and port and returns how many were removed.
		return getWritableDatabase().delete(TABLE_IPCAMERA,
				"addr=? and port=?", new String[] { addr, port });
	}

	private ContentValues cameraValues(String name, String addr, String port,
			String user, String pwd) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("addr", addr);
		values.put("port", port);
		values.put("user", user);
		values.put("pwd", pwd);
		return values;
	}

	public long createVideoOrPic(String did, String filepath, String type,
			String date) {
		ContentValues values = new ContentValues();
		values.put("did", did);
		values.put("filepath", filepath);
		values.put("type", type);
		values.put("date", date);
		return getWritableDatabase().insert(TABLE_VIDEOPICTURE, null, values);
	}

	public Cursor queryAllPicture(String did) {
		// Only rows whose type is exactly 'picture' match, returned in _id order.
		return getReadableDatabase().query(TABLE_VIDEOPICTURE, null,
				"did=? and type=?", new String[] { did, "picture" }, null,
				null, "_id");
	}

	public Cursor queryVideoOrPictureByDate(String did, String date,
			String type) {
		return getReadableDatabase().query(TABLE_VIDEOPICTURE, null,
				"did=? and date=? and type=?",
				new String[] { did, date, type }, null, null, "_id");
	}
}
