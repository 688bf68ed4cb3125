/*
 * Drives BasketActivity under Robolectric against a local ShopServer, whose URL reaches the app
 * through the "tdapp1.server" property that getServerUrl reads. Each test starts with a basket of
 * product 101 twice and 201 once, a stored total of 1090, delivery open all day, and a second
 * DatabaseHelper for direct SQL. After each test the property is cleared, the server stopped and
 * the helper closed. The helpers tap the order button, fill the add dialogs of the order form and
 * press its save button. The tests then read toasts, dialogs, the database and the requests the
 * server received.
 */
package com.meltatec.tdapp1;

import static com.meltatec.tdapp1.ProductActivityTest.preferences;
import static com.meltatec.tdapp1.ProductActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meltatec.delivery.db.DatabaseHelper;
import com.meltatec.delivery.db.DatabaseManager;
import com.meltatec.delivery.model.old.Basket;
import com.meltatec.delivery.model.old.OrdersHistory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import server.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class BasketActivityTest {

	ShopServer server;
	DatabaseHelper helper;

	@Before
	public void fillBasket() throws Exception {
		server = new ShopServer(0);
		System.setProperty("tdapp1.server", server.url());
		// A helper of its own on the same database file, used for raw SQL and row counts alongside
		// DatabaseManager.
		helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// A start equal to the end means open all day, so no test is refused by the hours unless
		// it sets them itself.
		hours("00:00", "00:00");
		for (int[] item : new int[][] { { 101, 2 }, { 201, 1 } }) {
			Basket basket = new Basket();
			basket.setProductId(item[0]);
			basket.setAmount(item[1]);
			DatabaseManager.getInstance().createBasket(basket);
		}
		// 1090 is 2 × 350 for product 101 plus 390 for 201, as the delete test shows.
		preferences().edit().putInt("totalPrice", 1090).commit();
	}

	@After
	public void stopServer() {
		System.clearProperty("tdapp1.server");
		server.stop();
		helper.close();
	}

	/** Every day's delivery hours; a start equal to the end is open all day. */
	void hours(String start, String end) {
		// No WHERE clause, so every day's row gets the same hours.
		helper.getWritableDatabase().execSQL("UPDATE timetable SET startWork = ?, endWork = ?", new Object[] { start, end });
	}

	static String total(BasketActivity basket) {
		return ((TextView) basket.findViewById(R.id.totalPrice3)).getText().toString();
	}

	static View row(BasketActivity basket, int position) {
		ListView list = (ListView) basket.findViewById(R.id.basketList);
		// Builds a fresh row view from the adapter with no view to reuse, so it reflects the
		// current data.
		return list.getAdapter().getView(position, null, list);
	}

	/** Taps the order button and gives the title of the warning it shows, "" for none. */
	static String order(BasketActivity basket) {
		// Cleared first so that a dialog from an earlier tap is not taken for this tap's warning.
		// "" means the tap showed none, as when it opens the order form or shows only a toast.
		ShadowAlertDialog.reset();
		basket.findViewById(R.id.orderButton).performClick();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		return warning == null ? "" : shadowOf(warning).getTitle().toString();
	}

	/** Opens an add dialog through the "добавить" entry of a spinner of the order form and saves it. */
	static void add(BasketActivity basket, int spinnerId, String... texts) {
		Spinner spinner = (Spinner) basket.orderDialog.orderDialog.findViewById(spinnerId);
		// Runs pending main-thread work so that the spinner has a selected view to click.
		shadowOf(Looper.getMainLooper()).idle();
		spinner.getSelectedView().performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View form = shadowOf(dialog).getView();
		for (int i = 0; i < texts.length; i++) {
			// The phone dialog's view is a single EditText that every text goes to. The address
			// form's texts fill the layout's children in order, here street, house, apartment,
			// floor and porch.
			EditText edit = (EditText) (form instanceof EditText ? form : ((LinearLayout) form).getChildAt(i));
			edit.setText(texts[i]);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the save's redraw of the order form finish before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void save(BasketActivity basket) {
		basket.orderDialog.orderDialog.findViewById(R.id.saveButton).performClick();
	}

	@Test
	public void orderIsSentAndMovesTheBasketToHistory() throws Exception {
		BasketActivity basket = Robolectric.buildActivity(BasketActivity.class).setup().get();
		assertEquals("1090 р.", total(basket));
		assertEquals("МАРГАРИТА", ((TextView) row(basket, 0).findViewById(R.id.textView1)).getText().toString());
		assertEquals("2 шт", ((TextView) row(basket, 0).findViewById(R.id.textView2)).getText().toString());

		assertEquals("", order(basket));
		add(basket, R.id.phoneSpinner, "+7 900 111-22-33");
		// Empty floor and porch are saved as null, so the sent address names only street, house
		// and apartment.
		add(basket, R.id.addressSpinner, "Ленина", "10", "5", "", "");
		((EditText) basket.orderDialog.orderDialog.findViewById(R.id.name)).setText("Иван");
		basket.orderDialog.orderDialog.findViewById(R.id.timeText).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(18, 30);
		time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		String date = new SimpleDateFormat("dd.MM.yyyy").format(new Date()) + " 18:30";
		assertEquals(date, ((TextView) basket.orderDialog.orderDialog.findViewById(R.id.timeText)).getText().toString());
		save(basket);
		// The basket empties only after the order has gone through, so the test waits for that
		// before reading the server's requests.
		waitFor(() -> DatabaseManager.getInstance().getBasketAll().isEmpty());

		Map<String, String> sent = server.orders.get(0);
		assertEquals("[{\"id\": \"101\",\"mod\": \"0\", \"amount\": \"2\"},{\"id\": \"201\",\"mod\": \"0\", \"amount\": \"1\"}]", sent.get("c"));
		assertEquals("ул. Ленина, д. 10, кв. 5, дата и время доставки: " + date + ", имя клиента: Иван", sent.get("a"));
		assertEquals("+7 900 111-22-33", sent.get("p"));
		assertEquals("1090 р.", sent.get("tp"));
		assertEquals("Заказ принят, скоро с Вами свяжется оператор", ShadowToast.getTextOfLatestToast());
		assertEquals(1, helper.getRuntimeExceptionDao(OrdersHistory.class).countOf());
		assertEquals(0, preferences().getInt("totalPrice", -1));
		assertEquals("0 р.", total(basket));
		// The same view the delete test expects once the basket is empty.
		assertEquals(View.VISIBLE, basket.findViewById(R.id.relativeLayout12).getVisibility());
	}

	@Test
	public void deleteTakesTheItemAndItsPriceOffUntilTheBasketIsEmpty() {
		BasketActivity basket = Robolectric.buildActivity(BasketActivity.class).setup().get();
		row(basket, 0).findViewById(R.id.deleteButton).performClick();
		// Row 0 was product 101 twice: 1090 − 2 × 350 = 390.
		assertEquals("390 р.", total(basket));
		assertEquals(1, ((ListView) basket.findViewById(R.id.basketList)).getAdapter().getCount());
		// Stays hidden while a line remains.
		assertEquals(View.INVISIBLE, basket.findViewById(R.id.relativeLayout12).getVisibility());

		row(basket, 0).findViewById(R.id.deleteButton).performClick();
		assertEquals("0 р.", total(basket));
		assertEquals(View.VISIBLE, basket.findViewById(R.id.relativeLayout12).getVisibility());
	}

	@Test
	public void orderButtonRefusesAnEmptyOrderAndOneBelowTheMinimum() {
		BasketActivity basket = Robolectric.buildActivity(BasketActivity.class).setup().get();
		preferences().edit().putInt("minCashForRegion", 2000).commit();
		order(basket);
		// 2000 is above the 1090 total, so the order form is refused before it opens.
		assertEquals("Минимальная сумма заказа: 2000р", ShadowToast.getTextOfLatestToast());

		preferences().edit().putInt("minCashForRegion", 0).putInt("totalPrice", 0).commit();
		order(basket);
		assertEquals("Нельзя оформлять пустой заказ!", ShadowToast.getTextOfLatestToast());
		// Neither refusal opened the order form.
		assertNull(basket.orderDialog);
	}

	@Test
	public void orderFormRefusesMissingAddressMissingPhoneAndTooLittleChange() {
		BasketActivity basket = Robolectric.buildActivity(BasketActivity.class).setup().get();
		order(basket);
		// The checks run address first, then phone, then change, as the toasts show.
		save(basket);
		assertEquals("Необходимо добавить адрес перед отправкой заказа!", ShadowToast.getTextOfLatestToast());
		add(basket, R.id.addressSpinner, "Мира", "25");
		save(basket);
		assertEquals("Необходимо добавить телефон перед отправкой заказа!", ShadowToast.getTextOfLatestToast());
		add(basket, R.id.phoneSpinner, "+7 900 111-22-33");
		((EditText) basket.orderDialog.orderDialog.findViewById(R.id.oddMoney)).setText("1000");
		save(basket);
		// 1000 is less than the 1090 total.
		assertEquals("Введенная сумма сдачи должна быть не меньше суммы заказа: 1090 р.", ShadowToast.getTextOfLatestToast());
		// A change amount too long for an int, and "добавить" picked as the phone, its dialog cancelled.
		((EditText) basket.orderDialog.orderDialog.findViewById(R.id.oddMoney)).setText("99999999999");
		((Spinner) basket.orderDialog.orderDialog.findViewById(R.id.phoneSpinner)).setSelection(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		save(basket);
		// 99999999999 is beyond the int range of 2147483647, yet the phone check comes first and
		// refuses the cancelled "добавить" choice.
		assertEquals("Необходимо добавить телефон перед отправкой заказа!", ShadowToast.getTextOfLatestToast());
		assertTrue(server.orders.isEmpty());
	}

	@Test
	public void orderButtonWarnsOutsideDeliveryHours() {
		BasketActivity basket = Robolectric.buildActivity(BasketActivity.class).setup().get();
		// Before today's opening, after the previous day's shift has ended.
		hours("23:59", "00:00");
		assertEquals("Доставка начинает работу в 23:59", order(basket));
		// Before today's opening, while the previous day's shift runs past midnight.
		hours("23:59", "23:58");
		assertEquals("", order(basket));
		// After today's shift has ended.
		hours("00:00", "00:01");
		assertEquals("Доставка работает с 00:00 до 00:01", order(basket));
		// Before today's opening, when the previous day's shift ended that evening, or there was none.
		hours("23:59", "00:00");
		// Date.getDay gives 0 for Sunday to 6 for Saturday, and (d + 5) % 7 + 1 gives the previous
		// day on the Monday-first 1 to 7 scale of TimeTable. Examples: Sunday 0 gives 6
		// (Saturday), Monday 1 gives 7 (Sunday), Wednesday 3 gives 2 (Tuesday).
		Object[] yesterday = { (new Date().getDay() + 5) % 7 + 1 };
		helper.getWritableDatabase().execSQL("UPDATE timetable SET startWork = '00:00', endWork = '23:58' WHERE day = ?", yesterday);
		assertEquals("Доставка начинает работу в 23:59", order(basket));
		helper.getWritableDatabase().execSQL("DELETE FROM timetable WHERE day = ?", yesterday);
		// With no row for the previous day, the opening warning still appears.
		assertEquals("Доставка начинает работу в 23:59", order(basket));
	}

	@Test
	public void refusedOrderShowsTheErrorAndKeepsTheBasket() throws Exception {
		BasketActivity basket = Robolectric.buildActivity(BasketActivity.class).setup().get();
		order(basket);
		// An empty phone number is saved, and the order that carries it is refused.
		add(basket, R.id.phoneSpinner, "");
		add(basket, R.id.addressSpinner, "Мира", "25");
		save(basket);
		String error = "Произошла ошибка передачи данных, попробуйте повторить заказ позже!";
		waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, DatabaseManager.getInstance().getBasketAll().size());
		// A refused order leaves both the basket rows and the stored total as they were.
		assertEquals(1090, preferences().getInt("totalPrice", 0));
	}
}
