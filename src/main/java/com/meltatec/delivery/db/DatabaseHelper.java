/*
 * Builds the SQLite file the app reads. When the file is first made, onCreate creates one table
 * per entity class in TABLES and then runs loadMenu, which turns the tab-separated raw resource
 * into INSERT statements. Tables must exist before their rows are loaded, so creation always comes
 * first. SQL and read errors leave onCreate as unchecked RuntimeExceptions.
 */
package com.meltatec.delivery.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.meltatec.delivery.model.old.Addresses;
import com.meltatec.delivery.model.old.Basket;
import com.meltatec.delivery.model.old.Categories;
import com.meltatec.delivery.model.old.ImageHashs;
import com.meltatec.delivery.model.old.OrdersHistory;
import com.meltatec.delivery.model.old.OrdersProducts;
import com.meltatec.delivery.model.old.Phone;
import com.meltatec.delivery.model.old.Prices;
import com.meltatec.delivery.model.old.Product;
import com.meltatec.delivery.model.old.Restaurants;
import com.meltatec.delivery.model.old.TimeTable;
import com.meltatec.tdapp1.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;

/**
 * Creates the tables and fills them with the menu shipped in res/raw/menu.tsv.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * Entity classes whose tables onCreate creates, in this order; DatabaseManager opens a DAO for
	 * each of them.
	 */
	static final Class<?>[] TABLES = { Categories.class, Product.class, Prices.class, ImageHashs.class,
			Basket.class, OrdersHistory.class, OrdersProducts.class, TimeTable.class, Addresses.class,
			Phone.class, Restaurants.class };

	private final Context context;

	public DatabaseHelper(Context context) {
		// Fixed file name and schema version 1. The open helper calls onCreate only when the file
		// does not exist yet, so the menu is loaded once.
		super(context, "delivery.db", null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			for (Class<?> table : TABLES) {
				TableUtils.createTable(connectionSource, table);
			}
			loadMenu(db);
		} catch (SQLException | IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A line "#table column column ..." starts the rows of a table; each following line holds one
	 * row's values, separated by tabs, bound to the insert.
	 */
	private void loadMenu(SQLiteDatabase db) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				context.getResources().openRawResource(R.raw.menu), "UTF-8"));
		String insert = null;
		for (String line; (line = reader.readLine()) != null;) {
			// String.split drops trailing empty fields, so a data row must end in a non-empty
			// value to bind as many values as its header has columns.
			String[] values = line.split("\t");
			if (line.startsWith("#")) {
				String[] columns = Arrays.copyOfRange(values, 1, values.length);
				// Example: the header "#prices\tproductId\tregionId\tprice" gives INSERT INTO
				// prices (productId,regionId,price) VALUES (?,?,?). Every data line after it
				// reuses that statement until the next header.
				insert = "INSERT INTO " + values[0].substring(1) + " (" + TextUtils.join(",", columns)
						+ ") VALUES (" + TextUtils.join(",", Collections.nCopies(columns.length, "?")) + ")";
			} else if (line.length() != 0) {
				db.execSQL(insert, values);
			}
		}
		reader.close();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// There is only version 1.
	}
}
