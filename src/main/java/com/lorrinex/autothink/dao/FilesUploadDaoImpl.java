/*
 * Keeps the FILES_DETAILS rows that hold each job and event's comments, customer name, captured
 * picture count and upload status, and reads them back as FilesUploadInfo objects. The constructor
 * builds one insertion adapter and one shared statement per fixed delete or update, all bound to
 * the given database. Each delete or update acquires its statement, binds arguments in the SQL's
 * placeholder order, runs it inside a transaction and releases it afterwards. Each read fills a
 * pooled query, maps every cursor row onto a new FilesUploadInfo by column name and returns the
 * list. The value 1000 links writes and reads: markUploaded writes it, and getPending,
 * getFirstPending and getByKeys skip rows that hold it.
 */
package com.lorrinex.autothink.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.lorrinex.autothink.entity.FilesUploadInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Room binding for FilesUploadDao; each write runs inside its own transaction and
 * reuses one shared prepared statement.
 */
public final class FilesUploadDaoImpl implements FilesUploadDao {
  /**
   * Database that compiles every statement here and owns the transactions the write methods open
   * and commit.
   */
  private final RoomDatabase __db;

  /**
   * Writes one FilesUploadInfo per insert call, using the INSERT statement and column binding set
   * up in the constructor.
   */
  private final androidx.room.EntityInsertionAdapter<FilesUploadInfo> __insertionAdapterOfFilesUploadInfo;

