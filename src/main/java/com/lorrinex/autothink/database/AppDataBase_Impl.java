/*
 * Concrete database that Room opens. It gives the schema for a fresh file, checks an existing file
 * against that schema, reports which tables writes touch, empties all tables on demand, and hands
 * out one cached DAO of each type. createOpenHelper wraps a RoomOpenHelper delegate for schema
 * version 4 inside the SQLite open helper taken from the configuration. After opening, onOpen
 * stores the database handle and starts invalidation tracking. The four table names used in
 * createInvalidationTracker, createAllTables, dropAllTables, clearAllTables and onValidateSchema
 * must stay in step with each other and with the migrations in AppDataBase.
 */
package com.lorrinex.autothink.database;

import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class AppDataBase_Impl extends com.lorrinex.autothink.database.AppDataBase {
  /**
   * Each DAO field starts null, is filled once by its getter, and is then reused. The fields are
   * volatile so the unlocked read in each getter sees a fully built object.
   */
  private volatile com.lorrinex.autothink.dao.ApiLogsDao apiLogsDao;

  private volatile com.lorrinex.autothink.dao.FilesUploadDao filesDao;

  private volatile com.lorrinex.autothink.dao.TrackDao trackDao;

  private volatile com.lorrinex.autothink.dao.PhotoDetailsDao photoDao;

  @Override
  protected androidx.room.InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The shadow-table and view maps are empty, so only these four base tables are watched. A
    // write to any of them notifies observers registered on that table name.
    return new androidx.room.InvalidationTracker(this, _shadowTablesMap, _viewTables, "DISTANCE_TRACKER","FILES_DETAILS","API_ERROR_LOGS","PHOTOS_DETAILS");
  }

  @Override
  protected androidx.sqlite.db.SupportSQLiteOpenHelper createOpenHelper(
      androidx.room.DatabaseConfiguration configuration) {
    // The 4 is the schema version. It equals the end version of MIGRATION_3_4, so an upgraded file
    // and a fresh install end at the same number.
    final androidx.room.RoomOpenHelper _openCallback = new androidx.room.RoomOpenHelper(configuration, new androidx.room.RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Fresh installs get the final version-4 columns directly, and no migration runs for them.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DISTANCE_TRACKER` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `COLUMN_LOC_ID` TEXT, `COLUMN_DATE` TEXT, `COLUMN_LATITUDE` TEXT, `COLUMN_LONGITUDE` TEXT, `COLUMN_DRIVER_ID` TEXT, `COLOUMN_APPOINTMENT_ID` TEXT, `COLUMN_LOCATION_UPDATE_STATUS` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `FILES_DETAILS` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `COLUMN_JOB_ID` TEXT, `COLUMN_EVENT_STATUS` TEXT, `COLUMN_COMMENTS` TEXT, `customer_name` TEXT, `captured_pics_count` INTEGER NOT NULL, `FILES_UPLOAD_STATUS` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `API_ERROR_LOGS` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `END_POINT` TEXT, `RESPONSE_CODE` TEXT, `CAPTURED_AT` INTEGER, `ERROR_BODY` TEXT, `sync_status` INTEGER NOT NULL)");
        // Unlike the other three tables, PHOTOS_DETAILS uses the text id column as its key rather
        // than an autoincrement integer.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PHOTOS_DETAILS` (`id` TEXT NOT NULL, `job_id` TEXT, `event_name` TEXT, `picture_path` TEXT, `sync_status` INTEGER NOT NULL, `photo_description` TEXT, `pic_type` TEXT, `is_file_uploaded` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // The single row of room_master_table, id 42, stores the identity hash. This hash matches
        // the first hash string passed to RoomOpenHelper below.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '00536ffff8d65616b87b6a13ba4d6349')");
      }

      @Override
      public void dropAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Drops only the four entity tables, then notifies each registered callback of the
        // destructive migration.
        _db.execSQL("DROP TABLE IF EXISTS `DISTANCE_TRACKER`");
        _db.execSQL("DROP TABLE IF EXISTS `FILES_DETAILS`");
        _db.execSQL("DROP TABLE IF EXISTS `API_ERROR_LOGS`");
        _db.execSQL("DROP TABLE IF EXISTS `PHOTOS_DETAILS`");
        // mCallbacks is null when no callbacks were registered on the builder, so the loop is
        // guarded.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // The handle is stored before invalidation tracking starts and before the callbacks run,
        // so both can use mDatabase.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Removes full-text-search sync triggers before migrations run. None of the four tables
        // declared here is an FTS table.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
      }

      @Override
      protected androidx.room.RoomOpenHelper.ValidationResult onValidateSchema(
          androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Each Column takes (name, declared type, not-null flag, primary-key position, default
        // value, origin). For example, Id is INTEGER, not null and at key position 1, while
        // COLUMN_LOC_ID is nullable TEXT outside the key.
        final HashMap<String, TableInfo.Column> _columnsDISTANCETRACKER = new HashMap<String, TableInfo.Column>(8);
        _columnsDISTANCETRACKER.put("Id", new TableInfo.Column("Id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDISTANCETRACKER.put("COLUMN_LOC_ID", new TableInfo.Column("COLUMN_LOC_ID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDISTANCETRACKER.put("COLUMN_DATE", new TableInfo.Column("COLUMN_DATE", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDISTANCETRACKER.put("COLUMN_LATITUDE", new TableInfo.Column("COLUMN_LATITUDE", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDISTANCETRACKER.put("COLUMN_LONGITUDE", new TableInfo.Column("COLUMN_LONGITUDE", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDISTANCETRACKER.put("COLUMN_DRIVER_ID", new TableInfo.Column("COLUMN_DRIVER_ID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDISTANCETRACKER.put("COLOUMN_APPOINTMENT_ID", new TableInfo.Column("COLOUMN_APPOINTMENT_ID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDISTANCETRACKER.put("COLUMN_LOCATION_UPDATE_STATUS", new TableInfo.Column("COLUMN_LOCATION_UPDATE_STATUS", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDISTANCETRACKER = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDISTANCETRACKER = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDISTANCETRACKER = new TableInfo("DISTANCE_TRACKER", _columnsDISTANCETRACKER, _foreignKeysDISTANCETRACKER, _indicesDISTANCETRACKER);
        // Reads the live table's columns, foreign keys and indices from the open file and compares
        // them with the expected description. If the table is missing, the description read back
        // is empty and the comparison fails.
        final TableInfo _existingDISTANCETRACKER = TableInfo.read(_db, "DISTANCE_TRACKER");
        if (! _infoDISTANCETRACKER.equals(_existingDISTANCETRACKER)) {
          // The first table that does not match returns at once, so tables later in this method
          // are not checked. RoomOpenHelper turns a false result into an exception whose message
          // holds this expected-versus-found text.
          return new androidx.room.RoomOpenHelper.ValidationResult(false, "DISTANCE_TRACKER(com.lorrinex.autothink.entity.TrackEntity).\n"
                  + " Expected:\n" + _infoDISTANCETRACKER + "\n"
                  + " Found:\n" + _existingDISTANCETRACKER);
        }
        final HashMap<String, TableInfo.Column> _columnsFILESDETAILS = new HashMap<String, TableInfo.Column>(7);
        _columnsFILESDETAILS.put("Id", new TableInfo.Column("Id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFILESDETAILS.put("COLUMN_JOB_ID", new TableInfo.Column("COLUMN_JOB_ID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFILESDETAILS.put("COLUMN_EVENT_STATUS", new TableInfo.Column("COLUMN_EVENT_STATUS", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFILESDETAILS.put("COLUMN_COMMENTS", new TableInfo.Column("COLUMN_COMMENTS", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFILESDETAILS.put("customer_name", new TableInfo.Column("customer_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The check expects captured_pics_count to be NOT NULL. An upgraded file passes only
        // because MIGRATION_1_2 also declares it NOT NULL.
        _columnsFILESDETAILS.put("captured_pics_count", new TableInfo.Column("captured_pics_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFILESDETAILS.put("FILES_UPLOAD_STATUS", new TableInfo.Column("FILES_UPLOAD_STATUS", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFILESDETAILS = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFILESDETAILS = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFILESDETAILS = new TableInfo("FILES_DETAILS", _columnsFILESDETAILS, _foreignKeysFILESDETAILS, _indicesFILESDETAILS);
        final TableInfo _existingFILESDETAILS = TableInfo.read(_db, "FILES_DETAILS");
        if (! _infoFILESDETAILS.equals(_existingFILESDETAILS)) {
          return new androidx.room.RoomOpenHelper.ValidationResult(false, "FILES_DETAILS(com.lorrinex.autothink.entity.FilesUploadInfo).\n"
                  + " Expected:\n" + _infoFILESDETAILS + "\n"
                  + " Found:\n" + _existingFILESDETAILS);
        }
        final HashMap<String, TableInfo.Column> _columnsAPIERRORLOGS = new HashMap<String, TableInfo.Column>(6);
        _columnsAPIERRORLOGS.put("Id", new TableInfo.Column("Id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPIERRORLOGS.put("END_POINT", new TableInfo.Column("END_POINT", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPIERRORLOGS.put("RESPONSE_CODE", new TableInfo.Column("RESPONSE_CODE", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPIERRORLOGS.put("CAPTURED_AT", new TableInfo.Column("CAPTURED_AT", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPIERRORLOGS.put("ERROR_BODY", new TableInfo.Column("ERROR_BODY", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPIERRORLOGS.put("sync_status", new TableInfo.Column("sync_status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAPIERRORLOGS = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAPIERRORLOGS = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAPIERRORLOGS = new TableInfo("API_ERROR_LOGS", _columnsAPIERRORLOGS, _foreignKeysAPIERRORLOGS, _indicesAPIERRORLOGS);
        final TableInfo _existingAPIERRORLOGS = TableInfo.read(_db, "API_ERROR_LOGS");
        if (! _infoAPIERRORLOGS.equals(_existingAPIERRORLOGS)) {
          return new androidx.room.RoomOpenHelper.ValidationResult(false, "API_ERROR_LOGS(com.lorrinex.autothink.entity.APILogsEntity).\n"
                  + " Expected:\n" + _infoAPIERRORLOGS + "\n"
                  + " Found:\n" + _existingAPIERRORLOGS);
        }
        final HashMap<String, TableInfo.Column> _columnsPHOTOSDETAILS = new HashMap<String, TableInfo.Column>(8);
        _columnsPHOTOSDETAILS.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPHOTOSDETAILS.put("job_id", new TableInfo.Column("job_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPHOTOSDETAILS.put("event_name", new TableInfo.Column("event_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPHOTOSDETAILS.put("picture_path", new TableInfo.Column("picture_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPHOTOSDETAILS.put("sync_status", new TableInfo.Column("sync_status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPHOTOSDETAILS.put("photo_description", new TableInfo.Column("photo_description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPHOTOSDETAILS.put("pic_type", new TableInfo.Column("pic_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // is_file_uploaded must be NOT NULL here, as MIGRATION_3_4 declares it. pic_type is
        // nullable in both places.
        _columnsPHOTOSDETAILS.put("is_file_uploaded", new TableInfo.Column("is_file_uploaded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPHOTOSDETAILS = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPHOTOSDETAILS = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPHOTOSDETAILS = new TableInfo("PHOTOS_DETAILS", _columnsPHOTOSDETAILS, _foreignKeysPHOTOSDETAILS, _indicesPHOTOSDETAILS);
        final TableInfo _existingPHOTOSDETAILS = TableInfo.read(_db, "PHOTOS_DETAILS");
        if (! _infoPHOTOSDETAILS.equals(_existingPHOTOSDETAILS)) {
          return new androidx.room.RoomOpenHelper.ValidationResult(false, "PHOTOS_DETAILS(com.lorrinex.autothink.entity.PhotoDetailsEntity).\n"
                  + " Expected:\n" + _infoPHOTOSDETAILS + "\n"
                  + " Found:\n" + _existingPHOTOSDETAILS);
        }
        // Reached only when all four tables matched.
        return new androidx.room.RoomOpenHelper.ValidationResult(true, null);
      }
    }, "00536ffff8d65616b87b6a13ba4d6349", "318a738f92a360db5c096ca0cc3d2c7e");
    // The name and context come from the builder's configuration, so the file is "data.db" as set
    // in getInstance. _openCallback handles creation, upgrade and validation.
    final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final androidx.sqlite.db.SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless main-thread queries were allowed, which getInstance does
    // allow.
    super.assertNotMainThread();
    final androidx.sqlite.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All four deletes share one transaction, so if any delete fails, none of them is kept.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `DISTANCE_TRACKER`");
      _db.execSQL("DELETE FROM `FILES_DETAILS`");
      _db.execSQL("DELETE FROM `API_ERROR_LOGS`");
      _db.execSQL("DELETE FROM `PHOTOS_DETAILS`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot VACUUM inside a transaction, so this step is skipped while an outer
      // transaction is still open. VACUUM rebuilds the file so the deleted rows stop taking space.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public com.lorrinex.autothink.dao.ApiLogsDao apiLogsDao() {
    // The unlocked read serves the common case. The locked recheck stops two threads from each
    // building an ApiLogsDaoImpl. The other three getters follow the same pattern, and all of them
    // lock on this database.
    if (apiLogsDao != null) {
      return apiLogsDao;
    } else {
      synchronized(this) {
        if(apiLogsDao == null) {
          apiLogsDao = new com.lorrinex.autothink.dao.ApiLogsDaoImpl(this);
        }
        return apiLogsDao;
      }
    }
  }

  @Override
  public com.lorrinex.autothink.dao.FilesUploadDao filesDao() {
    if (filesDao != null) {
      return filesDao;
    } else {
      synchronized(this) {
        if(filesDao == null) {
          filesDao = new com.lorrinex.autothink.dao.FilesUploadDaoImpl(this);
        }
        return filesDao;
      }
    }
  }

  @Override
  public com.lorrinex.autothink.dao.TrackDao trackDao() {
    if (trackDao != null) {
      return trackDao;
    } else {
      synchronized(this) {
        if(trackDao == null) {
          trackDao = new com.lorrinex.autothink.dao.TrackDaoImpl(this);
        }
        return trackDao;
      }
    }
  }

  @Override
  public com.lorrinex.autothink.dao.PhotoDetailsDao photoDao() {
    if (photoDao != null) {
      return photoDao;
    } else {
      synchronized(this) {
        if(photoDao == null) {
          photoDao = new com.lorrinex.autothink.dao.PhotoDetailsDaoImpl(this);
        }
        return photoDao;
      }
    }
  }
}
