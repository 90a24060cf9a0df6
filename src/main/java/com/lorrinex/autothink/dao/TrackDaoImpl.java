/*
 * Carries out TrackDao against the DISTANCE_TRACKER table, which holds location points with a
 * date, latitude, longitude, driver id, appointment id and an update status. The constructor
 * prepares one insertion adapter and three shared delete statements. Each delete acquires its
 * statement, binds its arguments, runs it inside a transaction and releases it.
 * updateStatusByLocationIds builds its SQL on each call, because the IN list needs one placeholder
 * per id. getByAppointmentAndStatus maps up to 50 cursor rows onto new TrackEntity objects.
 */
package com.lorrinex.autothink.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.lorrinex.autothink.entity.TrackEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Room binding for TrackDao; fixed statements are shared, and the IN-list update is
 * compiled on each call.
 */
public final class TrackDaoImpl implements TrackDao {
  /**
   * Compiles every statement and owns each transaction opened here.
   */
  private final RoomDatabase __db;

  private final androidx.room.EntityInsertionAdapter<TrackEntity> __insertionAdapterOfTrackEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByAppointmentAndStatus;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByAppointment;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public TrackDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTrackEntity = new androidx.room.EntityInsertionAdapter<TrackEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) writes an Id of 0 as NULL and any other Id as given. OR ABORT makes a
        // constraint conflict throw, which rolls back the transaction opened in insert().
        return "INSERT OR ABORT INTO `DISTANCE_TRACKER` (`Id`,`COLUMN_LOC_ID`,`COLUMN_DATE`,`COLUMN_LATITUDE`,`COLUMN_LONGITUDE`,`COLUMN_DRIVER_ID`,`COLOUMN_APPOINTMENT_ID`,`COLUMN_LOCATION_UPDATE_STATUS`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, TrackEntity value) {
        // Bind positions 1 to 8 follow the INSERT's column list. getJobId goes into
        // COLOUMN_APPOINTMENT_ID at position 7, and nullable strings become SQL NULL.
        stmt.bindLong(1, value.getId());
        if (value.getLocationID() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLocationID());
        }
        if (value.getDate_time() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDate_time());
        }
        if (value.getLatitude() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getLatitude());
        }
        if (value.getLongitude() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getLongitude());
        }
        if (value.getDriverId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDriverId());
        }
        if (value.getJobId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getJobId());
        }
        stmt.bindLong(8, value.getLocationUpdateStatus());
      }
    };
    // Shared statements compile once and are reused between calls; each acquire is matched by a
    // release in the method's finally block.
    this.__preparedStmtOfDeleteByAppointmentAndStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM DISTANCE_TRACKER WHERE COLOUMN_APPOINTMENT_ID = ? AND COLUMN_LOCATION_UPDATE_STATUS = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByAppointment = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM DISTANCE_TRACKER  WHERE COLOUMN_APPOINTMENT_ID  = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM DISTANCE_TRACKER";
        return _query;
      }
    };
  }

  @Override
  public void insert(TrackEntity trackEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfTrackEntity.insert(trackEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByAppointmentAndStatus(String appointmentId, int status) {
    __db.assertNotSuspendingTransaction();
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByAppointmentAndStatus.acquire();
    // A null appointment id binds NULL, which never equals any stored id, so nothing is deleted.
    if (appointmentId == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, appointmentId);
    }
    _stmt.bindLong(2, status);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByAppointmentAndStatus.release(_stmt);
    }
  }

  @Override
  public void deleteByAppointment(String jobId) {
    __db.assertNotSuspendingTransaction();
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByAppointment.acquire();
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
      __preparedStmtOfDeleteByAppointment.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // With no arguments to bind, every DISTANCE_TRACKER row is removed in a single transaction.
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void updateStatusByLocationIds(List<String> locationsIds, int status) {
    __db.assertNotSuspendingTransaction();
    // The SQL is built on each call because the number of ? in the IN list depends on the list
    // size. For three ids it reads UPDATE DISTANCE_TRACKER SET COLUMN_LOCATION_UPDATE_STATUS = ?
    // WHERE COLUMN_LOC_ID IN(?,?,?).
    StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE DISTANCE_TRACKER SET COLUMN_LOCATION_UPDATE_STATUS = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" WHERE COLUMN_LOC_ID IN(");
    // A null list throws NullPointerException here, before any SQL runs.
    final int _inputSize = locationsIds.size();
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ");
    final String _sql = _stringBuilder.toString();
    // Compiled directly on the database rather than through a SharedSQLiteStatement, since the SQL
    // text changes with the list size.
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    // Placeholder 1 is the status, and the ids take positions 2 upward in list order. With three
    // ids they sit at 2, 3 and 4, and _argIndex ends at 5.
    _stmt.bindLong(_argIndex, status);
    _argIndex = 2;
    for (String _item : locationsIds) {
      // A null id binds NULL, which matches no row and leaves the other ids unaffected.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // All listed rows are updated in one transaction, so either all change or, if the update
    // throws, none do.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<TrackEntity> getByAppointmentAndStatus(String appointmentId, int status) {
    // LIMIT 50 caps each read at fifty rows, leaving any further matches in the table.
    final String _sql = "Select * FROM DISTANCE_TRACKER WHERE COLOUMN_APPOINTMENT_ID =? AND COLUMN_LOCATION_UPDATE_STATUS = ? LIMIT 50";
    // Borrows a pooled query with two arguments; the release in the finally block returns it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (appointmentId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, appointmentId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, status);
    __db.assertNotSuspendingTransaction();
    // Runs without an explicit transaction, asking for no cursor copy and no cancellation signal.
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name, so a missing column throws IllegalArgumentException before any
      // row is read.
      final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
      final int _cursorIndexOfLocationID = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "COLUMN_LOC_ID");
      final int _cursorIndexOfDateTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "COLUMN_DATE");
      final int _cursorIndexOfLatitude = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "COLUMN_LATITUDE");
      final int _cursorIndexOfLongitude = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "COLUMN_LONGITUDE");
      final int _cursorIndexOfDriverId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "COLUMN_DRIVER_ID");
      // COLOUMN_APPOINTMENT_ID feeds setJobId, the same pairing the insert uses in the other
      // direction.
      final int _cursorIndexOfJobId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "COLOUMN_APPOINTMENT_ID");
      final int _cursorIndexOfLocationUpdateStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "COLUMN_LOCATION_UPDATE_STATUS");
      // Sized from the row count, which is at most 50; an empty list, never null, comes back when
      // nothing matches.
      final List<TrackEntity> _result = new ArrayList<TrackEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TrackEntity _item;
        _item = new TrackEntity();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpLocationID;
        _tmpLocationID = _cursor.getString(_cursorIndexOfLocationID);
        _item.setLocationID(_tmpLocationID);
        final String _tmpDate_time;
        _tmpDate_time = _cursor.getString(_cursorIndexOfDateTime);
        _item.setDate_time(_tmpDate_time);
        final String _tmpLatitude;
        _tmpLatitude = _cursor.getString(_cursorIndexOfLatitude);
        _item.setLatitude(_tmpLatitude);
        final String _tmpLongitude;
        _tmpLongitude = _cursor.getString(_cursorIndexOfLongitude);
        _item.setLongitude(_tmpLongitude);
        final String _tmpDriverId;
        _tmpDriverId = _cursor.getString(_cursorIndexOfDriverId);
        _item.setDriverId(_tmpDriverId);
        final String _tmpJobId;
        _tmpJobId = _cursor.getString(_cursorIndexOfJobId);
        _item.setJobId(_tmpJobId);
        final int _tmpLocationUpdateStatus;
        _tmpLocationUpdateStatus = _cursor.getInt(_cursorIndexOfLocationUpdateStatus);
        _item.setLocationUpdateStatus(_tmpLocationUpdateStatus);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor and the pooled query are freed even when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }
}
