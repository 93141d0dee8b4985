/*
 * Stores photo albums and their images in two SQLite tables and reads them back as Album and
 * AlbumImage objects. addAlbum turns one JSON album into a row after walking its Images array: it
 * calls AlbumImage.deleteImages on each image's files, removes rows flagged Deleted, and writes
 * the rest through addAlbumImage. A unique index on _id in both tables makes each CONFLICT_REPLACE
 * insert act as an upsert. Reads go through getDataset and fillAlbumWithCursor, and open, del,
 * getDataset and the database field come from DBBaseManager.
 */
package com.Renrivo.android.database.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.data.model.Album;
import com.Renrivo.android.slitte.data.model.AlbumImage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBAlbumsManager extends DBBaseManager {
    // ############################################################################
    // Tabellen
    // ############################################################################
    private static final String CREATE_TABLE_ALBUM = "CREATE TABLE IF NOT EXISTS albums " + "(_id long, "
            + "name text, " + "timestamp long, " + "createdtimestamp long, " + "updatedtime long, "
            + "description text, " + "coverphotoid text)";

    /**
     * Images refer to their album only through albumid. No foreign key is declared, so image rows
     * outlive a deleted album until deleteImages is called.
     */
    private static final String CREATE_TABLE_ALBUM_IMAGES = "CREATE TABLE IF NOT EXISTS albumimages "
            + "(_id long, " + "name text, " + "albumid long, " + "timestamp long, " + "position integer, "
            + "source text, " + "width integer, " + "height integer, " + "thumbnail text)";

    /**
     * Table names also form the index names, e.g. albums_INDEX.
     */
    public static final String ALBUM_TABLE = "albums";
    public static final String ALBUMIMAGE_TABLE = "albumimages";

    @SuppressWarnings("nls")
    public void onCreateTable(SQLiteDatabase _database) {

        Logger.enter();

        // Zunächst die Tabelle anlegen
        _database.execSQL(CREATE_TABLE_ALBUM);
        // The unique index on _id lets CONFLICT_REPLACE in the add methods overwrite a row with
        // the same id instead of adding a duplicate. IF NOT EXISTS keeps repeated calls harmless.
        _database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + ALBUM_TABLE + "_INDEX ON " + ALBUM_TABLE + "(_id)");

        // Zunächst die Tabelle anlegen
        _database.execSQL(CREATE_TABLE_ALBUM_IMAGES);
        _database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + ALBUMIMAGE_TABLE + "_INDEX"
                + " ON " + ALBUMIMAGE_TABLE + "(_id)");
    }

    public void onUpgrade(SQLiteDatabase _database) {
        Logger.enter();

        // Dropping both tables discards every stored album and image before the empty schema is
        // recreated.
        _database.execSQL("DROP TABLE IF EXISTS " + ALBUM_TABLE);
        _database.execSQL("DROP TABLE IF EXISTS " + ALBUMIMAGE_TABLE);

        onCreateTable(_database);
    }

    // ############################################################################
    // Singleton - private static field
    // ############################################################################
    private static DBAlbumsManager INSTANCE;

    /**
     * Statische Instanz holen
     * 
     * @return Instanz
     */
    public static DBAlbumsManager getInstance() {
        // Built on first use; clearInstance resets the field so the next call creates a new
        // manager.
        if (INSTANCE == null)
            INSTANCE = new DBAlbumsManager();

        return INSTANCE;
    }

    public void clearInstance() {
        INSTANCE = null;
    }

    /**
     * Verbindung für Listviews wird geschlossen
     */
    @Override
    public void close() {
        super.close();
    }

    /**
     * Returns true only if the album row itself is stored. Image rows written earlier in the loop
     * stay in the table even when a later step fails.
     */
    public boolean addAlbum(JSONObject _jsonAlbum, boolean _bIsFirstStart) {

        ContentValues cv = new ContentValues();

        // Missing keys fall back to defaults: optString gives an empty string for Description and
        // optLong gives 0 for UpdatedTimestamp, while the has() checks below leave numbers at 0
        // and text at null.
        try {
            // Description
            cv.put("description", _jsonAlbum.optString("Description"));

            // AlbumID
            long lAlbumId = 0;
            // A missing AlbumID stores the album under id 0, and its images are linked to album 0
            // too.
            if (_jsonAlbum.has("AlbumID")) {
                lAlbumId = _jsonAlbum.getLong("AlbumID");
            }
            cv.put(BaseColumns._ID, lAlbumId);

            // Name
            String strName = null;
            if (_jsonAlbum.has("Name")) {
                strName = _jsonAlbum.getString("Name");
            }
            cv.put("name", strName);

            // TimeStamp
            long lTimestamp = 0;
            if (_jsonAlbum.has("TimeStamp")) {
                lTimestamp = _jsonAlbum.getLong("TimeStamp");
            }
            cv.put("timestamp", lTimestamp);

            // CreatedTimeStamp
            long lCreatedTimestamp = 0;
            if (_jsonAlbum.has("CreatedTimestamp")) {
                lCreatedTimestamp = _jsonAlbum.getLong("CreatedTimestamp");
            }
            cv.put("createdtimestamp", lCreatedTimestamp);

            // CoverPhotoID
            String strCoverPhotoId = null;
            if (_jsonAlbum.has("CoverPhotoID")) {
                strCoverPhotoId = _jsonAlbum.getString("CoverPhotoID");
            }
            cv.put("coverphotoid", strCoverPhotoId);

            // UpdatedTimestamp
            cv.put("updatedtime", _jsonAlbum.optLong("UpdatedTimestamp"));

            // Albumimages
            if (_jsonAlbum.has("Images")) {
                JSONArray jsonAlbumImages = _jsonAlbum.getJSONArray("Images");
                if (jsonAlbumImages != null) {
                    for (int i = 0; i < jsonAlbumImages.length(); i++) {
                        JSONObject jsonAlbumImage = jsonAlbumImages.getJSONObject(i);
                        // Unlike in addAlbumImage, an image without AlbumImageID throws here,
                        // which aborts the album and returns false.
                        long lAlbumImageId = jsonAlbumImage.getLong("AlbumImageID");

                        // On every start except the first, each image's Source and Thumbnail go to
                        // AlbumImage.deleteImages, whether the image is afterwards removed or
                        // re-added.
                        if (!_bIsFirstStart) {
                            // Hier müssen ggf. auch die Bilder gelöscht werden

                            String strSource = null;
                            if (jsonAlbumImage.has("Source")) {
                                strSource = jsonAlbumImage.getString("Source");
                            }

                            String strThumbnail = null;
                            if (jsonAlbumImage.has("Thumbnail")) {
                                strThumbnail = jsonAlbumImage.getString("Thumbnail");
                            }

                            AlbumImage.deleteImages(strSource, strThumbnail);
                        }

                        // Hier muss auch behandelt werden, wenn das Bild vom Web gelöscht wurde
                        if (jsonAlbumImage.has("Deleted") && jsonAlbumImage.getInt("Deleted") > 0) {
                            // An image with Deleted > 0 only loses its row. For example,
                            // {AlbumImageID: 7, Deleted: 1} removes albumimages row 7 and writes
                            // nothing.
                            del(ALBUMIMAGE_TABLE, BaseColumns._ID + "=" + lAlbumImageId);
                        } else {
                            this.addAlbumImage(jsonAlbumImage, lAlbumId);
                        }
                    }
                }
            }

            // Daten in die Datenbank schreiben

            open();
            if (database != null && database.isOpen()) {
                // insertWithOnConflict returns the new row id or -1. With REPLACE, an album
                // already stored under the same _id is overwritten entirely, so fields absent from
                // the JSON become 0 or null.
                if (database.insertWithOnConflict(ALBUM_TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE) != -1) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached after a JSONException, a closed database or a failed insert.
        Logger.e("Fehler beim Hinzufuegen des Albums!");
        return false;
    }

    /**
     * Writes one image row for the given album. Missing numbers become 0 and missing text null,
     * and the album id comes from the caller, not from the JSON.
     */
    public boolean addAlbumImage(JSONObject _jsonAlbumImage, long _lAlbumId) {
        ContentValues cv = new ContentValues();

        cv.put("albumid", _lAlbumId);

        try {
            // AlbumImageID
            long lAlbumImageId = 0;
            if (_jsonAlbumImage.has("AlbumImageID")) {
                lAlbumImageId = _jsonAlbumImage.getLong("AlbumImageID");
            }
            cv.put(BaseColumns._ID, lAlbumImageId);

            // Name
            String strName = null;
            if (_jsonAlbumImage.has("Name")) {
                strName = _jsonAlbumImage.getString("Name");
            }
            cv.put("name", strName);

            // TimeStamp
            long lTimestamp = 0;
            if (_jsonAlbumImage.has("TimeStamp")) {
                lTimestamp = _jsonAlbumImage.getLong("TimeStamp");
            }
            cv.put("timestamp", lTimestamp);

            // Position
            int iPosition = 0;
            if (_jsonAlbumImage.has("Position")) {
                iPosition = _jsonAlbumImage.getInt("Position");
            }
            cv.put("position", iPosition);

            // Source
            String strSource = null;
            if (_jsonAlbumImage.has("Source")) {
                strSource = _jsonAlbumImage.getString("Source");
            }
            cv.put("source", strSource);

            // Width
            int iWidth = 0;
            if (_jsonAlbumImage.has("Width")) {
                iWidth = _jsonAlbumImage.getInt("Width");
            }
            cv.put("width", iWidth);

            // Height
            int iHeight = 0;
            if (_jsonAlbumImage.has("Height")) {
                iHeight = _jsonAlbumImage.getInt("Height");
            }
            cv.put("height", iHeight);

            // Thumbnail
            String strThumbnail = null;
            if (_jsonAlbumImage.has("Thumbnail")) {
                strThumbnail = _jsonAlbumImage.getString("Thumbnail");
            }
            cv.put("thumbnail", strThumbnail);

            open();
            if (database != null && database.isOpen()) {
                if (database.insertWithOnConflict(ALBUMIMAGE_TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE) != -1) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.e("Fehler beim Hinzufuegen des Album-Images!");
        return false;
    }

    /**
     * liest aus Datenbank ein Album an einer bestimmten Stelle
     * 
     * @param _lId ID
     * @return _album bzw. null
     */
    @SuppressWarnings("nls")
    public Album getAlbum(long _lId) {
        Logger.enter();

        open();

        Cursor cursor = null;
        try {
            cursor = getDataset(ALBUM_TABLE, "*", "WHERE _id=" + _lId, null, false, 1);
            if (cursor == null) {
                Logger.e("Fehler beim Abrufen des Albums!");
                return null;
            }

            Album album = null;
            // Only the first row is used; an unknown id returns null rather than throwing.
            if (cursor.moveToFirst()) {
                album = fillAlbumWithCursor(cursor);
            }
            // The finally block checks the cursor again, so every exit, including the early return
            // and exceptions, leaves it closed.
            if (!cursor.isClosed()) {
                cursor.close();
            }
            return album;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("Fehler beim Abrufen des Albums!");
            return null;
        } finally {
            if (cursor != null && cursor.isClosed() == false) {
                cursor.close();
            }
        }
    }

    @SuppressWarnings("nls")
    public Album getAlbum(String _strName) {
        Logger.enter();

        open();

        Cursor cursor = null;
        try {
            // Hochkommas maskieren, damit der Name die Abfrage nicht veraendern kann
            String strEscapedName = _strName == null ? null : _strName.replace("'", "''");
            // LIKE with % on both sides matches any name containing the text, ignoring ASCII case.
            // For example, "sum" finds "Summer 2", and the first matching row is returned. A null
            // name becomes the literal text null inside the pattern.
            cursor = getDataset(ALBUM_TABLE, "*", "WHERE name LIKE '%" + strEscapedName + "%'", null, false, 1);
            if (cursor == null) {
                Logger.e("Fehler beim Abrufen des Albums!");
                return null;
            }

            Album album = null;
            if (cursor.moveToFirst()) {
                album = fillAlbumWithCursor(cursor);
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
            return album;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("Fehler beim Abrufen des Albums!");
            return null;
        } finally {
            if (cursor != null && cursor.isClosed() == false) {
                cursor.close();
            }
        }
    }

    /**
     * liest aus Datenbank alle Alben
     * 
     * @return ArrayList<Album>
     * 
     */
    @SuppressWarnings("nls")
    public ArrayList<Album> getAlbums() {
        Logger.enter();

        Cursor cursor = null;
        open();
        try {
            // The LEFT JOIN keeps albums without images, for which COUNT(i._id) gives 0. Because
            // the query has a single MIN() aggregate, SQLite takes the bare i.thumbnail from the
            // image with the lowest _id in each album.
            cursor = getDataset(ALBUM_TABLE + " a LEFT JOIN " + ALBUMIMAGE_TABLE + " i ON i.albumid = a._id",
                    "a.*, i.thumbnail, COUNT(i._id) AS imagecount, MIN(i._id)", "GROUP BY a._id", "createdtimestamp",
                    false, 0);

            if (cursor == null) {
                Logger.e("Fehler beim Abrufen der Albums!");
                return null;
            }
            // Stays null when no album exists, so callers get null for an empty table as well as
            // for an error, never an empty list.
            ArrayList<Album> albumList = null;
            Album album;
            if (cursor.moveToFirst()) {
                albumList = new ArrayList<Album>();
                do {
                    album = fillAlbumWithCursor(cursor);
                    albumList.add(album);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return albumList;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("Fehler beim Abrufen der Albums!");
            return null;
        } finally {
            if (cursor != null && cursor.isClosed() == false) {
                cursor.close();
            }
        }
    }

    /**
     * liest aus Datenbank ein AlbumImage an einer bestimmten Stelle
     * @param _lId ID, falls -1 dann wird der erste Eintrag geliefert
     * 
     * @return _albumImage bzw. null
     */
    @SuppressWarnings("nls")
    public AlbumImage getAlbumImage(long _lId) {
        Logger.enter();

        Cursor cursor = null;
        String strWhere = null;
        // -1 leaves the WHERE clause null, so no id filter is applied and the first returned row
        // of the table is used.
        if(_lId != -1)
        {
            strWhere = "WHERE _id=" + _lId;
        }

        try {
            cursor = getDataset(ALBUMIMAGE_TABLE, "*", strWhere, null, false, 1);
            if (cursor == null) {
                Logger.e("Fehler beim Abrufen des AlbumImages!");
                return null;
            }

            AlbumImage albumImage = null;
            if (cursor.moveToFirst()) {
                albumImage = new AlbumImage(cursor);
                cursor.close();
            }
            return albumImage;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("Fehler beim Abrufen des AlbumImages!");
            return null;
        } finally {
            if (cursor != null && cursor.isClosed() == false) {
                cursor.close();
            }
        }
    }

    /**
     * liest aus Datenbank alle AlbumImages eines Albums
     * 
     * @return ArrayList<AlbumImages>
     * 
     */
    @SuppressWarnings("nls")
    public ArrayList<AlbumImage> getAlbumImages(long _lAlbumId) {
        Logger.enter();

        Cursor cursor = null;
        ArrayList<AlbumImage> albumImagesList = null;
        open();
        try {
            cursor = getDataset(ALBUMIMAGE_TABLE, "*", "WHERE albumid=" + _lAlbumId, "position", true, 0);
            if (cursor == null) {
                Logger.e("Fehler beim Abrufen der AlbumImages!");
                return null;
            }
            // Created before reading, so an album without images gives an empty list, while a
            // failed query gives null.
            albumImagesList = new ArrayList<AlbumImage>();
            if (cursor.moveToFirst()) {
                do {
                    albumImagesList.add(new AlbumImage(cursor));
                } while (cursor.moveToNext());
                
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("Fehler beim Abrufen der AlbumImages!");
            return null;
        } finally {
            if (cursor != null && cursor.isClosed() == false) {
                cursor.close();
            }
        }

        return albumImagesList;
    }

    /**
     * loescht ein Album an einer bestimmten Stelle
     * 
     * @param _albumID
     */
    public void deleteAlbum(long _albumID) {
        Logger.enter();
        // Only the album row is removed; its image rows remain until deleteImages is called with
        // the same id.
        del(ALBUM_TABLE, BaseColumns._ID + "=" + _albumID);
    }

    /**
     * loescht alle Bilder an eines Albums an einer bestimmten Stelle
     * 
     * @param _albumID
     */
    public void deleteImages(long _albumID) {
        Logger.enter();
        del(ALBUMIMAGE_TABLE, "albumid=" + _albumID);
    }

    /**
     * Each field is copied only if the cursor has that column, since getColumnIndex returns -1
     * otherwise. Rows from getAlbum lack imagecount and thumbnail, so those keep the Album
     * defaults, while rows from the getAlbums join fill them.
     */
    private Album fillAlbumWithCursor(Cursor _cursor) {
        Logger.enter();

        int iCursorColumnIndex = -1;
        Album album = new Album();

        iCursorColumnIndex = _cursor.getColumnIndex(BaseColumns._ID);
        if (iCursorColumnIndex != -1) {
            album.setId(_cursor.getLong(iCursorColumnIndex));
        }
        iCursorColumnIndex = _cursor.getColumnIndex("name");
        if (iCursorColumnIndex != -1) {
            album.setName(_cursor.getString(iCursorColumnIndex));
        }
        iCursorColumnIndex = _cursor.getColumnIndex("timestamp");
        if (iCursorColumnIndex != -1) {
            album.setTimestamp(_cursor.getLong(iCursorColumnIndex));
        }
        iCursorColumnIndex = _cursor.getColumnIndex("createdtimestamp");
        if (iCursorColumnIndex != -1) {
            album.setCreatedTimestamp(_cursor.getLong(iCursorColumnIndex));
        }
        iCursorColumnIndex = _cursor.getColumnIndex("coverphotoid");
        if (iCursorColumnIndex != -1) {
            album.setCoverPhotoId(_cursor.getString(iCursorColumnIndex));
        }
        iCursorColumnIndex = _cursor.getColumnIndex("imagecount");
        if (iCursorColumnIndex != -1) {
            album.setImagecount(_cursor.getInt(iCursorColumnIndex));
        }
        iCursorColumnIndex = _cursor.getColumnIndex("thumbnail");
        if (iCursorColumnIndex != -1) {
            album.setThumbnail(_cursor.getString(iCursorColumnIndex));
        }
        iCursorColumnIndex = _cursor.getColumnIndex("updatedtime");
        if (iCursorColumnIndex != -1) {
            album.setUpdatedTime(_cursor.getLong(iCursorColumnIndex));
        }
        iCursorColumnIndex = _cursor.getColumnIndex("description");
        if (iCursorColumnIndex != -1) {
            album.setDescription(_cursor.getString(iCursorColumnIndex));
        }

        return album;
    }
}
