/*
 * Stores and reads the article catalogue in a local SQLite database: areas, groups, articles,
 * option groups, options, the links between articles and option groups, and images. Writers turn
 * model objects or a JSONObject into ContentValues and insert them with CONFLICT_REPLACE. Because
 * each table has a unique index, a row with an existing key is overwritten. Readers build WHERE
 * strings, run them through getDataset, and map each row with a private fill helper. An article
 * pulls in its image and all options of its linked option groups through further queries. Every
 * public entry point calls open() before it touches the database, and the helpers rely on that
 * connection already being open.
 */
package com.Renrivo.android.database.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.data.model.Article;
import com.Renrivo.android.slitte.data.model.ArticleGroup;
import com.Renrivo.android.slitte.data.model.ArticleImage;
import com.Renrivo.android.slitte.data.model.ArticleOption;
import com.Renrivo.android.slitte.data.model.ArticleOptionGroup;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Datenbankmanager zur Verwaltung der Artikel, Artikelgruppen, Artikelbereiche, Optionen und Bilder.
 */
public class DBArticleManager extends DBBaseManager
{
	/**
	 * Instanz dieser Klasse
	 */
	public static DBArticleManager INSTANCE = null;
	/**
	 * Tabellenname: Artikelbereiche
	 */
	public static final String ARTICLEAREA_TABLE = "articleareas";
	/**
	 * Tabellenname: Artikelgruppen
	 */
	public static final String ARTICLEGROUP_TABLE = "articlegroups";
	/**
	 * Tabellenname: Artikel
	 */
	public static final String ARTICLE_TABLE = "articles";
	/**
	 * Tabellenname: Artikel-Optiongroup-Verknuepfung
	 */
	public static final String ARTICLE_OPTIONGROUP_TABLE = "articles_optiongroups";
	/**
	 * Tabellenname: Optiongruppen
	 */
	public static final String OPTIONGROUP_TABLE = "optiongroups";
	/**
	 * Tabellenname: Optionen
	 */
	public static final String OPTION_TABLE = "options";
	/**
	 * Tabellenname: Bilder
	 */
	public static final String IMAGE_TABLE = "images";

	/**
	 * Does nothing itself; code normally reaches the object through getInstance so that all
	 * callers share INSTANCE.
	 */
	public DBArticleManager()
	{

	}

	/**
	 * Every statement uses IF NOT EXISTS, so running this again on an existing database keeps the
	 * data. The unique index after each table is what lets the insertWithOnConflict REPLACE calls
	 * below act as insert-or-overwrite by _id. Without that index, a second insert with the same
	 * id would add a duplicate row.
	 */
	public void onCreateTable(SQLiteDatabase _database)
	{
		Logger.enter();
		String strCmd = "CREATE TABLE IF NOT EXISTS articleareas " +
				"(_id long, " //ID der Artikelbereichs
				+ "name text, " //Name des Artikelbereichs
				+ "sortid long, " //Sortierung der Artikelbereiche
				+ "imageid long" //ID des Bildes
				+ ")";

		_database.execSQL(strCmd);

		strCmd = "CREATE UNIQUE INDEX IF NOT EXISTS articleareas" + "_INDEX ON " + "articleareas" + "(_id" + ")";
		_database.execSQL(strCmd);

		// pricebrutto holds an integer amount in cent. tables is a plain text value that is stored
		// and read back unchanged.
		strCmd = "CREATE TABLE IF NOT EXISTS articles " + "(_id long, " + "pricebrutto integer, " //Brutto-Preis in Cent
				+ "articlename text, " //Name des Artikels
				+ "description text, " //Beschreibung
				+ "articlegroupid long, " //ID der uebergeordneten Artikelgruppe
				+ "imageid long, " //ID des Bildes
				+ "sortid long, " //Sortierung der Artikel
				+ "tables text" //Definiert die Plaetze, an denen der Artikel verwendet wird
				+ ")";

		_database.execSQL(strCmd);

		strCmd = "CREATE UNIQUE INDEX IF NOT EXISTS articles" + "_INDEX ON " + "articles" + "(_id" + ")";
		_database.execSQL(strCmd);

		strCmd = "CREATE TABLE IF NOT EXISTS articlegroups " +
				"(_id long, " //ID der Artikelgruppe
				+ "articlegroupname text, " //Name der Artikelgruppe
				+ "sortid long, " //Sortierung der Artikelgruppen in der Oberklasse
				+ "lastarticleid long, " //ID des zuletzt angeclickten Articles
				+ "articleareaid long" //Uebergeordnete ArtikelBereichsID
				+ ")";

		_database.execSQL(strCmd);

		strCmd = "CREATE UNIQUE INDEX IF NOT EXISTS articlegroups" + "_INDEX ON " + "articlegroups" + "(_id" + ")";
		_database.execSQL(strCmd);

		strCmd = "CREATE TABLE IF NOT EXISTS optiongroups " +
				"(_id long, " //ID der ArticleOptionGroup
				+ "articleoptiongroupname text, " //Name der Artikeloptiongroup
				+ "optiontype integer, " //Typ der Optiongroup
				+ "mandatoryflag integer" //Muss zwingend ausgewaehlt werden (falls moeglich)
				+ ")";
		_database.execSQL(strCmd);

		strCmd = "CREATE UNIQUE INDEX IF NOT EXISTS optiongroups" + "_INDEX ON " + "optiongroups" + "(_id" + ")";
		_database.execSQL(strCmd);

		strCmd = "CREATE TABLE IF NOT EXISTS options " +
				"(_id long, " //ID der ArticleOption
				+ "articleoptiongroupid long, " //ID der uebergeordneten ArticleOptionGroup
				+ "pricebrutto integer, " //Brutto-Preis der Option
				+ "articleoptionname text, " //Name der ArticleOption
				+ "checked integer" //Ist die Option vorselektiert?
				+ ")";
		_database.execSQL(strCmd);

		strCmd = "CREATE UNIQUE INDEX IF NOT EXISTS options" + "_INDEX ON " + "options" + "(_id" + ")";
		_database.execSQL(strCmd);

		// The link table has no _id column. Its composite unique index on (articleid,
		// articleoptiongroupid) means adding the same pair twice replaces the row instead of
		// duplicating it.
		strCmd = "CREATE TABLE IF NOT EXISTS articles_optiongroups " + "(articleid long, "
				+ "articleoptiongroupid long" + ")";
		_database.execSQL(strCmd);


		strCmd = "CREATE UNIQUE INDEX IF NOT EXISTS articles_optiongroups" + "_INDEX ON " + "articles_optiongroups"
				+ "(articleid, articleoptiongroupid" + ")";
		_database.execSQL(strCmd);

		strCmd = "CREATE TABLE IF NOT EXISTS images " +
				"(_id long, " //ID des Bildes
				+ "serverimagepath text, " //Serverpfad
				+ "timestamp integer, " //Timestamp des Bildes (Serverseitig)
				+ "downloaded integer" //Downloadstatus
				+ ")";

		_database.execSQL(strCmd);

		strCmd = "CREATE UNIQUE INDEX IF NOT EXISTS images" + "_INDEX ON " + "images" + "(_id" + ")";
		_database.execSQL(strCmd);
	}

