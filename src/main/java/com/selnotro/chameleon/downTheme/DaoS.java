/*
 * Keeps theme state in SQLite: filestate holds one row per theme with its download progress and
 * state code, and history holds one row per title. The database is created on first use with a
 * single bundled row. getFileState reads every filestate row into FileState objects, and
 * saveHisInfos inserts or replaces history entries.
 */
package com.selnotro.chameleon.downTheme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** The app's SQLite store: the themes it holds and the download history. */
public class DaoS extends SQLiteOpenHelper {

    public DaoS(Context context) {
        // Version 1 with an empty onUpgrade: the tables are created from scratch only when the
        // database file does not exist yet.
        super(context, "theme.db", null, 1);
    }

    /**
     * Runs only when theme.db is first created, so the bundled row is inserted once for each new
     * database.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE filestate (title TEXT, imgurl TEXT, url TEXT, filesize INTEGER,"
                + " completesize INTEGER, state INTEGER)");
        db.execSQL("CREATE TABLE history (title TEXT PRIMARY KEY, imgurl TEXT)");
        // The bundled theme, installed with the app.
        ContentValues bundled = new ContentValues();
        bundled.put("title", "默认主题");
        bundled.put("imgurl", "local");
        bundled.put("url", "local");
        bundled.put("filesize", 0);
        bundled.put("completesize", 0);
        bundled.put("state", 0);
        db.insert("filestate", null, bundled);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<FileState> getFileState() {
        List<FileState> states = new ArrayList<FileState>();
        Cursor c = getReadableDatabase().query("filestate", new String[] {"title", "imgurl", "url",
                "filesize", "completesize", "state"}, null, null, null, null, null);
        // Column indexes follow the projection order above; with no selection every row is read,
        // the bundled one included.
        while (c.moveToNext()) {
            FileState fs = new FileState();
            fs.setTitle(c.getString(0));
            fs.setImgUrl(c.getString(1));
            fs.setUrl(c.getString(2));
            fs.setFileSize(c.getInt(3));
            fs.setCompleteSize(c.getInt(4));
            fs.setState(c.getInt(5));
            states.add(fs);
        }
        c.close();
        return states;
    }

    /** Stores the download history: each title once, however often the list is passed. */
    public void saveHisInfos(List<HistoryInfo> infos, Context context) {
        SQLiteDatabase db = getWritableDatabase();
        for (HistoryInfo info : infos) {
            ContentValues values = new ContentValues();
            values.put("title", info.getTitle());
            values.put("imgurl", info.getImgUrl());
            // title is the primary key, so a repeated title replaces its row: saving [a, b] and
            // then [b, c] leaves a, b and c.
            db.insertWithOnConflict("history", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
