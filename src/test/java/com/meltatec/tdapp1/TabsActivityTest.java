/*
 * Follows navigation from the menu under Robolectric. A category with subcategories passes through
 * TabsActivity, which opens another MenuActivity level and finishes. A category without
 * subcategories lists its products, a product row starts ProductActivity with its id, and the
 * basket tab starts BasketActivity. The second test checks that the favourites row lists a marked
 * product until it is unmarked and the screen resumes. Each started Intent is taken from the
 * shadow and built into the next activity by hand.
 */
package com.meltatec.tdapp1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.meltatec.delivery.db.DatabaseManager;
import com.meltatec.delivery.model.old.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TabsActivityTest {

	/** Taps the row of the menu or product list and gives the screen that the tap started. */
	static Intent tap(Activity activity, int listId, int position) {
		ListView list = (ListView) activity.findViewById(listId);
		// With a null view, performItemClick runs the list's item click listener as a tap would,
		// using the adapter's id for that position.
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		// getNextStartedActivity takes the intent off the queue, so each call sees only the next
		// start.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void menuLeadsThroughSubCategoriesToProductsAndBasket() {
		MenuActivity top = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// With no favourite set, there is no favourites row and position 1 is "РОЛЛЫ И СУШИ".
		Intent next = tap(top, R.id.listView1, 1);

		// A category with children: TabsActivity opens the next menu level and closes itself.
		TabsActivity forward = Robolectric.buildActivity(TabsActivity.class, next).create().get();
		assertTrue(forward.isFinishing());
		MenuActivity level = Robolectric.buildActivity(MenuActivity.class,
				shadowOf(forward).getNextStartedActivity()).setup().get();
		assertEquals("РОЛЛЫ И СУШИ", ((TextView) level.findViewById(R.id.newsTitle)).getText().toString());
		assertEquals(List.of("РОЛЛЫ", "СУШИ"), MenuActivityTest.rows((ListView) level.findViewById(R.id.listView1)));

		// A category without children: its products.
		TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, tap(level, R.id.listView1, 0)).setup().get();
		assertEquals(List.of("ФИЛАДЕЛЬФИЯ", "КАЛИФОРНИЯ"), MenuActivityTest.rows((ListView) tabs.findViewById(R.id.productList)));
		// Position 1 is "КАЛИФОРНИЯ", whose id 202 is passed on as the "detailId" extra.
		Intent product = tap(tabs, R.id.productList, 1);
		assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
		assertEquals(202, product.getIntExtra("detailId", 0));

		tabs.findViewById(R.id.basketTab).performClick();
		assertEquals(BasketActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void favoritesRowListsFavoriteProductsUntilOneIsRemoved() {
		Product product = DatabaseManager.getInstance().getProductWithId(102);
		product.setFavorite(true);
		DatabaseManager.getInstance().updateProduct(product);
		MenuActivity top = Robolectric.buildActivity(MenuActivity.class).setup().get();

		ActivityController<TabsActivity> controller = Robolectric.buildActivity(TabsActivity.class,
				tap(top, R.id.listView1, 0)).setup();
		ListView list = (ListView) controller.get().findViewById(R.id.productList);
		assertEquals(List.of("ПЕППЕРОНИ"), MenuActivityTest.rows(list));

		product.setFavorite(false);
		DatabaseManager.getInstance().updateProduct(product);
		// Pausing and resuming reloads the products from the database, so the unmarked product is
		// gone and the list is empty.
		controller.pause().resume();
		assertEquals(List.of(), MenuActivityTest.rows((ListView) controller.get().findViewById(R.id.productList)));
	}
}
