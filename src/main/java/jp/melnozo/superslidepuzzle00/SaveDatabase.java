/*
 * Stores game progress in the SQLite file save.db: one row in state, 18 stage rows, one style row
 * and five color rows, all filled with starting values when the file is first made. The
 * constructor opens a writable connection into a static field, so the static load and save methods
 * work only after an instance exists and use the one built last. Every save method updates
 * existing rows and none inserts, so a stage id outside 1 to 18 changes nothing.
 */
package jp.melnozo.superslidepuzzle00;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

public final class SaveDatabase extends SQLiteOpenHelper {
	/**
	 * Shared by every static method; null until the first constructor call.
	 */
	private static SQLiteDatabase db;

	public SaveDatabase(Context context) {
		super(context, "save.db", null, 1);
		// A connection held from an earlier instance is closed before this one opens its own.
		if(db != null) {
            db.close();
        }
        // Opening for writing runs onCreate the first time save.db does not exist.
        db = getWritableDatabase();
	}

	/**
	 * After this the shared connection cannot be used until a new instance is built.
	 */
	public void close() {
		if(db != null) {
			db.close();
		}
	}

	@Override
    public void onCreate(SQLiteDatabase db) {
		// The single state row starts with name guest and every number at 0.
		db.execSQL(
				"create table state" +
					"('_id' INTEGER primary key," +
					"'finished_stage' INTEGER," +
					"'sound' INTEGER," +
					"'language' INTEGER," +
                    "'name' text," +
                    "'phone_num' INTEGER" +
					")"
		);
        ContentValues condition;
        condition = new ContentValues();
        condition.put("_id", 1);
        condition.put("finished_stage", 0);
        condition.put("sound", 0);
        condition.put("language", 0);
        condition.put("name", "guest");
        condition.put("phone_num", 0);
        db.insert("state", null, condition);
		db.execSQL(
				"create table stage" +
					"('_id' INTEGER primary key," +
					"'flg' INTEGER," +
					"'minutes' INTEGER," +
                    "'ten_seconds' INTEGER," +
					"'seconds' INTEGER," +
                    "'star' INTEGER" +
					")"
		);
		// _id is left out, so SQLite numbers the new rows 1 to 18 in insert order.
		SQLiteStatement stm = db.compileStatement("insert into stage(flg,minutes,ten_seconds,seconds,star) values(?,?,?,?,?);");
		int i;
		// One transaction makes the 18 inserts land together or not at all.
		db.beginTransaction();
		try {
			for(i = 1; i < 19; i++) {
				stm.bindLong(1, 0);
				stm.bindLong(2, 0);
                stm.bindLong(3, 0);
				stm.bindLong(4, 0);
                stm.bindLong(5, 0);
				stm.executeInsert();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		stm.close();		
		db.execSQL(
				"create table style" +
					"('_id' INTEGER primary key," +
					"'style' INTEGER" +
					")"
		);
		condition = new ContentValues();
		condition.put("_id", 1);
		// Style 3 is the starting choice; loadStyleColors uses this number as a color row id.
		condition.put("style", 3);
		db.insert("style", null, condition);
		// Each entry is red, green, blue; entry i becomes color row _id i + 1.
		int[][] color = {
                {204, 0, 102},
                {0, 204, 102},
                {0, 51, 255},
                {255, 153, 0},
				{200, 200, 200}
		};
		db.execSQL(
				"create table color" +
					"('_id' INTEGER primary key," +
               		"'color_red' INTEGER," +
               		"'color_green' INTEGER," +
               		"'color_blue' INTEGER" +
               		")"
		);
		stm = db.compileStatement("insert into color(color_red,color_green,color_blue) values(?,?,?);");
		db.beginTransaction();
		try {
			for(i = 0; i < 5; i++) {
				stm.bindLong(1, color[i][0]);
               	stm.bindLong(2, color[i][1]);
               	stm.bindLong(3, color[i][2]);
               	stm.executeInsert();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		stm.close();
    }

	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 何もしない
    }

	/**
	 * loadStyleColors later reads the color row whose _id equals num; the five color rows have ids
	 * 1 to 5.
	 */
	public static void saveStyle(int num) {
		ContentValues values = new ContentValues();
		values.put("style", num);
		db.update("style", values, "_id=1", null);	
	}

    public static void saveStage(int stageNum, int minutes, int tenSeconds, int seconds, int star) {
		// flg is not written here; setStageFlag sets it separately.
		String stage = "_id=" + stageNum;
		ContentValues values = new ContentValues();
		values.put("minutes", minutes);
        values.put("ten_seconds", tenSeconds);
		values.put("seconds", seconds);
        values.put("star", star);
		db.update("stage", values, stage, null);
	}

    public static void saveName(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        db.update("state", values, "_id=1", null);
    }

	/**
	 * Returns finished_stage, sound, language and phone_num in that order; cursor column 0 is _id
	 * and is skipped, and name comes from loadName instead.
	 */
	public static int[] loadState() {
		int[] state = new int[4];
		Cursor db_c = db.query("state",
				new String[]{
					"_id",
					"finished_stage",
					"sound",
					"language",
                    "phone_num"
				},
				"_id=1",
				null,
				null,
				null,
				null
		);
		// onCreate inserts the _id 1 row, so the cursor's first row is that row.
		db_c.moveToFirst();
        state[0] = db_c.getInt(1);
        state[1] = db_c.getInt(2);
        state[2] = db_c.getInt(3);
        state[3] = db_c.getInt(4);
		db_c.close();
		return state;
	}
    
    public static String loadName() {
        Cursor db_c = db.query("state",
                               new String[]{
                               "_id",
                               "name"
                               },
                               "_id=1",
                               null,
                               null,
                               null,
                               null
                               );
        db_c.moveToFirst();
        String name = db_c.getString(1);
        db_c.close();
        return name;
    }

	public static void saveFinishedStage(int num) {
		ContentValues values = new ContentValues();
		values.put("finished_stage", num);
		db.update("state", values, "_id=1", null);
	}	

	/**
	 * Sets flg to 1 for one stage; nothing here clears it back to 0.
	 */
	public static void setStageFlag(int stageNum) {
		String stage = "_id=" + stageNum;
		ContentValues values = new ContentValues();
		values.put("flg", 1);
		db.update("stage", values, stage, null);
	}

	/**
	 * Returns the stored style number followed by the red, green and blue of the color row with
	 * that _id; the starting style 3 gives {3, 0, 51, 255}.
	 */
	public static int[] loadStyleColors() {
		Cursor db_c = db.query("style",
				new String[]{
					"_id",
					"style"
				},
				"_id=1",
				null,
				null,
				null,
				null
		);
		db_c.moveToFirst();
		int num = db_c.getInt(1);
		db_c.close();
		// The style number becomes the bound argument that selects the color row.
		String style = Integer.toString(num);
		int[] colors = new int[4];
		colors[0] = num;
		db_c = db.query("color",
				new String[]{
					"_id",
					"color_red",
					"color_green",
					"color_blue",
				},
				"_id=?",
                new String[]{
                    style
                },
				null,
				null,
				null
		);
		db_c.moveToFirst();
		colors[1] = db_c.getInt(1);
		colors[2] = db_c.getInt(2);		
		colors[3] = db_c.getInt(3);		
		db_c.close();
		return colors;
	}

	public static void savePlayerId(int id) {
		ContentValues values = new ContentValues();
		values.put("phone_num", id);
		db.update("state", values, "_id=1", null);
	}
	
	/**
	 * Returns one array per stage row in cursor order, each as flg, minutes, ten_seconds, seconds,
	 * star with _id dropped; a new database gives 18 rows of zeros.
	 */
	public static int[][] loadStages() {
		Cursor db_c = db.query("stage",
				new String[]{
					"_id",
					"flg",
					"minutes",
                    "ten_seconds",
					"seconds",
                    "star",
				},
				null,
				null,
				null,
				null,
				null
		);
        int count;
        count = db_c.getCount();
        int[][] stages = new int[count][5];
		db_c.moveToFirst();
		for(int i = 0; i < count; i++) {
            stages[i][0] = db_c.getInt(1);
            stages[i][1] = db_c.getInt(2);
            stages[i][2] = db_c.getInt(3);
            stages[i][3] = db_c.getInt(4);
            stages[i][4] = db_c.getInt(5);
			db_c.moveToNext();
		}
		db_c.close();
		return stages;
	}
}
