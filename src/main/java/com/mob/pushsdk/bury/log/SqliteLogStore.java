/*
 * Keeps log rows in the SQLite database mob_l, one table per store, and tracks the row count in
 * memory so isEmpty needs no query. The constructor starts countRows in the background, which
 * either deletes the database file above 200 MB or loads the count. insert and delete then adjust
 * the count by the rows they change. A read-write lock lets queries overlap, while counting,
 * inserting and deleting each run alone.
 */
package com.mob.pushsdk.bury.log;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.mob.MobSDK;
import com.mob.pushsdk.core.common.SafeTaskRunner;
import com.mob.pushsdk.core.common.SafeTaskRunner.SafeRunnable;
import com.mob.pushsdk.utils.CollectionUtils;
import com.mob.pushsdk.utils.NullChecks;
import com.mob.tools.MobLog;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SqliteLogStore implements LogStore {

    private final DbHelper dbHelper;
    private String tableName;
    /**
     * Starts at 0, so isEmpty reports true until countRows finishes or an insert succeeds.
     */
    private AtomicLong rowCount = new AtomicLong();//数据库中的数量
    private ReadWriteLock rwLock = new ReentrantReadWriteLock();
    // 写锁
    private Lock writeLock = rwLock.writeLock();
    // 读锁
    private Lock readLock = rwLock.readLock();
    public SqliteLogStore(String tableName) {
        dbHelper = new DbHelper(tableName);
        this.tableName = dbHelper.tableName;
        SafeTaskRunner.submit(new SafeRunnable() {
            @Override
            public void safeRun() {
                countRows();
            }
        });
    }

    /**
     * 查询数据库中的条数
     * 数据库不能超过200M
     */
    public void countRows() {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            // If the file is deleted, an early return skips the count and leaves rowCount at 0,
            // which matches the now-empty store. The write lock keeps query from reading the database
            // that this call closes.
            writeLock.lock();
            // 数据库不能超过200M
            try {
                final File database = MobSDK.getContext().getDatabasePath(dbHelper.getDatabaseName());
                // 200 * 1024 * 1024 is 209,715,200 bytes; a larger file is removed together with
                // every table stored in it.
                if (database.exists() && database.length() > 200 * 1024 * 1024) {
                    database.delete();
                    return;
                }
            } catch (Throwable t) {
                MobLog.getInstance().d(t);
            }
            db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery("select count(*) from " + tableName, null);
            cursor.moveToFirst();
            long count = cursor.getLong(0);
            // Sets rather than adds: inserts that finished before this count are already in it.
            rowCount.set(count);
        } catch (Throwable t) {
            MobLog.getInstance().d(t);
        } finally {
            closeQuietly(cursor);
            closeQuietly(db);
            writeLock.unlock();
        }
    }

    /**
     * Reads only the in-memory count, so it reports empty while rows on disk have not yet been
     * counted.
     */
    @Override
    public boolean isEmpty(){
        return rowCount == null || rowCount.get() <= 0;
    }

    /**
     * 读取日志，最多50条
     *
     * @return 日志内容
     */
    public List<LogInfo> query() {
        // Returns up to 50 rows in whatever order SQLite gives, since no ordering is passed; each
        // becomes a new LogInfo rather than a pooled one, and on an error the rows read so far are
        // returned.
        final List<LogInfo> result = new ArrayList<LogInfo>();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            readLock.lock();
            db = dbHelper.getReadableDatabase();
            cursor = db.query(tableName, null,
                    null, null, null, null,
                    null, String.valueOf(50));

            while (cursor.moveToNext()) {
                LogInfo logInfo = new LogInfo();
                logInfo.setId(cursor.getInt(cursor.getColumnIndex("id")));
                logInfo.setTime(cursor.getString(cursor.getColumnIndex("time")));
                logInfo.setInfo(cursor.getString(cursor.getColumnIndex("info")));
                logInfo.setType(cursor.getInt(cursor.getColumnIndex("type")));
                result.add(logInfo);
            }
        } catch (Throwable t) {
            MobLog.getInstance().d(t);
        } finally {
            closeQuietly(cursor);
            closeQuietly(db);
            readLock.unlock();
        }
        return result;
    }

    @Override
    public void insert(LogInfo logInfo) {
        SQLiteDatabase db = null;
        try {
            writeLock.lock();
            // The lock is taken before the null check so the unlock in finally always has a
            // matching lock.
            if (NullChecks.isNull(logInfo)) {
                return;
            }
            db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("type", logInfo.getType());
            values.put("time", logInfo.getTime());
            values.put("info", logInfo.getInfo());
            long result = db.insert(tableName, null, values);
            // db.insert returns -1 on failure, so the count grows only for rows actually written.
            if (result > 0) {
                // insert 返回的是行号，计数只加一条
                this.rowCount.addAndGet(1);
            }
            MobLog.getInstance().d("s l c " + result);
        } catch (Throwable t) {
            MobLog.getInstance().d(t);
        } finally {
            closeQuietly(db);
            writeLock.unlock();
        }
    }

    /**
     * 删除已发送的日志
     *
     * @param logInfos 日志集合
     */
    public void delete(List<LogInfo> logInfos) {
        SQLiteDatabase db = null;
        int count = 0;
        try {
            writeLock.lock();
            // Same lock-before-check order as insert, for the same reason.
            if (CollectionUtils.isEmpty(logInfos)) {
                return;
            }
            db = dbHelper.getWritableDatabase();
            for (LogInfo logInfo : logInfos) {
                // Each id is deleted separately; ids that are already gone return 0 and add
                // nothing to count.
                int result = db.delete(tableName, "id = ?", new String[]{String.valueOf(logInfo.getId())});
                if (result > 0) {
                    count += result;
                }
            }
        } catch (Throwable t) {
            MobLog.getInstance().d(t);
        } finally {
            closeQuietly(db);
            // Adjusting in finally keeps rows removed before a failure subtracted; with 50 ids and
            // an error on the 31st delete, 30 are subtracted.
            if (count > 0) {
                rowCount.addAndGet(-count);
            }
            writeLock.unlock();
        }
    }

    /**
     * Every helper opens the same file mob_l at version 1; the table name defaults to log when the
     * given one is empty.
     */
    public static class DbHelper extends SQLiteOpenHelper {

        private String tableName = "log";
        private final String createSql;

        public DbHelper(String tableName) {
            super(MobSDK.getContext(), "mob_l",null, 1);
            if (!TextUtils.isEmpty(tableName)) {
                this.tableName = tableName;
            }
            createSql = "CREATE TABLE IF NOT EXISTS " +
                    this.tableName +
                    "(id INTEGER PRIMARY KEY autoincrement," +
                    "time text," +
                    "type INTEGER," +
                    "info text" +
                    ")";
        }

        /**
         * onCreate 创建表
         *
         * @param db 数据库
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(createSql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade drops this table and recreates it empty, discarding stored rows.
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            onCreate(db);
        }
    }

    /**
     * Closes when non-null and logs any failure instead of throwing, so cleanup in the finally
     * blocks cannot replace the method's normal result.
     */
    private void closeQuietly(Closeable closable) {
        try {
            if (NullChecks.isNotNull(closable)) {
                closable.close();
            }
        } catch (Throwable t) {
            MobLog.getInstance().d(t);
        }
    }

}
