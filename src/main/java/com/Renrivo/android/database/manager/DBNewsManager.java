/*
 * Stores news items in two SQLite tables: one row per news item keyed by _id, and image rows keyed
 * by news id and URL. A news item arrives as a JSON object, either straight from a feed or built
 * from a push payload. addNews maps that object into ContentValues, rewrites the item's image
 * rows, then deletes and reinserts the news row. Reads go through getDataset and
 * fillNewsWithCursor, which also runs a second query to attach each item's images. A single lazily
 * created instance is shared through getInstance, and most methods call open() before using the
 * inherited database field.
 */
package com.Renrivo.android.database.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.data.model.News;
import com.Renrivo.android.slitte.data.model.NewsImage;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.json.push.JsonPushBaseModel;
import com.Renrivo.android.slitte.network.ImageDataConnector;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Klasse zur Verwaltung der News in der Datenbank
 * 
 * 
 */

public class DBNewsManager extends DBBaseManager
{
    // ############################# Member-Variables #############################

    /** Aktuelle Instanz des Datenbank-Managers */
    private static DBNewsManager INSTANCE = null;

    /** Name der News-Tabelle */
    public static final String NEWS_TABLE = "news";

    /** Name der News-Image-Tabelle */
    public static final String NEWS_IMAGE_TABLE = "news_images";

    /**
     * Erstellt die benötigten Datenbank-Tabellen
     * 
     * @param _database
     *            Datenbank-Objekt
     */
    public void onCreateTable(SQLiteDatabase _database)
    {
	// Every statement uses IF NOT EXISTS, so calling this on an existing database changes nothing.
	// The unique indexes keep one news row per _id and one image row per (newsid, url) pair, and
	// the CONFLICT_REPLACE inserts below rely on them.
	Logger.enter();

	// News-Tabelle erzeugen
	_database.execSQL("CREATE TABLE IF NOT EXISTS " + NEWS_TABLE + " (_id long, "

	+ "creationtimestamp long, " + "type integer, " + "name text, " + "caption text, " + "message text, " + "url text, "
		+ "description text, " + "read integer, " + "postedby text, "

		+ "eventstarttime long, " + "tappname text, "

		+ "albumid long, " + "albumpicturecount integer, "

		+ "orderid integer, " + "orderno integer, " + "pickuptime text, " + "expirationtimestamp integer" + ")");

	// News_INDEX erzeugen
	_database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + NEWS_TABLE + "_INDEX" + " ON " + NEWS_TABLE + "(_id)");

	// News_Image-Tabelle erzeugen
	_database.execSQL("CREATE TABLE IF NOT EXISTS " + NEWS_IMAGE_TABLE + " (newsid long, " + "url text, " + "width integer, "
		+ "height integer)");

