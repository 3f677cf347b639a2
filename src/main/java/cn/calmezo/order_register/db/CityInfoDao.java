/*
 * Searches a bundled city database for provinces, cities and districts whose short names, full
 * names or pinyin forms contain a search term. It returns the matching rows as CityInfoPlus
 * objects, ordered by addrId. The database is opened once, when the class loads, and that handle
 * is shared by every search.
 */
package cn.calmezo.order_register.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.util.MessageUtils;
import cn.calmezo.order_register.entities.CityInfoPlus;

import java.util.ArrayList;
import java.util.List;

public class CityInfoDao {

	static {
		DatabaseManager.init(MyApplication.getInstance());
	}

	/**
	 * Java runs static initializers in textual order, so DatabaseManager.init above has already
	 * run when this handle is fetched.
	 */
	private static SQLiteDatabase database = DatabaseManager.getInstance().getDatabase("cityinfo_v2.db");

	public static List<CityInfoPlus> searchCities(String search) {
		Cursor cursor = null;

		List<CityInfoPlus> list = new ArrayList<>();

		// Wrapping the term in % turns LIKE into a substring match. For example, "hang" becomes
		// "%hang%", and that one value is bound to all nine placeholders.
		search = "%" + search + "%";
		try {
			cursor = database.rawQuery("select * from cityinfoplus where pShortName like ? or pShortPy like ? or ppinyin like ? or cShortName like ? or cShortPy like ? or cpinyin like ? or dname like ? or dShortPy like ? or dpinyin like ? order by addrId",
					new String[] { search, search, search, search, search, search, search, search, search});
			
			while (cursor.moveToNext()) {
				String addrId = cursor.getString(cursor.getColumnIndex("addrId"));
				String pShortName = cursor.getString(cursor.getColumnIndex("pShortName"));
				String pName = cursor.getString(cursor.getColumnIndex("pname"));
				String cShortName = cursor.getString(cursor.getColumnIndex("cShortName"));
				String cName = cursor.getString(cursor.getColumnIndex("cname"));
				String dShortName = cursor.getString(cursor.getColumnIndex("dShortName"));
				String dName = cursor.getString(cursor.getColumnIndex("dname"));
				
				String level = cursor.getString(cursor.getColumnIndex("level_me"));
				// Rows whose level_me is "1" are left out. TextUtils.equals handles null, so a row
				// with a null level is kept.
				if (!TextUtils.equals(level, "1")) {
					CityInfoPlus city = new CityInfoPlus();
					city.setAddrId(addrId);
					city.setpShortName(pShortName);
					city.setcShortName(cShortName);
					city.setdShortName(dShortName);
					city.setPname(pName);
					city.setCname(cName);
					city.setDname(dName);
					list.add(city);
				}
			}
			cursor.close();
		} catch (Exception e) {
			MessageUtils.logError("getCityPlusList: " + e.getMessage());
		}
		return list;
	}

}
