/*
 * Checks the category and main-product queries of DatabaseManager against the menu loaded from the
 * raw resource. It uses the shared instance, so init must have run before the tests. The expected
 * ids come from that menu data: top-level categories 1, 2 and 3 in region 0, children 21 and 22
 * under 2, and nothing in region 1.
 */
package com.meltatec.delivery.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.meltatec.delivery.model.old.Categories;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

	private static List<Integer> ids(List<Categories> categories) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Categories category : categories) {
			ids.add(category.getId());
		}
		return ids;
	}

	@Test
	public void getCategoriesFiltersByParentAndRegionAndHonoursLimitAndFlag() {
		DatabaseManager db = DatabaseManager.getInstance();
		assertEquals(List.of(1, 2, 3), ids(db.getCategories(0, 0, false)));
		assertEquals(List.of(-12, 1, 2, 3), ids(db.getCategories(0, 0, true)));
		assertEquals("Избранное", db.getCategories(0, 0, true).get(0).getTitle());
		assertEquals(List.of(21, 22), ids(db.getCategories(2, 0, false)));
		// Limit 1 keeps the lower id of the two children.
		assertEquals(List.of(21), ids(db.getCategories(2, 0, 1L, false)));
		assertEquals(List.of(), ids(db.getCategories(1, 0, 1L, false)));
		assertEquals(List.of(), ids(db.getCategories(0, 1, false)));
	}

	@Test
	public void mainProductIsTheFirstWithAPriceInTheRegion() {
		DatabaseManager db = DatabaseManager.getInstance();
		assertEquals(101, db.getMainProductOfCategory(1, 0).getId());
		assertEquals(201, db.getMainProductOfCategory(21, 0).getId());
		// Category 2 holds subcategories but no priced products, so it has no main product.
		assertNull(db.getMainProductOfCategory(2, 0));
		assertNull(db.getMainProductOfCategory(1, 1));
	}
}
