package com.Renrivo.android.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.Renrivo.android.database.manager.DBNewsManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.News;

import java.util.ArrayList;

/**
 * Read-only provider of the newest ticker news (the news table that DBNewsManager keeps) for other
 * apps, e.g. a widget. Its authority is the package name plus ".tickerdataprovider", its data is
 * at content://&lt;authority&gt;/news; observers are told when the ticker changes.
 */
public class TickerDataProvider extends ContentProvider
{
	/** Suffix of the authority, after the package name of the app */
	private static final String		AUTHORITY_SUFFIX	= ".tickerdataprovider";

	/** Path of the news */
	private static final String		PATH_NEWS			= "news";

	/** Number of news that a query returns */
	private static final int		MAX_NEWS_ITEMS		= 20;

	/** Columns of the returned cursor */
	private static final String[]	COLUMNS				=
														{ "_id", "creationtimestamp", "type", "name", "message", "url", "read",
			"formatedtime"								};

	/**
	 * Returns content://&lt;package&gt;.tickerdataprovider/news
	 */
	private static Uri getContentUri(Context _context)
	{
		Logger.enter();

		return Uri.parse("content://" + _context.getPackageName() + AUTHORITY_SUFFIX + "/" + PATH_NEWS);
	}

	/**
	 * Tells the observers of the provider that the ticker data changed
	 */
	public static void notifyContentProviderUpdateData()
	{
		Logger.enter();

		Context context = SlitteApp.getAppContext();
		context.getContentResolver().notifyChange(getContentUri(context), null);
	}

	@Override
	public boolean onCreate()
	{
		Logger.enter();

		return true;
	}

	@Override
	public Cursor query(Uri _uri, String[] _straProjection, String _strSelection, String[] _straSelectionArgs, String _strSortOrder)
	{
		Logger.enter();

		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		ArrayList<News> alNews = DBNewsManager.getInstance().getTickerForContentProvider(MAX_NEWS_ITEMS);

		// null when the news could not be read
		for (News news : alNews == null ? new ArrayList<News>() : alNews)
		{
			cursor.addRow(new Object[]
			{ news.getId(), news.getCreationTimestamp(), news.getType(), news.getName(), news.getMessage(), news.getUrl(),
					news.isRead() ? 1 : 0, news.getFormatedTime() });
		}

		cursor.setNotificationUri(getContext().getContentResolver(), getContentUri(getContext()));

		return cursor;
	}

	@Override
	public String getType(Uri _uri)
	{
		Logger.enter();

		return "vnd.android.cursor.dir/vnd." + getContext().getPackageName() + "." + PATH_NEWS;
	}

	@Override
	public Uri insert(Uri _uri, ContentValues _values)
	{
		throw new UnsupportedOperationException("The ticker is read-only");
	}

	@Override
	public int delete(Uri _uri, String _strSelection, String[] _straSelectionArgs)
	{
		throw new UnsupportedOperationException("The ticker is read-only");
	}

	@Override
	public int update(Uri _uri, ContentValues _values, String _strSelection, String[] _straSelectionArgs)
	{
		throw new UnsupportedOperationException("The ticker is read-only");
	}
}