	// News_IMAGE_INDEX erzeugen
	_database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + NEWS_IMAGE_TABLE + "_INDEX ON " + NEWS_IMAGE_TABLE
		+ "(newsid, url)");
    }

    /**
     * Drops and recreates both tables without checking any version, so every stored news item and
     * image is lost on upgrade.
     */
    public void onUpgrade(SQLiteDatabase _database)
    {
	Logger.enter();

	// Alte Tabellen loeschen
	_database.execSQL("DROP TABLE IF EXISTS " + NEWS_TABLE);
	_database.execSQL("DROP TABLE IF EXISTS " + NEWS_IMAGE_TABLE);

	// Tabellen neu erstellen
	onCreateTable(_database);
    }

    /**
     * Liefert den aktuellen Instanz des DBNewsManager
     * 
     * @return Instanz des DBNewsManager
     */
    public static DBNewsManager getInstance()
    {
	// The manager is created on the first call and reused until clearInstance resets the field.
	if (INSTANCE == null)
	    INSTANCE = new DBNewsManager();

	return INSTANCE;
    }

    public void clearInstance()
    {
	// Only the static reference is cleared; callers still holding the old object keep using it,
	// and the next getInstance builds a new manager.
	INSTANCE = null;
    }

    /**
     * Löscht Datensaetze aus einer Tabelle
     * 
     * @param _strTable
     *            Name der Datenbank-Tabelle
     * @param _strWhere
     *            Einschraenkungen
     * @return true, wenn der Vorgang erfolgreich war
     */
    @Override
    public boolean del(String _strTable, String _strWhere)
    {
	// Opens the database before delegating, so deletes also work after the connection was closed.
	open();
	return super.del(_strTable, _strWhere);
    }

    public boolean del(String _strTable, String _strWhere, String[] _straWhereArgs)
    {
	// Same as the two-argument form, but the where clause can use ? placeholders bound from the
	// array.
	open();
	return super.del(_strTable, _strWhere, _straWhereArgs);
    }

    /**
     * Metodo zum hinzufuegen einer News fuer das Tickerelement
     * 
     * @param _jsonNews
     *            Objekt mit allen zu speichernden Informationen
     * @return true, wenn der Vorgang erfolgreich war
     */
    public boolean addNews(org.json.JSONObject _jsonNews, boolean _bRead)
    {
	// Passing a null tab means no tab timestamp is ever updated from this overload.
	return addNews(_jsonNews, _bRead, null);
    }

    /**
     * Metodo zum Hinzufuegen einer News fuer das Tickerelement
     * 
     * @param _jsonNews
     *            Objekt mit allen zu speichernden Informationen
     * @param _bRead
     *            News gelesen oder nicht
     * @param _tab
     *            falls nicht null wird der Timestamp des Tabs aktualisiert, wenn er kleiner ist
     * @return true wenn der Vorgang erfolgreich war
     */
    public boolean addNews(org.json.JSONObject _jsonNews, boolean _bRead, Tab _tab)
    {
	// Returns true only when every image insert and the final news insert succeed; a JSONException
	// anywhere aborts the whole item.
	Logger.enter();
	open();

	boolean bError = false;

	// ContentValues mit den Informationen fest.
	ContentValues cvNews = new ContentValues();
	// A JSON object without "ID" is stored under _id 0, so such items replace each other.
	long lNewsId = 0;

	if (_bRead)
	    cvNews.put("read", 1);
	else
	    cvNews.put("read", 0);

	try
	{
	    if (_jsonNews.has("ID"))
		lNewsId = _jsonNews.getLong("ID");

	    cvNews.put("_id", lNewsId);

	    long lCreationTimestamp = 0;

	    if (_jsonNews.has("CreationTimeStamp"))
		lCreationTimestamp = _jsonNews.getLong("CreationTimeStamp");

	    cvNews.put("creationtimestamp", lCreationTimestamp);

	    int iType = 0;

	    // The tab is updated only when "Type" is present and "TimeStamp" is newer. For example,
	    // tab timestamp 100 and JSON TimeStamp 150 sets the tab to 150 and saves it through
	    // DBTabsManager; 150 against 150 leaves the tab untouched.
	    if (_jsonNews.has("Type"))
	    {
		iType = _jsonNews.getInt("Type");

		// Timestamp prüfen und aktualisieren wenn notwendig
		if (_jsonNews.has("TimeStamp"))
		{
		    if (_tab != null)
		    {
			if (_tab.getTimestamp() < _jsonNews.getLong("TimeStamp"))
			{
			    _tab.setTimestamp(_jsonNews.getLong("TimeStamp"));
			    DBTabsManager.getInstance().addTab(_tab);
			}
		    }
		}
	    }

	    cvNews.put("type", iType);

	    // optString yields an empty string for a missing key, which is what the tappname=''
	    // filters in the read queries select.
	    cvNews.put("tappname", _jsonNews.optString("TappName"));

	    // For type 2 the event name is preferred; if it is empty, "Name" is used, and if neither
	    // exists the column stays null.
	    String strName = null;
	    // Event-Name
	    if (iType == 2)
		strName = _jsonNews.optString("EventName");

	    if (TextUtils.isEmpty(strName) //
		    && _jsonNews.has("Name"))
		strName = _jsonNews.getString("Name");

	    cvNews.put("name", strName);

	    String strCaption = null;

	    if (_jsonNews.has("Caption"))
		strCaption = _jsonNews.getString("Caption");

	    cvNews.put("caption", strCaption);

	    // Same fallback as the name: for type 2 the event description is used, otherwise or when
	    // empty, "Message".
	    String strMessage = null;
	    // Event-Beschreibung
	    if (iType == 2)
		strMessage = _jsonNews.optString("EventDescription");

	    if (TextUtils.isEmpty(strMessage)//
		    && _jsonNews.has("Message"))
		strMessage = _jsonNews.getString("Message");

	    cvNews.put("message", strMessage);

	    String strUrl = null;

	    if (_jsonNews.has("URL"))
		strUrl = _jsonNews.getString("URL");

	    cvNews.put("url", strUrl);

	    String strDescription = null;
	    if (_jsonNews.has("Description"))
		strDescription = _jsonNews.getString("Description");

	    cvNews.put("description", strDescription);

	    // The opt getters default to 0 (or an empty string) when a key is missing, so these
	    // columns are never left unset.
	    cvNews.put("postedby", _jsonNews.optString("PostedBy"));
	    cvNews.put("eventstarttime", _jsonNews.optLong("EventStartTime"));
	    cvNews.put("albumid", _jsonNews.optLong("AlbumID"));
	    cvNews.put("albumpicturecount", _jsonNews.optInt("AlbumPictureCount"));

	    // Bilder speichern
	    if (_jsonNews.has("Images"))
	    {
		// The old image rows are deleted first, so the stored images match the array exactly; an
		// empty array removes them all. An element without "URL" throws in getString and aborts
		// the add.
		JSONArray jsonArray = _jsonNews.getJSONArray("Images");

		del(NEWS_IMAGE_TABLE, "newsid=" + lNewsId);

		for (int i = 0; i < jsonArray.length(); i++)
		{
		    int width = 0;
		    int height = 0;

		    if (jsonArray.getJSONObject(i).has("Width"))
		    {
			// A non-numeric width or height is swallowed, and the dimension stays 0.
			try
			{
			    width = jsonArray.getJSONObject(i).getInt("Width");
			}
			catch (Exception e)
			{
			}
		    }
		    if (jsonArray.getJSONObject(i).has("Height"))
		    {
			try
			{
			    height = jsonArray.getJSONObject(i).getInt("Height");
			}
			catch (Exception e)
			{
			}
		    }
		    // A failed image insert only sets bError. Images already inserted stay, but the news
		    // row below is then not written.
		    if (!addNews_Image(lNewsId, jsonArray.getJSONObject(i).getString("URL"), width, height))
			bError = true;
		}
	    }

	    // Bestellung
	    if (!_jsonNews.isNull("Data"))
	    {
		JSONObject jsonData = _jsonNews.getJSONObject("Data");
		int iOrderId = 0;
		if (jsonData.has("OrderID"))
		    iOrderId = jsonData.getInt("OrderID");

		cvNews.put("orderid", iOrderId);

		int iOrderNo = 0;
		if (jsonData.has("OrderNo"))
		    iOrderNo = jsonData.getInt("OrderNo");

		cvNews.put("orderno", iOrderNo);

		String strPickupTime = null;
		// isNull is used here rather than has, so an explicit JSON null keeps the pickup time null
		// instead of becoming the text "null".
		if (!jsonData.isNull("PickupTime"))
		    strPickupTime = jsonData.getString("PickupTime");

		cvNews.put("pickuptime", strPickupTime);

		int iExpirationTimestamp = 0;
		if (jsonData.has("ExpirationTimeStamp"))
		    iExpirationTimestamp = jsonData.getInt("ExpirationTimeStamp");

		cvNews.put("expirationtimestamp", iExpirationTimestamp);

	    }

	    // The row is deleted and then inserted, so fields absent from this JSON do not survive
	    // from an earlier version of the same item.
	    if (!bError && database != null && database.isOpen())
	    {
		// Alte Daten loeschen
		del(NEWS_TABLE, "_id=" + lNewsId);
		long lResponse = database.insertWithOnConflict(NEWS_TABLE, null, cvNews, SQLiteDatabase.CONFLICT_REPLACE);

		if (lResponse != -1)
		    return true;
	    }
	}
	catch (JSONException e)
	{
	    e.printStackTrace();
	}

	// Reached by every failure path: image errors, a closed database, a failed insert or a
	// JSONException.
	Logger.e("Fehler beim Hinzufuegen der News!");

	return false;
    }

    /**
     * Metodo zum Hinzufuegen einer News fuer das Tickerelement
     * 
     * @param _news
     *            Objekt mit allen zu speichernden Informationen
     * @return true wenn der Vorgang erfolgreich war
     */
    public boolean addNews(JsonPushBaseModel _news)
    {
	// The id comes from the second part of getT() split on ';', and only exactly two parts are
	// accepted. For example, "x;123" gives "123", while "a;b;c" or a null value gives no id and
	// the method returns false.
	boolean bOK = false; // News bereits in der Datenbank
	Logger.enter();
	open();

	String m_t = _news.getT();
	String m_id = "";

	if (m_t != null)
	{
	    String[] spilts = m_t.split(";");

	    if (spilts.length == 2)
		m_id = spilts[1];
	}

	if (!TextUtils.isEmpty(m_id))
	{
	    // Builds the same JSON shape the feed uses. Type is the string "1", which getInt in
	    // addNews converts to the number 1.
	    String m_aps = _news.getAps().getAlert();

	    // JSONObject mit den Informationen fuellen
	    org.json.JSONObject cvNews = new org.json.JSONObject();

	    try
	    {
		cvNews.put("ID", m_id);
		cvNews.put("Type", "1");
		cvNews.put("Message", m_aps);

		Calendar calInitial = Calendar.getInstance();
		// Adds the zone and daylight-saving offsets to UTC milliseconds and converts to seconds,
		// giving local wall-clock seconds. In UTC+1 without DST that adds 3600 seconds.
		int offsetInitial = calInitial.get(Calendar.ZONE_OFFSET) + calInitial.get(Calendar.DST_OFFSET);

		// Zeit in Sekunden
		cvNews.put("CreationTimeStamp", (System.currentTimeMillis() + offsetInitial) / 1000);
		cvNews.put("URL", "http://news.example/ticker/TickerView.aspx?tickerid=" + m_id);
	    }
	    catch (JSONException e)
	    {
		e.printStackTrace();
		return false;
	    }
	    try
	    {
		// If the item is already stored, the method returns false without writing anything. A
		// non-numeric id throws here and is ignored; addNews then fails in getLong and also
		// returns false.
		long id = Long.parseLong(m_id);

		// News bereits in der Datenbank
		if (getNews(id) != null)
		    bOK = true;
	    }
	    catch (Exception e)
	    {

	    }

	    if (!bOK)
		return addNews(cvNews, false);
	}

	return false;
    }

    /**
     * Methode zum Hinzufuegen eines Images fuer die News
     * 
     * @param _lNewsId
     *            ID der News
     * @param _strImageUrl
     *            URL des Bildes
     * @return true, wenn der Vorgang erfolgreich war
     */
    public boolean addNews_Image(long _lNewsId, String _strImageUrl, int _width, int _height)
    {
	// With the (newsid, url) unique index and CONFLICT_REPLACE, adding the same URL twice for one
	// news item keeps a single row holding the last width and height.
	Logger.enter();
	open();
	ContentValues cvNewsImage = new ContentValues();
	boolean bReturn = false;

	cvNewsImage.put("newsid", _lNewsId);
	cvNewsImage.put("url", _strImageUrl);
	cvNewsImage.put("width", _width);
	cvNewsImage.put("height", _height);

	// Bild hinterlegen
	if (database != null && database.isOpen())
	{
	    long iResponse = database.insertWithOnConflict(NEWS_IMAGE_TABLE, null, cvNewsImage, SQLiteDatabase.CONFLICT_REPLACE);
	    if (iResponse != -1)
		bReturn = true;
	}

	if (!bReturn)
	    Logger.e("Fehler beim Hinzufuegen der News - Url-Verknuepfung!");

	return bReturn;
    }

    /**
     * Methode um nur eine News abzurufen
     * 
     * @param _lId
     *            ID der News
     * @return News
     */
    public News getNews(long _lId)
    {
	Logger.enter();
	open();

	Cursor cursor = null;

	try
	{
	    // The limit of 1 is enough because _id is unique. A missing row and an error both return
	    // null; only the log differs.
	    cursor = getDataset(NEWS_TABLE, "*", "WHERE _id=" + _lId, null, false, 1);

	    if (cursor != null)
	    {
		if (cursor.moveToFirst())
		{
		    News news = fillNewsWithCursor(cursor);
		    // The single-item and tappname list reads apply ImageDataConnector.setImagePosition;
		    // the ad-banner and ticker reads do not.
		    ImageDataConnector.setImagePosition(news);
		    return news;
		}
		// Keine News mit dieser ID vorhanden
		return null;
	    }
	    else
		Logger.e("Cursor ist null!");
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}
	finally
	{
	    if (cursor != null)
		cursor.close();
	}

	Logger.e("Fehler beim Abrufen der News!");
	return null;
    }

    /**
     * Liefert alle AdBanner zurueck
     * 
     * @return News/AdBanner
     */
    public ArrayList<News> getAdBanners()
    {
	Logger.enter();

	Cursor cursor = null;
	ArrayList<News> alNews = new ArrayList<News>();

	try
	{
	    // Only type 80 rows are selected, so the CASE in the ordering is always 1 and the rows end
	    // up sorted by ascending creation timestamp alone.
	    cursor = getDataset(NEWS_TABLE, "*", "WHERE type=80", 
		    "CASE type WHEN 3 THEN 0 ELSE 1 END, creationtimestamp", false, 0);

	    if (cursor != null)
	    {
		if (cursor.moveToFirst())
		{
		    do
		    {
			News news = fillNewsWithCursor(cursor);
			alNews.add(news);
		    }
		    while (cursor.moveToNext());
		}
	    }
	    else
		Logger.e("Cursor ist null!");
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	    Logger.e("Fehler beim Abrufen der AdBanner!");
	}
	finally
	{
	    if (cursor != null)
		cursor.close();
	}

	return alNews;

    }

    /**
     * Metodo fuer den Aufruf von allen News
     * 
     * @param _iLimit
     *            Anzahl der gewuenschten Items
     * @return Arraylist mit allen News
     */
    public ArrayList<News> getNews(int _iLimit)
    {
	// A null tappname selects rows whose tappname is empty.
	return getNews(null, _iLimit);
    }

    /**
     * Metodo fuer den Aufruf von allen News
     * 
     * @param _strTappName
     *            Tappname
     * @param _iLimit
     *            Anzahl der gewuenschten Items
     * @return Arraylist mit allen News
     */
    public ArrayList<News> getNews(String _strTappName, int _iLimit)
    {
	Logger.enter();
	open();

	Cursor cursor = null;
	ArrayList<News> alNews = new ArrayList<News>();

	try
	{
	    // Type 3 rows sort first, then by ascending timestamp. For example, type 1 at 200, type 3
	    // at 500 and type 1 at 100 come back as 500, 100, 200. Double quotes in a tappname are
	    // doubled, so My"Tab becomes "My""Tab".
	    if (_strTappName == null)
		cursor = getDataset(NEWS_TABLE, "*", "WHERE tappname='' AND type!=80", 
			"CASE type WHEN 3 THEN 0 ELSE 1 END, creationtimestamp", false, _iLimit);
	    else
		// Anfuehrungszeichen im Tappnamen maskieren
		cursor = getDataset(NEWS_TABLE, "*", "WHERE tappname=\"" + _strTappName.replace("\"", "\"\"") + "\" AND type!=80",
			"CASE type WHEN 3 THEN 0 ELSE 1 END, creationtimestamp", false, _iLimit);

	    if (cursor != null)
	    {
		if (cursor.moveToFirst())
		{
		    do
		    {
			News news = fillNewsWithCursor(cursor);
			ImageDataConnector.setImagePosition(news);
			alNews.add(news);
		    }
		    while (cursor.moveToNext());
		}
	    }
	    else
		Logger.e("Cursor ist null!");
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	    Logger.e("Fehler beim Abrufen der News!");
	}
	finally
	{
	    if (cursor != null)
		cursor.close();
	}

	return alNews;
    }

    /**
     * Methode um Ticker-News zu bekommen
     * 
     * @param _iMaxNewsItems
     *            Anzahl der Elemente
     * @return News/Tickerelemente
     */
    public ArrayList<News> getTickerForContentProvider(int _iMaxNewsItems)
    {
	Logger.enter();
	open();
	ArrayList<News> allTicker = null;
	Cursor cursor = null;

	try
	{
	    // Only types 1 and 50 without a tappname are returned, in ascending timestamp order. If
	    // getDataset throws, the result is null; if it returns a null cursor, the list is already
	    // created and comes back empty.
	    cursor = getDataset(NEWS_TABLE, "*", "WHERE (type=1 OR type=50) AND tappname=''", "creationtimestamp", false, _iMaxNewsItems);

	    allTicker = new ArrayList<News>();

	    while (cursor.moveToNext())
		allTicker.add(fillNewsWithCursor(cursor));
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}

	if (cursor != null)
	    cursor.close();

	return allTicker;
    }

    /**
     * Löscht alte Einträge aus der Datenbank
     * 
     * @param _lTimestamp
     *            TimeStamp
     */
    public void cleanUpOldNewsEntries(long _lTimestamp)
    {
	Logger.enter();
	open();
	// Removes rows whose tappname is NULL and whose type is not 80, if they are older than the
	// given seconds value; image rows are not touched.
	database.delete(DBNewsManager.NEWS_TABLE, "tappname IS NULL AND type!=80 AND creationtimestamp <?", new String[]
	{ String.valueOf(_lTimestamp) });
    }

    /**
     * Löscht alte Einträge, eines RssFeeds, aus der Datenbank
     * 
     * @param _strTabName
     *            Name des Rss-Elements
     * @param _lTimestamp
     *            TimeStamp
     */
    public void cleanUpOldRssFeedEntries(String _strTabName, long _lTimestamp)
    {
	Logger.enter();
	open();
	// Deletes one feed's rows by exact tappname when they are older than the timestamp; the values
	// are bound as arguments, so no quoting is needed.
	database.delete(DBNewsManager.NEWS_TABLE, "tappname=? AND creationtimestamp <?", new String[]
	{ _strTabName, String.valueOf(_lTimestamp) });
    }

    /**
     * Fuellt ein News-Objekt mit den Daten des gegebenen Cursors
     * 
     * @param _cursor
     *            Cursor
     * @return News
     */
    private News fillNewsWithCursor(Cursor _cursor)
    {
	// Each column is read only if the cursor has it, so a narrower projection leaves the News
	// defaults in place. The method also runs one image query per row, and the cursor is not
	// moved.
	Logger.enter();

	News news = new News();
	int iCursorColumnIndex = 0;

	iCursorColumnIndex = _cursor.getColumnIndex("_id");
	if (iCursorColumnIndex != -1)
	    news.setId(_cursor.getLong(iCursorColumnIndex));

	iCursorColumnIndex = _cursor.getColumnIndex("creationtimestamp");
	if (iCursorColumnIndex != -1)
	    news.setCreationTimeStamp(_cursor.getLong(iCursorColumnIndex));

	iCursorColumnIndex = _cursor.getColumnIndex("type");
	if (iCursorColumnIndex != -1)
	    news.setType(_cursor.getInt(iCursorColumnIndex));

	iCursorColumnIndex = _cursor.getColumnIndex("name");
	if (iCursorColumnIndex != -1)
	    news.setName(_cursor.getString(iCursorColumnIndex));

	iCursorColumnIndex = _cursor.getColumnIndex("caption");
	if (iCursorColumnIndex != -1)
	    news.setCaption(_cursor.getString(iCursorColumnIndex));

	iCursorColumnIndex = _cursor.getColumnIndex("message");
	if (iCursorColumnIndex != -1)
	    news.setMessages(_cursor.getString(iCursorColumnIndex));

	iCursorColumnIndex = _cursor.getColumnIndex("url");
	if (iCursorColumnIndex != -1)
	    news.setUrl(_cursor.getString(iCursorColumnIndex));

	iCursorColumnIndex = _cursor.getColumnIndex("description");
	if (iCursorColumnIndex != -1)
	    news.setDesciption(_cursor.getString(iCursorColumnIndex));

	iCursorColumnIndex = _cursor.getColumnIndex("read");
	if (iCursorColumnIndex != -1)
	    news.setRead(_cursor.getInt(iCursorColumnIndex) > 0);

	iCursorColumnIndex = _cursor.getColumnIndex("orderid");
	if (iCursorColumnIndex != -1)
	    news.setOrderId(_cursor.getInt(iCursorColumnIndex));

	iCursorColumnIndex = _cursor.getColumnIndex("orderno");
	if (iCursorColumnIndex != -1)
	    news.setOrderNo(_cursor.getInt(iCursorColumnIndex));

	iCursorColumnIndex = _cursor.getColumnIndex("pickuptime");
	if (iCursorColumnIndex != -1)
	    news.setPickUpTime(_cursor.getString(iCursorColumnIndex));

	iCursorColumnIndex = _cursor.getColumnIndex("expirationtimestamp");
	if (iCursorColumnIndex != -1)
	    news.setExpirationTime(_cursor.getInt(iCursorColumnIndex));

	iCursorColumnIndex = _cursor.getColumnIndex("eventstarttime");
	if (iCursorColumnIndex != -1)
	    news.setEventStartTime(_cursor.getLong(iCursorColumnIndex));

	iCursorColumnIndex = _cursor.getColumnIndex("tappname");
	if (iCursorColumnIndex != -1)
	    news.setTappName(_cursor.getString(iCursorColumnIndex));

	iCursorColumnIndex = _cursor.getColumnIndex("albumid");
	if (iCursorColumnIndex != -1)
	    news.setAlbumID(_cursor.getLong(iCursorColumnIndex));

	iCursorColumnIndex = _cursor.getColumnIndex("albumpicturecount");
	if (iCursorColumnIndex != -1)
	    news.setAlbumCount(_cursor.getInt(iCursorColumnIndex));

	// Reads images by the id just taken from the row. The image list is set only when at least one
	// image row exists.
	Cursor imageCursor = getDataset(NEWS_IMAGE_TABLE,
		"url,width, height", "WHERE newsid=" + news.getId(),
		null, false, 0);

	if (imageCursor != null)
	{
	    if (imageCursor.moveToFirst())
	    {
		ArrayList<NewsImage> m_alImageUrls = new ArrayList<NewsImage>();

		do
		{
		    NewsImage image = new NewsImage(imageCursor.getInt(imageCursor.getColumnIndex("width")), 
			    imageCursor.getInt(imageCursor.getColumnIndex("height")), 
			    imageCursor.getString(imageCursor.getColumnIndex("url")));
		    
		    m_alImageUrls.add(image);
		}
		while (imageCursor.moveToNext());

		news.setAllImageUrls(m_alImageUrls);
	    }
	}

	// Closed separately from the caller's cursor, which the caller still owns and closes.
	if (imageCursor != null)
	    imageCursor.close();

	return news;
    }
}
