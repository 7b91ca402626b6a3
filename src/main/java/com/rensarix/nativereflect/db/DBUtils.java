package com.rensarix.nativereflect.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;

import com.rensarix.nativereflect.MyApplication;
import com.rensarix.nativereflect.db.bean.AddGame;
import com.rensarix.nativereflect.db.bean.DefineContent;
import com.rensarix.nativereflect.db.bean.DefineTitle;
import com.rensarix.nativereflect.db.bean.KeyConfig;
import com.rensarix.nativereflect.db.inf.IDBCallback;
import com.rensarix.nativereflect.db.inf.IDBQueryCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's database: added games, saved key configs and the preset tables. Every call runs in
 * order on the database thread, and its result goes to the callback on that thread, so callers
 * post to the main thread themselves.
 */
public class DBUtils extends SQLiteOpenHelper {
    private static final String DB_NAME = "nativereflect.db";
    private static final int DB_VERSION = 1;
    private static DBUtils instance;
    private Context context;
    private HandlerThread handlerThread;
    private Handler mHandler;

    /**
     * One helper per application instance. A process has a single one; when another appears (an
     * emulated run starts a new application) the old helper's thread is stopped with it.
     */
    public static synchronized DBUtils getInstance() {
        if (instance == null || instance.context != MyApplication.getApplication()) {
            if (instance != null) {
                instance.handlerThread.quit();
            }
            instance = new DBUtils(MyApplication.getApplication());
        }
        return instance;
    }

    private DBUtils(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
        handlerThread = new HandlerThread("db");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A game is added once: the package name is unique.
        db.execSQL("CREATE TABLE " + AddGame.TABLE_NAME + " (id INTEGER PRIMARY KEY AUTOINCREMENT, pkgName TEXT NOT NULL UNIQUE, appName TEXT)");
        // name is the game's package; one game keeps one config per description.
        db.execSQL("CREATE TABLE " + KeyConfig.TABLE_NAME + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, detail TEXT, config TEXT, UNIQUE (name, detail))");
        db.execSQL("CREATE TABLE " + DefineTitle.TABLE_NAME + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, pkgName TEXT, content_id INTEGER)");
        db.execSQL("CREATE TABLE " + DefineContent.TABLE_NAME + " (id INTEGER PRIMARY KEY AUTOINCREMENT, content_id INTEGER, pkgName TEXT, title TEXT, introduce TEXT, config TEXT, extra TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }

    /**
     * Reports the new row id, or false and -1 when the row is refused (a second add of one game,
     * a second save of one config).
     */
    public void insert(final DBBaseBean bean, final IDBCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                long id = getWritableDatabase().insert(bean.getTable(), null, bean.getInsert());
                if (callback != null) {
                    callback.callback(id != -1, id);
                }
            }
        });
    }

    /**
     * Inserts all rows or none; reports the last new row id.
     */
    public void insert(final List<DBBaseBean> beans, final IDBCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = getWritableDatabase();
                long id = -1;
                boolean result;
                db.beginTransaction();
                try {
                    for (DBBaseBean bean : beans) {
                        id = db.insertOrThrow(bean.getTable(), null, bean.getInsert());
                    }
                    db.setTransactionSuccessful();
                    result = true;
                } catch (SQLException e) {
                    id = -1;
                    result = false;
                } finally {
                    db.endTransaction();
                }
                if (callback != null) {
                    callback.callback(result, id);
                }
            }
        });
    }

    /**
     * Deletes the rows of the bean's table that match where and args; reports the count.
     */
    public void delete(final DBBaseBean bean, final String where, final String[] args, final IDBCallback callback) {
        deleteRows(bean.getTable(), where, args, callback);
    }

    public void clear(final String table, final IDBCallback callback) {
        deleteRows(table, null, null, callback);
    }

    public void deleteGame(final String pkgName, final IDBCallback callback) {
        deleteRows(AddGame.TABLE_NAME, "pkgName=?", new String[]{pkgName}, callback);
    }

    private void deleteRows(final String table, final String where, final String[] args, final IDBCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                long count;
                boolean result;
                try {
                    count = getWritableDatabase().delete(table, where, args);
                    result = true;
                } catch (SQLException e) {
                    count = -1;
                    result = false;
                }
                if (callback != null) {
                    callback.callback(result, count);
                }
            }
        });
    }

    /**
     * The added games in the order they were added.
     */
    public void getAddGame(final IDBQueryCallback<List<AddGame>> callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<AddGame> list = new ArrayList<>();
                Cursor cursor = getReadableDatabase().query(AddGame.TABLE_NAME, new String[]{"id", "pkgName", "appName"}, null, null, null, null, "id");
                while (cursor.moveToNext()) {
                    list.add(new AddGame(cursor.getLong(0), cursor.getString(1), cursor.getString(2)));
                }
                cursor.close();
                callback.result(list);
            }
        });
    }

    /**
     * The game's config with this id: one row, or none when it was deleted.
     */
    public void getDefaultConfig(final String pkgName, final long id, final IDBQueryCallback<List<KeyConfig>> callback) {
        queryConfig("name=? AND id=?", new String[]{pkgName, String.valueOf(id)}, callback);
    }

    /**
     * All configs saved for the game, oldest first.
     */
    public void getAllConfig(final String pkgName, final IDBQueryCallback<List<KeyConfig>> callback) {
        queryConfig("name=?", new String[]{pkgName}, callback);
    }

    private void queryConfig(final String where, final String[] args, final IDBQueryCallback<List<KeyConfig>> callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<KeyConfig> list = new ArrayList<>();
                Cursor cursor = getReadableDatabase().query(KeyConfig.TABLE_NAME, new String[]{"id", "name", "detail", "config"}, where, args, null, null, "id");
                while (cursor.moveToNext()) {
                    list.add(new KeyConfig(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
                }
                cursor.close();
                callback.result(list);
            }
        });
    }

    /**
     * The preset groups of the package.
     */
    public void getDefineTitleConfig(final String pkgName, final IDBQueryCallback<List<DefineTitle>> callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<DefineTitle> list = new ArrayList<>();
                Cursor cursor = getReadableDatabase().query(DefineTitle.TABLE_NAME, new String[]{"name", "pkgName", "content_id"}, "pkgName=?", new String[]{pkgName}, null, null, "id");
                while (cursor.moveToNext()) {
                    list.add(new DefineTitle(cursor.getString(0), cursor.getString(1), cursor.getInt(2)));
                }
                cursor.close();
                callback.result(list);
            }
        });
    }

    /**
     * The presets of the package's group contentId.
     */
    public void getDefineContent(final String pkgName, final int contentId, final IDBQueryCallback<List<DefineContent>> callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<DefineContent> list = new ArrayList<>();
                Cursor cursor = getReadableDatabase().query(DefineContent.TABLE_NAME, new String[]{"content_id", "pkgName", "title", "introduce", "config", "extra"}, "pkgName=? AND content_id=?", new String[]{pkgName, String.valueOf(contentId)}, null, null, "id");
                while (cursor.moveToNext()) {
                    list.add(new DefineContent(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5)));
                }
                cursor.close();
                callback.result(list);
            }
        });
    }
}
