/*
 * Checks under Robolectric that MenuActivity's top-level list shows the categories and gains a
 * favourites row once a product is marked favourite in the database. It also checks that each
 * adapter's executor is shut down when a resume replaces the adapter or the activity is destroyed,
 * and that a recycled row view does not keep another row's picture. The rows helper is shared with
 * TabsActivityTest.
 */
package com.meltatec.tdapp1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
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

	/**
	 * Casts each adapter item to String, so it only suits adapters whose items are strings; an
	 * empty adapter gives an empty list.
	 */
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
		// Keeps the adapter from before the resume, so the test can check that its executor was
		// shut down once a new adapter replaced it.
		MenuActivity.ListViewMenuAdapter first = (MenuActivity.ListViewMenuAdapter) list.getAdapter();
		// Pausing and resuming makes the activity rebuild its list from the database, which now
		// holds a favourite, so the favourites row appears first.
		controller.pause().resume();
		assertEquals(List.of("ИЗБРАННОЕ", "ПИЦЦА", "РОЛЛЫ И СУШИ", "НАПИТКИ"), rows(list));
		assertTrue(first.executorService.isShutdown());
		MenuActivity.ListViewMenuAdapter last = (MenuActivity.ListViewMenuAdapter) list.getAdapter();
		controller.pause().stop().destroy();
		assertTrue(last.executorService.isShutdown());
	}

	@Test
	public void rowsShownOutOfOrderOrRecycledShowTheirOwnPicture() {
		Product product = DatabaseManager.getInstance().getProductWithId(101);
		product.setFavorite(true);
		DatabaseManager.getInstance().updateProduct(product);
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		ListView list = (ListView) menu.findViewById(R.id.listView1);
		// Builds a second adapter on the same activity; the list's own adapter is left alone and
		// the list serves only as the parent view.
		MenuActivity.ListViewMenuAdapter adapter = menu.new ListViewMenuAdapter(menu);
		// Row 3 is asked for before rows 1 and 2 and reuses row 0's view. The hashes still hold
		// one entry per row in position order, with only index 1 non-empty, and the recycled view
		// ends with no drawable.
		View drinks = adapter.getView(3, adapter.getView(0, null, list), list);
		assertEquals(List.of("", "a1f3c9", "", ""), adapter.hashes);
		assertNull(((ImageView) drinks.findViewById(R.id.imageView1)).getDrawable());
	}
}
