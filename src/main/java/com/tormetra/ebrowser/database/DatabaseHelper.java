/*
 * Opens and versions the browser's SQLite database, whose location is chosen from storage state
 * before the helper is built. A static block sets dbPath to a .Db folder under AppConfig.dataRoot
 * when external storage is ready, and leaves the bare file name otherwise. prepareDbPath and
 * prepareDownloadDbPath can recompute the path and also create its folder; they take effect only
 * if they run before a DatabaseHelper is constructed. onCreate builds all five tables at schema
 * version 9, and onUpgrade brings older databases to the same shape with create-if-missing
 * statements and column additions whose failures are logged and skipped.
 */
package com.tormetra.ebrowser.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.tormetra.ebrowser.BrowserApplication;
import com.tormetra.ebrowser.utils.AppConfig;
import com.tormetra.ebrowser.utils.StorageUtils;

import java.io.File;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Holds the bare file name, or a full path once a storage-ready branch has run; the
	 * constructor and dbFileExists read it.
	 */
	private static String dbPath = "ledu.ebrowser.db";
	/**
	 * Folder name under dataRoot: a fixed name when dataRoot lies in the app's own /Android/data
	 * area, the package name otherwise.
	 */
	private static String appDirName = "packagename";

	/**
	 * Each call restarts from the bare file name, so repeated calls do not stack prefixes.
	 * Example: with dataRoot /sdcard/x/ and package a.b outside the private area, dbPath becomes
	 * /sdcard/x/a.b/.Db/ledu.ebrowser.db.
	 */
	public static void prepareDbPath(Context context) {
		// When storage is not ready, dbPath keeps whatever value it already had.
		if (StorageUtils.isExternalStorageReady()) {
			dbPath = "ledu.ebrowser.db";
			if (AppConfig.dataRoot
					.contains("/Android/data/" + context.getPackageName())) {//数据根目录位于应用私有目录下时，使用固定目录名
				appDirName = "packagename";
			} else {
				appDirName = context.getPackageName();
			}
			File dir = new File(AppConfig.dataRoot
					+ appDirName + File.separator + ".Db" + File.separator);
			// The folder is created here; the static block computes the same path but creates no
			// folder.
			if (!dir.exists()) {
				dir.mkdirs();
			}
			dbPath = AppConfig.dataRoot
					+ appDirName + File.separator + ".Db" + File.separator
					+ dbPath;
		} 
	}
	
	/**
	 * Puts the database under the public Downloads directory, in AppConfig.downloadSubDir, then
	 * the package name, then .Db, and rebuilds dbPath from that folder's own path.
	 */
	public static void prepareDownloadDbPath(Context context) {
		if (StorageUtils.isExternalStorageReady()) {
			dbPath = "ledu.ebrowser.db";
			File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)  
					+ File.separator + AppConfig.downloadSubDir + File.separator + context.getPackageName() + File.separator + ".Db");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			dbPath = dir.getPath() + File.separator + dbPath;
		}
	}
	static {
		// Runs once at class load and needs BrowserApplication to exist already.
		if (StorageUtils.isExternalStorageReady()) {
			dbPath = "ledu.ebrowser.db";
			String packageName = BrowserApplication.getInstance()
					.getPackageName();
			if (AppConfig.dataRoot
					.contains("/Android/data/" + packageName)) {
				appDirName = "packagename";
			} else {
				appDirName = BrowserApplication.getInstance()
						.getPackageName();
			}
			dbPath = AppConfig.dataRoot
					+ appDirName + File.separator + ".Db" + File.separator
					+ dbPath;
		}
	}

	public DatabaseHelper(Context context) {
		// Version 9 is compared with the version stored in the file: a fresh file goes to onCreate
		// and a lower stored version goes to onUpgrade. A relative dbPath opens inside the app's
		// database directory.
		super(context, dbPath, null, 9);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A fresh install goes only through this method, so these columns must match what
		// onUpgrade produces.
		db.execSQL("CREATE TABLE IF NOT EXISTS record (id INTEGER PRIMARY KEY, "
				+ " url varchar(100) ," +
				"title varchar(100)," +
				"timestamp long , " +
				"type int , " +
				"weight int , " +
				"orderby long," +
				"filetype int," +
				"parentfileid long)");
		db.execSQL("CREATE TABLE IF NOT EXISTS lable(id INTEGER PRIMARY KEY, " +
				"title varchar(100),href varchar(100),img varchar(100)," +
				"key varchar(100),siteid int,positionid int,statisticid int,color varchar(10))");
		db.execSQL("CREATE TABLE IF NOT EXISTS sug(id INTEGER PRIMARY KEY, title varchar(100),url varchar(200))");
		// 修改队列：记录时间戳及是否为删除
		db.execSQL("CREATE TABLE IF NOT EXISTS modifyqueue(timestamp long PRIMARY KEY, isdel int default 0)");
		// 保存脚本内容
		db.execSQL("CREATE TABLE IF NOT EXISTS script(id INTEGER PRIMARY KEY, " +
				"downloadid int , " +
				"title varchar(100)," +
				"domain varchar(100)," +
				"switchtype int," +
				"jshtml varchar(500)," +
				"addfrom int)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Equal versions need no changes.
		if (oldVersion == newVersion) {
			return;
		}
		// Creates the original narrow record table if it is missing; the ALTER statements below
		// then add orderby, filetype and parentfileid.
		db.execSQL("CREATE TABLE IF NOT EXISTS record (id INTEGER PRIMARY KEY, "
				+ " url varchar(100) ," +
				"title varchar(100),timestamp long , " +
				"type int , " +
				"weight int)");
		db.execSQL("CREATE TABLE IF NOT EXISTS sug(id INTEGER PRIMARY KEY, title varchar(100),url varchar(200))");
		db.execSQL("CREATE TABLE IF NOT EXISTS lable(id INTEGER PRIMARY KEY, " +
				"title varchar(100),href varchar(100),img varchar(100)," +
				"key varchar(100),siteid int,positionid int,statisticid int,color varchar(10))");

		// Each column addition has its own try because SQLite rejects adding a column that already
		// exists; catching the error lets the upgrade go on.
		try {
			db.execSQL("ALTER TABLE record ADD orderby long default "
					+ 0);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			db.execSQL("ALTER TABLE record ADD orderby long default "
					+ 0);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// If filetype already exists, the parentfileid addition and the orderby backfill in this
		// block are skipped with it.
		try {
			db.execSQL("ALTER TABLE record ADD filetype int default 0");

			db.execSQL("ALTER TABLE record ADD parentfileid long default 0");

			// Rows of type 2 that have no order take their timestamp; for example, timestamp 1700
			// with orderby 0 becomes orderby 1700.
			db.execSQL("update record set orderby = timestamp where type = 2 and orderby = 0");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			// 修改队列：记录时间戳及是否为删除
			db.execSQL("CREATE TABLE IF NOT EXISTS modifyqueue(timestamp long PRIMARY KEY, isdel int default 0)");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			// 保存脚本内容
			db.execSQL("CREATE TABLE IF NOT EXISTS script(id INTEGER PRIMARY KEY, " +
					"downloadid int ," +
					"title varchar(100)," +
					"domain varchar(100)," +
					"switchtype int," +
					"jshtml varchar(500)," +
					"addfrom int)");
		} catch (SQLException throwables) {
			throwables.printStackTrace();
		}
	}
	/**
	 * Lets callers check for the file without opening the database, which would create it.
	 */
	public boolean dbFileExists(){
		// A bare name lives in the app's database directory, where SQLiteOpenHelper puts it.
		File f = new File(dbPath).isAbsolute() ? new File(dbPath) : BrowserApplication.getInstance().getDatabasePath(dbPath);
		return f.exists();
	}

}
