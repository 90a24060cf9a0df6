/*
 * Reads and writes photo records in the photos_details table through the Room database passed to
 * the constructor. The constructor prepares an insert adapter and two reusable delete statements,
 * and insert, deletePhotoById and deletePhotosByJob run these inside a transaction. The read
 * methods each build a one-off query, bind the job, event and picture-type filters in placeholder
 * order, and map each cursor row back into a PhotoDetailsEntity. Each string argument is bound as
 * SQL NULL when it is null, and since column = NULL is never true in SQL, a null value in an
 * equality filter matches no row. deletePhotosByIds builds its IN list to fit the number of ids
 * given.
 */
package com.lorrinex.autothink.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.lorrinex.autothink.entity.PhotoDetailsEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one RoomDatabase for its lifetime, and the insert adapter and prepared statements are made
 * against it, so one instance serves one database.
 */
public final class PhotoDetailsDaoImpl implements PhotoDetailsDao {
  private final androidx.room.RoomDatabase __db;

  /**
   * Writes a whole PhotoDetailsEntity as one row; its bind method fills the eight placeholders in
   * the same order as the column list of the INSERT text.
   */
  private final EntityInsertionAdapter<PhotoDetailsEntity> __insertionAdapterOfPhotoDetailsEntity;

  /**
   * A reusable compiled DELETE by id. Each call acquires it, binds the one argument, and releases
   * it in a finally block so that the next call can use it again.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeletePhotoById;

  /**
   * The same acquire, bind and release pattern as the delete by id, but keyed on job_id, so one
   * call can remove many rows.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeletePhotosByJob;

  public PhotoDetailsDaoImpl(androidx.room.RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPhotoDetailsEntity = new EntityInsertionAdapter<PhotoDetailsEntity>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, an insert that clashes with an existing row on a unique or primary key
        // deletes that row and writes this one, so saving the same photo twice updates it instead
        // of failing.
        return "INSERT OR REPLACE INTO `PHOTOS_DETAILS` (`id`,`job_id`,`event_name`,`picture_path`,`sync_status`,`photo_description`,`pic_type`,`is_file_uploaded`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PhotoDetailsEntity value) {
        // Each nullable string field goes to its column as NULL or as text. Placeholders 1 to 8
        // follow the column list of the INSERT, so reordering one side alone would put values in
        // the wrong columns.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getJobId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getJobId());
        }
        if (value.getEventName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getEventName());
        }
        if (value.getPhotoPath() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPhotoPath());
        }
        // sync_status is bound directly as a number, with no null case.
        stmt.bindLong(5, value.getSyncStatus());
        if (value.getDescription() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDescription());
        }
        if (value.getPicType() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getPicType());
        }
        final int _tmp;
        // The flag is stored as an integer, 1 for true and 0 for false. The read methods turn any
        // non-zero value back into true.
        _tmp = value.isFileUploaded() ? 1 : 0;
        stmt.bindLong(8, _tmp);
      }
    };
    this.__preparedStmtOfDeletePhotoById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM photos_details WHERE id=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeletePhotosByJob = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM photos_details WHERE job_id=?";
        return _query;
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM photos_details WHERE job_id=? and event_name=? and pic_type=?";
        return _query;
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from photos_details where job_id=? and picture_path=?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final PhotoDetailsEntity photo) {
    // The insert runs in its own transaction. endTransaction in the finally block commits only if
    // setTransactionSuccessful was reached, so an exception from the adapter rolls the row back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPhotoDetailsEntity.insert(photo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deletePhotoById(final String photoId) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before binding and released in the finally below. While it
    // is held, another caller gets a freshly compiled statement rather than this one.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeletePhotoById.acquire();
    int _argIndex = 1;
    // A null id binds NULL, and id = NULL is never true in SQL, so deletePhotoById(null) deletes
    // nothing.
    if (photoId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, photoId);
    }
    __db.beginTransaction();
    try {
      // The number of deleted rows that executeUpdateDelete returns is ignored, so deleting an id
      // that does not exist completes silently.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeletePhotoById.release(_stmt);
    }
  }

  @Override
  public void deletePhotosByJob(final String jobId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeletePhotosByJob.acquire();
    int _argIndex = 1;
    // With a null jobId nothing is deleted, for the same reason as in deletePhotoById. Otherwise
    // every row of that job is removed by one statement in one transaction.
    if (jobId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, jobId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeletePhotosByJob.release(_stmt);
    }
  }

  @Override
  public List<PhotoDetailsEntity> getPhotoList(final String jobId, final String eventName,
      final String picType) {
    // All three filters must match exactly. The result list keeps the order in which rows come
    // back, and this query does not specify that order.
    final String _sql = "select * from photos_details where job_id=? and event_name=? and pic_type=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (jobId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, jobId);
    }
    _argIndex = 2;
    if (eventName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, eventName);
    }
    _argIndex = 3;
    if (picType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, picType);
    }
    __db.assertNotSuspendingTransaction();
    // The cursor and the pooled query are released in the finally block, whether mapping succeeds
    // or throws.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop. A missing column throws here
      // instead of making each row read a wrong index.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "job_id");
      final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "event_name");
      final int _cursorIndexOfPhotoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "picture_path");
      final int _cursorIndexOfSyncStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_status");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_description");
      final int _cursorIndexOfPicType = CursorUtil.getColumnIndexOrThrow(_cursor, "pic_type");
      final int _cursorIndexOfIsFileUploaded = CursorUtil.getColumnIndexOrThrow(_cursor, "is_file_uploaded");
      // getCount only sizes the list up front. A query with no matches gives an empty list, never
      // null.
      final List<PhotoDetailsEntity> _result = new ArrayList<PhotoDetailsEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _tmpJobId;
        _tmpJobId = _cursor.getString(_cursorIndexOfJobId);
        final String _tmpEventName;
        _tmpEventName = _cursor.getString(_cursorIndexOfEventName);
        final String _tmpPhotoPath;
        _tmpPhotoPath = _cursor.getString(_cursorIndexOfPhotoPath);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        final String _tmpPicType;
        _tmpPicType = _cursor.getString(_cursorIndexOfPicType);
        final boolean _tmpIsFileUploaded;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsFileUploaded);
        _tmpIsFileUploaded = _tmp != 0;
        // The constructor takes six of the eight columns. id and sync_status are set afterwards
        // through setters, so both come from the row rather than from any constructor default.
        final PhotoDetailsEntity _item = new PhotoDetailsEntity(_tmpJobId,_tmpEventName,_tmpPhotoPath,_tmpIsFileUploaded,_tmpDescription,_tmpPicType);
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _item.setId(_tmpId);
        final int _tmpSyncStatus;
        _tmpSyncStatus = _cursor.getInt(_cursorIndexOfSyncStatus);
        _item.setSyncStatus(_tmpSyncStatus);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<PhotoDetailsEntity> getPhotos(final String jobId, final String eventName) {
    // Uses the same mapping as getPhotoList, but without the picture-type filter, so it returns
    // every photo of one job and event.
    final String _sql = "select * from photos_details where job_id=? and event_name=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (jobId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, jobId);
    }
    _argIndex = 2;
    if (eventName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, eventName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "job_id");
      final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "event_name");
      final int _cursorIndexOfPhotoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "picture_path");
      final int _cursorIndexOfSyncStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_status");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_description");
      final int _cursorIndexOfPicType = CursorUtil.getColumnIndexOrThrow(_cursor, "pic_type");
      final int _cursorIndexOfIsFileUploaded = CursorUtil.getColumnIndexOrThrow(_cursor, "is_file_uploaded");
      final List<PhotoDetailsEntity> _result = new ArrayList<PhotoDetailsEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _tmpJobId;
        _tmpJobId = _cursor.getString(_cursorIndexOfJobId);
        final String _tmpEventName;
        _tmpEventName = _cursor.getString(_cursorIndexOfEventName);
        final String _tmpPhotoPath;
        _tmpPhotoPath = _cursor.getString(_cursorIndexOfPhotoPath);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        final String _tmpPicType;
        _tmpPicType = _cursor.getString(_cursorIndexOfPicType);
        final boolean _tmpIsFileUploaded;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsFileUploaded);
        _tmpIsFileUploaded = _tmp != 0;
        final PhotoDetailsEntity _item = new PhotoDetailsEntity(_tmpJobId,_tmpEventName,_tmpPhotoPath,_tmpIsFileUploaded,_tmpDescription,_tmpPicType);
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _item.setId(_tmpId);
        final int _tmpSyncStatus;
        _tmpSyncStatus = _cursor.getInt(_cursorIndexOfSyncStatus);
        _item.setSyncStatus(_tmpSyncStatus);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int countPhotos(final String jobId, final String eventName, final String picType,
      final String description) {
    // IS NOT treats NULL as a comparable value. Example, among rows already matching the other
    // three filters: descriptions NULL, "a" and "b" give a count of 2 when description is null
    // (rows "a" and "b") and also 2 when it is "a" (rows NULL and "b").
    final String _sql = "select count(*) from photos_details where job_id=? and event_name=? and pic_type=? and photo_description is not ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    if (jobId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, jobId);
    }
    _argIndex = 2;
    if (eventName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, eventName);
    }
    _argIndex = 3;
    if (picType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, picType);
    }
    _argIndex = 4;
    if (description == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, description);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // count(*) gives one row for a successful query; the fallback of 0 covers a cursor with no
      // row at all.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public PhotoDetailsEntity getPhoto(final String jobId, final String eventName,
      final String picType) {
    // Runs the same query as getPhotoList but maps only the first row the cursor yields. When
    // several rows match, which one is returned depends on the row order SQLite produces.
    final String _sql = "select * from photos_details where job_id=? and event_name=? and pic_type=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (jobId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, jobId);
    }
    _argIndex = 2;
    if (eventName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, eventName);
    }
    _argIndex = 3;
    if (picType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, picType);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "job_id");
      final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "event_name");
      final int _cursorIndexOfPhotoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "picture_path");
      final int _cursorIndexOfSyncStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_status");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_description");
      final int _cursorIndexOfPicType = CursorUtil.getColumnIndexOrThrow(_cursor, "pic_type");
      final int _cursorIndexOfIsFileUploaded = CursorUtil.getColumnIndexOrThrow(_cursor, "is_file_uploaded");
      final PhotoDetailsEntity _result;
      if(_cursor.moveToFirst()) {
        final String _tmpJobId;
        _tmpJobId = _cursor.getString(_cursorIndexOfJobId);
        final String _tmpEventName;
        _tmpEventName = _cursor.getString(_cursorIndexOfEventName);
        final String _tmpPhotoPath;
        _tmpPhotoPath = _cursor.getString(_cursorIndexOfPhotoPath);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        final String _tmpPicType;
        _tmpPicType = _cursor.getString(_cursorIndexOfPicType);
        final boolean _tmpIsFileUploaded;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsFileUploaded);
        _tmpIsFileUploaded = _tmp != 0;
        _result = new PhotoDetailsEntity(_tmpJobId,_tmpEventName,_tmpPhotoPath,_tmpIsFileUploaded,_tmpDescription,_tmpPicType);
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _result.setId(_tmpId);
        final int _tmpSyncStatus;
        _tmpSyncStatus = _cursor.getInt(_cursorIndexOfSyncStatus);
        _result.setSyncStatus(_tmpSyncStatus);
      } else {
        // No matching row gives null, so callers must check the result before using it.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deletePhotosByIds(final List<String> ids) {
    __db.assertNotSuspendingTransaction();
    // The IN list gets one placeholder per id, so the SQL text changes with the list size and is
    // compiled on each call instead of being kept as a shared statement. Example: three ids give
    // "DELETE FROM photos_details WHERE id in(?,?,?)".
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM photos_details WHERE id in(");
    // A null list throws here. Null elements inside the list are bound as NULL and match no row.
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    // Placeholders are numbered from 1 in list order, so the n-th id fills the n-th ?.
    for (String _item : ids) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
