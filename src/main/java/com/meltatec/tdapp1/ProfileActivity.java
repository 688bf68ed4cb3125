/*
 * Builds the add-or-edit dialogs for phones and addresses as static methods of Dialogs. Saving
 * writes the entry through DatabaseManager and stores its id in the "Id" preferences as the
 * checked phone or address. It then redraws the BasketActivity order form when one is open. Cancel
 * only closes the dialog.
 */
package com.meltatec.tdapp1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.meltatec.delivery.db.DatabaseManager;
import com.meltatec.delivery.model.old.Addresses;
import com.meltatec.delivery.model.old.Phone;

/**
 * The profile's phones and addresses. Only its add dialogs are here, which the order form opens.
 */
public class ProfileActivity {

	public static class Dialogs {

		/** Redraws the order form when one is open on this screen. */
		static void refreshOrderDialog(Activity activity) {
			// Any other activity, or a basket without an open order form, is left as it is.
			if (activity instanceof BasketActivity && ((BasketActivity) activity).orderDialog != null) {
				((BasketActivity) activity).orderDialog.refreshDialog();
			}
		}

		/** Adds a phone, or edits the given one, and makes it the checked phone. */
		public static AlertDialog getAddPhoneDialog(final Activity activity, final Phone phone) {
			final EditText phoneEdit = new EditText(activity);
			phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
			// With a null phone the field starts empty, and a new Phone is made only on save.
			if (phone != null) {
				phoneEdit.setText(phone.getPhone());
			}
			return new AlertDialog.Builder(activity).setTitle("Телефон").setView(phoneEdit)
					.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Editing changes the passed object itself, so its id stays and
							// createOrUpdate updates the row.
							Phone entry = (phone != null) ? phone : new Phone();
							// Saved as typed, so an empty number is stored too.
							entry.setPhone(phoneEdit.getText().toString());
							DatabaseManager.getInstance().createOrUpdatePhone(entry);
							// Read after createOrUpdate so that a new entry's generated id is
							// stored. Committed before refreshOrderDialog runs.
							activity.getSharedPreferences("Id", Context.MODE_PRIVATE).edit()
									.putInt("phoneCheckedId", entry.getId()).commit();
							refreshOrderDialog(activity);
						}
					}).setNegativeButton("Отмена", null).create();
		}

		/**
		 * Adds an address of the current region, or edits the given one, and makes it the checked
		 * address. Apartment, floor and porch are saved as null when left empty.
		 */
		public static AlertDialog getAddAddressDialog(final Activity activity, final Addresses address) {
			final View view = activity.getLayoutInflater().inflate(R.layout.add_address_layout, null);
			final EditText street = (EditText) view.findViewById(R.id.street);
			final EditText house = (EditText) view.findViewById(R.id.house);
			final EditText apartment = (EditText) view.findViewById(R.id.apartment);
			final EditText floor = (EditText) view.findViewById(R.id.floor);
			final EditText porch = (EditText) view.findViewById(R.id.porch);
			if (address != null) {
				street.setText(address.getStreet());
				house.setText(address.getHouse());
				apartment.setText(address.getApartment());
				floor.setText(address.getFloor());
				porch.setText(address.getPorch());
			}
			return new AlertDialog.Builder(activity).setTitle("Адрес").setView(view)
					.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Addresses entry = (address != null) ? address : new Addresses();
							// The region comes from preferences (0 when none), so an edited
							// address is also moved to the current region.
							entry.setRegionId(activity.getSharedPreferences("Id", Context.MODE_PRIVATE).getInt("regionId", 0));
							// Street and house are stored as typed, empty or not; only the three
							// optional fields go through textOrNull.
							entry.setStreet(street.getText().toString());
							entry.setHouse(house.getText().toString());
							entry.setApartment(textOrNull(apartment));
							entry.setFloor(textOrNull(floor));
							entry.setPorch(textOrNull(porch));
							DatabaseManager.getInstance().createOrUpdateAddresses(entry);
							activity.getSharedPreferences("Id", Context.MODE_PRIVATE).edit()
									.putInt("addressCheckedId", entry.getId()).commit();
							refreshOrderDialog(activity);
						}
					}).setNegativeButton("Отмена", null).create();
		}

		private static String textOrNull(EditText edit) {
			// Example: an empty field gives null, while a single space is kept as " ".
			return (edit.length() == 0) ? null : edit.getText().toString();
		}
	}
}
