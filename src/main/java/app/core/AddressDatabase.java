/*
 * Keeps per-city streets and favourite addresses in a local SQLite database named Taxi. The inner
 * helper creates both tables, each with a CityId index, the first time the database is opened.
 * saveStreets, retainStreets and saveAddresses each wrap their writes in one transaction, which
 * commits only if no exception escapes. loadStreets and loadAddresses read one city's rows back
 * into memory.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashSet;

@SuppressLint("DefaultLocale")
public class AddressDatabase
{

	/**
	 * Opens the database on demand; every public method gets the writable database from it.
	 */
	private DbHelper dbHelper;

	public AddressDatabase(Context context)
	{
		dbHelper = new DbHelper(context, "Taxi");
	}

	class DbHelper extends SQLiteOpenHelper
	{
		public DbHelper(Context context, String name)
		{
			// Schema version 1 with no cursor factory; onUpgrade does nothing.
			super(context, name, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			Log.d("DbHelper", "onCreate");
			// Streets.Id is filled explicitly from the street code on insert, so autoincrement
			// only applies to an insert that omits it.
			db.execSQL("create table if not exists Streets (Id integer primary key autoincrement,CityId integer,Name text);");
			db.execSQL("create index if not exists Streets_CityId ON Streets(CityId)");

			// FavoriteAddresses has no key column; saveAddresses rewrites a city's rows as a
			// whole.
			db.execSQL("create table if not exists FavoriteAddresses (CityId integer,TimeStamp bigint,StreetId int,HouseNum int,Desc text);");
			db.execSQL("create index if not exists FavoriteAddresses_CityId ON FavoriteAddresses(CityId)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{

		}
	}

	private void deleteStreet(int id, SQLiteDatabase db)
	{
		String[] args = { Integer.toString(id) };
		db.delete("Streets", "Id = ?", args);
	}

	private void insertStreet(int cityId, NamedItem street, SQLiteDatabase db) throws Exception
	{
		// Deleting the same Id first turns the insert into a replace, even when the old row
		// belonged to another city.
		deleteStreet(street.code, db);

		ContentValues values = new ContentValues();
		values.put("Id", street.code);
		values.put("CityId", cityId);
		values.put("Name", street.label);
		// insert returns -1 on failure; the exception then leaves the caller's transaction before
		// it is marked successful.
		long id = db.insert("Streets", "", values);
		if (id == -1)
			throw new Exception("Не удалось добавить улицу " + street.label);
	}

	public void retainStreets(int cityId, int[] ids)
	{
		// Read before the transaction starts; the delete loop works on this snapshot.
		SparseArray<NamedItem> oldItems = loadStreets(cityId);

		// Сделаем из массива ids хеш-таблицу для быстрого поиска

		HashSet<Integer> hashIds = new HashSet<Integer>();
		for (int id : ids)
			hashIds.add(Integer.valueOf(id));

		// удалим улицы, которых нет в списке

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try
		{
			// Example: stored ids 1, 2, 3 with ids {2} deletes 1 and 3; an empty ids array deletes
			// every street of the city.
			for (int i = 0; i < oldItems.size(); i++)
			{
				NamedItem item = oldItems.valueAt(i);
				if (!hashIds.contains(item.code))
					deleteStreet(item.code, db);
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	public void close()
	{
		// Closes the helper's open database; a later getWritableDatabase call opens it again.
		dbHelper.close();
	}

	// Возвращает список улиц, загруженный в память. Ключом является ид
	// улицы
	// Параметр - ид города

	public SparseArray<NamedItem> loadStreets(int cityId)
	{
		SparseArray<NamedItem> list = new SparseArray<NamedItem>();
		// The writable handle also creates the tables on first use.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String selectStr = "CityId = ?";
		String[] args = { Integer.toString(cityId) };
		Cursor cursor = db.query("Streets", null, selectStr, args, null, null, null);
		try
		{
			// moveToFirst is false when there are no rows, leaving the array empty.
			if (cursor.moveToFirst())
			{
				int idIndex = cursor.getColumnIndex("Id");
				int nameIndex = cursor.getColumnIndex("Name");
				do
				{
					NamedItem item = new NamedItem();
					item.code = cursor.getInt(idIndex);
					item.label = cursor.getString(nameIndex);
					// Keyed by street id; since Id is the primary key, no entry overwrites
					// another.
					list.put(item.code, item);
				}
				while (cursor.moveToNext());
			}
		}
		finally
		{
			cursor.close();
		}
		return list;
	}

	// Избранные адреса города (FavoriteAddresses): улица, дом, название, время выбора

	public ArrayList<SavedAddress> loadAddresses(int cityId)
	{
		ArrayList<SavedAddress> list = new ArrayList<SavedAddress>();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String[] args = { Integer.toString(cityId) };
		// There is no ORDER BY, so rows come back in whatever order SQLite returns them.
		Cursor cursor = db.query("FavoriteAddresses", null, "CityId = ?", args, null, null, null);
		try
		{
			// moveToNext from the position before the first row visits every row; no rows gives an
			// empty list.
			while (cursor.moveToNext())
			{
				SavedAddress address = new SavedAddress();
				address.usedAt = cursor.getLong(cursor.getColumnIndex("TimeStamp"));
				address.streetId = cursor.getInt(cursor.getColumnIndex("StreetId"));
				address.houseNum = cursor.getInt(cursor.getColumnIndex("HouseNum"));
				address.description = cursor.getString(cursor.getColumnIndex("Desc"));
				list.add(address);
			}
		}
		finally
		{
			cursor.close();
		}
		return list;
	}

	/** Replaces the city's favourite addresses with these, all or none. */
	public void saveAddresses(int cityId, ArrayList<SavedAddress> addresses)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try
		{
			String[] args = { Integer.toString(cityId) };
			// Deleting first makes this a full replacement; an empty list leaves the city with no
			// favourites.
			db.delete("FavoriteAddresses", "CityId = ?", args);
			for (SavedAddress address : addresses)
			{
				ContentValues values = new ContentValues();
				values.put("CityId", cityId);
				values.put("TimeStamp", address.usedAt);
				values.put("StreetId", address.streetId);
				values.put("HouseNum", address.houseNum);
				values.put("Desc", address.description);
				// Only CityId, usedAt, streetId, houseNum and description are stored, so the other
				// SavedAddress fields come back from loadAddresses with their default values.
				db.insert("FavoriteAddresses", "", values);
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	public void saveStreets(int cityId, ArrayList<NamedItem> streets) throws Exception
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try
		{
			// A failed insert throws out of the loop, skipping setTransactionSuccessful, so
			// endTransaction rolls back the streets already inserted as well.
			for (NamedItem street : streets)
				insertStreet(cityId, street, db);
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

}
