package com.meltatec.tdapp1;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.meltatec.delivery.db.DatabaseManager;
import com.meltatec.delivery.model.old.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add((String) list.getAdapter().getItem(i));
		}
		return rows;
	}

	@Test
	public void topLevelListsCategoriesAndFavoritesOnceThereAreSome() {
		ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
		MenuActivity menu = controller.get();
		ListView list = (ListView) menu.findViewById(R.id.listView1);
		assertEquals("МЕНЮ", ((TextView) menu.findViewById(R.id.newsTitle)).getText().toString());
		assertEquals(List.of("ПИЦЦА", "РОЛЛЫ И СУШИ", "НАПИТКИ"), rows(list));

		Product product = DatabaseManager.getInstance().getProductWithId(101);
		product.setFavorite(true);
		DatabaseManager.getInstance().updateProduct(product);
		controller.pause().resume();
		assertEquals(List.of("ИЗБРАННОЕ", "ПИЦЦА", "РОЛЛЫ И СУШИ", "НАПИТКИ"), rows(list));
	}
}