  /**
   * Each SharedSQLiteStatement below compiles its fixed SQL once and hands it out through acquire.
   * A caller that acquires while the statement is in use gets a newly compiled one instead, so
   * every acquire must be followed by a release.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByJobId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByKeys;

  private final SharedSQLiteStatement __preparedStmtOfUpdateProgress;

  private final SharedSQLiteStatement __preparedStmtOfUpdateStatus;

  private final SharedSQLiteStatement __preparedStmtOfMarkUploaded;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByJobAndStatus;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public FilesUploadDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFilesUploadInfo = new androidx.room.EntityInsertionAdapter<FilesUploadInfo>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores an Id of 0 as NULL and any other Id as given, so an entity left at
        // id 0 does not write a literal 0 key. OR ABORT makes a constraint conflict fail the
        // statement with an exception, which insert() turns into a rollback.
        return "INSERT OR ABORT INTO `FILES_DETAILS` (`Id`,`COLUMN_JOB_ID`,`COLUMN_EVENT_STATUS`,`COLUMN_COMMENTS`,`customer_name`,`captured_pics_count`,`FILES_UPLOAD_STATUS`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, FilesUploadInfo value) {
        // Positions 1 to 7 follow the column list in the INSERT, and changing either side alone
        // would write values into the wrong columns. Nullable strings go in as SQL NULL, while id,
        // picture count and upload status are bound as numbers.
        stmt.bindLong(1, value.getId());
        if (value.getJobId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getJobId());
        }
        if (value.getEventStatus() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getEventStatus());
        }
        if (value.getComments() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getComments());
        }
        if (value.getCustomerName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getCustomerName());
        }
        stmt.bindLong(6, value.getPicsCount());
        stmt.bindLong(7, value.getFilesUploadStatus());
      }
    };
    this.__preparedStmtOfDeleteByJobId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM FILES_DETAILS WHERE COLUMN_JOB_ID=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByKeys = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM FILES_DETAILS WHERE COLUMN_JOB_ID=? and COLUMN_EVENT_STATUS=?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateProgress = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE FILES_DETAILS SET FILES_UPLOAD_STATUS=?, customer_name=? WHERE COLUMN_JOB_ID=? AND COLUMN_EVENT_STATUS=?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE FILES_DETAILS SET FILES_UPLOAD_STATUS=? WHERE COLUMN_JOB_ID=? AND COLUMN_EVENT_STATUS=?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkUploaded = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The status is fixed at 1000 in the SQL, the value the pending queries exclude, so a
        // marked row drops out of getPending, getFirstPending and getByKeys.
        final String _query = "UPDATE FILES_DETAILS SET FILES_UPLOAD_STATUS=1000 WHERE COLUMN_JOB_ID=? AND COLUMN_EVENT_STATUS=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByJobAndStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM FILES_DETAILS WHERE COLUMN_JOB_ID=? AND COLUMN_EVENT_STATUS=?";
        return _query;
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM FILES_DETAILS";
        return _query;
      }
    };
  }

  @Override
  public void insert(FilesUploadInfo filesUploadInfo) {
    // Room's guard that throws if this blocking call is made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfFilesUploadInfo.insert(filesUploadInfo);
      // Marking success before endTransaction is what commits. If the insert throws, this line is
      // skipped and endTransaction rolls the insert back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByJobId(String jobId) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before binding and released only in the finally block, so it is
    // returned even when the delete throws.
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByJobId.acquire();
    // A null jobId is bound as SQL NULL, and COLUMN_JOB_ID=NULL is never true, so a null id
    // deletes no rows, including rows whose job id is NULL.
    if (jobId == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, jobId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByJobId.release(_stmt);
    }
  }

  /**
   * Deletes every row matching both job id and event status; its SQL matches the same rows as
   * deleteByJobAndStatus.
   */
  @Override
  public void deleteByKeys(String jobId, String evenStatus) {
    __db.assertNotSuspendingTransaction();
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByKeys.acquire();
    if (jobId == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, jobId);
    }
    if (evenStatus == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, evenStatus);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByKeys.release(_stmt);
    }
  }

  @Override
  public void updateProgress(String jobId, String evenStatus, String customer_name, int status) {
    __db.assertNotSuspendingTransaction();
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfUpdateProgress.acquire();
    // Argument 1 is the new status and 2 the customer name, matching the SET clause; job id and
    // event status fill the WHERE clause at 3 and 4. For example, updateProgress("J1", "E1", "X",
    // 5) sets status 5 and name X on every row with job J1 and event E1.
    _stmt.bindLong(1, status);
    if (customer_name == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, customer_name);
    }
    if (jobId == null) {
      _stmt.bindNull(3);
    } else {
      _stmt.bindString(3, jobId);
    }
    if (evenStatus == null) {
      _stmt.bindNull(4);
    } else {
      _stmt.bindString(4, evenStatus);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateProgress.release(_stmt);
    }
  }

  @Override
  public void updateStatus(String jobId, String evenStatus, int status) {
    __db.assertNotSuspendingTransaction();
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStatus.acquire();
    // Only FILES_UPLOAD_STATUS changes, and the stored customer name is left as it is, unlike
    // updateProgress. Every row matching both keys is updated, not just the first.
    _stmt.bindLong(1, status);
    if (jobId == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, jobId);
    }
    if (evenStatus == null) {
      _stmt.bindNull(3);
    } else {
      _stmt.bindString(3, evenStatus);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateStatus.release(_stmt);
    }
  }

  @Override
  public void markUploaded(String jobKey, String offlineKey) {
    // jobKey and offlineKey are matched against COLUMN_JOB_ID and COLUMN_EVENT_STATUS in that
    // order. A null for either matches nothing, so no row is marked.
    __db.assertNotSuspendingTransaction();
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfMarkUploaded.acquire();
    if (jobKey == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, jobKey);
    }
    if (offlineKey == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, offlineKey);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkUploaded.release(_stmt);
    }
  }

  @Override
  public void deleteByJobAndStatus(String jobId, String evenStatus) {
    __db.assertNotSuspendingTransaction();
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByJobAndStatus.acquire();
    if (jobId == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, jobId);
    }
    if (evenStatus == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, evenStatus);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByJobAndStatus.release(_stmt);
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    // There are no arguments to bind: the statement removes every FILES_DETAILS row in one
    // transaction.
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public List<FilesUploadInfo> getFirstPending() {
    // Only rows whose status is not 1000 qualify. Without an ORDER BY, the query does not fix
    // which pending row comes back. A NULL status would also be skipped, since NULL != 1000 is not
    // true.
    final String _sql = "Select * FROM FILES_DETAILS WHERE FILES_UPLOAD_STATUS != 1000 LIMIT 1";
    // Borrows a pooled query object with zero arguments; the release in the finally block returns
    // it to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs outside any explicit transaction; false asks for no copy of the cursor, and null means
    // no cancellation signal.
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name rather than position, so a missing column throws here
      // instead of reading the wrong field.
      final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
      final int _cursorIndexOfJobId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "COLUMN_JOB_ID");
      final int _cursorIndexOfEventStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "COLUMN_EVENT_STATUS");
      final int _cursorIndexOfComments = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "COLUMN_COMMENTS");
      final int _cursorIndexOfCustomerName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "customer_name");
      final int _cursorIndexOfPicsCount = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "captured_pics_count");
      final int _cursorIndexOfFilesUploadStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "FILES_UPLOAD_STATUS");
      // The list is sized from the row count, which LIMIT 1 keeps at zero or one. Callers get an
      // empty list, not null, when nothing is pending.
      final List<FilesUploadInfo> _result = new ArrayList<FilesUploadInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FilesUploadInfo _item;
        _item = new FilesUploadInfo();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpJobId;
        _tmpJobId = _cursor.getString(_cursorIndexOfJobId);
        _item.setJobId(_tmpJobId);
        final String _tmpEventStatus;
        _tmpEventStatus = _cursor.getString(_cursorIndexOfEventStatus);
        _item.setEventStatus(_tmpEventStatus);
        final String _tmpComments;
        _tmpComments = _cursor.getString(_cursorIndexOfComments);
        _item.setComments(_tmpComments);
        final String _tmpCustomerName;
        _tmpCustomerName = _cursor.getString(_cursorIndexOfCustomerName);
        _item.setCustomerName(_tmpCustomerName);
        final int _tmpPicsCount;
        _tmpPicsCount = _cursor.getInt(_cursorIndexOfPicsCount);
        _item.setPicsCount(_tmpPicsCount);
        final int _tmpFilesUploadStatus;
        _tmpFilesUploadStatus = _cursor.getInt(_cursorIndexOfFilesUploadStatus);
        _item.setFilesUploadStatus(_tmpFilesUploadStatus);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor and the pooled query are freed even when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<FilesUploadInfo> getPending() {
    // Uses the same mapping as getFirstPending but without a LIMIT, so every row not at 1000 is
    // loaded into memory at once.
    final String _sql = "Select * FROM FILES_DETAILS WHERE FILES_UPLOAD_STATUS != 1000";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
      final int _cursorIndexOfJobId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "COLUMN_JOB_ID");
      final int _cursorIndexOfEventStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "COLUMN_EVENT_STATUS");
      final int _cursorIndexOfComments = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "COLUMN_COMMENTS");
      final int _cursorIndexOfCustomerName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "customer_name");
      final int _cursorIndexOfPicsCount = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "captured_pics_count");
      final int _cursorIndexOfFilesUploadStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "FILES_UPLOAD_STATUS");
      final List<FilesUploadInfo> _result = new ArrayList<FilesUploadInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FilesUploadInfo _item;
        _item = new FilesUploadInfo();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpJobId;
        _tmpJobId = _cursor.getString(_cursorIndexOfJobId);
        _item.setJobId(_tmpJobId);
        final String _tmpEventStatus;
        _tmpEventStatus = _cursor.getString(_cursorIndexOfEventStatus);
        _item.setEventStatus(_tmpEventStatus);
        final String _tmpComments;
        _tmpComments = _cursor.getString(_cursorIndexOfComments);
        _item.setComments(_tmpComments);
        final String _tmpCustomerName;
        _tmpCustomerName = _cursor.getString(_cursorIndexOfCustomerName);
        _item.setCustomerName(_tmpCustomerName);
        final int _tmpPicsCount;
        _tmpPicsCount = _cursor.getInt(_cursorIndexOfPicsCount);
        _item.setPicsCount(_tmpPicsCount);
        final int _tmpFilesUploadStatus;
        _tmpFilesUploadStatus = _cursor.getInt(_cursorIndexOfFilesUploadStatus);
        _item.setFilesUploadStatus(_tmpFilesUploadStatus);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<FilesUploadInfo> getByKeys(String jobId, String evenStatus) {
    // Narrows getFirstPending to one job and event: it returns at most one pending row for the
    // pair, and none when either key is null.
    final String _sql = "Select * FROM FILES_DETAILS WHERE COLUMN_JOB_ID=? AND COLUMN_EVENT_STATUS=? AND FILES_UPLOAD_STATUS !=1000 LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (jobId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, jobId);
    }
    // Argument indexes follow the two placeholders in the SQL, and the count passed to acquire
    // must equal them.
    _argIndex = 2;
    if (evenStatus == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, evenStatus);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
      final int _cursorIndexOfJobId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "COLUMN_JOB_ID");
      final int _cursorIndexOfEventStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "COLUMN_EVENT_STATUS");
      final int _cursorIndexOfComments = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "COLUMN_COMMENTS");
      final int _cursorIndexOfCustomerName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "customer_name");
      final int _cursorIndexOfPicsCount = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "captured_pics_count");
      final int _cursorIndexOfFilesUploadStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "FILES_UPLOAD_STATUS");
      final List<FilesUploadInfo> _result = new ArrayList<FilesUploadInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FilesUploadInfo _item;
        _item = new FilesUploadInfo();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpJobId;
        _tmpJobId = _cursor.getString(_cursorIndexOfJobId);
        _item.setJobId(_tmpJobId);
        final String _tmpEventStatus;
        _tmpEventStatus = _cursor.getString(_cursorIndexOfEventStatus);
        _item.setEventStatus(_tmpEventStatus);
        final String _tmpComments;
        _tmpComments = _cursor.getString(_cursorIndexOfComments);
        _item.setComments(_tmpComments);
        final String _tmpCustomerName;
        _tmpCustomerName = _cursor.getString(_cursorIndexOfCustomerName);
        _item.setCustomerName(_tmpCustomerName);
        final int _tmpPicsCount;
        _tmpPicsCount = _cursor.getInt(_cursorIndexOfPicsCount);
        _item.setPicsCount(_tmpPicsCount);
        final int _tmpFilesUploadStatus;
        _tmpFilesUploadStatus = _cursor.getInt(_cursorIndexOfFilesUploadStatus);
        _item.setFilesUploadStatus(_tmpFilesUploadStatus);
        _result.add(_item);
      }
      // Returns a list of zero or one rows. A row already at status 1000 for this pair yields an
      // empty list, even though the row still exists.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