	/**
	 * Drops all seven tables and recreates them empty. Any stored articles, groups, options and
	 * images are lost after an upgrade.
	 */
	public void onUpgrade(SQLiteDatabase _database)
	{
		Logger.enter();
		_database.execSQL("DROP TABLE IF EXISTS " + "articles");
		_database.execSQL("DROP TABLE IF EXISTS " + "optiongroups");
		_database.execSQL("DROP TABLE IF EXISTS " + "options");
		_database.execSQL("DROP TABLE IF EXISTS " + "articleareas");
		_database.execSQL("DROP TABLE IF EXISTS " + "articlegroups");
		_database.execSQL("DROP TABLE IF EXISTS " + "articles_optiongroups");
		_database.execSQL("DROP TABLE IF EXISTS " + "images");
		onCreateTable(_database);
	}

	/**
	 * Instanziiert den Datenbankmanager-Singleton.
	 *
	 * @return Referenz auf Instanz.
	 */
	public static DBArticleManager getInstance()
	{
		// Creates the object on the first call. Later calls return the same object until
		// clearInstance resets the field.
		if (INSTANCE == null) INSTANCE = new DBArticleManager();
		return INSTANCE;
	}

	/**
	 * Loescht die Instanz des Singleton.
	 */
	public void clearInstance()
	{
		// Only clears the static field. Code that still holds the old reference keeps using it,
		// and the next getInstance builds a fresh object.
		INSTANCE = null;
	}

	@Override
	public boolean del(String _table, String _Where)
	{
		// Opens the connection before delegating, so a delete works even when the caller did not
		// open it.
		open();
		return super.del(_table, _Where);
	}

	public boolean del(String _strTable, String _strWhere, String[] _straWhereArgs)
	{
		open();
		return super.del(_strTable, _strWhere, _straWhereArgs);
	}

	@Override
	public Cursor getDataset(String _strTabelle, String _strAuswahl, String _strWhere, String _strOrderBy, boolean _bAsc, int _iLimit)
	{
		// Delegates without calling open(). Every caller in this class calls open() first, and the
		// fill helpers depend on that connection.
		return super.getDataset(_strTabelle, _strAuswahl, _strWhere, _strOrderBy, _bAsc, _iLimit);
	}

	/**
	 * Fuegt einen Artikel in die Datenbank ein.
	 *
	 * @param _article Artikel
	 * @return Erfolg?
	 */
	public boolean addArticle(Article _article)
	{
		// Writes the article row first and then rebuilds its option-group links. The result is
		// true only if the row and every link were stored.
		Logger.enter();

		ContentValues cvArticle = new ContentValues();
		cvArticle.put("_id", _article.getArticleId());
		cvArticle.put("pricebrutto", _article.getPriceBrutto());
		cvArticle.put("articlename", _article.getArticleName());
		cvArticle.put("description", _article.getDescription());
		cvArticle.put("articlegroupid", _article.getArticleGroupId());
		cvArticle.put("imageid", _article.getImageId());
		cvArticle.put("sortid", _article.getSortId());
		cvArticle.put("tables", _article.getTables());

		open();
		// With REPLACE, an article whose _id already exists is overwritten as a whole. A null or
		// closed database short-circuits to the else branch, just like an insert that returns -1.
		if (database != null && database.isOpen() && database.insertWithOnConflict(ARTICLE_TABLE, null, cvArticle, SQLiteDatabase.CONFLICT_REPLACE) != -1)
		{
			//Vorhandene Verknuepfungen Article <-> ArticleOptionGroup loeschen
			del(ARTICLE_OPTIONGROUP_TABLE, "articleid=" + _article.getArticleId());
			// All links of this article were deleted just above, so the stored links end up
			// matching the array exactly. For example, old groups 3 and 5 with new groups 5 and 7
			// leave exactly 5 and 7. A null array therefore leaves the article with no links.
			long[] articleOptionGroupIds = _article.getArticleOptionGroupIds();
			if (articleOptionGroupIds != null)
			{
				for (int j = 0; j < _article.getArticleOptionGroupIds().length; j++)
				{
					// Stops at the first failed link. The article row and the links before it stay
					// stored, and the remaining links are not added.
					if (!addArticle_OptionGroup(_article.getArticleId(), articleOptionGroupIds[j]))
					{
						return false;
					}
				}
			}
		}
		else
		{
			Logger.e("Fehler beim Hinzufuegen des Articles!");
			return false;
		}

		return true;
	}

