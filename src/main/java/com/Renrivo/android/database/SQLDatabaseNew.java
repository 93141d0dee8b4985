/*
 * Opens the app's SQLite database through SQLiteOpenHelper and lets each table's manager singleton
 * build its own schema. onCreate runs for a new database and calls onCreateTable on seven managers
 * in a fixed order. onUpgrade runs when the stored version is below DATABASE_VERSION and passes
 * the database only to DBTabsManager.
 */
package com.Renrivo.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.Renrivo.android.database.manager.DBAlbumsManager;
import com.Renrivo.android.database.manager.DBArticleManager;
import com.Renrivo.android.database.manager.DBEventsManager;
import com.Renrivo.android.database.manager.DBImageManager;
import com.Renrivo.android.database.manager.DBInterComManager;
import com.Renrivo.android.database.manager.DBNewsManager;
import com.Renrivo.android.database.manager.DBTabsManager;
import com.Renrivo.android.helpers.Logger;

public class SQLDatabaseNew extends SQLiteOpenHelper
{

    public static final String DATABASE_NAME = "Slitte.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade the next time an existing database
     * is opened.
     */
    public static final int DATABASE_VERSION = 35;

    public SQLDatabaseNew(Context context)
    {
        // A null CursorFactory makes SQLiteOpenHelper use its default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database)
    {
        Logger.enter();

        DBTabsManager.getInstance().onCreateTable(database);

        DBAlbumsManager.getInstance().onCreateTable(database);

        DBEventsManager.getInstance().onCreateTable(database);

        DBArticleManager.getInstance().onCreateTable(database);

        DBInterComManager.getInstance().onCreateTable(database);

        DBNewsManager.getInstance().onCreateTable(database);

        DBImageManager.getInstance().onCreateTable(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        Logger.enter();

        DBTabsManager.getInstance().onUpgrade(database);
    }


}
