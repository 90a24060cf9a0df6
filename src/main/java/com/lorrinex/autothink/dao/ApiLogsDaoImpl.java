/*
 * Implements the error-log store by hand against a Room database. An insertion adapter binds each
 * entity's fields into an INSERT OR REPLACE statement. getLogs maps up to 50 cursor rows back into
 * entities, and deleteByIds builds an IN clause with one placeholder per id. Capture dates are
 * stored as Long values through DateConverter in both directions. Each of the three methods first
 * asserts that it is not running inside a suspending transaction, and the two writes run inside
 * their own transaction.
 */
package com.lorrinex.autothink.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.lorrinex.autothink.database.DateConverter;
import com.lorrinex.autothink.entity.APILogsEntity;

import java.util.ArrayList;
import java.util.List;

public final class ApiLogsDaoImpl implements ApiLogsDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<APILogsEntity> __insertionAdapterOfAPILogsEntity;

    public ApiLogsDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfAPILogsEntity = new EntityInsertionAdapter<APILogsEntity>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so a new entity lets the database
                // choose its key. A nonzero id that clashes with an existing unique key replaces
                // that row instead of failing.
                return "INSERT OR REPLACE INTO `API_ERROR_LOGS` (`Id`,`END_POINT`,`RESPONSE_CODE`,`CAPTURED_AT`,`ERROR_BODY`,`sync_status`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, APILogsEntity value) {
                statement.bindLong(1, value.getId());
                if (value.getApiEndPoint() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getApiEndPoint());
                }
                if (value.getResponseCode() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getResponseCode());
                }
                final Long _tmp;
                // The capture date goes through DateConverter to a nullable Long, and a null
                // result is stored as SQL NULL.
                _tmp = DateConverter.toTimestamp(value.getCapturedAt());
                if (_tmp == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, _tmp);
                }
                if (value.getErrorBody() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getErrorBody());
                }
                statement.bindLong(6, value.getSyncStatus());
            }
        };
        new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM API_ERROR_LOGS";
                return _query;
            }
        };
    }

    @Override
    public void insert(APILogsEntity data) {
        // Room throws here if the call happens inside a suspending transaction, where this
        // blocking statement is not allowed.
        __db.assertNotSuspendingTransaction();
        // The transaction commits only if setTransactionSuccessful is reached. If insert throws,
        // endTransaction in the finally block rolls the write back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfAPILogsEntity.insert(data);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<APILogsEntity> getLogs() {
        // SQLite matches table names case-insensitively, so this reads the same table the insert
        // writes. There is no ORDER BY, so which 50 rows come back is not fixed.
        final String _sql = "Select * FROM api_error_logs LIMIT 50";
        // The query object is borrowed from Room's pool with zero bind arguments and must be
        // released in the finally block.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are resolved once before the loop. getColumnIndexOrThrow fails fast
            // if the table lacks any expected column.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
            final int _cursorIndexOfApiEndPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "END_POINT");
            final int _cursorIndexOfResponseCode = CursorUtil.getColumnIndexOrThrow(_cursor, "RESPONSE_CODE");
            final int _cursorIndexOfCapturedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "CAPTURED_AT");
            final int _cursorIndexOfErrorBody = CursorUtil.getColumnIndexOrThrow(_cursor, "ERROR_BODY");
            final int _cursorIndexOfSyncStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_status");
            final List<APILogsEntity> _result = new ArrayList<APILogsEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final APILogsEntity _item;
                _item = new APILogsEntity();
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                _item.setId(_tmpId);
                final String _tmpApiEndPoint;
                _tmpApiEndPoint = _cursor.getString(_cursorIndexOfApiEndPoint);
                _item.setApiEndPoint(_tmpApiEndPoint);
                final String _tmpResponseCode;
                _tmpResponseCode = _cursor.getString(_cursorIndexOfResponseCode);
                _item.setResponseCode(_tmpResponseCode);
                final Long _tmp;
                // The isNull check is needed because getLong returns 0 for NULL. Without it, a
                // missing capture time would become a real timestamp instead of a null date.
                if (_cursor.isNull(_cursorIndexOfCapturedAt)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(_cursorIndexOfCapturedAt);
                }
                _item.setCapturedAt(DateConverter.toDate(_tmp));
                final String _tmpErrorBody;
                _tmpErrorBody = _cursor.getString(_cursorIndexOfErrorBody);
                _item.setErrorBody(_tmpErrorBody);
                final int _tmpSyncStatus;
                _tmpSyncStatus = _cursor.getInt(_cursorIndexOfSyncStatus);
                _item.setSyncStatus(_tmpSyncStatus);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the pooled query released on every path, including when a
            // column lookup throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void deleteByIds(List<Integer> idList) {
        __db.assertNotSuspendingTransaction();
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // For ids [4, 9, 12], appendPlaceholders adds "?,?,?", giving "DELETE FROM api_error_logs
        // WHERE id in(?,?,?)".
        _stringBuilder.append("DELETE FROM api_error_logs WHERE id in(");
        final int _inputSize = idList.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        // SQLite bind positions start at 1, matching the placeholders in list order.
        int _argIndex = 1;
        for (Integer _item : idList) {
            // A null id is bound as NULL, which never equals any stored id, so it deletes nothing.
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }
        // The statement is compiled and bound before the transaction and only executed inside it.
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }
}