	/**
	 * Fuegt eine ArticleOptionGroup inklusive ihrer Optionen ein bzw. ersetzt sie.
	 * Realisiert keine Verknuepfung mit einem Artikel ({@link #addArticle_OptionGroup})
	 *
	 * @param _articleOptionGroup ArticleOptionGroup Objekt
	 * @return Erfolg?
	 */
	public boolean addArticleOptionGroup(ArticleOptionGroup _articleOptionGroup)
	{
		// Order of work: build the group values, delete all existing options of the group, insert
		// the current options, then store the group row. This method does not link the group to
		// any article.
		Logger.enter();

		open();
		//ContentValues der ArticleOptionGroup einlesen
		ContentValues cvArticleOptionGroup = new ContentValues();
		cvArticleOptionGroup.put("_id", _articleOptionGroup.getArticleOptionGroupId());
		cvArticleOptionGroup.put("articleoptiongroupname", _articleOptionGroup.getArticleOptionGroupName());
		// The type is stored as the enum ordinal, and fillArticleOptionGroupFromCursor maps it
		// back with values()[n]. Reordering the enum constants would change the meaning of rows
		// already stored. A null type leaves the column out of the insert.
		if (_articleOptionGroup.getOptionGroupType() != null)
			cvArticleOptionGroup.put("optiontype", _articleOptionGroup.getOptionGroupType().ordinal());
		cvArticleOptionGroup.put("mandatoryflag", _articleOptionGroup.getMandatoryFlag());

		//Vorhandene Optionen der ArticleOptionGroup loeschen
		open();
		// Deleting first ensures that options removed from the group do not survive. If a later
		// insert fails, the old options are already gone and the method returns false.
		del(OPTION_TABLE, "articleoptiongroupid=" + _articleOptionGroup.getArticleOptionGroupId());
		//ContentValues der untergeordneten Optionen einlesen
		ArrayList<ArticleOption> articleOptions = _articleOptionGroup.getOptions();
		for (int i = 0; i < articleOptions.size(); i++)
		{
			ArticleOption articleOption = articleOptions.get(i);
			ContentValues cvArticleOption = new ContentValues();
			cvArticleOption.put("_id", articleOption.getArticleOptionId());
			cvArticleOption.put("articleoptiongroupid", articleOption.getArticleOptionGroupId());
			cvArticleOption.put("pricebrutto", articleOption.getPriceBrutto());
			cvArticleOption.put("articleoptionname", articleOption.getArticleOptionName());
			// The boolean is stored as 1 or 0. Readers treat any value above 0 as true.
			cvArticleOption.put("checked", articleOption.isChecked() ? 1 : 0);

			// Only a failed insert on an open database ends the loop with false. A null or closed
			// database makes the condition false, so the loop continues, and the group insert
			// below then reports the failure.
			if (database != null && database.isOpen() && database.insertWithOnConflict(OPTION_TABLE, null, cvArticleOption, SQLiteDatabase.CONFLICT_REPLACE) == -1)
			{
				//Fehler beim Speichern
				Logger.e("Fehler beim Hinzufuegen der ArticleOption!");
				return false;
			}
		}

		//Speichern der ArticleOptionGroup
		open();
		// The group row is written last and overwritten on an existing _id.
		if (database == null || !database.isOpen() || database.insertWithOnConflict(OPTIONGROUP_TABLE, null, cvArticleOptionGroup, SQLiteDatabase.CONFLICT_REPLACE) == -1)
		{
			//Fehler beim Speichern
			Logger.e("Fehler beim Hinzufuegen der ArticleOptionGroup!");
			return false;
		}

		return true;
	}

	/**
	 * Verknuepft einen Artikel mit einer ArticleOptionGroup
	 *
	 * @param _lArticleId     Artikel-ID
	 * @param _lOptionGroupId ID der ArticleOptionGroup
	 * @return - Erfolg?
	 */
	public boolean addArticle_OptionGroup(long _lArticleId, long _lOptionGroupId)
	{
		// Because of the composite unique index and REPLACE, storing an existing article/group
		// pair again still succeeds and leaves a single row.
		Logger.enter();

		//ContentValues der Verknuepfung einlesen
		ContentValues cvArticleOptionGroup = new ContentValues();
		cvArticleOptionGroup.put("articleid", _lArticleId);
		cvArticleOptionGroup.put("articleoptiongroupid", _lOptionGroupId);

		//Speichern der Verknuepfung
		open();
		if (database == null || !database.isOpen() || database.insertWithOnConflict(ARTICLE_OPTIONGROUP_TABLE, null, cvArticleOptionGroup, SQLiteDatabase.CONFLICT_REPLACE) == -1)
		{
			//Fehler beim Speichern
			Logger.e("Fehler beim Hinzufuegen der Article - ArticleOptionGroup-Verknuepfung!");
			return false;
		}

		return true;
	}

