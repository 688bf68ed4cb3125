package com.meltatec.tdapp1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.meltatec.delivery.db.DatabaseManager;
import com.meltatec.delivery.model.old.Product;

import java.util.ArrayList;
import java.util.List;

/**
 * Opened from the menu for the tapped category "parentId": as the next menu level (Menu), or as the
 * list of its products (Category) under a tab bar that leads to the basket.
 */
public class TabsActivity extends Activity {

	public enum TabsCurrent {
		Menu, Category
	}

	List<Product> products = new ArrayList<Product>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int parentId = getIntent().getIntExtra("parentId", 0);

		// The next menu level is a menu screen of its own; closing this one lets Back walk up.
		if (getIntent().getIntExtra("menuType", 0) == TabsCurrent.Menu.ordinal()) {
			Intent intent = new Intent(getApplicationContext(), MenuActivity.class);
			intent.putExtra("parentId", parentId);
			startActivity(intent);
			finish();
			return;
		}

		setContentView(R.layout.tabs_layout);
		findViewById(R.id.basketTab).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), BasketActivity.class));
			}
		});
		((ListView) findViewById(R.id.productList)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent next = new Intent(getApplicationContext(), ProductActivity.class);
				next.putExtra("detailId", products.get(position).getId());
				startActivity(next);
			}
		});
	}

	/** Rebuilt on every resume, so a favourite removed on the product screen leaves the list. */
	@Override
	protected void onResume() {
		super.onResume();
		int parentId = getIntent().getIntExtra("parentId", 0);
		int regionId = getSharedPreferences("Id", MODE_PRIVATE).getInt("regionId", 0);
		if (parentId == DatabaseManager.FAVORITES_ID) {
			products = DatabaseManager.getInstance().getFavoriteProducts();
		} else {
			products = DatabaseManager.getInstance().getProductsOfCategory(parentId, regionId);
		}
		List<String> titles = new ArrayList<String>();
		for (Product product : products) {
			titles.add(product.getTitle().toUpperCase());
		}
		((ListView) findViewById(R.id.productList)).setAdapter(
				new ArrayAdapter<String>(this, R.layout.cities_listview_element, titles));
	}
}
