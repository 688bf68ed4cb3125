/*
 * Drives ProductActivity under Robolectric against a ShopServer that is started fresh for each
 * test and passed to the app through the tdapp1.server system property. The tests check the detail
 * texts and a price that follows the count buttons, and the favourite toggle written to the
 * database. They check the picture loading small first, then larger once the dialog is accepted,
 * with that choice kept in the "Id" preferences. They also cover the basket button's insert,
 * update, delete and empty-refusal paths along with the running total. waitFor polls and idles the
 * main looper so results posted by background downloads get applied.
 */
package com.meltatec.tdapp1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltatec.delivery.db.DatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import server.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class ProductActivityTest {

	ShopServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and url() then reports the port actually bound.
		server = new ShopServer(0);
		System.setProperty("tdapp1.server", server.url());
	}

	@After
	public void stopServer() {
		// The property is cleared first, so nothing later is pointed at the address of this
		// stopped server.
		System.clearProperty("tdapp1.server");
		server.stop();
	}

	/** Runs the main looper until done holds, for work that background threads post there. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Allows at most 400 rounds of 10 ms, about four seconds, before the final assert fails
		// the test.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			// The sleep gives the background thread time to work, and idling then runs whatever it
			// posted to the main looper, such as setting the bitmap.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static int bitmapWidth(ImageView image) {
		Drawable drawable = image.getDrawable();
		// Gives -1 for a null drawable or any non-bitmap drawable, which never matches the widths
		// 32 or 96 being waited for.
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
	}

	static SharedPreferences preferences() {
		// This is the preferences file the activity writes, holding "definitionId" and
		// "totalPrice"; mode 0 is MODE_PRIVATE.
		return RuntimeEnvironment.getApplication().getSharedPreferences("Id", 0);
	}

	static ProductActivity open(int productId) {
		// The product id travels as the "detailId" int extra, and setup runs create, start and
		// resume before the activity is returned.
		return Robolectric.buildActivity(ProductActivity.class,
				new Intent().putExtra("detailId", productId)).setup().get();
	}

	static String text(ProductActivity product, int id) {
		return ((TextView) product.findViewById(id)).getText().toString();
	}

	@Test
	public void productShowsItsDetailsAmountsFavouriteAndPictures() throws Exception {
		ProductActivity product = open(101);
		assertEquals("МАРГАРИТА", text(product, R.id.layoutTitle));
		assertEquals("450 г", text(product, R.id.weight));
		assertEquals("Томатный соус, моцарелла, базилик", text(product, R.id.description));
		assertEquals("350 р.", text(product, R.id.productPrice));
		product.findViewById(R.id.plusButton).performClick();
		assertEquals("2", text(product, R.id.productCount));
		// The price is the count times the unit price: 2 × 350 = 700.
		assertEquals("700 р.", text(product, R.id.productPrice));
		// Three minus taps starting from 2 stop at 0, not -1, so the count never drops below zero.
		for (int i = 0; i < 3; i++) {
			product.findViewById(R.id.minusButton).performClick();
		}
		assertEquals("0", text(product, R.id.productCount));
		assertEquals("0 р.", text(product, R.id.productPrice));

		product.findViewById(R.id.favoriteToggleBut).performClick();
		assertTrue(DatabaseManager.getInstance().getProductWithId(101).getFavorite());

		ImageView image = (ImageView) product.findViewById(R.id.detailImage);
		// The first bitmap to arrive is 32 pixels wide. Accepting the dialog shown with it loads a
		// 96-pixel bitmap and stores definitionId 1.
		waitFor(() -> bitmapWidth(image) == 32);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> bitmapWidth(image) == 96);
		assertEquals(1, preferences().getInt("definitionId", -1));

		// Resetting means a dialog left from the first open can't be mistaken for a new one; with
		// definitionId already stored, the second open asks nothing.
		ShadowAlertDialog.reset();
		open(101);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void addToBasketInsertsUpdatesDeletesAndRefusesEmptyKeepingTheTotal() {
		ProductActivity product = open(101);
		// With count 1, the add button creates the basket entry for product 101 with 0 as its
		// second key, sets the total to 350 and finishes the screen.
		product.findViewById(R.id.linearLayout8).performClick();
		assertEquals(1, DatabaseManager.getInstance().getBasket(101, 0).getAmount());
		assertEquals(350, preferences().getInt("totalPrice", 0));
		assertTrue(product.isFinishing());

		product = open(101);
		// Reopening shows the amount already in the basket. After plus and add, the amount is
		// replaced rather than summed: 2 × 350 = 700, not 1050.
		assertEquals("1", text(product, R.id.productCount));
		product.findViewById(R.id.plusButton).performClick();
		product.findViewById(R.id.linearLayout8).performClick();
		assertEquals(2, DatabaseManager.getInstance().getBasket(101, 0).getAmount());
		assertEquals(700, preferences().getInt("totalPrice", 0));

		product = open(101);
		product.findViewById(R.id.minusButton).performClick();
		product.findViewById(R.id.minusButton).performClick();
		// Adding with count 0 while an entry exists deletes that entry and lowers the total to 0.
		product.findViewById(R.id.linearLayout8).performClick();
		assertNull(DatabaseManager.getInstance().getBasket(101, 0));
		assertEquals(0, preferences().getInt("totalPrice", -1));

		product = open(101);
		// No entry exists now, so count 1 becomes 0 and the add is refused with a toast; nothing
		// is stored and the screen stays open.
		product.findViewById(R.id.minusButton).performClick();
		product.findViewById(R.id.linearLayout8).performClick();
		assertEquals("Нельзя добавить пустой товар!", ShadowToast.getTextOfLatestToast());
		assertNull(DatabaseManager.getInstance().getBasket(101, 0));
		assertEquals(0, preferences().getInt("totalPrice", -1));
		assertFalse(product.isFinishing());
	}

	@Test
	public void picturesLoadFromTheServerAndFallBackToTheDefault() throws Exception {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		ListView list = (ListView) menu.findViewById(R.id.listView1);
		// Row 0 of the top menu gets its picture from the server, and the bitmap is 32 pixels
		// wide.
		ImageView row = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.imageView1);
		waitFor(() -> bitmapWidth(row) == 32);

		// These two products get no picture from the server, so the detail screen falls back to
		// the R.drawable.dafault resource.
		for (int productId : new int[] { 202, 301 }) {
			ImageView image = (ImageView) open(productId).findViewById(R.id.detailImage);
			waitFor(() -> image.getDrawable() != null);
			assertEquals(R.drawable.dafault, shadowOf(image.getDrawable()).getCreatedFromResId());
		}
	}
}
