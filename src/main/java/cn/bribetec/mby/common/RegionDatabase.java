/*
 * Stores and reads a province, city and district hierarchy in one SQLite file, "mby.db", shared by
 * every instance through a static handle. Each constructor opens or reuses the handle and bumps a
 * reference count; release lowers the count and closes the file when it reaches zero, while
 * closeDatabase closes it at once. createTables rebuilds the three tables empty, and the insert
 * methods fill them row by row. The lookups go from a province or city name to its ID, then to its
 * children.
 */
package cn.bribetec.mby.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.bribetec.mby.data.Region.City;
import cn.bribetec.mby.data.Region.District;
import cn.bribetec.mby.data.Region.Province;

import java.util.ArrayList;
import java.util.List;

public class RegionDatabase {
    /**
     * Number of outstanding opens, guarded by the RegionDatabase.class lock that openDatabase,
     * release and the synchronized static closeDatabase all take.
     */
    private static int openCount = 0;

    private Context context = null;
    /**
     * Null whenever no instance holds the file open; each method checks it and returns false or an
     * empty list in that case.
     */
    private static SQLiteDatabase database = null;

    public RegionDatabase(Context context) {
        this.context = context;
        openDatabase();
    }

    public void createTables() {
        if (database != null) {
            // Each table is dropped before it is created, so this call erases every stored region
            // and the IF NOT EXISTS clause always creates the table.
            database.execSQL("DROP TABLE IF EXISTS t_province");
            database.execSQL("CREATE TABLE IF NOT EXISTS t_province(ProID INTEGER PRIMARY KEY, Name TEXT NOT NULL, ProSort INTEGER NOT NULL, ProRemark TEXT NOT NULL)");
            database.execSQL("DROP TABLE IF EXISTS t_city");
            database.execSQL("CREATE TABLE IF NOT EXISTS t_city(CityID INTEGER PRIMARY KEY, Name TEXT NOT NULL, ProID INTEGER NOT NULL, CitySort INTEGER NOT NULL)");
            database.execSQL("DROP TABLE IF EXISTS t_district");
            database.execSQL("CREATE TABLE IF NOT EXISTS t_district(DisID INTEGER PRIMARY KEY, Name TEXT NOT NULL, CityID INTEGER NOT NULL, DisSort INTEGER NOT NULL)");
        }
    }

    public List<District> getDistrictsByCityName(String cityName) {
        List<District> arrayList = new ArrayList<>();
        if (database != null) {
            // Columns are read by position, following the CREATE TABLE order, so column 0 is the
            // ID.
            Cursor cursor = database.rawQuery("select * from t_city where Name=?", new String[]{cityName});
            // An unknown city name leaves cityId at 0, so the district query looks for CityID 0;
            // with duplicate names, the first row wins.
            int cityId = 0;
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                cityId = cursor.getInt(0);
            }
            cursor.close();
            cursor = database.rawQuery("select * from t_district where CityID=?", new String[]{cityId + ""});
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    arrayList.add(new District(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3)));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return arrayList;
    }

    // The database is shared; each open is counted and released by release()
    public void openDatabase() {
        synchronized (RegionDatabase.class) {
            if (database == null) {
                // Mode 0 is Context.MODE_PRIVATE; the file is opened through the application
                // context rather than the caller's.
                database = this.context.getApplicationContext().openOrCreateDatabase("mby.db", 0, null);
            }
            openCount++;
        }
    }

    public List<Province> getAllProvinces() {
        List<Province> arrayList = new ArrayList<>();
        if (database != null) {
            Cursor cursor = database.rawQuery("select * from t_province", null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    arrayList.add(new Province(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3)));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return arrayList;
    }

    public void release() {
        synchronized (RegionDatabase.class) {
            openCount--;
            // Closes only when the last open is released; resetting to 0 keeps extra release calls
            // from leaving the count below zero while the file is open.
            if (openCount <= 0 && database != null) {
                database.close();
                database = null;
                openCount = 0;
            }
        }
    }

    public boolean insertDistrict(District district) {
        if (database == null) {
            return false;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("DisID", Integer.valueOf(district.disId));
        contentValues.put("Name", district.name);
        contentValues.put("CityID", Integer.valueOf(district.cityId));
        contentValues.put("DisSort", Integer.valueOf(district.sortOrder));
        // insert returns -1 on failure, for example when the DisID already exists under the
        // primary key.
        if (database.insert("t_district", null, contentValues) == -1) {
            return false;
        }
        return true;
    }

    public boolean insertCity(City city) {
        if (database == null) {
            return false;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("CityID", Integer.valueOf(city.cityId));
        contentValues.put("Name", city.name);
        contentValues.put("ProID", Integer.valueOf(city.proId));
        contentValues.put("CitySort", Integer.valueOf(city.citySort));
        if (database.insert("t_city", null, contentValues) == -1) {
            return false;
        }
        return true;
    }

    public List<City> getCitiesByProvinceName(String proName) {
        List<City> arrayList = new ArrayList<>();
        if (database != null) {
            Cursor cursor = database.rawQuery("select * from t_province where Name=?", new String[]{proName});
            // An unknown province name leaves proId at 0, so the city query looks for ProID 0;
            // with duplicate names, the first row wins.
            int proId = 0;
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                proId = cursor.getInt(0);
            }
            cursor.close();
            cursor = database.rawQuery("select * from t_city where ProID=?", new String[]{proId + ""});
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    arrayList.add(new City(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3)));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return arrayList;
    }

    public boolean insertProvince(Province province) {
        if (database == null) {
            return false;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("ProID", Integer.valueOf(province.proId));
        contentValues.put("Name", province.name);
        contentValues.put("ProSort", Integer.valueOf(province.proSort));
        contentValues.put("ProRemark", province.remark);
        if (database.insert("t_province", null, contentValues) == -1) {
            return false;
        }
        return true;
    }

    public static synchronized void closeDatabase() {
        // Closes regardless of the count and resets it, so instances still counted see a null
        // handle until a new constructor reopens the file.
        if (database != null) {
            database.close();
            database = null;
            openCount = 0;
        }
    }
}