	/**
	 * Liefert ein ArticleGroup-Objekt
	 *
	 * @param _lArticleGroupId ID der Artikelgruppe
	 * @return ArticleGroup-Objekt
	 */
	public ArticleGroup getArticleGroup(long _lArticleGroupId)
	{
		// Returns null in two cases: when no row matches (without logging) and after a null cursor
		// or an exception (with the error log at the end). The finally block closes the cursor on
		// every path, including the early returns.
		Logger.enter();
		Cursor cursor = null;
		try
		{
			open();
			// The WHERE keyword is part of the string passed to getDataset. The limit is 1 because
			// _id is unique.
			cursor = getDataset(ARTICLEGROUP_TABLE, "*", "WHERE " + "_id" + "=" + _lArticleGroupId, null, false, 1);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					return fillArticleGroupFromCursor(cursor);
				}
				return null;
			}
			else
			{
				Logger.e("Cursor ist null!");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null) cursor.close();
		}

		Logger.e("Fehler beim Abrufen der Artikelgruppe!");
		return null;
	}

	/**
	 * Liefert eine Liste aller ArticleGroups
	 * Es werden nur ArticleGroups geladen, die auch Articles besitzen
	 *
	 * @param _lArticleAreaId                ID des uebergeordneten Artikelbereichs
	 * @param _bLoadArticleGroupsWithoutArticleArea Artikelgruppen ohne uebergeordneten Artikelbereich anzeigen?
	 * @return Liste aller ArticleGroups
	 */
	public ArrayList<ArticleGroup> getArticleGroups(long _lArticleAreaId, boolean _bLoadArticleGroupsWithoutArticleArea)
	{
		// Only groups whose _id appears as articlegroupid in at least one article are returned,
		// sorted by sortid ascending. The flag also admits groups with articleareaid 0.
		Logger.enter();
		String strWhere;
		Cursor cursor = null;
		ArrayList<ArticleGroup> alArticleGroups;
		open();

		if (_bLoadArticleGroupsWithoutArticleArea)
		{
			// Example: area 4 with the flag set selects groups with articleareaid 4 or 0 that at
			// least one article points to. Without the flag, only area 4 qualifies.
			strWhere = "WHERE (articleareaid=" + _lArticleAreaId + " OR articleareaid=0) AND _id IN (SELECT articlegroupid FROM articles" + ")";
		}
		else
		{
			strWhere = "WHERE articleareaid=" + _lArticleAreaId + " AND _id IN (SELECT articlegroupid FROM articles" + ")";
		}

		try
		{
			cursor = getDataset(ARTICLEGROUP_TABLE, "*", strWhere, "sortid", true, 0);
			if (cursor == null)
			{
				Logger.e("Fehler beim Abrufen der ArticleGroups!");
				return null;
			}
			// No matching group gives null rather than an empty list, so callers have to check for
			// null.
			if (!cursor.moveToFirst()) return null;

			alArticleGroups = new ArrayList<ArticleGroup>();
			do
			{
				ArticleGroup articleGroup = fillArticleGroupFromCursor(cursor);
				alArticleGroups.add(articleGroup);
			}
			while (cursor.moveToNext());

			return alArticleGroups;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null) cursor.close();
		}

		Logger.e("Fehler beim Abrufen der ArticleGroups!");
		return null;
	}

	/**
	 * Liefert eine Liste aller Artikelareas und ArticleGroups ohne uebergeordneten Artikelarea
	 * Es werden nur ArticleGroups geladen, die auch Articles besitzen
	 *
	 * @return Liste aller ArticleGroups
	 */
	public ArrayList<ArticleGroup> getArticleAreasAndArticleGroupsWithoutArticleArea()
	{
		// Builds one mixed list in two passes. First come the areas, mapped into ArticleGroup
		// objects with articleAreaId -1. Then come the groups that belong to area 0. Both passes
		// are sorted by sortid separately, so areas always precede those groups.
		Logger.enter();
		Cursor cursor = null;
		ArrayList<ArticleGroup> alArticleGroups = new ArrayList<ArticleGroup>();
		ArticleGroup articleGroup;

		open();
		try
		{
			// An area qualifies only if at least one group inside it has at least one article.
			// Empty areas are left out.
			cursor = getDataset(ARTICLEAREA_TABLE, "*", "WHERE _id IN " + "(SELECT articleareaid FROM articlegroups WHERE _id IN (SELECT articlegroupid FROM articles)" + ")", "sortid", true, 0);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					do
					{
						articleGroup = fillArticleGroupFromCursor(cursor);
						alArticleGroups.add(articleGroup);
					}
					while (cursor.moveToNext());
				}
			}
			// The first cursor is closed before the variable is reused. The finally block
			// therefore only has to close the second one.
			if (cursor != null)
			{
				cursor.close();
			}
			// The area id 0 is the value this class uses for groups without an area. The same
			// value appears in the OR branch of getArticleGroups.
			cursor = getDataset(ARTICLEGROUP_TABLE, "*", "WHERE articleareaid=" + 0 + " AND _id IN (SELECT articlegroupid FROM articles" + ")", "sortid", true, 0);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					do
					{
						articleGroup = fillArticleGroupFromCursor(cursor);
						alArticleGroups.add(articleGroup);
					}
					while (cursor.moveToNext());
				}
			}
			// The list is created at the top, so it is never null here. An empty result is turned
			// into null, matching the other list readers.
			if (alArticleGroups == null || alArticleGroups.isEmpty())
			{
				return null;
			}
			return alArticleGroups;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
		return null;
	}

	/**
	 * Liefert ein Artikel-Objekt
	 *
	 * @param _lArticleId ID des Artikels
	 * @return Artikel-Objekt
	 */
	public Article getArticle(long _lArticleId)
	{
		// Works like getArticleGroup. No row gives null without a log, and errors give null with a
		// log. The returned article already carries its image and options, which
		// fillArticleFromCursor loads.
		Logger.enter();

		Cursor cursor = null;
		try
		{
			open();
			cursor = getDataset(ARTICLE_TABLE, "*", "WHERE " + "_id" + "=" + _lArticleId, null, false, 1);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					return fillArticleFromCursor(cursor);
				}
				return null;
			}
			else
			{
				Logger.e("Cursor ist null!");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null) cursor.close();
		}

		Logger.e("Fehler beim Abrufen des Artikels!");
		return null;
	}

	/**
	 * Liefert eine Liste der Artikel einer ArticleGroup
	 *
	 * @param _articleGroup ArticleGroup-Objekt
	 * @param _iLimit       Maximale Anzahl der Artikel
	 * @return Liste der Artikel
	 */
	public ArrayList<Article> getArticles(ArticleGroup _articleGroup, int _iLimit)
	{
		// Returns null for a null group, a null cursor, no matching articles, or an exception.
		// Otherwise it returns the articles of the group in sortid order.
		Logger.enter();
		if (_articleGroup == null)
		{
			Logger.e("ArticleGroup == null");
			return null;
		}
		ArrayList<Article> alArticles = null;
		Cursor cursor = null;
		Article article;

		// The articles table has no area column, so the area id is copied from the group object
		// onto each article read.
		long lArticleAreaId = _articleGroup.getArticleAreaId();
		try
		{
			open();
			// _iLimit is passed through unchanged to getDataset.
			cursor = getDataset(ARTICLE_TABLE, "*", "WHERE articlegroupid=" + _articleGroup.getId(), "sortid", true, _iLimit);
			if (cursor == null)
			{
				Logger.e("Fehler beim Abrufen der Article!");
				return null;
			}
			if (!cursor.moveToFirst()) return null;

			alArticles = new ArrayList<Article>();
			do
			{
				article = fillArticleFromCursor(cursor);
				article.setArticleAreaId(lArticleAreaId);
				alArticles.add(article);
			}
			while (cursor.moveToNext());

			return alArticles;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null) cursor.close();
		}

		Logger.e("Fehler beim Abrufen der Article!");
		return null;
	}

	/**
	 * Liefert ein ArticleOptionGroup-Objekt
	 *
	 * @param _lOptionGroupId ID der ArticleOptionGroup
	 * @return ArticleOptionGroup-Objekt
	 */
	public ArticleOptionGroup getOptionGroup(long _lOptionGroupId)
	{
		// Reads only the option-group row: id, name, type and flag. The options of the group are
		// not loaded here.
		Logger.enter();
		Cursor cursor = null;
		try
		{
			open();
			cursor = getDataset(OPTIONGROUP_TABLE, "*", "WHERE " + "_id" + "=" + _lOptionGroupId, null, false, 1);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					return fillArticleOptionGroupFromCursor(cursor);
				}
				return null;
			}
			else
			{
				Logger.e("Cursor ist null!");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null) cursor.close();
		}

		Logger.e("Fehler beim Abrufen der Option-Group!");
		return null;
	}

	/**
	 * Fuegt eine ArticleGroup in die Datenbank ein
	 *
	 * @param _articleGroup ArticleGroup-Objekt
	 * @return Erfolg?
	 */
	public boolean addArticleGroup(ArticleGroup _articleGroup)
	{
		// SQLite REPLACE deletes the conflicting row before inserting. Since lastarticleid is not
		// part of these values, storing an existing group again leaves that column empty.
		Logger.enter();

		//ContentValues der ArticleGroup einlesen
		ContentValues cvArticleGroup = new ContentValues();
		cvArticleGroup.put("_id", _articleGroup.getId());
		cvArticleGroup.put("articlegroupname", _articleGroup.getName());
		cvArticleGroup.put("sortid", _articleGroup.getSortId());
		cvArticleGroup.put("articleareaid", _articleGroup.getArticleAreaId());

		//Speichern der ArticleGroup
		open();
		if (database == null || !database.isOpen() || database.insertWithOnConflict(ARTICLEGROUP_TABLE, null, cvArticleGroup, SQLiteDatabase.CONFLICT_REPLACE) == -1)
		{
			//Fehler beim Speichern
			Logger.e("Fehler beim Hinzufuegen der Articlegroup!");
			return false;
		}

		return true;
	}

	/**
	 * Fuegt einen Artikelbereich in die Datenbank ein
	 *
	 * @param _jsonArticleArea Objekt mit Daten des Artikelbereichs
	 * @return Erfolg?
	 */
	public boolean addArticleArea(JSONObject _jsonArticleArea)
	{
		// Missing JSON keys fall back to 0, or to null for the name. A JSONException from a key of
		// the wrong type leads to false.
		ContentValues cv = new ContentValues();
		open();
		long lId = 0;
		try
		{
			//ID
			if (_jsonArticleArea.has("ID")) lId = _jsonArticleArea.getLong("ID");
			cv.put("_id", lId);

			//Artikelbereichsname
			String strName = null;
			if (_jsonArticleArea.has("Name")) strName = _jsonArticleArea.getString("Name");
			cv.put("name", strName);

			//Sortierung
			long lSortId = 0;
			if (_jsonArticleArea.has("SortID")) lSortId = _jsonArticleArea.getLong("SortID");
			cv.put("sortid", lSortId);

			//ImageID des Artikelbereichs
			long lImageId = 0;
			if (_jsonArticleArea.has("ImageID")) lImageId = _jsonArticleArea.getLong("ImageID");
			cv.put("imageid", lImageId);

			// An ID of 0 or below is never stored. For example, JSON without an "ID" key keeps lId
			// at 0, so the method logs the error and returns false.
			if (lId > 0 && database != null && database.isOpen() && database.insertWithOnConflict(ARTICLEAREA_TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE) != -1) return true;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		Logger.e("Fehler beim Hinzufuegen der ArticleArea!");
		return false;
	}

	/**
	 * Liefert eine Artikelgruppe basierend auf dem uebergebenen Datenbankcursor
	 *
	 * @param _cursor Relevanter Cursor
	 * @return Artikelgruppe
	 */
	private ArticleGroup fillArticleGroupFromCursor(Cursor _cursor)
	{
		ArticleGroup articleGroup = new ArticleGroup();

		// A closed cursor yields a group with only default values. Otherwise, the presence of the
		// articleareaid column decides the mapping: it exists only in articlegroups, so rows from
		// articleareas take the else branch.
		if (_cursor.isClosed()) return articleGroup;

		//Detektion ArticleArea
		if (_cursor.getColumnIndex("articleareaid") != -1) //field existiert in articlegroups-table
		{
			//Die Felder enthalten Datenbankinformationen aus der Tabelle "articlegroups"
			int iCursorColumnIndex = _cursor.getColumnIndex("_id");
			// Reads all five columns of an articlegroups row, including the id of the last clicked
			// article and the parent area.
			articleGroup.setId(_cursor.getLong(iCursorColumnIndex));
			iCursorColumnIndex = _cursor.getColumnIndex("articlegroupname");
			articleGroup.setName(_cursor.getString(iCursorColumnIndex));
			iCursorColumnIndex = _cursor.getColumnIndex("sortid");
			articleGroup.setSortId(_cursor.getInt(iCursorColumnIndex));
			iCursorColumnIndex = _cursor.getColumnIndex("lastarticleid");
			articleGroup.setLastArticleId(_cursor.getLong(iCursorColumnIndex));
			iCursorColumnIndex = _cursor.getColumnIndex("articleareaid");
			articleGroup.setArticleAreaId(_cursor.getLong(iCursorColumnIndex));
		}
		else
		{
			//Die Felder enthalten Daten aus "articleareas"
			int iCursorColumnIndex = _cursor.getColumnIndex("_id");
			// Area rows have a name column instead of articlegroupname, and their image id goes to
			// areaImageId. The articleAreaId of -1 marks the entry as an area, while groups
			// without an area carry 0.
			articleGroup.setId(_cursor.getLong(iCursorColumnIndex));
			iCursorColumnIndex = _cursor.getColumnIndex("name");
			articleGroup.setName(_cursor.getString(iCursorColumnIndex));
			iCursorColumnIndex = _cursor.getColumnIndex("imageid");
			articleGroup.setAreaImageId(_cursor.getLong(iCursorColumnIndex));
			articleGroup.setArticleAreaId(-1L);
		}

		return articleGroup;
	}

	/**
	 * Liefert eine Optiongroup basierend auf dem uebergebenen Datenbankcursor
	 *
	 * @param _cursor Relevanter Cursor
	 * @return Optiongroup
	 */
	private ArticleOptionGroup fillArticleOptionGroupFromCursor(Cursor _cursor)
	{
		ArticleOptionGroup articleOptionGroup = new ArticleOptionGroup();

		// Each column is read only if the cursor contains it, so a partial select still maps
		// without error.
		int iCursorColumnIndex = _cursor.getColumnIndex("_id");
		if (iCursorColumnIndex != -1) articleOptionGroup.setArticleOptionGroupId(_cursor.getInt(iCursorColumnIndex));
		iCursorColumnIndex = _cursor.getColumnIndex("articleoptiongroupname");
		if (iCursorColumnIndex != -1) articleOptionGroup.setArticleOptionGroupName(_cursor.getString(iCursorColumnIndex));
		iCursorColumnIndex = _cursor.getColumnIndex("optiontype");
		// The stored ordinal indexes straight into values(). A number outside the enum's range
		// throws ArrayIndexOutOfBoundsException here, which the callers' catch blocks turn into a
		// null result.
		if (iCursorColumnIndex != -1) articleOptionGroup.setOptionGroupType(ArticleOptionGroup.OptionGroupType.values()[_cursor.getInt(iCursorColumnIndex)]);
		iCursorColumnIndex = _cursor.getColumnIndex("mandatoryflag");
		// Any stored value above 0 counts as mandatory.
		if (iCursorColumnIndex != -1) articleOptionGroup.setMandatoryFlag(_cursor.getInt(iCursorColumnIndex) > 0);

		return articleOptionGroup;
	}

	/**
	 * Liefert ein Artikel basierend auf dem uebergebenen Datenbankcursor
	 *
	 * @param _cursor Relevanter Cursor
	 * @return Artikel
	 */
	private Article fillArticleFromCursor(Cursor _cursor)
	{
		// Each column is optional, which is what lets fillArticleWithImageCursor pass a cursor
		// holding only _id and imageid. For every article this also runs an image query, one query
		// for the links, and two queries per linked option group. It uses getDataset without
		// open(), so the caller must have opened the database.
		Article article = new Article();

		int iCursorColumnIndex = _cursor.getColumnIndex("_id");
		if (iCursorColumnIndex != -1) article.setArticleId(_cursor.getLong(iCursorColumnIndex));
		iCursorColumnIndex = _cursor.getColumnIndex("pricebrutto");
		if (iCursorColumnIndex != -1) article.setPriceBrutto(_cursor.getInt(iCursorColumnIndex));
		iCursorColumnIndex = _cursor.getColumnIndex("articlename");
		if (iCursorColumnIndex != -1) article.setArticleName(_cursor.getString(iCursorColumnIndex));
		iCursorColumnIndex = _cursor.getColumnIndex("description");
		if (iCursorColumnIndex != -1) article.setDescription(_cursor.getString(iCursorColumnIndex));
		iCursorColumnIndex = _cursor.getColumnIndex("articlegroupid");
		if (iCursorColumnIndex != -1) article.setArticleGroupId(_cursor.getLong(iCursorColumnIndex));
		iCursorColumnIndex = _cursor.getColumnIndex("imageid");
		if (iCursorColumnIndex != -1)
		{
			article.setImageId(_cursor.getLong(iCursorColumnIndex));
			// The image comes from the images table by the id just read. getImage returns null
			// when no such row exists.
			article.setImage(getImage(article.getImageId()));
		}
		iCursorColumnIndex = _cursor.getColumnIndex("sortid");
		if (iCursorColumnIndex != -1) article.setSortId(_cursor.getLong(iCursorColumnIndex));
		iCursorColumnIndex = _cursor.getColumnIndex("tables");
		if (iCursorColumnIndex != -1) article.setTables(_cursor.getString(iCursorColumnIndex));

		//VerknuepfungstabellenID einlesen, um Artikel-ArticleOptionGroup-Verknuepfungen zu finden
		iCursorColumnIndex = _cursor.getColumnIndex("_id");
		// For every linked option group, the group row and all its options are read. The options
		// go into a single flat list on the article, and each option carries a reference to its
		// group object.
		if (iCursorColumnIndex != -1)
		{
			//OptionGroups eines Artikels selektieren
			Cursor csrGroup = getDataset(ARTICLE_OPTIONGROUP_TABLE, "articleoptiongroupid", "WHERE articleid=" + article.getArticleId(), null, false, 0);
			if (csrGroup != null && csrGroup.moveToFirst())
			{
				// The list is created only when at least one link exists. Otherwise the article
				// keeps whatever option list Article starts with.
				article.setArticleOptions(new ArrayList<ArticleOption>());
				//Es wurden OptionGroups fuer den Artikel gefunden
				do
				{
					//ArticleOptionGroup-Objekt ermitteln
					long lArticleOptionGroupId = csrGroup.getLong(csrGroup.getColumnIndex("articleoptiongroupid"));
					ArticleOptionGroup articleOptionGroup = getOptionGroup(lArticleOptionGroupId);

					//Optionen der Optiongroup selektieren
					Cursor csrOption = getDataset(OPTION_TABLE, "*", "WHERE articleoptiongroupid=" + lArticleOptionGroupId, null, false, 0);

					//Option in der ArrayList speichern
					if (csrOption != null && csrOption.moveToFirst())
					{
						// The background depends on the option's position within its group. With 3
						// options, positions 0, 1 and 2 get bg_top, bg_middle and bg_bottom. With
						// 2 options they get bg_top and bg_bottom, and a single option gets
						// bg_full.
						int iNumberOfOptions = csrOption.getCount();
						do
						{
							int iPosition = csrOption.getPosition();

							//ArticleOption erzeugen und zum Artikel hinzufuegen
							ArticleOption articleOption = new ArticleOption(csrOption);
							articleOption.setArticleOptionGroup(articleOptionGroup);
							if (iNumberOfOptions > 1)
							{
								//Header und Footer bei mehreren Elementen
								if (iPosition == 0)
								{
									articleOption.setListViewBackgroundId(R.drawable.bg_top);
								}
								else if (iPosition == iNumberOfOptions - 1)
								{
									articleOption.setListViewBackgroundId(R.drawable.bg_bottom);
								}
								else articleOption.setListViewBackgroundId(R.drawable.bg_middle);
							}
							else articleOption.setListViewBackgroundId(R.drawable.bg_full);

							article.getArticleOptions().add(articleOption);
						}
						while (csrOption.moveToNext());
					}
					// The option cursor is closed once per group, before moving to the next link
					// row.
					csrOption.close();
				}
				while (csrGroup.moveToNext());
				csrGroup.close();
			}
			else if (csrGroup != null) csrGroup.close();
		}

		return article;
	}

	/**
	 * Liefert ein ArticleImage-Objekt
	 *
	 * @param _lImageId ID des Bildes
	 * @return ArticleImage-Objekt
	 */
	public ArticleImage getImage(long _lImageId)
	{
		// Returns null both when no image row exists and after an error. Only the error path
		// writes the final log line.
		Logger.enter();
		Cursor cursor = null;
		open();
		try
		{
			cursor = getDataset(IMAGE_TABLE, "*", "WHERE _id" + "=" + _lImageId, null, false, 1);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					return fillArticleImageFromCursor(cursor);
				}
				return null;
			}
			else
			{
				Logger.e("Cursor ist null!");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null) cursor.close();
		}

		Logger.e("Fehler beim Abrufen des Bildes!");
		return null;
	}

	/**
	 * Liefert den ersten Artikel einer Artikelgruppe inklusive Bild und Optionen
	 *
	 * @param _lID ID der Artikelgruppe
	 * @return Artikel-Objekt
	 */
	public Article fillArticleWithImageCursor(long _lID)
	{
		// Returns the first article of group _lID by sortid ascending, with its image and options,
		// or null if the database cannot be opened or the group has no article.
		Article article = null;
		open();
		if (database != null)
		{
			// Makes one more open attempt if the connection is present but closed. The article is
			// read only once the database reports itself open.
			if (!database.isOpen()) super.open();
			if (database.isOpen())
			{
				// Only _id and imageid are selected. Name, price, description and the other fields
				// therefore stay at Article's defaults, because fillArticleFromCursor skips
				// columns the cursor lacks.
				Cursor csrArticle = getDataset(ARTICLE_TABLE, "_id, imageid", "WHERE articlegroupid=" + _lID, "sortid", true, 1);
				if (csrArticle != null && csrArticle.moveToFirst())
				{
					article = fillArticleFromCursor(csrArticle);
					// Sets the same image that fillArticleFromCursor already attached, using the
					// same id.
					article.setImage(getImage(article.getImageId()));

					//VerknuepfungstabellenID einlesen, um Artikel-ArticleOptionGroup-Verknuepfungen zu finden
					int iCursorColumnIndex = csrArticle.getColumnIndex("_id");
					if (iCursorColumnIndex != -1)
					{
						//OptionGroups eines Artikels selektieren
						Cursor csrGroup = getDataset(ARTICLE_OPTIONGROUP_TABLE, "articleoptiongroupid", "WHERE articleid=" + article.getArticleId(), null, false, 0);
						if (csrGroup != null && csrGroup.moveToFirst())
						{
							// Replaces the option list built inside fillArticleFromCursor with a
							// new one, filled the same way. The options therefore appear once, not
							// twice.
							article.setArticleOptions(new ArrayList<ArticleOption>());
							//Es wurden OptionGroups fuer den Artikel gefunden
							do
							{
								//ArticleOptionGroup-Objekt ermitteln
								long lArticleOptionGroupId = csrGroup.getLong(csrGroup.getColumnIndex("articleoptiongroupid"));
								ArticleOptionGroup articleOptionGroup = getOptionGroup(lArticleOptionGroupId);

								//Optionen der Optiongroup selektieren
								Cursor csrOption = getDataset(OPTION_TABLE, "*", "WHERE articleoptiongroupid=" + lArticleOptionGroupId, null, false, 0);

								//Option in der ArrayList speichern
								if (csrOption != null && csrOption.moveToFirst())
								{
									int iNumberOfOptions = csrOption.getCount();
									do
									{
										int iPosition = csrOption.getPosition();

										//ArticleOption erzeugen und zum Artikel hinzufuegen
										ArticleOption articleOption = new ArticleOption(csrOption);
										articleOption.setArticleOptionGroup(articleOptionGroup);
										if (iNumberOfOptions > 1)
										{
											//Header und Footer bei mehreren Elementen
											if (iPosition == 0)
											{
												articleOption.setListViewBackgroundId(R.drawable.bg_top);
											}
											else if (iPosition == iNumberOfOptions - 1)
											{
												articleOption.setListViewBackgroundId(R.drawable.bg_bottom);
											}
											else articleOption.setListViewBackgroundId(R.drawable.bg_middle);
										}
										else articleOption.setListViewBackgroundId(R.drawable.bg_full);

										article.getArticleOptions().add(articleOption);
									}
									while (csrOption.moveToNext());
								}
								csrOption.close();
							}
							while (csrGroup.moveToNext());
							csrGroup.close();
						}
						else if (csrGroup != null) csrGroup.close();
					}
					// The article cursor is closed on both the found and the not-found path,
					// because it is not covered by a finally block.
					if (csrArticle != null && !csrArticle.isClosed()) csrArticle.close();
				}
				else
				{
					if (csrArticle != null && !csrArticle.isClosed()) csrArticle.close();
				}
			}
		}
		return article;
	}

	/**
	 * Liefert ein ArticleImage basierend auf dem uebergebenen Datenbankcursor
	 *
	 * @param _cursor Relevanter Cursor
	 * @return ArticleImage
	 */
	private ArticleImage fillArticleImageFromCursor(Cursor _cursor)
	{
		// Unlike the other fill helpers, this one does not check for -1 column indexes, so it
		// expects a full row from the images table. downloaded is true for any value above 0.
		ArticleImage articleImage = new ArticleImage();
		int iCursorColumnIndex = _cursor.getColumnIndex("_id");
		articleImage.setImageId(_cursor.getInt(iCursorColumnIndex));
		iCursorColumnIndex = _cursor.getColumnIndex("serverimagepath");
		articleImage.setServerImagePath(_cursor.getString(iCursorColumnIndex));
		iCursorColumnIndex = _cursor.getColumnIndex("timestamp");
		articleImage.setTimeStamp(_cursor.getInt(iCursorColumnIndex));
		iCursorColumnIndex = _cursor.getColumnIndex("downloaded");
		articleImage.setDownloaded(_cursor.getInt(iCursorColumnIndex) > 0);

		return articleImage;
	}

	@Override
	public int getCount(String articleTable, String _strSelect, String _strWhereString, int iLimit)
	{
		// Opens the connection first, then counts through the base class.
		open();
		return super.getCount(articleTable, _strSelect, _strWhereString, iLimit);
	}

	public Article fillArticleWithImageID(long areaImageId)
	{
		// Builds an article with no data except the given image id and the image read for it,
		// which is null if no image row exists. It runs no article query at all.
		Article article;
		article = new Article();
		article.setImage(getImage(areaImageId));
		article.setImageId(areaImageId);
		return article;
	}
}
