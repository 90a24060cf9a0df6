/*
 * Declares the app's single SQLite database on Room: four abstract DAO accessors, one lazily built
 * instance for the whole process, and the hand-written schema steps that carry an existing file
 * from version 1 up to version 4. getInstance builds the database once under a class lock and
 * registers every migration so Room can chain them. For example, a version-1 file runs
 * MIGRATION_1_2, then MIGRATION_2_3, then MIGRATION_3_4, while a version-3 file runs only the
 * last. AppDataBase_Impl supplies the DAO accessors.
 */
package com.lorrinex.autothink.database;

public abstract class AppDataBase extends androidx.room.RoomDatabase {

    /**
     * Stays null until the first getInstance call. It is volatile so that a thread skipping the
     * lock in getInstance sees a fully built database.
     */
    private static volatile com.lorrinex.autothink.database.AppDataBase instance;
    /**
     * Adds two columns to FILES_DETAILS and creates API_ERROR_LOGS. captured_pics_count needs
     * DEFAULT 0 because SQLite will not add a NOT NULL column without a non-null default.
     */
    private static final androidx.room.migration.Migration MIGRATION_1_2 = new androidx.room.migration.Migration(1, 2) {
        @Override
        public void migrate(@androidx.annotation.NonNull androidx.sqlite.db.SupportSQLiteDatabase db) {
            db.execSQL("ALTER TABLE FILES_DETAILS ADD customer_name TEXT");
            db.execSQL("ALTER TABLE FILES_DETAILS ADD captured_pics_count INTEGER NOT NULL DEFAULT 0");
            // This CREATE is the same as the API_ERROR_LOGS statement in
            // AppDataBase_Impl.createAllTables, so upgraded and fresh databases pass the same
            // schema check.
            db.execSQL("CREATE TABLE IF NOT EXISTS `API_ERROR_LOGS` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `END_POINT` TEXT, `RESPONSE_CODE` TEXT, `CAPTURED_AT` INTEGER, `ERROR_BODY` TEXT, `sync_status` INTEGER NOT NULL)");
        }
    };

    private static final androidx.room.migration.Migration MIGRATION_2_3 = new androidx.room.migration.Migration(2, 3) {
        @Override
        public void migrate(@androidx.annotation.NonNull androidx.sqlite.db.SupportSQLiteDatabase database) {
            // Creates PHOTOS_DETAILS without pic_type and is_file_uploaded. MIGRATION_3_4 adds
            // those two, which gives the same columns a fresh install creates.
            database.execSQL("CREATE TABLE IF NOT EXISTS `PHOTOS_DETAILS` (`id` TEXT NOT NULL, `job_id` TEXT, `event_name` TEXT, `picture_path` TEXT, `sync_status` INTEGER NOT NULL, `photo_description` TEXT, PRIMARY KEY(`id`))");
        }
    };

    private static final androidx.room.migration.Migration MIGRATION_3_4 = new androidx.room.migration.Migration(3, 4) {
        @Override
        public void migrate(@androidx.annotation.NonNull androidx.sqlite.db.SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE PHOTOS_DETAILS ADD pic_type TEXT DEFAULT NULL");
            // Photo rows that already exist get is_file_uploaded = 1 from this default.
            database.execSQL("ALTER TABLE PHOTOS_DETAILS ADD is_file_uploaded INTEGER NOT NULL DEFAULT 1");
        }
    };

    public abstract com.lorrinex.autothink.dao.ApiLogsDao apiLogsDao();

    public abstract com.lorrinex.autothink.dao.FilesUploadDao filesDao();

    public abstract com.lorrinex.autothink.dao.TrackDao trackDao();

    public abstract com.lorrinex.autothink.dao.PhotoDetailsDao photoDao();

    public static com.lorrinex.autothink.database.AppDataBase getInstance(android.content.Context context) {

        // Double-checked locking: the unlocked null test skips the lock once the database is
        // built, and the second test inside the lock stops two racing threads from both building
        // it.
        if (instance == null) {
            synchronized (com.lorrinex.autothink.database.AppDataBase.class) {
                if (instance == null) {
                    androidx.room.RoomDatabase.Builder<com.lorrinex.autothink.database.AppDataBase> roomBuilder;
                    // The application context is used so the singleton does not keep a reference
                    // to the caller's Activity.
                    roomBuilder = androidx.room.Room.databaseBuilder(context.getApplicationContext(),
                            com.lorrinex.autothink.database.AppDataBase.class,
                            "data.db");
                    // Lets DAO calls run on the main thread instead of Room rejecting them.
                    roomBuilder.allowMainThreadQueries();
                    roomBuilder.addMigrations(com.lorrinex.autothink.database.AppDataBase.MIGRATION_1_2,
                            com.lorrinex.autothink.database.AppDataBase.MIGRATION_2_3,
                            com.lorrinex.autothink.database.AppDataBase.MIGRATION_3_4);
                    instance = roomBuilder.build();
                }
            }
        }

        return instance;
    }
}
